/*
 * Receives the result of a subscription download as a binder stub and hands it to the connector on
 * its message queue. The constructor and onComplete do not run their bodies directly. site$0 and
 * site$1 link, on first use, a call site from InvokeDynamicSupport.bootstrap and the findSpecial
 * handle of the private $$robo$$ method, then invoke it exactly. Linkage keeps each link result or
 * link error in one of seven slots shared by all instances, so linking happens once per class.
 * $$robo$init fills __robo_data__ through the slot 5 init site before the constructor site runs.
 */
package com.android.internal.telephony.euicc;

import android.service.euicc.DownloadSubscriptionResult;
import android.service.euicc.IDownloadSubscriptionCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Callback for a subscription download. The result is posted to the connector as message 6 with a
 * Runnable rather than reported directly.
 */
public class EuiccConnector$ConnectedState$4 extends IDownloadSubscriptionCallback.Stub implements ShadowedObject {

    /**
     * Forwards to the empty $$robo$$ constructor body with the same arguments.
     */
    private void __constructor__(EuiccConnector.ConnectedState state, EuiccConnector.BaseEuiccCommandCallback callback) {
        $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_4$__constructor__(state, callback);
    }

    /**
     * state and callback are assigned before $$robo$init and site$0, so both run against a
     * populated instance.
     */
    EuiccConnector$ConnectedState$4(EuiccConnector.ConnectedState state, EuiccConnector.BaseEuiccCommandCallback callback) {
        // super() runs before the assignments, so the Stub constructor still sees state and
        // callback as null.
        super();
        this.state = state;
        this.callback = callback;
        $$robo$init();
        // Goes through call-site slot 0 to the empty private constructor body. invokeExact needs
        // the static argument types to equal type$2.
        site$0(this, state, callback);
    }

    /**
     * Empty target of slot 0. The outer constructor has already set both fields.
     */
    private void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_4$__constructor__(EuiccConnector.ConnectedState state, EuiccConnector.BaseEuiccCommandCallback callback) {}

    /**
     * Enclosing state. Its this$0 is the connector that receives CMD_COMMAND_COMPLETE and
     * onCommandEnd.
     */
    EuiccConnector.ConnectedState state;
    /**
     * Cast to DownloadCommandCallback inside the posted Runnable and passed unchanged to
     * onCommandEnd.
     */
    EuiccConnector.BaseEuiccCommandCallback callback;

    /**
     * A link failure for slot 3 is cached, so every later onComplete call rethrows it.
     */
    @Override
    public void onComplete(DownloadSubscriptionResult result) {
        // Routed through call-site slot 3 to the private onComplete body below.
        site$1(this, result);
    }

    /**
     * The lambda captures this, so it reads state and callback when the Runnable runs, not when it
     * is posted. On the binder thread this method only posts.
     */
    private final void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_4$onComplete(final DownloadSubscriptionResult result) {
        // The download result is reported before onCommandEnd. If callback is not a
        // DownloadCommandCallback, the cast throws inside the Runnable and onCommandEnd never
        // runs.
        this.state.this$0.sendMessage(EuiccConnector.CMD_COMMAND_COMPLETE, (Runnable) () -> {
            ((EuiccConnector.DownloadCommandCallback) this.callback).onDownloadComplete(result);
            this.state.this$0.onCommandEnd(this.callback);
        });
    }

    /**
     * state and callback stay null here, so onComplete on such an instance fails at
     * state.this$0.
     */
    public EuiccConnector$ConnectedState$4() {
        // Only the data is filled. site$0 never runs for such an instance.
        $$robo$init();
    }

    /**
     * Set once from the slot 5 call site by $$robo$init and returned as is by $$robo$getData.
     */
    public Object __robo_data__;

    @Override
    protected void $$robo$init() {
        // Data is stored only on the first call; repeat calls leave it unchanged.
        if (this.__robo_data__ == null) {
            // If site$2 throws, the field stays null and the next $$robo$init calls the site
            // again.
            this.__robo_data__ = site$2(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

/**
 * Slot 0 is linked once. Concurrent first calls may each link, but compareAndSet in keep keeps
 * only one result and all callers use it.
 */
private static void site$0(final EuiccConnector$ConnectedState$4 o, final EuiccConnector.ConnectedState state, final EuiccConnector.BaseEuiccCommandCallback callback) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
        try {
            // bootstrap$3 (slot 1) and __constructor__$method$1 (slot 2) are resolved first.
            // Either may throw its cached LinkageError, which the catch below then caches in slot
            // 0 too.
            linkage = Linkage.keep(0, Linkage.site(bootstrap$3(), MethodHandles.lookup(), "__constructor__", type$2(), __constructor__$method$1()), null);
        }
        catch (LinkageError linkageError) {
            // The failure is cached, so later calls rethrow this same error without relinking.
            linkage = Linkage.keep(0, null, linkageError);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(o, state, callback);
    }
    catch (Throwable t) {
        // Rethrows whatever the target threw, checked or not, unwrapped.
        throw Linkage.pass(t);
    }
}

/**
 * Slot 1 holds bootstrap found with an int appended to type$1. insertArguments fixes that int to 0
 * at position 4, so the handle takes exactly the four arguments Linkage.site passes.
 */
private static MethodHandle bootstrap$3() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$1().appendParameterTypes(int.class)), 4, 0), null);
        }
        catch (ReflectiveOperationException ex) {
            // A reflective lookup failure is converted to a LinkageError and cached, so it acts
            // like a link error on every later call.
            linkage = Linkage.keep(1, null, Linkage.failure(ex));
        }
        catch (LinkageError linkageError) {
            linkage = Linkage.keep(1, null, linkageError);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * Shape of the bootstrap once the int is bound: lookup, name, requested type, target handle.
 */
private static MethodType type$1() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
}

/**
 * Receiver-first type that the slot 0 target must equal. Void.TYPE is void.class.
 */
private static MethodType type$2() {
    return MethodType.methodType(Void.TYPE, new Class[] { EuiccConnector$ConnectedState$4.class, EuiccConnector.ConnectedState.class, EuiccConnector.BaseEuiccCommandCallback.class });
}

/**
 * Slot 2 caches the special handle to the private constructor body. Its type is type$3 with the
 * receiver prepended, which equals type$2.
 */
private static MethodHandle __constructor__$method$1() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(EuiccConnector$ConnectedState$4.class, "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_4$__constructor__", type$3(), EuiccConnector$ConnectedState$4.class), null);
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
    return MethodType.methodType(Void.TYPE, new Class[] { EuiccConnector.ConnectedState.class, EuiccConnector.BaseEuiccCommandCallback.class });
}

/**
 * Links slot 3 the same way site$0 links slot 0, from slots 1 and 4, and checks the result against
 * type$4.
 */
private static void site$1(final EuiccConnector$ConnectedState$4 o, final DownloadSubscriptionResult downloadSubscriptionResult) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(3, Linkage.site(bootstrap$3(), MethodHandles.lookup(), "onComplete", type$4(), onComplete$method$2()), null);
        }
        catch (LinkageError linkageError) {
            linkage = Linkage.keep(3, null, linkageError);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(o, downloadSubscriptionResult);
    }
    catch (Throwable t) {
        // On an instance from the no-argument constructor, the body's NullPointerException on
        // state surfaces here unwrapped.
        throw Linkage.pass(t);
    }
}

private static MethodType type$4() {
    return MethodType.methodType(Void.TYPE, new Class[] { EuiccConnector$ConnectedState$4.class, DownloadSubscriptionResult.class });
}

private static MethodHandle onComplete$method$2() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
        try {
            // findSpecial prepends the receiver to type$5: (DownloadSubscriptionResult)void
            // becomes (EuiccConnector$ConnectedState$4, DownloadSubscriptionResult)void, which is
            // type$4, the type site$1 invokes with.
            linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(EuiccConnector$ConnectedState$4.class, "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_4$onComplete", type$5(), EuiccConnector$ConnectedState$4.class), null);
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
    return MethodType.methodType(Void.TYPE, new Class[] { DownloadSubscriptionResult.class });
}

/**
 * Slot 5 holds the init site. It is bootstrapped without a target handle under the name
 * initializing and must have type$6.
 */
private static Object site$2(final EuiccConnector$ConnectedState$4 o) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(5, Linkage.site(bootstrap$init$4(), MethodHandles.lookup(), "initializing", type$6()), null);
        }
        catch (LinkageError linkageError) {
            linkage = Linkage.keep(5, null, linkageError);
        }
    }
    try {
        // Without the (Object) cast, invokeExact would not match type$6, which returns Object.
        return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(o);
    }
    catch (Throwable t) {
        throw Linkage.pass(t);
    }
}

/**
 * Slot 6 caches bootstrapInit, found with the three-parameter type$7. Unlike bootstrap$3, no
 * argument is bound.
 */
private static MethodHandle bootstrap$init$4() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
        try {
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
    return MethodType.methodType(Object.class, new Class[] { EuiccConnector$ConnectedState$4.class });
}

/** Caches linked call sites and method handles per slot, remembering link failures. */
private static final class Linkage
{
    /**
     * Linked call site or handle. It is meaningful only when error is null.
     */
    final Object value;
    /**
     * Link failure that get() replays to every caller of the slot.
     */
    final LinkageError error;
    static final AtomicReferenceArray<Linkage> cells;
    
    Linkage(final Object value, final LinkageError error) {
        this.value = value;
        this.error = error;
    }
    
    static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
        // A slot is written only while it is still null. Returning the stored value makes every
        // caller share the first Linkage.
        Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
        return Linkage.cells.get(n);
    }
    
    Object get() {
        // A cached error is rethrown on each access.
        if (this.error != null) {
            throw this.error;
        }
        return this.value;
    }
    
    static Object site(final MethodHandle methodHandle, final Object... array) {
        Throwable t;
        try {
            final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
            // ClassCastException and WrongMethodTypeException are not Errors, so they leave
            // through the final throw as a BootstrapMethodError, which callers cache as a
            // LinkageError.
            if (!(invokeWithArguments instanceof CallSite)) {
                throw new ClassCastException();
            }
            // array[2] is the MethodType the caller asked for. A mismatched target is rejected now
            // rather than failing later inside invokeExact.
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
            // The handle must take at least two parameters with Lookup first. Any other shape
            // throws BootstrapMethodError, which the Error catch rethrows unwrapped.
            if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                // Here array[2] must be a Class, unlike in site, where it is a MethodType.
                // identity then casts the bootstrap result to that class, and a mismatch ends up
                // wrapped in BootstrapMethodError.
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
    
    /**
     * A LinkageError cause is returned directly. Otherwise the exception type picks the error:
     * access becomes IllegalAccessError, missing method becomes NoSuchMethodError, missing field
     * becomes NoSuchFieldError, and the default is IncompatibleClassChangeError.
     */
    static LinkageError failure(final ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
        }
        // Used when none of the checks below match.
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
        // Chains the underlying cause if present, else the reflective exception itself.
        linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
        return linkageError;
    }
    
    /**
     * Always throws. The declared return type only lets call sites write throw Linkage.pass(t).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
        throw (T) t;
    }
    
    static {
        // Slots 0 through 6 cover every call site and handle looked up in this class.
        cells = new AtomicReferenceArray<Linkage>(7);
    }
}
}
