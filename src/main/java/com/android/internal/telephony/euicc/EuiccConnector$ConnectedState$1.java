/*
 * Relays the EID from a getEid request back to the connector. onSuccess posts a
 * CMD_COMMAND_COMPLETE message carrying a Runnable that hands the EID to the stored callback and
 * then ends that command. The two-argument constructor and onSuccess only dispatch: each runs
 * through a call site linked once via Robolectric's InvokeDynamicSupport bootstrap, which receives
 * the private $$robo$$ method as its last argument. __robo_data__ is filled from a bootstrapInit
 * site. Linked sites, handles and cached linkage failures sit in seven static Linkage$ cells
 * shared by all instances.
 */
package com.android.internal.telephony.euicc;

import android.service.euicc.IGetEidCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Callback for a getEid request made in the connected state. Calls are routed through
 * Robolectric's invokedynamic bootstrap so that they can be shadowed.
 */
public class EuiccConnector$ConnectedState$1 extends IGetEidCallback.Stub implements ShadowedObject {
    /**
     * Per-instance value from the initializing site; it is assigned only while null, and
     * $$robo$getData returns it.
     */
    public Object __robo_data__;
    /**
     * Command callback that receives the EID and is then passed to onCommandEnd.
     */
    EuiccConnector.BaseEuiccCommandCallback val$callback;
    /**
     * Connected state through which the connector (this$1.this$0) is reached.
     */
    EuiccConnector.ConnectedState this$1;

    /**
     * Empty, because the constructor assigns both fields directly before super().
     */
    private void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_1$__constructor__(EuiccConnector.ConnectedState this$1,
            EuiccConnector.BaseEuiccCommandCallback callback) {}

    /**
     * The work is posted as a Runnable with CMD_COMMAND_COMPLETE, so it runs on the connector's
     * handler and not on the thread that delivered the callback.
     */
    private final void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_1$onSuccess(String eid) {
        // Report the result on the connector's handler and then end the command.
        this$1.this$0.sendMessage(EuiccConnector.CMD_COMMAND_COMPLETE, (Runnable) () -> {
            ((EuiccConnector.GetEidCommandCallback) val$callback).onGetEidComplete(eid);
            // This runs only when the handler executes the Runnable, with the same callback object
            // that just got the result; eid is passed on as received, null included.
            this$1.this$0.onCommandEnd(val$callback);
        });
    }

    /**
     * Forwards both arguments unchanged to the $$robo$$ constructor method.
     */
    private void __constructor__(EuiccConnector.ConnectedState state, EuiccConnector.BaseEuiccCommandCallback callback) {
        $$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_1$__constructor__(state, callback);
    }

    /**
     * The callback is stored as BaseEuiccCommandCallback, but onSuccess casts it to
     * GetEidCommandCallback, so a caller must pass that subtype or the posted Runnable throws
     * ClassCastException when it runs. Fields are set, super() runs, data is initialized, and only
     * then is the constructor site invoked.
     */
    EuiccConnector$ConnectedState$1(EuiccConnector.ConnectedState state,
            EuiccConnector.BaseEuiccCommandCallback callback) {
        this$1 = state;
        val$callback = callback;
        super();
        $$robo$init();
        invokeConstructor(this, state, callback);
    }

    @Override
    public void onSuccess(String eid) {
        invokeOnSuccess(this, eid);
    }

    /**
     * Initializes only __robo_data__; both fields stay null.
     */
    public EuiccConnector$ConnectedState$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check means repeated calls never relink or overwrite the per-instance data.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 holds the constructor site, linked on first use with the name __constructor__; a
     * LinkageError from linking is cached, so later calls fail the same way without retrying.
     */
    private static void invokeConstructor(EuiccConnector$ConnectedState$1 receiver, EuiccConnector.ConnectedState state,
            EuiccConnector.BaseEuiccCommandCallback callback) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // The arguments' static types must equal (EuiccConnector$ConnectedState$1, ConnectedState,
        // BaseEuiccCommandCallback)void for invokeExact; any throwable from the target is rethrown
        // unchanged.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, state, callback);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1: bootstrap is found with an extra trailing int, and insertArguments binds that fifth
     * parameter, at index 4, to 0, leaving the four-parameter shape of bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, site name, site type and the private implementation handle, returning a
        // CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {EuiccConnector$ConnectedState$1.class, EuiccConnector.ConnectedState.class,
                EuiccConnector.BaseEuiccCommandCallback.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 2: findSpecial binds the private constructor method without virtual dispatch and
     * prepends the receiver, turning (ConnectedState, BaseEuiccCommandCallback)void into the
     * three-parameter constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(EuiccConnector$ConnectedState$1.class,
                        "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_1$__constructor__",
                        constructorType(), EuiccConnector$ConnectedState$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {EuiccConnector.ConnectedState.class, EuiccConnector.BaseEuiccCommandCallback.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 caches the onSuccess site of type (EuiccConnector$ConnectedState$1, String)void,
     * following the same link-once, cache-failure pattern.
     */
    private static void invokeOnSuccess(EuiccConnector$ConnectedState$1 receiver, String eid) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onSuccess", onSuccessSiteType(),
                                onSuccessHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, eid);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType onSuccessSiteType() {
        Class<?>[] parameters = {EuiccConnector$ConnectedState$1.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 4: with the receiver prepended, (String)void becomes (EuiccConnector$ConnectedState$1,
     * String)void, which equals onSuccessSiteType.
     */
    private static MethodHandle onSuccessHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(EuiccConnector$ConnectedState$1.class,
                        "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_ConnectedState_1$onSuccess",
                        onSuccessType(), EuiccConnector$ConnectedState$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onSuccessType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5: the initializing site uses bootstrapInit with lookup, the name initializing and the
     * site type, without an implementation handle.
     */
    private static Object invokeInitializing(EuiccConnector$ConnectedState$1 receiver) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                                initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // Casting the result to Object keeps the call's symbolic type equal to
            // (EuiccConnector$ConnectedState$1)Object, as invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 6 caches bootstrapInit, looked up with bootstrapInitType and no bound arguments.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {EuiccConnector$ConnectedState$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, each cached once in its own cell. */
    private static final class Linkage$ {
        /**
         * One cell per linked item, indices 0 to 6; null means the item has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty cell succeeds; a racing caller drops its own result
         * and returns the stored one.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached LinkageError on every call, or returns the linked value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals arguments[2], the
         * requested site type. Errors propagate as is, while other throwables, including the two
         * exceptions thrown here, become BootstrapMethodError.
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, then converts the
         * bootstrap result to the class given in arguments[2] via an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to its LinkageError counterpart, for example
         * NoSuchMethodException to NoSuchMethodError, with IncompatibleClassChangeError as the
         * fallback; an existing LinkageError cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without wrapping it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to the type variable lets a checked throwable escape unwrapped, and the
            // RuntimeException return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
