/*
 * A Runnable that re-posts itself to the decor view's animation queue for two rounds. On the third
 * run it sends MSG_HIDE_SHARED_ELEMENTS to the coordinator's result receiver and then clears that
 * receiver. The constructor, run and per-instance data setup all dispatch through call sites that
 * are linked on first use and cached, success or failure, in a seven-slot array. The private
 * $$robo$$ methods hold the bodies the sites are bootstrapped with.
 */
package android.app;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EnterTransitionCoordinator$2 implements Runnable, ShadowedObject {
    /**
     * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4 run
     * body, 5 init site, 6 init bootstrap. Each slot is filled at most once.
     */
    private static final AtomicReferenceArray<Linkage> cells$ = new AtomicReferenceArray<>(7);

    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells = cells$;
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet against null means the first stored result wins. Re-reading the slot
         * returns that winner, even to the thread whose own result was dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every access, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Validates the bootstrap result: it must be a CallSite whose target type equals
         * arguments[2], the MethodType given to the bootstrap. Throwables that are not Errors are
         * wrapped in BootstrapMethodError; Errors keep their type.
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
         * Converts reflective lookup exceptions into linkage errors. IllegalAccessException
         * becomes IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. The original cause is kept, or the exception itself when
         * it has none.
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
         * The unchecked cast lets checked throwables from invokeExact escape unwrapped; the method
         * never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    public Object __robo_data__;

    EnterTransitionCoordinator coordinator;

    /**
     * Counts calls to run; it starts at 0 and is read before it is incremented.
     */
    int mAnimations;

    private void $$robo$$android_app_EnterTransitionCoordinator_2$__constructor__(EnterTransitionCoordinator coordinator) {
    }

    /**
     * Post-increment compares the old value: runs with counts 0 and 1 re-post this Runnable to the
     * next animation frame, and count 2 takes the else branch. If getDecor() returns null on an
     * early run, nothing is posted and the chain stops there.
     */
    private final void $$robo$$android_app_EnterTransitionCoordinator_2$run() {
        if (this.mAnimations++ < 2) {
            View decor = coordinator.getDecor();
            if (decor != null) {
                decor.postOnAnimation(this);
            }
        } else if (coordinator.mResultReceiver != null) {
            // Clearing the receiver after sending means later runs, with counts of 3 or more, skip
            // the send, so the message goes out at most once from here.
            coordinator.mResultReceiver.send(ActivityTransitionCoordinator.MSG_HIDE_SHARED_ELEMENTS, null);
            coordinator.mResultReceiver = null;
        }
    }

    private void __constructor__(EnterTransitionCoordinator coordinator) {
        $$robo$$android_app_EnterTransitionCoordinator_2$__constructor__(coordinator);
    }

    /**
     * coordinator is set before data init and before the constructor call site, so the field is
     * ready when the site's target runs.
     */
    EnterTransitionCoordinator$2(EnterTransitionCoordinator coordinator) {
        this.coordinator = coordinator;
        $$robo$init();
        invokeConstructor(this, coordinator);
    }

    /**
     * Goes through the slot 3 call site, which was bootstrapped with the private run body's
     * handle.
     */
    public void run() {
        invokeRun(this);
    }

    /**
     * Sets only the data field; coordinator stays null and mAnimations stays 0.
     */
    public EnterTransitionCoordinator$2() {
        $$robo$init();
    }

    /**
     * The init site runs only while __robo_data__ is null, so a second call after a non-null
     * result does nothing.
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
     * On first use, links slot 0 with the name "__constructor__", constructorType()
     * (EnterTransitionCoordinator$2, EnterTransitionCoordinator)void and the constructor body
     * handle. It then calls the target with exactly those argument types. A linkage failure is
     * cached and rethrown on every later construction.
     */
    private static void invokeConstructor(EnterTransitionCoordinator$2 self, EnterTransitionCoordinator coordinator) {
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
            ((CallSite) linked.get()).getTarget().invokeExact(self, coordinator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * insertArguments at position 4 fills the int parameter of InvokeDynamicSupport.bootstrap with
     * 0. The resulting handle takes the four bootstrapType() parameters that site() supplies:
     * lookup, name, type and target handle.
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
        Class<?>[] parameters = {EnterTransitionCoordinator$2.class, EnterTransitionCoordinator.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial on the private body prepends the receiver, so roboConstructorType()'s
     * (EnterTransitionCoordinator)void becomes (EnterTransitionCoordinator$2,
     * EnterTransitionCoordinator)void. That equals constructorType(), so site()'s type check
     * passes.
     */
    private static MethodHandle constructorHandle() {
        int cell = 2;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$2.class, "$$robo$$android_app_EnterTransitionCoordinator_2$__constructor__", roboConstructorType(), EnterTransitionCoordinator$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(cell, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboConstructorType() {
        Class<?>[] parameters = {EnterTransitionCoordinator.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The target is invoked by invokeExact with type (EnterTransitionCoordinator$2)void, as
     * runSiteType() describes. A link failure cached in slot 3 is rethrown on each run.
     */
    private static void invokeRun(EnterTransitionCoordinator$2 self) {
        int cell = 3;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] parameters = {EnterTransitionCoordinator$2.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses the same receiver-prepending binding as the constructor body: runType()'s ()void
     * becomes (EnterTransitionCoordinator$2)void.
     */
    private static MethodHandle runHandle() {
        int cell = 4;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$2.class, "$$robo$$android_app_EnterTransitionCoordinator_2$run", runType(), EnterTransitionCoordinator$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(cell, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The init site in slot 5 is bootstrapped through bootstrapInit with no target handle
     * argument. The (Object) cast gives invokeExact the exact type
     * (EnterTransitionCoordinator$2)Object.
     */
    private static Object initData(EnterTransitionCoordinator$2 self) {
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
     * bootstrapInit is looked up with its three-parameter type as is; unlike the bootstrap handle
     * in slot 1, no argument is bound.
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
        Class<?>[] parameters = {EnterTransitionCoordinator$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

}
