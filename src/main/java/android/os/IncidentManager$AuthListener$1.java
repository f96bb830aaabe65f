/*
 * Binder callback stub that passes an incident report's approval or denial on to an
 * IncidentManager.AuthListener. The listener method runs on that listener's executor when one is
 * set, and directly on the calling thread otherwise. A public entry point does not run its body
 * itself. It calls a static site method that, on first use, asks Robolectric's
 * InvokeDynamicSupport bootstrap for a CallSite, hands it a handle to the matching private body,
 * and then invokes that CallSite's target exactly. Sites and handles are cached in the shared
 * Linkage cell array, so each slot is linked once and a stored linkage failure is rethrown on
 * every later call.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class IncidentManager$AuthListener$1 extends IIncidentAuthListener.Stub implements ShadowedObject {
    /**
     * The listener whose executor and callbacks the private bodies use. It is assigned only by the
     * one-argument constructor, and the bodies dereference it.
     */
    IncidentManager.AuthListener outer;

    /**
     * Empty body that the constructor call site is given. The assignment of outer happens in the
     * real constructor, not here.
     */
    private void $$robo$$android_os_IncidentManager_AuthListener_1$__constructor__(IncidentManager.AuthListener authListener) {
    }

    /**
     * With an executor, the approval callback is queued and this returns at once. With none, the
     * callback runs synchronously before this returns.
     */
    private final void $$robo$$android_os_IncidentManager_AuthListener_1$onReportApproved() {
        if (outer.mExecutor != null) {
            outer.mExecutor.execute(() -> outer.onReportApproved());
        } else {
            outer.onReportApproved();
        }
    }

    /**
     * Mirrors the approval body, but calls onReportDenied.
     */
    private final void $$robo$$android_os_IncidentManager_AuthListener_1$onReportDenied() {
        if (outer.mExecutor != null) {
            outer.mExecutor.execute(() -> outer.onReportDenied());
        } else {
            outer.onReportDenied();
        }
    }

    /**
     * Delegates to the private constructor body under a plain name.
     */
    private void __constructor__(IncidentManager.AuthListener authListener) {
        $$robo$$android_os_IncidentManager_AuthListener_1$__constructor__(authListener);
    }

    /**
     * $$robo$init fills __robo_data__ before siteConstructor runs, so per-object data exists
     * before the constructor call site is invoked.
     */
    IncidentManager$AuthListener$1(IncidentManager.AuthListener authListener) {
        outer = authListener;
        super();
        $$robo$init();
        siteConstructor(this, authListener);
    }

    /**
     * Routes through call-site slot 3 rather than calling the private body directly, so the target
     * produced at bootstrap decides what runs.
     */
    @Override
    public void onReportApproved() {
        siteReportApproved(this);
    }

    /**
     * Routes through call-site slot 5, the same way approval uses slot 3.
     */
    @Override
    public void onReportDenied() {
        siteDenied(this);
    }

    /**
     * Per-object data produced by the init call site. It stays null until $$robo$init stores a
     * non-null result.
     */
    public Object __robo_data__;

    /**
     * Only sets up per-object data; outer is left null.
     */
    public IncidentManager$AuthListener$1() {
        $$robo$init();
    }


    /**
     * The null check lets siteInit store data once per object even when both a constructor and a
     * later call reach here. A null result leaves the field empty, so the next call tries again.
     */
    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = siteInit(this);
        }

    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 is linked lazily and invoked with (self, listener). A LinkageError during
     * bootstrapping is cached in the slot, so every later construction rethrows the same error
     * instead of retrying. Throwables from the target are rethrown unchanged through Linkage.pass.
     */
    private static void siteConstructor(final IncidentManager$AuthListener$1 self, final IncidentManager.AuthListener authListener) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, authListener);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * InvokeDynamicSupport.bootstrap takes an extra trailing int. insertArguments fixes it to 0 at
     * position 4, which leaves the (Lookup, String, MethodType, MethodHandle) shape that the site
     * callers supply through Linkage.site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    /**
     * Includes the receiver as the first parameter, because the site is invoked with self passed
     * explicitly.
     */
    private static MethodType constructorSiteType() {
        final Class<?>[] parameters = {IncidentManager$AuthListener$1.class, IncidentManager.AuthListener.class};
        return MethodType.methodType(void.class, parameters);
    }
    /**
     * Slot 2: findSpecial with this class as caller gives a non-virtual handle to the private
     * body. findSpecial prepends the receiver to constructorHandleType, so the handle's type
     * matches constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(IncidentManager$AuthListener$1.class, "$$robo$$android_os_IncidentManager_AuthListener_1$__constructor__", constructorHandleType(), IncidentManager$AuthListener$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        return (MethodHandle) linked.get();
    }
    private static MethodType constructorHandleType() {
        final Class<?>[] parameters = {IncidentManager.AuthListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3 links and calls the same way as siteConstructor, using voidSiteType and the approved
     * body handle. It reuses the bootstrap handle cached in slot 1.
     */
    private static void siteReportApproved(final IncidentManager$AuthListener$1 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReportApproved", voidSiteType(), approvedHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType voidSiteType() {
        final Class<?>[] parameters = {IncidentManager$AuthListener$1.class};
        return MethodType.methodType(void.class, parameters);
    }
    /**
     * Slot 4 is a non-virtual handle to the approval body. voidNoArgType plus the prepended
     * receiver equals voidSiteType.
     */
    private static MethodHandle approvedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(IncidentManager$AuthListener$1.class, "$$robo$$android_os_IncidentManager_AuthListener_1$onReportApproved", voidNoArgType(), IncidentManager$AuthListener$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        return (MethodHandle) linked.get();
    }
    private static MethodType voidNoArgType() {
        final Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 5 follows the same pattern for denial, paired with the handle in slot 6.
     */
    private static void siteDenied(final IncidentManager$AuthListener$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReportDenied", voidSiteType(), deniedHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 6 is the non-virtual handle to the denial body.
     */
    private static MethodHandle deniedHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(IncidentManager$AuthListener$1.class, "$$robo$$android_os_IncidentManager_AuthListener_1$onReportDenied", voidNoArgType(), IncidentManager$AuthListener$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 7 uses bootstrapInit with only (Lookup, name, type) and no body handle. The target's
     * result becomes __robo_data__. The (Object) cast keeps invokeExact's call type equal to
     * initSiteType.
     */
    private static Object siteInit(final IncidentManager$AuthListener$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 8 caches the handle to bootstrapInit, looked up with the three-parameter type from
     * bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapInitType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static MethodType initSiteType() {
        final Class<?>[] parameters = {IncidentManager$AuthListener$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking. The nine cells,
     * indices 0 to 8, each serve one site or handle above.
     */
    private static final class Linkage {
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        private final Object value;
        private final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * The first writer wins: compareAndSet installs only into an empty slot. The slot is then
         * reread, so threads that race all use the one stored Linkage, even when their own was
         * discarded.
         */
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        /**
         * Throws the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type, ...). The result must be a CallSite
         * whose target type equals args[2], the expected site type; otherwise ClassCastException
         * or WrongMethodTypeException is wrapped in BootstrapMethodError. Errors pass through
         * unwrapped, so a LinkageError reaches the caller's catch and is cached.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. It then passes
         * the bootstrap's result through identity of class args[2], which casts it to that type or
         * throws.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise, for example, NoSuchMethodException
         * becomes NoSuchMethodError and IllegalAccessException becomes IllegalAccessError, and
         * anything else becomes IncompatibleClassChangeError. The cause is chained to the thrown
         * exception's own cause, or to the exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * An unchecked cast to T rethrows any Throwable, checked or not, without wrapping it. The
         * RuntimeException return type only lets callers write throw Linkage.pass(...); the method
         * never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
