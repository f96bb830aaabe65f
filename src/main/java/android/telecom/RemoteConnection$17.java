/*
 * Wraps one callback notification in a Runnable: running it reports the outer connection's current
 * extras to a stored callback for a stored connection. The constructor and run do not call their
 * bodies directly. Each goes through a call site linked on first use by Robolectric's
 * InvokeDynamicSupport bootstrap methods. Every linked site or handle is cached in one slot of a
 * seven-cell array shared by all instances. The constructor stores its arguments, fetches
 * per-instance data through the "initializing" site, then invokes the "__constructor__" site. A
 * linking failure is cached as well, so later calls rethrow the same error.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnection$17
  implements Runnable, ShadowedObject
{

    /**
     * Forwards the three constructor arguments unchanged to the prefixed body, which has no
     * statements, so calling it changes no state.
     */
    private void __constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection conn)
    {
        $$robo$$android_telecom_RemoteConnection_17$__constructor__(outer, callback, conn);
    }

    /**
     * Reached by linkConstructor through the handle cached in slot 2; it can stay empty because
     * the real constructor assigns the fields itself before linking.
     */
    private void $$robo$$android_telecom_RemoteConnection_17$__constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection conn)
    {
    }

    /**
     * Target of the "run" site (slot 3, via the handle in slot 4). It reads mExtras when run
     * executes, not when this object is built, so the callback sees whatever extras the outer
     * connection holds at that moment.
     */
    private final void $$robo$$android_telecom_RemoteConnection_17$run()
    {
        callback.onExtrasChanged(connection, remoteConnection.mExtras);
    }

    /**
     * Per-instance data returned by the "initializing" site; null until $$robo$init runs, and
     * never replaced once set.
     */
    public Object __robo_data__;

    /**
     * Outer connection whose mExtras are read on each run; all three references stay null when the
     * no-argument constructor is used.
     */
    RemoteConnection remoteConnection;
    RemoteConnection.Callback callback;
    RemoteConnection connection;

    /**
     * Fields are stored first, then per-instance data is fetched, then the constructor site is
     * invoked; a LinkageError from either link step propagates out of this constructor.
     */
    RemoteConnection$17(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection conn)
    {
        super();
        remoteConnection = outer;
        this.callback = callback;
        connection = conn;
        $$robo$init();
        linkConstructor(this, outer, callback, conn);
    }

    /**
     * Sets up only the per-instance data; callback, connection and outer connection remain null.
     */
    public RemoteConnection$17() {
        $$robo$init();
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The null check means repeated calls fetch the data once per instance and keep the first
     * result.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    /**
     * Dispatches through the "run" call site rather than the body, so the target installed by the
     * bootstrap decides what executes.
     */
    @Override
    public void run() {
        linkRun(this);
    }

    // Lazily linked call sites and method handles, one cell each.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site, 4
         * run body handle, 5 initializing site, 6 init bootstrap handle. Static, so shared by
         * every instance.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        /**
         * Callers pass either a target with a null failure or a null target with a failure.
         */
        Linkage(Object target, LinkageError failure) {
            this.value = target;
            this.error = failure;
        }

        final Object value;
        final LinkageError error;

        /**
         * Stores the candidate only if the slot is still empty and returns what the slot then
         * holds, so when two threads link at once both use the first stored result.
         */
        static Linkage keep(int slot, Object target, LinkageError failure) {
            Linkage linkage = new Linkage(target, failure);
            cells.compareAndSet(slot, null, linkage);
            return cells.get(slot);
        }

        /**
         * Rethrows a cached linking failure on every call, so a slot that failed once never
         * retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, extra...) and checks that the result is a
         * CallSite whose target type equals args[2], the requested site type; for "run" that is
         * exactly (RemoteConnection$17)void. Errors pass through unchanged; any other throwable is
         * wrapped in BootstrapMethodError.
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
         * Requires a factory with at least two parameters and a Lookup first, calls it, then
         * passes the result through an identity handle of the class in args[2], which casts it to
         * that class or throws.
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
         * Maps a reflective lookup failure to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already
         * a LinkageError is returned as is.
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
            // Uses the original cause when present, else the exception itself, so the lookup
            // detail stays reachable.
            linkageError.initCause(error.getCause() != null ? error.getCause() : error);
            return linkageError;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping, because the cast to T is
         * erased; the RuntimeException return type only lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap with the four bootstrap parameters plus a trailing
     * int, then binds that int at position 4 to 0, leaving a handle of bootstrapType's shape;
     * cached in slot 1.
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

    /**
     * The trailing MethodHandle parameter carries the body handle that the site is linked to.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * On first call links slot 0 with name "__constructor__", the site type and the body handle,
     * then invokes the target with these four arguments; invokeExact needs their static types to
     * match constructorSiteType exactly. A throwable from the target is rethrown unchanged.
     */
    private static void linkConstructor(RemoteConnection$17 receiver, RemoteConnection enclosing, RemoteConnection.Callback callback, RemoteConnection connection) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, enclosing, callback, connection);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Receiver first, then the three constructor arguments; must match the invokeExact call in
     * linkConstructor.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] args = new Class<?>[] { RemoteConnection$17.class, RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private body, whose
     * type gains the receiver as first parameter and so matches constructorSiteType.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$17.class, "$$robo$$android_telecom_RemoteConnection_17$__constructor__", constructorImplType(), RemoteConnection$17.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] args = new Class<?>[] { RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * Same pattern as linkConstructor for slot 3 under the name "run"; the target takes only the
     * receiver.
     */
    private static void linkRun(RemoteConnection$17 receiver) {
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
        Class<?>[] args = new Class<?>[] { RemoteConnection$17.class };
        return MethodType.methodType(void.class, args);
    }

    /**
     * With the receiver prepended, this handle has type (RemoteConnection$17)void, matching
     * runSiteType.
     */
    private static MethodHandle runImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$17.class, "$$robo$$android_telecom_RemoteConnection_17$run", runImplType(), RemoteConnection$17.class), null);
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
     * Links slot 5 through bootstrapInit with name "initializing" and no extra handle, then calls
     * the target with the receiver and returns its Object result, which becomes __robo_data__.
     */
    private static Object linkInit(RemoteConnection$17 receiver) {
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
     * Slot 6; unlike bootstrapHandle, no argument is bound, because bootstrapInit's type already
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
     * Linkage.site rejects a target whose type is not exactly (RemoteConnection$18 is not accepted
     * here) (RemoteConnection$17)Object.
     */
    private static MethodType initSiteType() {
        Class<?>[] args = new Class<?>[] { RemoteConnection$17.class };
        return MethodType.methodType(Object.class, args);
    }
}
