/*
 * Implements a pre-draw listener that cancels drawing until the coordinator it holds reports it is
 * ready for the transition, and then detaches itself. The constructor, onPreDraw and per-instance
 * data setup each dispatch through a call site that is linked lazily. On first use a static helper
 * builds that site through Robolectric's InvokeDynamicSupport bootstrap and caches either the site
 * or the LinkageError in a shared seven-slot array, then invokes the site's target with the
 * receiver and arguments. The private $$robo$$ methods hold the bodies the sites are bootstrapped
 * with. The slots are: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 onPreDraw
 * site, 4 onPreDraw body, 5 init site, 6 init bootstrap.
 */
package android.app;

import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EnterTransitionCoordinator$1 implements ViewTreeObserver.OnPreDrawListener, ShadowedObject {
    /**
     * Shared cache of linkage results, one slot per lazily resolved handle or call site; a slot
     * goes from null to a Linkage once and is never replaced.
     */
    private static final AtomicReferenceArray<Linkage> cells$ = new AtomicReferenceArray<>(7);

    /**
     * Immutable record of one linkage outcome: either the resolved value or the LinkageError
     * raised while resolving it.
     */
    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells = cells$;
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the result only if the slot is still empty and then re-reads the slot. When two
         * threads race, both get the first stored Linkage, so later callers never see a different
         * site or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a cached failure: every later access to a slot whose linking failed throws the
         * same error object instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, the name, the expected MethodType and any extra bootstrap
         * arguments. arguments[2] is compared with the target type, so a site whose target would
         * not match the later invokeExact call is rejected here. Errors pass through unchanged;
         * any other throwable from the bootstrap becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective lookup failure onto the matching LinkageError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message,
         * whose cause is the exception itself. A cause that is already a LinkageError is returned
         * as is; other exception types fall back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked ones included, without wrapping, because the cast to T
         * is unchecked. The RuntimeException return type only lets callers write throw pass(...)
         * so that every path visibly ends in a throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Per-instance data produced by the init call site; it is filled by $$robo$init.
     */
    public Object __robo_data__;

    EnterTransitionCoordinator coordinator;

    ViewTreeObserver viewTreeObserver;

    View decorView;

    /**
     * Empty body; the fields are assigned by the real constructor before this is reached through
     * the call site.
     */
    private void $$robo$$android_app_EnterTransitionCoordinator_1$__constructor__(EnterTransitionCoordinator coordinator, ViewTreeObserver observer, View view) {
    }

    /**
     * Returning false cancels the current drawing pass, so frames are held back on every call,
     * including the call that removes the listener. Removal happens only once the coordinator's
     * mIsReadyForTransition is set.
     */
    private final boolean $$robo$$android_app_EnterTransitionCoordinator_1$onPreDraw() {
        if (this.coordinator.mIsReadyForTransition) {
            // A ViewTreeObserver that is no longer alive must not be modified, so the listener is
            // removed from the decor view's current observer instead.
            if (this.viewTreeObserver.isAlive()) {
                this.viewTreeObserver.removeOnPreDrawListener(this);
            } else {
                this.decorView.getViewTreeObserver().removeOnPreDrawListener(this);
            }
        }
        return false;
    }

    private void __constructor__(EnterTransitionCoordinator coordinator, ViewTreeObserver observer, View view) {
        $$robo$$android_app_EnterTransitionCoordinator_1$__constructor__(coordinator, observer, view);
    }

    /**
     * Fields are stored before the data is initialized and before the constructor site runs, so
     * they are already set when the site's target is invoked.
     */
    EnterTransitionCoordinator$1(EnterTransitionCoordinator coordinator, ViewTreeObserver observer, View view) {
        this.coordinator = coordinator;
        viewTreeObserver = observer;
        decorView = view;
        $$robo$init();
        invokeConstructor(this, coordinator, observer, view);
    }

    /**
     * Dispatches through the call site in slot 3 rather than calling the private body directly;
     * that site was bootstrapped with the body's handle.
     */
    public boolean onPreDraw() {
        return invokeOnPreDraw(this);
    }

    /**
     * Sets only the data field; coordinator, viewTreeObserver and decorView stay null.
     */
    public EnterTransitionCoordinator$1() {
        $$robo$init();
    }

    /**
     * The init site runs again only while the field is still null, so repeated calls after a
     * non-null result do nothing.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The first call links slot 0, passing the bootstrap the lookup, the name "__constructor__",
     * constructorType() and the constructor body handle. A LinkageError from linking is cached, so
     * every later construction rethrows it. invokeExact needs the argument types to match
     * constructorType() exactly.
     */
    private static void invokeConstructor(EnterTransitionCoordinator$1 self, EnterTransitionCoordinator coordinator, ViewTreeObserver observer, View view) {
        int cell = 0;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, coordinator, observer, view);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Binds InvokeDynamicSupport.bootstrap's trailing int parameter to 0 with insertArguments at
     * index 4. For example, (Lookup, String, MethodType, MethodHandle, int) becomes (Lookup,
     * String, MethodType, MethodHandle), which is bootstrapType(). Lookup failures become
     * LinkageErrors through failure and are cached like successes.
     */
    private static MethodHandle bootstrapHandle() {
        int cell = 1;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(cell, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {EnterTransitionCoordinator$1.class, EnterTransitionCoordinator.class, ViewTreeObserver.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch and
     * adds the receiver as the first parameter. This turns roboConstructorType()'s
     * (EnterTransitionCoordinator, ViewTreeObserver, View)void into (EnterTransitionCoordinator$1,
     * EnterTransitionCoordinator, ViewTreeObserver, View)void, the type site() checks against
     * constructorType().
     */
    private static MethodHandle constructorHandle() {
        int cell = 2;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$1.class, "$$robo$$android_app_EnterTransitionCoordinator_1$__constructor__", roboConstructorType(), EnterTransitionCoordinator$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(cell, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboConstructorType() {
        Class<?>[] parameters = {EnterTransitionCoordinator.class, ViewTreeObserver.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The (boolean) cast sets the exact return type used by invokeExact, matching
     * onPreDrawSiteType()'s (EnterTransitionCoordinator$1)boolean. A link failure cached in slot 3
     * is rethrown on every call.
     */
    private static boolean invokeOnPreDraw(EnterTransitionCoordinator$1 self) {
        int cell = 3;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", onPreDrawSiteType(), onPreDrawHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onPreDrawSiteType() {
        Class<?>[] parameters = {EnterTransitionCoordinator$1.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Uses the same findSpecial binding as the constructor body: onPreDrawType()'s ()boolean gains
     * the receiver and becomes (EnterTransitionCoordinator$1)boolean.
     */
    private static MethodHandle onPreDrawHandle() {
        int cell = 4;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$1.class, "$$robo$$android_app_EnterTransitionCoordinator_1$onPreDraw", onPreDrawType(), EnterTransitionCoordinator$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(cell, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onPreDrawType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Links slot 5 through bootstrapInit with only the lookup, the name "initializing" and
     * initDataType(), with no target handle. The (Object) cast keeps the exact call type
     * (EnterTransitionCoordinator$1)Object.
     */
    private static Object initData(EnterTransitionCoordinator$1 self) {
        int cell = 5;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initDataType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Unlike bootstrapHandle, no argument is bound here, because bootstrapInitType() already has
     * exactly the three parameters that site() passes.
     */
    private static MethodHandle bootstrapInitHandle() {
        int cell = 6;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(cell, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initDataType() {
        Class<?>[] parameters = {EnterTransitionCoordinator$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

}
