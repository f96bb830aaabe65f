/*
 * Wraps one connection-event notification in a Runnable: running it hands a stored event name and
 * Bundle to a stored callback for a stored connection. Construction and run reach their bodies
 * through call sites that Robolectric's InvokeDynamicSupport links lazily. Each site or method
 * handle is cached in one slot of a static seven-cell array, together with any linking error. The
 * constructor first assigns all five fields. It then fetches per-instance data via the
 * "initializing" site and finally invokes the "__constructor__" site with the receiver and all
 * five arguments. Later calls reuse the cached sites, or rethrow a cached failure.
 */
package android.telecom;

import android.os.Bundle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnection$18
  implements Runnable, ShadowedObject
{

    /**
     * Forwards all five arguments to the prefixed body, which is empty, so nothing is changed by
     * the call.
     */
    private void __constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection conn, String event, Bundle extras)
    {
        $$robo$$android_telecom_RemoteConnection_18$__constructor__(outer, callback, conn, event, extras);
    }

    /**
     * Reached by linkConstructor through the handle in slot 2; the fields are already set by the
     * real constructor, so the body needs no statements.
     */
    private void $$robo$$android_telecom_RemoteConnection_18$__constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection conn, String event, Bundle extras)
    {
    }

    /**
     * Target of the "run" site; passes the event string and Bundle reference given to the
     * constructor, so a later change to that same Bundle object is visible to the callback.
     */
    private final void $$robo$$android_telecom_RemoteConnection_18$run()
    {
        callback.onConnectionEvent(connection, event, extras);
    }

    /**
     * Holds what the "initializing" site returned for this instance; null until $$robo$init has
     * run once.
     */
    public Object __robo_data__;

    /**
     * Outer connection; stored but not read by the run body, which uses only callback, connection,
     * event and extras.
     */
    RemoteConnection remoteConnection;
    RemoteConnection.Callback callback;
    RemoteConnection connection;
    String event;
    Bundle extras;

    /**
     * Assigns the fields before either link call; a LinkageError from $$robo$init or
     * linkConstructor leaves construction failed.
     */
    RemoteConnection$18(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection conn, String event, Bundle extras)
    {
        super();
        remoteConnection = outer;
        this.callback = callback;
        connection = conn;
        this.event = event;
        this.extras = extras;
        $$robo$init();
        linkConstructor(this, outer, callback, conn, event, extras);
    }
    /**
     * Leaves all five fields null and sets up only the per-instance data.
     */
    public RemoteConnection$18() {
        $$robo$init();
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Fetches the data only while the field is null, so later calls keep the first value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    /**
     * Routes through the cached "run" site; the first call links slot 3 before invoking.
     */
    @Override
    public void run() {
        linkRun(this);
    }

    // Lazily linked call sites and method handles, one cell each.
    private static final class Linkage {
        /**
         * Cells 0 to 6 hold, in order: constructor site, bootstrap handle, constructor body
         * handle, run site, run body handle, initializing site, init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        Linkage(Object target, LinkageError failure) {
            this.value = target;
            this.error = failure;
        }

        final Object value;
        final LinkageError error;

        /**
         * compareAndSet against null keeps only the first result stored in a slot, and the re-read
         * returns it even when this call's candidate lost.
         */
        static Linkage keep(int slot, Object target, LinkageError failure) {
            Linkage linkage = new Linkage(target, failure);
            cells.compareAndSet(slot, null, linkage);
            return cells.get(slot);
        }

        /**
         * A cached error is thrown again each time, so a failed slot stays failed for the life of
         * the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Validates the bootstrap result. It must be a CallSite, and its target type must equal
         * args[2]; for the constructor that is (RemoteConnection$18, RemoteConnection, Callback,
         * RemoteConnection, String, Bundle)void. A non-Error throwable becomes
         * BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object callSite = factory.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a factory whose first parameter is not Lookup or that takes fewer than two
         * parameters, then casts the produced value to the class in args[2] via an identity
         * handle.
         */
        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object value = factory.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError of the matching kind, with
         * IncompatibleClassChangeError as the default; an existing LinkageError cause is returned
         * directly.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The cause falls back to the exception itself when it has none.
            linkageError.initCause(error.getCause() != null ? error.getCause() : error);
            return linkageError;
        }

        /**
         * Sneaky rethrow: the erased cast lets a checked throwable leave a method that declares
         * none, and callers write throw pass(t) to satisfy the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

    /**
     * Binds 0 as the fifth argument of InvokeDynamicSupport.bootstrap, so the cached handle takes
     * (Lookup, String, MethodType, MethodHandle) and returns CallSite.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Links slot 0 once via Linkage.site, then calls the site target with the receiver and the
     * five arguments; invokeExact fails unless these static types equal constructorSiteType.
     * Target exceptions are rethrown unchanged.
     */
    private static void linkConstructor(RemoteConnection$18 receiver, RemoteConnection enclosing, RemoteConnection.Callback callback, RemoteConnection connection, String event, Bundle extras) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, enclosing, callback, connection, event, extras);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Six parameters, receiver first; order must match linkConstructor's call.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] args = new Class<?>[] { RemoteConnection$18.class, RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class, String.class, Bundle.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * Non-virtual handle to the private constructor body, found with this class as the special
     * caller; its type gains the receiver, giving the six parameters of constructorSiteType.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$18.class, "$$robo$$android_telecom_RemoteConnection_18$__constructor__", constructorImplType(), RemoteConnection$18.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] args = new Class<?>[] { RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class, String.class, Bundle.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * Links slot 3 once under the name "run" with the body handle from slot 4, then invokes the
     * target with only the receiver.
     */
    private static void linkRun(RemoteConnection$18 receiver) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] args = new Class<?>[] { RemoteConnection$18.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * Handle type becomes (RemoteConnection$18)void once the receiver is added, which Linkage.site
     * checks against runSiteType.
     */
    private static MethodHandle runImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$18.class, "$$robo$$android_telecom_RemoteConnection_18$run", runImplType(), RemoteConnection$18.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType runImplType() {
        Class<?>[] args = new Class<?>[] {  };
        return MethodType.methodType(void.class, args);
    }

    /**
     * Links slot 5 with bootstrapInit under the name "initializing", passing no body handle, and
     * returns the target's Object result for this receiver.
     */
    private static Object linkInit(RemoteConnection$18 receiver) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }

        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up bootstrapInit with no bound argument, since its three-parameter type already
     * matches initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * A site with any other target type is rejected by Linkage.site with WrongMethodTypeException,
     * which surfaces wrapped in BootstrapMethodError.
     */
    private static MethodType initSiteType() {
        Class<?>[] args = new Class<?>[] { RemoteConnection$18.class };
        return MethodType.methodType(Object.class, args);
    }
}
