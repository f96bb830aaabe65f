/*
 * A StartInstallingUpdateCallback.Stub whose error callback hands the code and message to
 * DevicePolicyManager.executeCallback with the stored executor and callback. The three-argument
 * constructor assigns manager, executor and callback and runs $$robo$init to fill __robo_data__
 * from the init call site. It then passes through the constructor call site to an empty $$robo$$
 * body. onStartInstallingUpdateError likewise goes through its own site to the private $$robo$$
 * error body. Sites and handles are linked on first use into seven shared Linkage cells, and each
 * cell is filled once with either a result or the LinkageError that stopped it.
 */
package android.app.admin;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Update-error callback stub whose calls go through call sites linked on first use; __robo_data__
 * holds per-instance data from the init call site.
 */
public class DevicePolicyManager$3 extends StartInstallingUpdateCallback.Stub implements ShadowedObject {
    /**
     * Filled by $$robo$init and returned by $$robo$getData; it is null until the init site has
     * run.
     */
    public Object __robo_data__;
    /**
     * These three fields are package-private and set only by the three-argument constructor, and
     * the error body reads all of them.
     */
    DevicePolicyManager.InstallSystemUpdateCallback callback;
    Executor executor;
    DevicePolicyManager manager;

    /**
     * Empty because the fields are already assigned in the constructor before this is reached
     * through the call site.
     */
    private void $$robo$$android_app_admin_DevicePolicyManager_3$__constructor__(DevicePolicyManager devicePolicyManager, Executor executor, DevicePolicyManager.InstallSystemUpdateCallback installSystemUpdateCallback) {
    }

    /**
     * Private final, reached only through the handle in cell 4 that
     * onStartInstallingUpdateErrorHandle looks up.
     */
    private final void $$robo$$android_app_admin_DevicePolicyManager_3$onStartInstallingUpdateError(int errorCode, String errorMessage) {
        // The error code and message go to manager.executeCallback along with the stored executor
        // and callback.
        this.manager.executeCallback(errorCode, errorMessage, this.executor, this.callback);
    }

    private void __constructor__(DevicePolicyManager manager, Executor executor, DevicePolicyManager.InstallSystemUpdateCallback callback) {
        $$robo$$android_app_admin_DevicePolicyManager_3$__constructor__(manager, executor, callback);
    }

    /**
     * super() comes first, as Java requires, so the Stub constructor runs before any field here is
     * set.
     */
    DevicePolicyManager$3(DevicePolicyManager devicePolicyManager, Executor executor, DevicePolicyManager.InstallSystemUpdateCallback installSystemUpdateCallback) {
        super();
        // Assigned before $$robo$init and linkConstructor so the dispatched target sees them.
        this.manager = devicePolicyManager;
        this.executor = executor;
        this.callback = installSystemUpdateCallback;
        // __robo_data__ has to be present before the constructor call site runs.
        $$robo$init();
        // Any exception from the dispatched constructor body leaves this constructor unwrapped
        // through pass.
        linkConstructor(this, devicePolicyManager, executor, installSystemUpdateCallback);
    }

    @Override
    public void onStartInstallingUpdateError(int errorCode, String errorMessage) {
        // Uses cell 3 on every call; a cached linkage failure is rethrown each time.
        linkOnStartInstallingUpdateError(this, errorCode, errorMessage);
    }

    /**
     * manager, executor and callback stay null, so the $$robo$$ error body would throw
     * NullPointerException.
     */
    public DevicePolicyManager$3() {
        // Only init runs; cell 0 is never touched, so the constructor site is not linked from
        // here.
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Reached from both constructors; the null check keeps the first linked data.
        if (this.__robo_data__ == null) {
            // A LinkageError cached in cell 5 is thrown here, so once init linking has failed,
            // every construction fails the same way.
            this.__robo_data__ = linkInit(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 is linked once and reused; the bootstrap receives the $$robo$$ constructor handle and
     * chooses the target.
     */
    private static void linkConstructor(DevicePolicyManager$3 thiz, DevicePolicyManager devicePolicyManager, Executor executor, DevicePolicyManager.InstallSystemUpdateCallback installSystemUpdateCallback) {
        // A filled cell, holding a site or an error, skips linking. A null cell may be linked by
        // two threads at once, and keep settles which result every caller sees.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // bootstrapHandle and constructorHandle run before site; a cached error either one
                // throws is caught below and also stored in cell 0.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(0, null, th);
            }
        }
        // In a statement call, the static types of the four arguments give (DevicePolicyManager$3,
        // DevicePolicyManager, Executor, InstallSystemUpdateCallback)void, the type that
        // invokeExact needs and that site already checked.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(thiz, devicePolicyManager, executor, installSystemUpdateCallback);
        } catch (Throwable th2) {
            throw Linkage.pass(th2);
        }
    }

    /**
     * Cell 1 serves both the constructor and onStartInstallingUpdateError sites; one failed lookup
     * breaks both.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The handle for bootstrap has an int after the four bootstrap parameters.
                // insertArguments binds position 4 to 0, leaving a handle whose type is exactly
                // bootstrapType, which site's four arguments fill.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // Converted so that cell 1 holds a LinkageError that get can throw.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(1, null, th);
            }
        }
        // Throws the cached error rather than returning null after a failed lookup.
        return (MethodHandle) linkage.get();
    }

    /**
     * Lookup, name, requested type and implementation handle, in the order site passes them.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class[4];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        clsArr[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    /**
     * Receiver first; this is the requested type that site compares the bootstrap's target
     * against.
     */
    private static MethodType constructorType() {
        Class<?>[] clsArr = new Class[4];
        clsArr[0] = DevicePolicyManager$3.class;
        clsArr[1] = DevicePolicyManager.class;
        clsArr[2] = Executor.class;
        clsArr[3] = DevicePolicyManager.InstallSystemUpdateCallback.class;
        return MethodType.methodType((Class<?>) Void.TYPE, clsArr);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial adds the receiver: (DevicePolicyManager, Executor, callback)void
                // becomes (DevicePolicyManager$3, DevicePolicyManager, Executor, callback)void,
                // equal to constructorType().
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(DevicePolicyManager$3.class, "$$robo$$android_app_admin_DevicePolicyManager_3$__constructor__", roboConstructorType(), DevicePolicyManager$3.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(2, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The $$robo$$ constructor body's type without the receiver, as findSpecial expects.
     */
    private static MethodType roboConstructorType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = DevicePolicyManager.class;
        clsArr[1] = Executor.class;
        clsArr[2] = DevicePolicyManager.InstallSystemUpdateCallback.class;
        return MethodType.methodType((Class<?>) Void.TYPE, clsArr);
    }

    /**
     * Cells 3 and 4 follow the same pattern as the constructor's cells 0 and 2 and share bootstrap
     * cell 1.
     */
    private static void linkOnStartInstallingUpdateError(DevicePolicyManager$3 thiz, int errorCode, String errorMessage) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onStartInstallingUpdateError", onStartInstallingUpdateErrorType(), onStartInstallingUpdateErrorHandle()), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(3, null, th);
            }
        }
        // errorCode is an int, so the call type is (DevicePolicyManager$3, int, String)void, equal
        // to onStartInstallingUpdateErrorType.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(thiz, errorCode, errorMessage);
        } catch (Throwable th2) {
            throw Linkage.pass(th2);
        }
    }

    private static MethodType onStartInstallingUpdateErrorType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = DevicePolicyManager$3.class;
        // Primitive int; Integer.class would fail the exact type check in site().
        clsArr[1] = Integer.TYPE;
        clsArr[2] = String.class;
        return MethodType.methodType((Class<?>) Void.TYPE, clsArr);
    }

    private static MethodHandle onStartInstallingUpdateErrorHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller binds the private body directly and adds
                // the receiver, giving the error site's type.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(DevicePolicyManager$3.class, "$$robo$$android_app_admin_DevicePolicyManager_3$onStartInstallingUpdateError", roboOnStartInstallingUpdateErrorType(), DevicePolicyManager$3.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(4, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The error body's type without its receiver.
     */
    private static MethodType roboOnStartInstallingUpdateErrorType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = Integer.TYPE;
        clsArr[1] = String.class;
        return MethodType.methodType((Class<?>) Void.TYPE, clsArr);
    }

    /**
     * Cells 5 and 6 link independently of cell 1, so init can still succeed when the bootstrap
     * lookup in cell 1 has failed.
     */
    private static Object linkInit(DevicePolicyManager$3 initializing) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // bootstrapInit takes no target handle; the site returns the Object kept in
                // __robo_data__.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(5, null, th);
            }
        }
        try {
            // A signature-polymorphic call in a return statement has return type Object, so the
            // call type is (DevicePolicyManager$3)Object, matching initType.
            return ((CallSite) linkage.get()).getTarget().invokeExact(initializing);
        } catch (Throwable th2) {
            throw Linkage.pass(th2);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // bootstrapInit is looked up with no argument inserted, so its declared type must
                // equal initBootstrapType exactly.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(6, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * No implementation handle, unlike bootstrapType.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType initType() {
        Class<?>[] clsArr = new Class[1];
        clsArr[0] = DevicePolicyManager$3.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    // Lazily links call sites and method handles, caching each result (or linkage error) per cell.
    private static final class Linkage {
        /**
         * Fixed cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 error site, 4 its
         * handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Non-null marks a failed link, and value is then null.
         */
        final LinkageError error;
        /**
         * Holds a CallSite in cells 0, 3 and 5 and a MethodHandle in cells 1, 2, 4 and 6.
         */
        final Object value;

        Linkage(Object obj, LinkageError th) {
            this.value = obj;
            this.error = th;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored result wins; concurrent callers all return it, and a cached error
            // is never retried.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            // Returns the stored entry, not the one just built, which compareAndSet may have
            // dropped.
            return cells.get(cell);
        }

        Object get() {
            // The same cached error instance is thrown on every use.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                // The array is spread into the bootstrap's parameters: lookup, name, type and,
                // except for init, the implementation handle.
                Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    // Thrown inside the try, so it reaches the caller as a BootstrapMethodError.
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; rejecting a mismatch here keeps the later
                // invokeExact from failing.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                // Errors from the bootstrap, LinkageErrors included, pass through unchanged.
                throw error;
            } catch (Throwable th) {
                // Wrapped as a BootstrapMethodError, a LinkageError, which is the type every
                // caller catches and caches.
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // A bootstrap needs at least a Lookup and a name, with Lookup first.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on args[2] casts the result to the requested class or throws
                // ClassCastException.
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            Throwable result;
            // An existing LinkageError cause is returned without another wrapper.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result2 = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result2 = new IllegalAccessError(failure.getMessage());
            }
            // Each reflective subtype maps to its matching LinkageError; others stay
            // IncompatibleClassChangeError.
            if (failure instanceof NoSuchMethodException) {
                result2 = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result2 = new NoSuchFieldError(failure.getMessage());
            }
            LinkageError result3 = result2;
            // Example: an IllegalAccessException without a cause yields an IllegalAccessError
            // whose cause is that exception; when a cause exists, the cause is attached instead.
            if (failure.getCause() == null) {
                result = failure;
            } else {
                result = failure.getCause();
            }
            result3.initCause(result);
            return result3;
        }

        /**
         * At each call, T is inferred as RuntimeException, so no throws clause is needed, and the
         * erased cast does no check at run time.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            // Erasure lets any Throwable escape undeclared; the return type exists only so callers
            // can write throw.
            throw (T) failure;
        }
    }
}
