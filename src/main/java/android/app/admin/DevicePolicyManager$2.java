/*
 * Adapts a package-data-clear callback into a call on an OnClearApplicationUserDataListener that
 * runs on a given Executor. The constructor stores the manager, executor and listener, runs
 * $$robo$init to fetch per-instance data once through an init call site, then dispatches
 * __constructor__ through a second call site. onRemoveCompleted likewise forwards through a call
 * site bootstrapped with a handle to the private $$robo$$ variant, and that variant hands the
 * result to the executor. Call sites and handles are built lazily by InvokeDynamicSupport
 * bootstrap methods and cached in seven static Linkage cells shared by all instances; a link
 * failure is cached too and rethrown on every later call.
 */
package android.app.admin;

import android.content.pm.IPackageDataObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DevicePolicyManager$2 extends IPackageDataObserver.Stub implements ShadowedObject {
    /**
     * Holds the object returned by linkInit; it stays null until $$robo$init runs, and
     * $$robo$getData returns it as is.
     */
    public Object __robo_data__;
    Executor executor;
    DevicePolicyManager.OnClearApplicationUserDataListener listener;
    DevicePolicyManager manager;

    private void $$robo$$android_app_admin_DevicePolicyManager_2$__constructor__(DevicePolicyManager devicePolicyManager, Executor executor, DevicePolicyManager.OnClearApplicationUserDataListener onClearApplicationUserDataListener) {
    }

    private final void $$robo$$android_app_admin_DevicePolicyManager_2$onRemoveCompleted(String packageName, boolean succeeded) {
        // The listener runs on the caller's executor, not on the thread that delivered
        // onRemoveCompleted; packageName and succeeded are captured for that later run.
        this.executor.execute(() -> this.listener.onApplicationUserDataCleared(packageName, succeeded));
    }

    private void __constructor__(DevicePolicyManager manager, Executor executor, DevicePolicyManager.OnClearApplicationUserDataListener listener) {
        $$robo$$android_app_admin_DevicePolicyManager_2$__constructor__(manager, executor, listener);
    }

    /**
     * The fields are assigned before $$robo$init and linkConstructor run, so whatever target the
     * constructor call site reaches already sees manager, executor and listener set.
     */
    DevicePolicyManager$2(DevicePolicyManager devicePolicyManager, Executor executor, DevicePolicyManager.OnClearApplicationUserDataListener onClearApplicationUserDataListener) {
        super();
        this.manager = devicePolicyManager;
        this.executor = executor;
        this.listener = onClearApplicationUserDataListener;
        $$robo$init();
        linkConstructor(this, devicePolicyManager, executor, onClearApplicationUserDataListener);
    }

    @Override
    public void onRemoveCompleted(String packageName, boolean succeeded) {
        // Goes through the cell-3 call site rather than calling the private method directly;
        // exceptions from the target propagate unchanged because Linkage.pass rethrows them
        // without wrapping.
        linkOnRemoveCompleted(this, packageName, succeeded);
    }

    /**
     * Only the init data is set here; manager, executor and listener stay null.
     */
    public DevicePolicyManager$2() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes initialization idempotent, so a second call, for example from a
        // subclass, does not replace the stored data.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void linkConstructor(DevicePolicyManager$2 thiz, DevicePolicyManager devicePolicyManager, Executor executor, DevicePolicyManager.OnClearApplicationUserDataListener onClearApplicationUserDataListener) {
        // Cell 0 caches the constructor call site; Linkage.site invokes the bootstrap with lookup,
        // name, constructorType() and constructorHandle(), then checks that the target's type
        // equals constructorType().
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // If two threads link at once, keep returns whichever Linkage was stored first, so
                // both invoke the same call site.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(0, null, th);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(thiz, devicePolicyManager, executor, onClearApplicationUserDataListener);
        } catch (Throwable th2) {
            // pass rethrows any Throwable from invokeExact, checked or not, without wrapping it.
            throw Linkage.pass(th2);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // InvokeDynamicSupport.bootstrap takes a trailing int, so its type is
                // bootstrapType() plus int; insertArguments binds position 4 to 0, leaving the
                // four-argument shape that site calls with (lookup, name, type, handle).
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(1, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class[4];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        clsArr[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    /**
     * invokeExact needs an exact match, so this (DevicePolicyManager$2, DevicePolicyManager,
     * Executor, listener)void type must mirror the static argument types used in linkConstructor.
     */
    private static MethodType constructorType() {
        Class<?>[] clsArr = new Class[4];
        clsArr[0] = DevicePolicyManager$2.class;
        clsArr[1] = DevicePolicyManager.class;
        clsArr[2] = Executor.class;
        clsArr[3] = DevicePolicyManager.OnClearApplicationUserDataListener.class;
        return MethodType.methodType((Class<?>) Void.TYPE, clsArr);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial prepends the receiver, turning (DevicePolicyManager, Executor,
                // listener)void into (DevicePolicyManager$2, DevicePolicyManager, Executor,
                // listener)void, which equals constructorType().
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(DevicePolicyManager$2.class, "$$robo$$android_app_admin_DevicePolicyManager_2$__constructor__", roboConstructorType(), DevicePolicyManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(2, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType roboConstructorType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = DevicePolicyManager.class;
        clsArr[1] = Executor.class;
        clsArr[2] = DevicePolicyManager.OnClearApplicationUserDataListener.class;
        return MethodType.methodType((Class<?>) Void.TYPE, clsArr);
    }

    private static void linkOnRemoveCompleted(DevicePolicyManager$2 thiz, String packageName, boolean succeeded) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Same pattern as linkConstructor, on cells 3 and 4: the call site's target must
                // have type (DevicePolicyManager$2, String, boolean)void, which is what
                // onRemoveCompletedHandle yields once findSpecial prepends the receiver.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onRemoveCompleted", onRemoveCompletedType(), onRemoveCompletedHandle()), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(3, null, th);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(thiz, packageName, succeeded);
        } catch (Throwable th2) {
            throw Linkage.pass(th2);
        }
    }

    private static MethodType onRemoveCompletedType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = DevicePolicyManager$2.class;
        clsArr[1] = String.class;
        clsArr[2] = Boolean.TYPE;
        return MethodType.methodType((Class<?>) Void.TYPE, clsArr);
    }

    private static MethodHandle onRemoveCompletedHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // findSpecial adds the receiver to roboOnRemoveCompletedType(), producing the
                // (DevicePolicyManager$2, String, boolean)void type that site checks against
                // onRemoveCompletedType().
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(DevicePolicyManager$2.class, "$$robo$$android_app_admin_DevicePolicyManager_2$onRemoveCompleted", roboOnRemoveCompletedType(), DevicePolicyManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(4, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType roboOnRemoveCompletedType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = String.class;
        clsArr[1] = Boolean.TYPE;
        return MethodType.methodType((Class<?>) Void.TYPE, clsArr);
    }

    private static Object linkInit(DevicePolicyManager$2 initializing) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // Only three bootstrap arguments are passed here, with no target handle, matching
                // the (Lookup, String, MethodType)CallSite shape of bootstrapInit.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(5, null, th);
            }
        }
        try {
            // The result is typed Object to match initType(), so invokeExact can return it
            // directly as the instance data.
            return ((CallSite) linkage.get()).getTarget().invokeExact(initializing);
        } catch (Throwable th2) {
            throw Linkage.pass(th2);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(6, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType initType() {
        Class<?>[] clsArr = new Class[1];
        clsArr[0] = DevicePolicyManager$2.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    // Lazily links call sites and method handles, caching each result (or linkage error) per cell.
    private static final class Linkage {
        /**
         * Cells by index: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * onRemoveCompleted site, 4 its handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object obj, LinkageError th) {
            this.value = obj;
            this.error = th;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs the new Linkage only while the cell is still null; a thread
            // that loses the race discards its own and reads back the winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the expected MethodType, for example (DevicePolicyManager$2, String,
         * boolean)void for onRemoveCompleted. The ClassCastException and WrongMethodTypeException
         * thrown inside are not Errors, so the catch below wraps them in BootstrapMethodError,
         * while Errors pass through as they are.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a bootstrap handle whose first parameter is Lookup and that has at least two
         * parameters; it runs the handle and converts the result through identity on the class in
         * args[2], so a result of the wrong type fails and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError: a NoSuchMethodException
         * with message m becomes NoSuchMethodError(m) with the exception as its cause. If the
         * cause is already a LinkageError, that cause is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            Throwable result;
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result2 = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result2 = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                result2 = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result2 = new NoSuchFieldError(failure.getMessage());
            }
            LinkageError result3 = result2;
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            if (failure.getCause() == null) {
                result = failure;
            } else {
                result = failure.getCause();
            }
            result3.initCause(result);
            return result3;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
