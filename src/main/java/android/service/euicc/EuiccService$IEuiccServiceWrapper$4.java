/*
 * Runs, as a Runnable, a query of the enclosing EuiccService's onGetOtaStatus for one slot and
 * sends the int result to an IGetOtaStatusCallback, with the constructor body and the run body
 * reached through Robolectric call sites. The constructor stores the wrapper, slot id and
 * callback, creates per-instance data through linkInit, and then calls the private constructor
 * body through linkConstructor; run goes through linkRun. Each call site, or the LinkageError from
 * linking it, is built once and kept in a static Linkage cell shared by every instance and thread.
 */
package android.service.euicc;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EuiccService$IEuiccServiceWrapper$4 implements Runnable, ShadowedObject {
    /**
     * Per-instance object created by linkInit, set only while it is still null, and returned by
     * $$robo$getData.
     */
    public Object __robo_data__;
    IGetOtaStatusCallback callback;
    int slotId;
    EuiccService.IEuiccServiceWrapper wrapper;

    /**
     * Private constructor body that the constructor call site targets; it is empty, so the fields
     * hold only what the real constructor assigned before linking.
     */
    private void $$robo$$android_service_euicc_EuiccService_IEuiccServiceWrapper_4$__constructor__(EuiccService.IEuiccServiceWrapper iEuiccServiceWrapper, int slotId, IGetOtaStatusCallback iGetOtaStatusCallback) {
    }

    /**
     * Body reached through the run call site: it reads the status for the stored slot and reports
     * it with onSuccess. A RemoteException from the callback is caught and dropped, so run returns
     * normally.
     */
    private final void $$robo$$android_service_euicc_EuiccService_IEuiccServiceWrapper_4$run() {
        int status = this.wrapper.this$0.onGetOtaStatus(this.slotId);
        try {
            this.callback.onSuccess(status);
        } catch (RemoteException e) {
        }
    }

    private void __constructor__(EuiccService.IEuiccServiceWrapper iEuiccServiceWrapper, int slotId, IGetOtaStatusCallback iGetOtaStatusCallback) {
        $$robo$$android_service_euicc_EuiccService_IEuiccServiceWrapper_4$__constructor__(iEuiccServiceWrapper, slotId, iGetOtaStatusCallback);
    }

    /**
     * The fields are set before $$robo$init and linkConstructor, so data creation and the linked
     * constructor body get an instance that is already filled in.
     */
    EuiccService$IEuiccServiceWrapper$4(EuiccService.IEuiccServiceWrapper wrapper, int slotId, IGetOtaStatusCallback iGetOtaStatusCallback) {
        this.wrapper = wrapper;
        this.slotId = slotId;
        this.callback = iGetOtaStatusCallback;
        $$robo$init();
        linkConstructor(this, wrapper, slotId, iGetOtaStatusCallback);
    }

    @Override // java.lang.Runnable
    public void run() {
        // Calls through the cached run site; a failed link throws its kept LinkageError on every
        // call.
        linkRun(this);
    }

    /**
     * Creates only the per-instance data: callback and wrapper stay null, and slotId stays 0.
     */
    public EuiccService$IEuiccServiceWrapper$4() {
        $$robo$init();
    }

    /**
     * Because of the null check, repeated calls keep the first linkInit result.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0: the constructor site is built by passing this class's lookup, the name
     * "__constructor__", constructorType and constructorHandle to the shared bootstrap handle,
     * then checked by Linkage.site. A LinkageError is kept in place of the site, so every later
     * construction rethrows it.
     */
    private static void linkConstructor(EuiccService$IEuiccServiceWrapper$4 euiccService$IEuiccServiceWrapper$4, EuiccService.IEuiccServiceWrapper iEuiccServiceWrapper, int slotId, IGetOtaStatusCallback iGetOtaStatusCallback) {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        } else {
            linkage = cached;
        }
        // invokeExact requires these exact static types, matching constructorType: this class, the
        // wrapper, int and IGetOtaStatusCallback. Anything the target throws is rethrown unchanged
        // through pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(euiccService$IEuiccServiceWrapper$4, iEuiccServiceWrapper, slotId, iGetOtaStatusCallback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1: bootstrap is found with a trailing int parameter, and that parameter, at position 4,
     * is fixed to 0, leaving the four-argument shape of bootstrapType. A
     * ReflectiveOperationException is converted by failure and kept like any other LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        } else {
            linkage = cached;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    /**
     * Starts with the receiver type because the instance-method handle from findSpecial takes the
     * object first; site requires the built target to have exactly this type.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, EuiccService$IEuiccServiceWrapper$4.class, EuiccService.IEuiccServiceWrapper.class, Integer.TYPE, IGetOtaStatusCallback.class);
    }

    /**
     * Cell 2: findSpecial, with this class as the special caller, binds the private constructor
     * body without virtual dispatch; this relies on the private access of MethodHandles.lookup()
     * made inside this class.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(EuiccService$IEuiccServiceWrapper$4.class, "$$robo$$android_service_euicc_EuiccService_IEuiccServiceWrapper_4$__constructor__", robolectricConstructorType(), EuiccService$IEuiccServiceWrapper$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        } else {
            linkage = cached;
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Parameters as findSpecial expects them, receiver excluded; the handle it returns has
     * constructorType.
     */
    private static MethodType robolectricConstructorType() {
        return MethodType.methodType(void.class, EuiccService.IEuiccServiceWrapper.class, Integer.TYPE, IGetOtaStatusCallback.class);
    }

    /**
     * Cell 3: the run site is built and cached like the constructor site, with the name "run",
     * runType and runHandle.
     */
    private static void linkRun(EuiccService$IEuiccServiceWrapper$4 euiccService$IEuiccServiceWrapper$4) {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        } else {
            linkage = cached;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(euiccService$IEuiccServiceWrapper$4);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(void.class, EuiccService$IEuiccServiceWrapper$4.class);
    }

    /**
     * Cell 4: findSpecial prepends the receiver to the empty runHandleType, so this handle has
     * runType and passes the check in site.
     */
    private static MethodHandle runHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(EuiccService$IEuiccServiceWrapper$4.class, "$$robo$$android_service_euicc_EuiccService_IEuiccServiceWrapper_4$run", runHandleType(), EuiccService$IEuiccServiceWrapper$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        } else {
            linkage = cached;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType runHandleType() {
        return MethodType.methodType(void.class, new Class[0]);
    }

    /**
     * Cell 5: the init site uses bootstrapInit, the name "initializing" and initType, with no
     * extra handle; whatever its target returns is stored as __robo_data__.
     */
    private static Object linkInit(EuiccService$IEuiccServiceWrapper$4 euiccService$IEuiccServiceWrapper$4) {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        } else {
            linkage = cached;
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(euiccService$IEuiccServiceWrapper$4);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6: bootstrapInit already matches initBootstrapType, so nothing is inserted, unlike the
     * bootstrap handle in cell 1.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        } else {
            linkage = cached;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, EuiccService$IEuiccServiceWrapper$4.class);
    }

    // Lazily linked call sites, one cell per site; a failed link keeps its error
    private static final class Linkage {
        /**
         * Fixed size of seven, cells 0 through 6, one per cached site or handle above; once set, a
         * cell never changes.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet into an empty cell succeeds; other threads return what is
         * already stored, so every caller ends up with the same site or the same error.
         */
        static Linkage keep(int cell, Object ready, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(ready, error));
            return cells.get(cell);
        }

        /**
         * Either yields the stored object or throws the stored error, so a failed link never
         * resolves on a later try.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * args[2] is the expected MethodType, after lookup and name. The result must be a CallSite
         * whose target has exactly that type. Errors are rethrown as they are; any other
         * throwable, including the ClassCastException and WrongMethodTypeException thrown here,
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with two or more parameters whose first is a Lookup, and throws
         * BootstrapMethodError for any other shape. The bootstrap result goes through an identity
         * handle for the class in args[2], converting it to that class; failures are wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        result = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                        return result;
                    }
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the error type follows the
         * exception: IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching
         * exception, else IncompatibleClassChangeError, all carrying the exception's message. For
         * example, an IllegalAccessException with no cause becomes an IllegalAccessError whose
         * cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            Throwable cause;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError next = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                next = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                next = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                next = new NoSuchFieldError(e.getMessage());
            }
            // The original exception becomes the cause only when it has no cause of its own.
            if (e.getCause() == null) {
                cause = e;
            } else {
                cause = e.getCause();
            }
            next.initCause(cause);
            return next;
        }

        // Rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // At call sites T is inferred as RuntimeException, so checked throwables pass through
            // undeclared; the method never returns, and its RuntimeException return type only lets
            // callers write throw.
            throw (T) t;
        }
    }
}
