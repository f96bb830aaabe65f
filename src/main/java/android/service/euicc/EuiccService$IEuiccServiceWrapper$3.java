/*
 * Runs, as a Runnable, a call to the enclosing EuiccService's onStartOtaIfNecessary for one slot,
 * with both the constructor body and the run body reached through Robolectric call sites rather
 * than called directly. The constructor stores the wrapper, slot id and callback, creates
 * per-instance data through linkInit, then calls the private constructor body through
 * linkConstructor. run goes through linkRun to the private run body. Each link method builds its
 * call site once and stores it, or the LinkageError from building it, in a static Linkage cell
 * shared by every instance and thread.
 */
package android.service.euicc;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EuiccService$IEuiccServiceWrapper$3 implements Runnable, ShadowedObject {
    /**
     * Per-instance object from linkInit; $$robo$init sets it at most once and $$robo$getData
     * returns it.
     */
    public Object __robo_data__;
    int val$slotId;
    IOtaStatusChangedCallback val$statusChangedCallback;
    EuiccService.IEuiccServiceWrapper this$1;

    /**
     * Private constructor body that constructorHandle points at; its body is empty, so the field
     * values come from the real constructor, which assigns them before linking.
     */
    private void $$robo$$android_service_euicc_EuiccService_IEuiccServiceWrapper_3$__constructor__(EuiccService.IEuiccServiceWrapper iEuiccServiceWrapper, int slotId, IOtaStatusChangedCallback iOtaStatusChangedCallback) {
    }

    /**
     * Body reached by run through the run call site: it passes the stored slot id and a new
     * EuiccService$IEuiccServiceWrapper$3$1 built from this instance to onStartOtaIfNecessary on
     * the outer service.
     */
    private final void $$robo$$android_service_euicc_EuiccService_IEuiccServiceWrapper_3$run() {
        this.this$1.this$0.onStartOtaIfNecessary(this.val$slotId, new EuiccService$IEuiccServiceWrapper$3$1(this));
    }

    private void __constructor__(EuiccService.IEuiccServiceWrapper iEuiccServiceWrapper, int slotId, IOtaStatusChangedCallback iOtaStatusChangedCallback) {
        $$robo$$android_service_euicc_EuiccService_IEuiccServiceWrapper_3$__constructor__(iEuiccServiceWrapper, slotId, iOtaStatusChangedCallback);
    }

    /**
     * The fields are assigned before $$robo$init and linkConstructor, so both calls receive an
     * instance whose wrapper, slot id and callback are already set.
     */
    EuiccService$IEuiccServiceWrapper$3(EuiccService.IEuiccServiceWrapper wrapper, int slotId, IOtaStatusChangedCallback iOtaStatusChangedCallback) {
        this.this$1 = wrapper;
        this.val$slotId = slotId;
        this.val$statusChangedCallback = iOtaStatusChangedCallback;
        $$robo$init();
        linkConstructor(this, wrapper, slotId, iOtaStatusChangedCallback);
    }

    @Override // java.lang.Runnable
    public void run() {
        // Goes through the cached run call site, not the private body directly; if linking failed,
        // the kept LinkageError is thrown here on every call.
        linkRun(this);
    }

    /**
     * No-argument form creates only the per-instance data: slotId stays 0, and the wrapper and
     * callback stay null.
     */
    public EuiccService$IEuiccServiceWrapper$3() {
        $$robo$init();
    }

    /**
     * The null check keeps the first linkInit result, so a second call does not link or create
     * data again.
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
     * Cell 0 holds the constructor call site, built from the shared bootstrap handle, this class's
     * lookup, the name "__constructor__", constructorType and the handle to the private body. A
     * LinkageError raised while building it is kept in the cell, so later constructions rethrow
     * that same error without retrying.
     */
    private static void linkConstructor(EuiccService$IEuiccServiceWrapper$3 euiccService$IEuiccServiceWrapper$3, EuiccService.IEuiccServiceWrapper iEuiccServiceWrapper, int slotId, IOtaStatusChangedCallback iOtaStatusChangedCallback) {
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
        // invokeExact needs the static argument types to match the site type exactly: this class,
        // the wrapper, int, then the callback, as in constructorType; pass rethrows whatever the
        // target throws unchanged.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(euiccService$IEuiccServiceWrapper$3, iEuiccServiceWrapper, slotId, iOtaStatusChangedCallback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1: InvokeDynamicSupport.bootstrap is looked up with an extra trailing int parameter,
     * and insertArguments binds position 4 to 0, so the kept handle takes exactly the four
     * arguments of bootstrapType. Reflective lookup failures become LinkageErrors through
     * Linkage.failure before being kept.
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
     * The receiver comes first because a findSpecial handle to an instance method takes the object
     * as its leading argument; site compares the built target's type with this one exactly.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, EuiccService$IEuiccServiceWrapper$3.class, EuiccService.IEuiccServiceWrapper.class, Integer.TYPE, IOtaStatusChangedCallback.class);
    }

    /**
     * Cell 2: findSpecial with this class as the special caller reaches the private body without
     * virtual dispatch, which works because MethodHandles.lookup() here has private access to this
     * class.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(EuiccService$IEuiccServiceWrapper$3.class, "$$robo$$android_service_euicc_EuiccService_IEuiccServiceWrapper_3$__constructor__", robolectricConstructorType(), EuiccService$IEuiccServiceWrapper$3.class), null);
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
     * Parameter list without the receiver, as findSpecial expects; the handle it returns then has
     * constructorType.
     */
    private static MethodType robolectricConstructorType() {
        return MethodType.methodType(void.class, EuiccService.IEuiccServiceWrapper.class, Integer.TYPE, IOtaStatusChangedCallback.class);
    }

    /**
     * Cell 3 holds the run call site, linked like the constructor site but with the name "run",
     * runType and runHandle.
     */
    private static void linkRun(EuiccService$IEuiccServiceWrapper$3 euiccService$IEuiccServiceWrapper$3) {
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
            ((CallSite) linkage.get()).getTarget().invokeExact(euiccService$IEuiccServiceWrapper$3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(void.class, EuiccService$IEuiccServiceWrapper$3.class);
    }

    /**
     * Cell 4: handle to the private run body; findSpecial adds the receiver to the empty
     * runHandleType, which gives exactly runType.
     */
    private static MethodHandle runHandle() {
        Linkage linkage;
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(EuiccService$IEuiccServiceWrapper$3.class, "$$robo$$android_service_euicc_EuiccService_IEuiccServiceWrapper_3$run", runHandleType(), EuiccService$IEuiccServiceWrapper$3.class), null);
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
     * Cell 5 holds the init site, built with the separate bootstrapInit handle, the name
     * "initializing" and initType, and with no target handle; its result becomes __robo_data__.
     */
    private static Object linkInit(EuiccService$IEuiccServiceWrapper$3 euiccService$IEuiccServiceWrapper$3) {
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
            return ((CallSite) linkage.get()).getTarget().invokeExact(euiccService$IEuiccServiceWrapper$3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6: bootstrapInit takes only lookup, name and type, so unlike bootstrapHandle no
     * argument is bound.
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
        return MethodType.methodType(Object.class, EuiccService$IEuiccServiceWrapper$3.class);
    }

    // Lazily linked call sites, one cell per site; a failed link keeps its error
    private static final class Linkage {
        /**
         * Seven cells, indexes 0 to 6, one per cached item above; each is filled once by keep and
         * never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; a thread that loses the race drops
         * its own result and returns the winner's, so all callers share one call site or one
         * error.
         */
        static Linkage keep(int cell, Object ready, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(ready, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked object or throws the kept error, so a failed cell fails the same way
         * on every use.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * args are lookup, name, type and any extra handles, so args[2] is the expected
         * MethodType. A result that is not a CallSite, or whose target type differs, is rejected.
         * Errors pass through unchanged, and any other throwable, including those two rejections,
         * is wrapped in BootstrapMethodError.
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
         * Needs a bootstrap with at least two parameters, the first a Lookup; otherwise it throws
         * BootstrapMethodError. The bootstrap result is passed through MethodHandles.identity for
         * the class in args[2], which converts it to that class; a mismatch is wrapped in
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
         * A LinkageError cause is returned unchanged. Otherwise the error type follows the
         * exception type, and the later checks win: IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         * gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError. For
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
         * that exception.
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
            // At call sites T is inferred as RuntimeException, so checked throwables escape
            // undeclared; the return type only lets callers write throw, and the method never
            // returns.
            throw (T) t;
        }
    }
}
