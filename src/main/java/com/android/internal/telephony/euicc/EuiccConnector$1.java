/*
 * Forwards a broadcast to its owning connector. When the received intent's action is the
 * user-unlocked action, it sends CMD_PACKAGE_CHANGE to the connector, and it ignores every other
 * action. The one-argument constructor and onReceive do no work themselves: each links a call site
 * once through Robolectric's InvokeDynamicSupport bootstrap and then invokes it. The matching
 * private $$robo$$ method is found with findSpecial and passed to the bootstrap as its last
 * argument. Per-instance data comes from a separate bootstrapInit site and is kept in
 * __robo_data__. Linked sites, handles and cached linkage failures live in seven static Linkage$
 * cells shared by every instance.
 */
package com.android.internal.telephony.euicc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Receiver that asks the connector to act once the user is unlocked. Calls are routed through
 * Robolectric's invokedynamic bootstrap so that they can be shadowed.
 */
public class EuiccConnector$1 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Holds the per-instance value returned by the initializing call site; it is set at most once,
     * by $$robo$init, and $$robo$getData returns it.
     */
    public Object __robo_data__;
    /**
     * Owning connector that onReceive sends its message to; only the one-argument constructor sets
     * it.
     */
    EuiccConnector this$0;

    /**
     * Has an empty body, because the constructor stores this$0 itself before super(), so the
     * dispatched constructor adds no state of its own.
     */
    private void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_1$__constructor__(EuiccConnector this$0) {}

    /**
     * Receive logic that the onReceive call site is linked to through onReceiveHandle.
     */
    private final void $$robo$$com_android_internal_telephony_euicc_EuiccConnector_1$onReceive(Context context,
            Intent intent) {
        // The constant is on the left, so an intent whose action is null compares false and is
        // ignored instead of throwing.
        if ("android.intent.action.USER_UNLOCKED".equals(intent.getAction())) {
            // No payload is attached; the message code alone tells the connector what to handle.
            this$0.sendMessage(EuiccConnector.CMD_PACKAGE_CHANGE);
        }
    }

    /**
     * Forwards to the $$robo$$ constructor method with the same connector.
     */
    private void __constructor__(EuiccConnector connector) {
        $$robo$$com_android_internal_telephony_euicc_EuiccConnector_1$__constructor__(connector);
    }

    /**
     * Order matters here: the connector is stored, super() runs, then $$robo$init fills
     * __robo_data__ before the constructor call site is linked and invoked with the same
     * connector.
     */
    EuiccConnector$1(EuiccConnector connector) {
        this$0 = connector;
        super();
        $$robo$init();
        invokeConstructor(this, connector);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        invokeOnReceive(this, context, intent);
    }

    /**
     * Sets up only the per-instance data; this$0 stays null.
     */
    public EuiccConnector$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the initializing site from running twice for one object if
        // $$robo$init is reached again after construction.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 caches the constructor call site, built on first use from bootstrapHandle, the name
     * __constructor__, the site type and constructorHandle; a LinkageError thrown while linking is
     * cached instead, so every later call rethrows it without retrying.
     */
    private static void invokeConstructor(EuiccConnector$1 receiver, EuiccConnector connector) {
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
        // invokeExact needs the static argument types to equal the site type (EuiccConnector$1,
        // EuiccConnector)void exactly; whatever the target throws is rethrown unchanged through
        // pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, connector);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1: InvokeDynamicSupport.bootstrap takes a trailing int, so it is looked up with
     * bootstrapType plus int, and insertArguments fixes index 4 to 0. For example, (Lookup,
     * String, MethodType, MethodHandle, int) becomes (Lookup, String, MethodType, MethodHandle).
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // caching, so get() can throw them unchecked.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Shape of bootstrap without its int: lookup, site name, site type and the handle to the
        // private implementation.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {EuiccConnector$1.class, EuiccConnector.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 2: findSpecial with this class as caller binds the private method without virtual
     * dispatch and prepends the receiver, so (EuiccConnector)void becomes (EuiccConnector$1,
     * EuiccConnector)void, equal to constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(EuiccConnector$1.class,
                        "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_1$__constructor__",
                        constructorType(), EuiccConnector$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {EuiccConnector.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as invokeConstructor, using cell 3 for the onReceive site of type
     * (EuiccConnector$1, Context, Intent)void.
     */
    private static void invokeOnReceive(EuiccConnector$1 receiver, Context context, Intent intent) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveSiteType(),
                                onReceiveHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, context, intent);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType onReceiveSiteType() {
        Class<?>[] parameters = {EuiccConnector$1.class, Context.class, Intent.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 4 holds the handle to the private receive method; with the receiver prepended, its type
     * equals onReceiveSiteType.
     */
    private static MethodHandle onReceiveHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(EuiccConnector$1.class,
                        "$$robo$$com_android_internal_telephony_euicc_EuiccConnector_1$onReceive", onReceiveType(),
                        EuiccConnector$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onReceiveType() {
        Class<?>[] parameters = {Context.class, Intent.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5: the initializing site is built from bootstrapInit with only lookup, name and site
     * type, and no implementation handle.
     */
    private static Object invokeInitializing(EuiccConnector$1 receiver) {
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
            // The (Object) cast makes the call's symbolic return type Object, which is what
            // invokeExact needs to match initializingSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 6: bootstrapInit is looked up as declared, with no argument inserted.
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
        Class<?>[] parameters = {EuiccConnector$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, each cached once in its own cell. */
    private static final class Linkage$ {
        /**
         * Seven cells, indices 0 to 6, one per site or handle above; a null cell means not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell, so when threads race the first stored result
         * wins, and each caller returns that one whatever it computed itself.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every call, as the same error object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[0..2] are lookup, name and site type. The bootstrap's result must be a
         * CallSite whose target type equals arguments[2]. Errors pass through, and any other
         * throwable, including the ClassCastException and WrongMethodTypeException raised here, is
         * wrapped in BootstrapMethodError.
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
         * Rejects a bootstrap with fewer than two parameters or whose first is not Lookup, then
         * converts the bootstrap's result to the class in arguments[2] through an identity handle;
         * failures are wrapped as in site.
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
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         * gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError. The new
         * error's cause is the original cause when there is one, else the exception itself.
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
            // The unchecked cast lets checked exceptions escape without a throws clause, and the
            // RuntimeException return type lets callers write throw pass(...) so the branch
            // visibly ends.
            throw (T) thrown;
        }
    }
}
