/*
 * Receives the result of a request for eUICC info as an IGetEuiccInfoCallback binder stub and
 * passes it on to the enclosing connector as a CMD_COMMAND_COMPLETE message. The public
 * constructor, onSuccess and $$robo$init do not run their work directly. Each goes through a call
 * site that is built once with Robolectric's InvokeDynamicSupport bootstrap methods and cached in
 * Linkage.cells. The call sites for the constructor and onSuccess are given handles to the
 * matching private $$robo$$ methods. The three-argument constructor stores state and callback
 * before any linking, so both fields are set whatever the linked target does.
 */
package com.android.internal.telephony.euicc;

import android.service.euicc.IGetEuiccInfoCallback;
import android.telephony.euicc.EuiccInfo;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EuiccConnector$ConnectedState$7 extends IGetEuiccInfoCallback.Stub implements ShadowedObject {
    /**
     * Per-instance data returned by linkInit. It stays null until $$robo$init runs, and the null
     * check there fills it at most once.
     */
    public Object __robo_data__;
    /**
     * Receives the result when the posted Runnable runs, and is then handed to onCommandEnd.
     */
    EuiccConnector.BaseEuiccCommandCallback callback;
    /**
     * Its this$0 reaches the enclosing connector, which is used for sendMessage and onCommandEnd.
     */
    EuiccConnector.ConnectedState state;

    /**
     * Empty because the constructor assigns both fields itself before linking, so a call site that
     * targets this method adds nothing.
     */
    private void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_7$__constructor__(EuiccConnector.ConnectedState connectedstate, EuiccConnector.BaseEuiccCommandCallback basecallback) {
    }

    /**
     * Reached through the handle in slot 4. The result is posted as a message rather than
     * delivered in the calling thread, and the client callback runs before onCommandEnd, inside
     * the same Runnable.
     */
    private final void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_7$onSuccess(EuiccInfo euiccinfo) {
        // Both steps share one Runnable passed with CMD_COMMAND_COMPLETE. The cast inside throws
        // ClassCastException when the Runnable runs if callback is not a
        // GetEuiccInfoCommandCallback.
        state.this$0.sendMessage(EuiccConnector.CMD_COMMAND_COMPLETE, (Runnable) () -> {
            ((EuiccConnector.GetEuiccInfoCommandCallback) callback).onGetEuiccInfoComplete(euiccinfo);
            state.this$0.onCommandEnd(callback);
        }
);
    }

    /**
     * Forwards its arguments unchanged to the private $$robo$$ constructor body.
     */
    private void __constructor__(EuiccConnector.ConnectedState connectedstate, EuiccConnector.BaseEuiccCommandCallback basecallback) {
        $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_7$__constructor__(connectedstate, basecallback);
    }

    /**
     * The order is super(), then the fields, then $$robo$init, then linkConstructor. This way both
     * fields and __robo_data__ are set before the linked constructor target runs.
     */
    EuiccConnector$ConnectedState$7(EuiccConnector.ConnectedState connectedstate, EuiccConnector.BaseEuiccCommandCallback basecallback) {
        super();
        EuiccConnector$ConnectedState$7 this_ = this;
        this_.state = connectedstate;
        this_.callback = basecallback;
        this_.$$robo$init();
        EuiccConnector$ConnectedState$7.linkConstructor(this, connectedstate, basecallback);
    }

    @Override
    public void onSuccess(EuiccInfo euiccinfo) {
        // The first call resolves slot 3. Later calls reuse the cached site, or rethrow the error
        // that was cached when resolving failed.
        EuiccConnector$ConnectedState$7.linkOnSuccess(this, euiccinfo);
    }

    /**
     * state and callback stay null here, so the private onSuccess would throw NullPointerException
     * when it reads state.this$0.
     */
    public EuiccConnector$ConnectedState$7() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = EuiccConnector$ConnectedState$7.linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void linkConstructor(EuiccConnector$ConnectedState$7 from, EuiccConnector.ConnectedState a0, EuiccConnector.BaseEuiccCommandCallback a1) {
        CallSite site;
        // Slot 0 holds this constructor's call site. A LinkageError is cached as a failed Linkage,
        // so later calls rethrow it instead of retrying.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linkage.site passes the lookup, the name, constructorType and the implementation
                // handle to the bootstrap handle, then checks the type of the returned target.
                linkage = Linkage.keep(0, Linkage.site(EuiccConnector$ConnectedState$7.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", EuiccConnector$ConnectedState$7.constructorType(), EuiccConnector$ConnectedState$7.constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // get throws the cached error if linking failed.
        site = (CallSite) linkage.get();
        try {
            // invokeExact needs the argument types to match constructorType exactly:
            // (EuiccConnector$ConnectedState$7, ConnectedState, BaseEuiccCommandCallback)
            // returning void.
            site.getTarget().invokeExact(from, a0, a1);
        } catch (Throwable t) {
            // pass rethrows any Throwable unchanged, including checked ones, without wrapping it.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // insertArguments at position 4 fixes the trailing int of bootstrap(Lookup,
                // String, MethodType, MethodHandle, int) to 0. The resulting handle therefore
                // takes the four parameters of bootstrapType.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", EuiccConnector$ConnectedState$7.bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into a matching LinkageError so that it
                // can be cached like the other failures.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class}); }

    private static MethodType constructorType() { return MethodType.methodType(Void.TYPE, new Class[]{EuiccConnector$ConnectedState$7.class, EuiccConnector.ConnectedState.class, EuiccConnector.BaseEuiccCommandCallback.class}); }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as the special caller gives a nonvirtual handle to
                // the private method, with the receiver put first. For example, (ConnectedState,
                // BaseEuiccCommandCallback)void becomes (EuiccConnector$ConnectedState$7,
                // ConnectedState, BaseEuiccCommandCallback)void, which equals constructorType, so
                // the type check in Linkage.site passes.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(EuiccConnector$ConnectedState$7.class, "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_7$__constructor__", EuiccConnector$ConnectedState$7.constructorImplType(), EuiccConnector$ConnectedState$7.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType constructorImplType() { return MethodType.methodType(Void.TYPE, new Class[]{EuiccConnector.ConnectedState.class, EuiccConnector.BaseEuiccCommandCallback.class}); }

    private static void linkOnSuccess(EuiccConnector$ConnectedState$7 from, EuiccInfo a0) {
        CallSite site;
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Slot 3 follows the same pattern as the constructor, with onSuccessType and the
                // handle from slot 4.
                linkage = Linkage.keep(3, Linkage.site(EuiccConnector$ConnectedState$7.bootstrapHandle(), MethodHandles.lookup(), "onSuccess", EuiccConnector$ConnectedState$7.onSuccessType(), EuiccConnector$ConnectedState$7.onSuccessHandle()), null);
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

    private static MethodType onSuccessType() { return MethodType.methodType(Void.TYPE, new Class[]{EuiccConnector$ConnectedState$7.class, EuiccInfo.class}); }

    private static MethodHandle onSuccessHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // The receiver is added in front of onSuccessImplType, giving
                // (EuiccConnector$ConnectedState$7, EuiccInfo)void, which matches onSuccessType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(EuiccConnector$ConnectedState$7.class, "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_7$onSuccess", EuiccConnector$ConnectedState$7.onSuccessImplType(), EuiccConnector$ConnectedState$7.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType onSuccessImplType() { return MethodType.methodType(Void.TYPE, new Class[]{EuiccInfo.class}); }

    private static Object linkInit(EuiccConnector$ConnectedState$7 instance) {
        CallSite site;
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // Init linking uses bootstrapInit with only the lookup, name and type, and with no
                // implementation handle.
                linkage = Linkage.keep(5, Linkage.site(EuiccConnector$ConnectedState$7.initBootstrapHandle(), MethodHandles.lookup(), "initializing", EuiccConnector$ConnectedState$7.initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        site = (CallSite) linkage.get();
        try {
            // The (Object) cast makes the call's return type match the Object result in initType,
            // as invokeExact requires.
            return (Object) site.getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // bootstrapInit already has the three-parameter shape of initBootstrapType, so no
                // argument is bound here.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", EuiccConnector$ConnectedState$7.initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType initBootstrapType() { return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}); }

    private static MethodType initType() { return MethodType.methodType(Object.class, new Class[]{EuiccConnector$ConnectedState$7.class}); }

    // Lazily resolved call sites and method handles, cached by slot index.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Seven slots, indices 0 to 6. Slots 0, 3 and 5 hold call sites, and slots 1, 2, 4 and 6
         * hold method handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            AtomicReferenceArray<Linkage> atomicreferencearray = cells;
            // The first writer wins. If threads race, each builds a Linkage but all of them return
            // the one stored, so a cached failure or success is never replaced.
            atomicreferencearray.compareAndSet(index, null, new Linkage(value, error));
            return atomicreferencearray.get(index);
        }

        Object get() {
            // A failed slot throws the same stored error object on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            CallSite site;
            try {
                Object site_ = bootstrap.invokeWithArguments(args);
                if (!(site_ instanceof CallSite)) {
                    throw new ClassCastException();
                }
                site = (CallSite) site_;
                // args[2] is the requested MethodType. For onSuccess, for example, the target must
                // be exactly (EuiccConnector$ConnectedState$7, EuiccInfo)void.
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

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters and must take a Lookup first.
                // Otherwise it is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity for the class in args[2], called with invoke, converts the bootstrap
                // result to that type and can cast or unbox it.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e2) {
                throw e2;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * A LinkageError already held as the cause is returned as is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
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
            // The chained cause is the inner cause when there is one, else the reflective
            // exception itself.
            linkageError3.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkageError3;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
