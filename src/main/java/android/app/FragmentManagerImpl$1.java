/*
 * Runs the manager's pending actions when executed as a Runnable, but sends both construction and
 * run() through call sites linked with Robolectric's InvokeDynamicSupport instead of calling the
 * bodies directly. Each link* method builds its call site on first use from a bootstrap handle, a
 * name, a call-site type and a handle to the private body, then invokes the site's target. Linked
 * sites, handles and linking errors are cached per slot in the static Linkage table, so every
 * instance shares them. The constructor fills the per-instance data through $$robo$init before
 * dispatching the constructor site.
 */
package android.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FragmentManagerImpl$1 implements Runnable, ShadowedObject {

    /**
     * Set only by the one-argument constructor and read by the run body; the no-argument
     * constructor leaves it null.
     */
    FragmentManagerImpl manager;

    /**
     * The work is not done here: linkRun resolves a call site whose target receives this instance.
     */
    @Override
    public void run() { linkRun(this); }

    /**
     * Holds the real run logic and is reached through the handle found by runHandle, so its name
     * and ()void type must match that lookup.
     */
    private final void $$robo$$android_app_FragmentManagerImpl_1$run() {
        manager.execPendingActions();
    }

    /**
     * The field is assigned before $$robo$init and linkConstructor, so both see it set;
     * $$robo$init runs first so __robo_data__ exists when the constructor call site is invoked.
     */
    FragmentManagerImpl$1(FragmentManagerImpl manager) {
        this.manager = manager;
        $$robo$init();
        linkConstructor(this, manager);
    }

    public FragmentManagerImpl$1() {
        $$robo$init();
    }

    private void __constructor__(FragmentManagerImpl manager) {
        $$robo$$android_app_FragmentManagerImpl_1$__constructor__(manager);
    }

    /**
     * Empty body whose name and (FragmentManagerImpl)void signature are what constructorHandle
     * looks up.
     */
    private void $$robo$$android_app_FragmentManagerImpl_1$__constructor__(FragmentManagerImpl manager) {}


    /**
     * On first use, builds the call site named "__constructor__" from the shared bootstrap,
     * constructorType and constructorHandle, and stores it in slot 0 for reuse. If linking throws
     * a LinkageError, that error is stored instead and rethrown by get on every later call, with
     * no new attempt.
     */
    private static void linkConstructor(FragmentManagerImpl$1 target, FragmentManagerImpl manager) {
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorType(), constructorHandle()));
            } catch (LinkageError error) {
                cached = Linkage.keep(0, error);
            }
        }

        try {
            CallSite site = (CallSite) cached.get();
            // invokeExact needs the target type to be exactly (FragmentManagerImpl$1,
            // FragmentManagerImpl)void; Linkage.site enforces this when linking.
            site.getTarget().invokeExact(target, manager);
        } catch (Throwable throwable) {
            // Any throwable, checked or not, propagates unchanged to the constructor's caller.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap with the four bootstrap parameters plus a trailing
     * int. insertArguments at index 4 fixes that int to 0, leaving a (Lookup, String, MethodType,
     * MethodHandle)CallSite handle. Slot 1 is shared by linkConstructor and linkRun, and
     * reflective failures are turned into LinkageErrors by failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType().appendParameterTypes(int.class)), 4, 0));
            } catch (ReflectiveOperationException error) {
                cached = Linkage.keep(1, Linkage.failure(error));
            } catch (LinkageError error) {
                cached = Linkage.keep(1, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class,
                new Class[] { FragmentManagerImpl$1.class, FragmentManagerImpl.class });
    }

    /**
     * findSpecial prepends the receiver, so the (FragmentManagerImpl)void lookup yields a handle
     * of type (FragmentManagerImpl$1, FragmentManagerImpl)void, equal to constructorType. The
     * result is cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2, MethodHandles.lookup().findSpecial(FragmentManagerImpl$1.class,
                        "$$robo$$android_app_FragmentManagerImpl_1$__constructor__", superConstructorType(),
                        FragmentManagerImpl$1.class));
            } catch (ReflectiveOperationException error) {
                cached = Linkage.keep(2, Linkage.failure(error));
            } catch (LinkageError error) {
                cached = Linkage.keep(2, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    private static MethodType superConstructorType() {
        return MethodType.methodType(void.class, new Class[] { FragmentManagerImpl.class });
    }


    /**
     * Same pattern as linkConstructor, using slot 3, the name "run" and runHandle as the body.
     */
    private static void linkRun(FragmentManagerImpl$1 target) {
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run",
                        runSiteType(), runHandle()));
            } catch (LinkageError error) {
                cached = Linkage.keep(3, error);
            }
        }

        try {
            CallSite site = (CallSite) cached.get();
            site.getTarget().invokeExact(target);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runSiteType() {
        return MethodType.methodType(void.class, new Class[] { FragmentManagerImpl$1.class });
    }

    /**
     * The ()void lookup plus the prepended receiver gives (FragmentManagerImpl$1)void, which
     * matches runSiteType; cached in slot 4.
     */
    private static MethodHandle runHandle() {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4, MethodHandles.lookup().findSpecial(FragmentManagerImpl$1.class,
                        "$$robo$$android_app_FragmentManagerImpl_1$run", runHandleType(),
                        FragmentManagerImpl$1.class));
            } catch (ReflectiveOperationException error) {
                cached = Linkage.keep(4, Linkage.failure(error));
            } catch (LinkageError error) {
                cached = Linkage.keep(4, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    private static MethodType runHandleType() {
        return MethodType.methodType(void.class, new Class[0]);
    }

    /**
     * Holds whatever the init call site returned for this instance; it is null until $$robo$init
     * first runs.
     */
    public Object __robo_data__;

    protected void $$robo$init() {
        // The null check links the data only once per instance, even though both constructors call
        // this method.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Unlike the other sites, this one uses bootstrapInit with three bootstrap arguments and no
     * body handle; the site is cached in slot 5 and its target maps the instance to an Object.
     */
    private static Object linkInit(FragmentManagerImpl$1 target) {
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                        initSiteType()));
            } catch (LinkageError error) {
                cached = Linkage.keep(5, error);
            }
        }

        try {
            CallSite site = (CallSite) cached.get();
            MethodHandle handle = site.getTarget();
            return (Object) handle.invokeExact(target);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit as (Lookup, String, MethodType)CallSite and
     * caches it in slot 6.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()));
            } catch (ReflectiveOperationException error) {
                cached = Linkage.keep(6, Linkage.failure(error));
            } catch (LinkageError error) {
                cached = Linkage.keep(6, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class[] { FragmentManagerImpl$1.class });
    }

    // Caches each linked call site or handle, or the error that linking it raised, by slot.
    private static final class Linkage {
        /**
         * Uses seven slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 run site, 4 run
         * body, 5 init site, 6 init bootstrap.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage keep(int index, Object value) {
            // compareAndSet writes only into an empty slot, and the slot is read back afterwards.
            // If threads race to link the same slot, all of them use the first stored entry and
            // later-built ones are dropped.
            cells.compareAndSet(index, null, new Linkage(value, null));
            return cells.get(index);
        }

        private static Linkage keep(int index, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(null, error));
            return cells.get(index);
        }

        /**
         * Returns the cached value, or rethrows the same cached LinkageError on every call.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object site(MethodHandle factory, Object... args) {
            try {
                // The args are lookup, name, type and any extra bootstrap arguments, so args[2] is
                // the requested call-site type.
                Object site = factory.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The type is checked here because a mismatched target would otherwise fail only
                // later, inside invokeExact.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = factory.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective failure into the matching LinkageError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception. Other reflective failures become an IncompatibleClassChangeError, and a cause
         * that is already a LinkageError is returned as it is.
         */
        private static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // At each call site T is inferred as RuntimeException, so the cast is unchecked and
            // the original throwable is thrown unchanged; the RuntimeException return type lets
            // callers write throw pass(...).
            throw (T) throwable;
        }
    }
}
