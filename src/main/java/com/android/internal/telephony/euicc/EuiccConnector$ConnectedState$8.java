/*
 * Receives the completion of a delete-subscription request as an IDeleteSubscriptionCallback stub
 * and passes the result code to the connector's state machine. The two-argument constructor and
 * onComplete do no work themselves. Each forwards to a call site built by Robolectric's
 * InvokeDynamicSupport bootstrap, which is given a handle to the matching private $$robo$$ method.
 * Call sites and handles are resolved on first use and cached in the seven Linkage.cells slots. A
 * failed resolution is cached as an error and rethrown on every later use. Both constructors run
 * $$robo$init, which fills __robo_data__ through a separate init call site.
 */
package com.android.internal.telephony.euicc;

import android.service.euicc.IDeleteSubscriptionCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EuiccConnector$ConnectedState$8 extends IDeleteSubscriptionCallback.Stub implements ShadowedObject {
    /**
     * Per-instance data from the init call site. $$robo$init sets it only while it is null, and
     * $$robo$getData returns it.
     */
    public Object __robo_data__;
    /**
     * Set by the two-argument constructor. onComplete later casts it to DeleteCommandCallback and
     * also passes it to onCommandEnd. It stays null after the no-argument constructor.
     */
    EuiccConnector.BaseEuiccCommandCallback callback;
    /**
     * Supplies the this$0 connector that receives the completion message. It stays null after the
     * no-argument constructor.
     */
    EuiccConnector.ConnectedState state;

    /**
     * Empty body. Its handle is what the constructor call site's bootstrap receives as the
     * implementation, and the constructor has already assigned both fields before linking.
     */
    private void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_8$__constructor__(EuiccConnector.ConnectedState connectedstate, EuiccConnector.BaseEuiccCommandCallback basecallback) {
    }

    private final void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_8$onComplete(int result) {
        // Both steps share one Runnable passed with CMD_COMMAND_COMPLETE. The cast inside throws
        // ClassCastException when the Runnable runs if callback is not a DeleteCommandCallback.
        state.this$0.sendMessage(EuiccConnector.CMD_COMMAND_COMPLETE, (Runnable) () -> {
            ((EuiccConnector.DeleteCommandCallback) callback).onDeleteComplete(result);
            // Runs only after onDeleteComplete returns, so if that call throws, the command is not
            // ended here.
            state.this$0.onCommandEnd(callback);
        }
);
    }

    private void __constructor__(EuiccConnector.ConnectedState connectedstate, EuiccConnector.BaseEuiccCommandCallback basecallback) {
        $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_8$__constructor__(connectedstate, basecallback);
    }

    EuiccConnector$ConnectedState$8(EuiccConnector.ConnectedState connectedstate, EuiccConnector.BaseEuiccCommandCallback basecallback) {
        super();
        EuiccConnector$ConnectedState$8 this_ = this;
        // The fields are assigned before $$robo$init and linkConstructor, so the linked
        // constructor target runs with them already set.
        this_.state = connectedstate;
        this_.callback = basecallback;
        this_.$$robo$init();
        EuiccConnector$ConnectedState$8.linkConstructor(this, connectedstate, basecallback);
    }

    @Override
    public void onComplete(int result) {
        // Binder entry point for the delete result. Dispatch goes through the call site cached in
        // slot 3, not a direct call to the private method.
        EuiccConnector$ConnectedState$8.linkOnComplete(this, result);
    }

    public EuiccConnector$ConnectedState$8() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Guards against repeated calls replacing data already obtained. A null result from
        // linkInit would be requested again on the next call.
        if (__robo_data__ == null) {
            __robo_data__ = EuiccConnector$ConnectedState$8.linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the "__constructor__" site, built from the slot 1 bootstrap with
     * constructorType() and constructorHandle(). A LinkageError during building is cached, so
     * later constructions rethrow it. Other Errors propagate without being cached.
     */
    private static void linkConstructor(EuiccConnector$ConnectedState$8 from, EuiccConnector.ConnectedState a0, EuiccConnector.BaseEuiccCommandCallback a1) {
        CallSite site;
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(EuiccConnector$ConnectedState$8.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", EuiccConnector$ConnectedState$8.constructorType(), EuiccConnector$ConnectedState$8.constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        site = (CallSite) linkage.get();
        try {
            // invokeExact requires exactly (EuiccConnector$ConnectedState$8, ConnectedState,
            // BaseEuiccCommandCallback) returning void.
            site.getTarget().invokeExact(from, a0, a1);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked throwables included. The RuntimeException return
            // type only lets the call be written as a throw statement.
            throw Linkage.pass(t);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap as (Lookup, String, MethodType, MethodHandle,
     * int)CallSite. It then binds the int at position 4 to 0, leaving a handle of bootstrapType().
     * Slots 0 and 3 both use this handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", EuiccConnector$ConnectedState$8.bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class}); }

    private static MethodType constructorType() { return MethodType.methodType(Void.TYPE, new Class[]{EuiccConnector$ConnectedState$8.class, EuiccConnector.ConnectedState.class, EuiccConnector.BaseEuiccCommandCallback.class}); }

    /**
     * findSpecial with this class as special caller resolves the private method without virtual
     * dispatch and prepends the receiver. So (ConnectedState, BaseEuiccCommandCallback)void
     * becomes (EuiccConnector$ConnectedState$8, ConnectedState, BaseEuiccCommandCallback)void,
     * exactly constructorType().
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(EuiccConnector$ConnectedState$8.class, "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_8$__constructor__", EuiccConnector$ConnectedState$8.constructorImplType(), EuiccConnector$ConnectedState$8.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType constructorImplType() { return MethodType.methodType(Void.TYPE, new Class[]{EuiccConnector.ConnectedState.class, EuiccConnector.BaseEuiccCommandCallback.class}); }

    /**
     * Same pattern as linkConstructor, using slot 3 for the site and slot 4 for the implementation
     * handle. The int is passed unboxed to match Integer.TYPE in onCompleteType().
     */
    private static void linkOnComplete(EuiccConnector$ConnectedState$8 from, int a0) {
        CallSite site;
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(EuiccConnector$ConnectedState$8.bootstrapHandle(), MethodHandles.lookup(), "onComplete", EuiccConnector$ConnectedState$8.onCompleteType(), EuiccConnector$ConnectedState$8.onCompleteHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        site = (CallSite) linkage.get();
        try {
            site.getTarget().invokeExact(from, a0);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onCompleteType() { return MethodType.methodType(Void.TYPE, new Class[]{EuiccConnector$ConnectedState$8.class, Integer.TYPE}); }

    private static MethodHandle onCompleteHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(EuiccConnector$ConnectedState$8.class, "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_8$onComplete", EuiccConnector$ConnectedState$8.onCompleteImplType(), EuiccConnector$ConnectedState$8.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType onCompleteImplType() { return MethodType.methodType(Void.TYPE, new Class[]{Integer.TYPE}); }

    /**
     * Slot 5 caches the "initializing" site from the three-argument bootstrapInit, with no
     * implementation handle. Its target maps the instance to the object kept in __robo_data__.
     */
    private static Object linkInit(EuiccConnector$ConnectedState$8 instance) {
        CallSite site;
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(EuiccConnector$ConnectedState$8.initBootstrapHandle(), MethodHandles.lookup(), "initializing", EuiccConnector$ConnectedState$8.initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        site = (CallSite) linkage.get();
        try {
            return (Object) site.getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", EuiccConnector$ConnectedState$8.initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType initBootstrapType() { return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}); }

    private static MethodType initType() { return MethodType.methodType(Object.class, new Class[]{EuiccConnector$ConnectedState$8.class}); }

    // Lazily resolved call sites and method handles, cached by slot index.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored at an index is kept, because compareAndSet leaves a filled
         * cell alone and the method returns whatever the cell holds. Two threads resolving slot 3
         * at once both receive the winner, and the loser's result is dropped.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            AtomicReferenceArray<Linkage> atomicreferencearray = cells;
            atomicreferencearray.compareAndSet(index, null, new Linkage(value, error));
            return atomicreferencearray.get(index);
        }

        /**
         * A cached failure is rethrown as the same error object on each call, so a failed slot is
         * never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Errors from the bootstrap pass through. The ClassCastException and
         * WrongMethodTypeException thrown inside the try are caught below and wrapped in a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            CallSite site;
            try {
                Object site_ = bootstrap.invokeWithArguments(args);
                if (!(site_ instanceof CallSite)) {
                    throw new ClassCastException();
                }
                site = (CallSite) site_;
                // args[2] is the requested type. For onComplete, the target must be exactly
                // (EuiccConnector$ConnectedState$8, int)void.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return site;
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or a first parameter other than
         * Lookup. It then runs the bootstrap and passes the result through identity of the class
         * in args[2], converting it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e2) {
                throw e2;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * A LinkageError cause is returned as is. IllegalAccessException, NoSuchMethodException
         * and NoSuchFieldException map to the matching Error, and anything else becomes
         * IncompatibleClassChangeError. For example, a NoSuchMethodException without a cause
         * becomes a NoSuchMethodError with the same message, whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError linkageError3 = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linkageError3 = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkageError3 = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkageError3 = new NoSuchFieldError(cause.getMessage());
            }
            linkageError3.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkageError3;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
