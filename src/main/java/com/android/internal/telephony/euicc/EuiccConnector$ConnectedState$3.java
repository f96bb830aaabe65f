/*
 * Receives the eUICC service's downloadable-subscription-metadata result through a binder callback
 * and hands it to the owning connector as a command-complete message, whose Runnable gives the
 * card id and result to the caller's GetMetadataCommandCallback and then ends the command. The
 * constructor and onComplete each go through a call site that Robolectric's InvokeDynamicSupport
 * bootstrap links on first use, and the private $$robo$$ body is passed to that bootstrap as the
 * target handle. The nested Linkage class stores these call sites and handles in seven slots of
 * one static array, so later calls reuse a slot, including a stored link failure. __robo_data__
 * holds per-instance data from the "initializing" call site.
 */
package com.android.internal.telephony.euicc;

import android.service.euicc.GetDownloadableSubscriptionMetadataResult;
import android.service.euicc.IGetDownloadableSubscriptionMetadataCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EuiccConnector$ConnectedState$3 extends IGetDownloadableSubscriptionMetadataCallback.Stub
        implements ShadowedObject {

    /**
     * Calls the empty $$robo$$ constructor body directly, without going through the linked call
     * site.
     */
    private void __constructor__(EuiccConnector.ConnectedState state, EuiccConnector.BaseEuiccCommandCallback callback, int cardId) {
        $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_3$__constructor__(state, callback, cardId);
    }

    EuiccConnector$ConnectedState$3(EuiccConnector.ConnectedState state, EuiccConnector.BaseEuiccCommandCallback callback, int cardId) {
        super();
        // Fields are set before $$robo$init and site$0 run, so anything those calls reach already
        // sees state, callback and cardId.
        this.state = state;
        this.callback = callback;
        this.cardId = cardId;
        // Runs before site$0, so __robo_data__ is already set when the linked constructor call
        // executes.
        $$robo$init();
        site$0(this, state, callback, cardId);
    }

    /**
     * Empty, so the "__constructor__" call site's target does no work; the field assignments in
     * the constructor are the only initialisation.
     */
    private void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_3$__constructor__(EuiccConnector.ConnectedState state, EuiccConnector.BaseEuiccCommandCallback callback, int cardId) {}

    /**
     * Its outer connector, this$0, receives the completion message and the onCommandEnd call.
     */
    EuiccConnector.ConnectedState state;
    /**
     * onComplete casts this to GetMetadataCommandCallback inside the Runnable, so any other
     * BaseEuiccCommandCallback subtype fails there with ClassCastException when the message runs.
     */
    EuiccConnector.BaseEuiccCommandCallback callback;
    /**
     * Passed back unchanged with the result.
     */
    int cardId;

    @Override
    public void onComplete(GetDownloadableSubscriptionMetadataResult result) {
        // The first call links slot 3; later calls reuse it.
        site$1(this, result);
    }

    private final void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_3$onComplete(final GetDownloadableSubscriptionMetadataResult result) {
        // The result is not delivered on the calling thread. The connector gets a
        // CMD_COMMAND_COMPLETE message carrying a Runnable, and that Runnable delivers the result
        // first and ends the command only afterwards.
        this.state.this$0.sendMessage(EuiccConnector.CMD_COMMAND_COMPLETE, (Runnable) () -> {
            ((EuiccConnector.GetMetadataCommandCallback) this.callback).onGetMetadataComplete(this.cardId, result);
            // Uses the same callback object that received the result.
            this.state.this$0.onCommandEnd(this.callback);
        });
    }

    /**
     * Leaves state and callback null and cardId at 0, so onComplete on such an instance fails at
     * state.this$0.
     */
    public EuiccConnector$ConnectedState$3() {
        $$robo$init();
    }

    public Object __robo_data__;

    @Override
    protected void $$robo$init() {
        // Makes a repeated call keep the first value instead of running site$2 again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = site$2(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        // Null until $$robo$init has run.
        return this.__robo_data__;
    }

/**
 * Links slot 0 by giving the bootstrap the name "__constructor__", the type (this, state,
 * callback, int) -> void and the handle of the empty body. A LinkageError is stored, so later
 * calls rethrow it from get() without trying to link again.
 */
private static void site$0(final EuiccConnector$ConnectedState$3 o, final EuiccConnector.ConnectedState state, final EuiccConnector.BaseEuiccCommandCallback callback, final int cardId) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(0, Linkage.site(bootstrap$3(), MethodHandles.lookup(), "__constructor__", type$2(), __constructor__$method$1()), null);
        }
        catch (LinkageError linkageError) {
            linkage = Linkage.keep(0, null, linkageError);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(o, state, callback, cardId);
    }
    catch (Throwable t) {
        // Rethrows the throwable unchanged, including checked ones, without wrapping it.
        throw Linkage.pass(t);
    }
}

private static MethodHandle bootstrap$3() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
        try {
            // Looks up bootstrap(Lookup, String, MethodType, MethodHandle, int). insertArguments
            // binds position 4 to 0, which leaves the four-parameter shape of type$1 that
            // Linkage.site calls with a lookup, name, type and target.
            linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$1().appendParameterTypes(int.class)), 4, 0), null);
        }
        catch (ReflectiveOperationException ex) {
            // Turns the reflective exception into the matching LinkageError before it is stored.
            linkage = Linkage.keep(1, null, Linkage.failure(ex));
        }
        catch (LinkageError linkageError) {
            linkage = Linkage.keep(1, null, linkageError);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodType type$1() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
}

private static MethodType type$2() {
    return MethodType.methodType(Void.TYPE, new Class[] { EuiccConnector$ConnectedState$3.class, EuiccConnector.ConnectedState.class, EuiccConnector.BaseEuiccCommandCallback.class, Integer.TYPE });
}

private static MethodHandle __constructor__$method$1() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
        try {
            // Because this class is the special caller, findSpecial adds the receiver as the first
            // parameter, so type$3 becomes (EuiccConnector$ConnectedState$3, state, callback, int)
            // -> void, which equals type$2.
            linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(EuiccConnector$ConnectedState$3.class, "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_3$__constructor__", type$3(), EuiccConnector$ConnectedState$3.class), null);
        }
        catch (ReflectiveOperationException ex) {
            linkage = Linkage.keep(2, null, Linkage.failure(ex));
        }
        catch (LinkageError linkageError) {
            linkage = Linkage.keep(2, null, linkageError);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodType type$3() {
    return MethodType.methodType(Void.TYPE, new Class[] { EuiccConnector.ConnectedState.class, EuiccConnector.BaseEuiccCommandCallback.class, Integer.TYPE });
}

private static void site$1(final EuiccConnector$ConnectedState$3 o, final GetDownloadableSubscriptionMetadataResult getDownloadableSubscriptionMetadataResult) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
        try {
            // Same pattern as site$0, but for slot 3 with the name "onComplete" and type$4.
            linkage = Linkage.keep(3, Linkage.site(bootstrap$3(), MethodHandles.lookup(), "onComplete", type$4(), onComplete$method$2()), null);
        }
        catch (LinkageError linkageError) {
            linkage = Linkage.keep(3, null, linkageError);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(o, getDownloadableSubscriptionMetadataResult);
    }
    catch (Throwable t) {
        throw Linkage.pass(t);
    }
}

private static MethodType type$4() {
    return MethodType.methodType(Void.TYPE, new Class[] { EuiccConnector$ConnectedState$3.class, GetDownloadableSubscriptionMetadataResult.class });
}

private static MethodHandle onComplete$method$2() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
        try {
            // Adding the receiver to type$5 gives exactly type$4, the type of the call site.
            linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(EuiccConnector$ConnectedState$3.class, "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_3$onComplete", type$5(), EuiccConnector$ConnectedState$3.class), null);
        }
        catch (ReflectiveOperationException ex) {
            linkage = Linkage.keep(4, null, Linkage.failure(ex));
        }
        catch (LinkageError linkageError) {
            linkage = Linkage.keep(4, null, linkageError);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodType type$5() {
    return MethodType.methodType(Void.TYPE, new Class[] { GetDownloadableSubscriptionMetadataResult.class });
}

private static Object site$2(final EuiccConnector$ConnectedState$3 o) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
        try {
            // Uses the three-argument bootstrapInit, which takes no target handle. The Object the
            // site returns becomes __robo_data__.
            linkage = Linkage.keep(5, Linkage.site(bootstrap$init$4(), MethodHandles.lookup(), "initializing", type$6()), null);
        }
        catch (LinkageError linkageError) {
            linkage = Linkage.keep(5, null, linkageError);
        }
    }
    try {
        return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(o);
    }
    catch (Throwable t) {
        throw Linkage.pass(t);
    }
}

private static MethodHandle bootstrap$init$4() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
        try {
            // Slot 6 caches the bootstrapInit handle for site$2.
            linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
        }
        catch (ReflectiveOperationException ex) {
            linkage = Linkage.keep(6, null, Linkage.failure(ex));
        }
        catch (LinkageError linkageError) {
            linkage = Linkage.keep(6, null, linkageError);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodType type$7() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
}

private static MethodType type$6() {
    return MethodType.methodType(Object.class, new Class[] { EuiccConnector$ConnectedState$3.class });
}

/** Caches linked call sites and method handles per slot, remembering link failures. */
private static final class Linkage
{
    /**
     * Holds either a CallSite or a MethodHandle, depending on the slot.
     */
    final Object value;
    final LinkageError error;
    /**
     * Slots hold the constructor site (0), the bootstrap handle (1), the constructor body (2), the
     * onComplete site (3), the onComplete body (4), the init site (5) and the init bootstrap (6).
     */
    static final AtomicReferenceArray<Linkage> cells;
    
    Linkage(final Object value, final LinkageError error) {
        this.value = value;
        this.error = error;
    }
    
    static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
        // compareAndSet fills only an empty slot, and keep reads the slot back. Racing threads
        // therefore all get the first stored Linkage, and a later success never replaces an
        // earlier failure.
        Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
        return Linkage.cells.get(n);
    }
    
    Object get() {
        if (this.error != null) {
            // The stored error is thrown again on every call, so a failed slot never retries.
            throw this.error;
        }
        return this.value;
    }
    
    /**
     * The array is (lookup, name, type[, target]). The bootstrap result must be a CallSite whose
     * target type equals array[2]. For site$1 that is type$4, and any other type raises
     * WrongMethodTypeException, which is then wrapped in BootstrapMethodError. Errors pass through
     * unwrapped.
     */
    static Object site(final MethodHandle methodHandle, final Object... array) {
        Throwable t;
        try {
            final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
            if (!(invokeWithArguments instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                throw new WrongMethodTypeException();
            }
            return invokeWithArguments;
        }
        catch (Error error) {
            throw error;
        }
        catch (Throwable t2) {
            t = t2;
        }
        throw new BootstrapMethodError(t);
    }
    
    static Object constant(final MethodHandle methodHandle, final Object... array) {
        Throwable t;
        try {
            // Accepts only a bootstrap handle with at least two parameters whose first is a
            // Lookup. It passes the bootstrap result through identity of the Class in array[2],
            // which checks the result against that class.
            if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            throw new BootstrapMethodError();
        }
        catch (Error error) {
            throw error;
        }
        catch (Throwable t2) {
            t = t2;
        }
        throw new BootstrapMethodError(t);
    }
    
    static LinkageError failure(final ReflectiveOperationException ex) {
        // A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
        // NoSuchMethodException and NoSuchFieldException map to their matching Error, and any
        // other exception maps to IncompatibleClassChangeError.
        if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
        }
        LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) {
            linkageError = new IllegalAccessError(ex.getMessage());
        }
        if (ex instanceof NoSuchMethodException) {
            linkageError = new NoSuchMethodError(ex.getMessage());
        }
        if (ex instanceof NoSuchFieldException) {
            linkageError = new NoSuchFieldError(ex.getMessage());
        }
        // The cause is set to the exception's own cause when there is one, otherwise to the
        // exception itself.
        linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
        return linkageError;
    }
    
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
        throw (T) t;
    }
    
    static {
        // The array holds seven slots, indexes 0 to 6, one for each cached linkage.
        cells = new AtomicReferenceArray<Linkage>(7);
    }
}
}
