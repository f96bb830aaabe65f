/*
 * Binder stub that hands one incident dump section to an IncidentManager.DumpCallback. The
 * received ParcelFileDescriptor is wrapped in an AutoCloseOutputStream and passed, together with
 * the callback's mId, to onDumpSection. This runs on the callback's executor if one is set, and
 * inline otherwise. Constructor and onDumpSection each go through a static site that links once
 * through Robolectric's InvokeDynamicSupport and caches its result in Linkage's seven cells. The
 * private body handle is what the bootstrap receives.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class IncidentManager$DumpCallback$1 extends IIncidentDumpCallback.Stub implements ShadowedObject {
    /**
     * The dump callback supplying mExecutor, mId and onDumpSection to the private body. Only the
     * one-argument constructor sets it.
     */
    IncidentManager.DumpCallback outer;

    /**
     * Empty body given to the constructor call site; outer is assigned by the constructor itself.
     */
    private void $$robo$$android_os_IncidentManager_DumpCallback_1$__constructor__(IncidentManager.DumpCallback dumpCallback) {
    }

    /**
     * With an executor, the stream is created inside the queued lambda, and this returns before
     * the section is written. AutoCloseOutputStream closes the descriptor when the stream is
     * closed, so the callback's handling of the stream decides when that happens.
     */
    private final void $$robo$$android_os_IncidentManager_DumpCallback_1$onDumpSection(ParcelFileDescriptor parcelFileDescriptor) {
        if (outer.mExecutor != null) {
            outer.mExecutor.execute(() -> outer.onDumpSection(outer.mId, new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor)));
        } else {
            outer.onDumpSection(outer.mId, new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor));
        }
    }

    private void __constructor__(IncidentManager.DumpCallback dumpCallback) {
        $$robo$$android_os_IncidentManager_DumpCallback_1$__constructor__(dumpCallback);
    }

    /**
     * Sets per-object data through $$robo$init before invoking the constructor site in slot 0.
     */
    IncidentManager$DumpCallback$1(IncidentManager.DumpCallback dumpCallback) {
        outer = dumpCallback;
        super();
        $$robo$init();
        siteConstructor(this, dumpCallback);
    }

    /**
     * Entry point for the binder. It goes through slot 3 instead of the private body, so the
     * linked target chooses the code that runs.
     */
    @Override
    public void onDumpSection(ParcelFileDescriptor parcelFileDescriptor) {
        siteDumpSection(this, parcelFileDescriptor);
    }

    /**
     * Filled once by the init call site; null until then.
     */
    public Object __robo_data__;

    /**
     * Only initializes per-object data; outer stays null.
     */
    public IncidentManager$DumpCallback$1() {
        $$robo$init();
    }


    /**
     * Skips siteInit once data is present. A null result is not stored, so a later call links
     * again through the same cached site.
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
     * Links slot 0 on first use. A bootstrap LinkageError is stored in the slot and rethrown by
     * every later call, and target exceptions pass through unchanged.
     */
    private static void siteConstructor(final IncidentManager$DumpCallback$1 self, final IncidentManager.DumpCallback dumpCallback) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, dumpCallback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 1 fixes the bootstrap's trailing int parameter to 0 with insertArguments, which yields
     * the four-parameter shape that Linkage.site invokes.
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
    private static MethodType constructorSiteType() {
        final Class<?>[] parameters = {IncidentManager$DumpCallback$1.class, IncidentManager.DumpCallback.class};
        return MethodType.methodType(void.class, parameters);
    }
    /**
     * findSpecial adds the receiver to the one-parameter constructorHandleType, which gives the
     * same type as constructorSiteType, which Linkage.site requires of the target.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(IncidentManager$DumpCallback$1.class, "$$robo$$android_os_IncidentManager_DumpCallback_1$__constructor__", constructorHandleType(), IncidentManager$DumpCallback$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        return (MethodHandle) linked.get();
    }
    private static MethodType constructorHandleType() {
        final Class<?>[] parameters = {IncidentManager.DumpCallback.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3 is linked with dumpSiteType and the handle from slot 4, and invoked with (self,
     * descriptor).
     */
    private static void siteDumpSection(final IncidentManager$DumpCallback$1 self, final ParcelFileDescriptor parcelFileDescriptor) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDumpSection", dumpSiteType(), dumpHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, parcelFileDescriptor);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType dumpSiteType() {
        final Class<?>[] parameters = {IncidentManager$DumpCallback$1.class, ParcelFileDescriptor.class};
        return MethodType.methodType(void.class, parameters);
    }
    /**
     * Slot 4 is a non-virtual handle to the dump body. Its type plus the receiver equals
     * dumpSiteType.
     */
    private static MethodHandle dumpHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(IncidentManager$DumpCallback$1.class, "$$robo$$android_os_IncidentManager_DumpCallback_1$onDumpSection", dumpHandleType(), IncidentManager$DumpCallback$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        return (MethodHandle) linked.get();
    }
    private static MethodType dumpHandleType() {
        final Class<?>[] parameters = {ParcelFileDescriptor.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 5 links through bootstrapInit without a body handle and returns the per-object data for
     * __robo_data__.
     */
    private static Object siteInit(final IncidentManager$DumpCallback$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 6 caches bootstrapInit, looked up by its three-parameter signature.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapInitType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static MethodType initSiteType() {
        final Class<?>[] parameters = {IncidentManager$DumpCallback$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Seven cells, indices 0 to 6; each stores a value or the LinkageError that prevented linking.
     */
    private static final class Linkage {
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        private final Object value;
        private final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Only an empty slot is filled, and the stored entry is read back. A thread that loses the
         * race gets the winner's value or error, not its own.
         */
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * The returned object must be a CallSite whose target type equals args[2]; otherwise
         * linking fails with BootstrapMethodError. Error subclasses are rethrown as they are.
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
         * Rejects a bootstrap with fewer than two parameters or without a leading Lookup.
         * Otherwise it casts the bootstrap result through identity of the class in args[2].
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
         * A LinkageError cause is returned directly. NoSuchFieldException becomes
         * NoSuchFieldError, and unmatched kinds become IncompatibleClassChangeError.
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
         * Rethrows without wrapping, through an unchecked generic cast, so checked exceptions
         * escape undeclared. It never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
