/*
 * Defers a recording-stopped notification as a Runnable: the constructor stores a session and a
 * program Uri, and run() passes that Uri to the session's callback, logging a RemoteException
 * instead of letting it escape. Neither the constructor nor run() calls its body directly; each
 * goes through a CallSite that Robolectric's InvokeDynamicSupport builds once and the nested
 * Linkage class caches per slot, so the site's target decides what actually executes. The
 * constructor calls $$robo$init before the constructor site, so __robo_data__ is already filled
 * when that site's target runs.
 */
package android.media.tv;

import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Runnable for notifyRecordingStopped of RecordingSession */
public class TvInputService$RecordingSession$2 implements Runnable, ShadowedObject {
    /**
     * Per-instance value returned by the init call site; null means it has not been obtained yet,
     * and $$robo$getData hands it out unchanged.
     */
    public Object __robo_data__;
    Uri recordedProgramUri;
    TvInputService.RecordingSession recordingSession;

    @Override
    public void run() {
        // Dispatches through the call site in cell 3 with this as the only argument; the private
        // run body below executes only if the site's target leads there.
        invokeRunSite(this);
    }

    /**
     * Both fields are assigned here, before any call site runs, because the body the constructor
     * site can reach is empty and would not set them.
     */
    TvInputService$RecordingSession$2(TvInputService.RecordingSession recordingSession, Uri uri) {
        this.recordingSession = recordingSession;
        this.recordedProgramUri = uri;
        $$robo$init();
        invokeConstructorSite(this, recordingSession, uri);
    }

    private void __constructor__(TvInputService.RecordingSession session, Uri uri) {
        $$robo$$android_media_tv_TvInputService_RecordingSession_2$__constructor__(session, uri);
    }

    /**
     * Leaves recordingSession and recordedProgramUri null, so if run's body is later reached it
     * throws NullPointerException when reading recordingSession.mSessionCallback.
     */
    public TvInputService$RecordingSession$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Only a null value triggers the init site; if that site itself returns null, the next
        // call to $$robo$init asks it again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Empty body reached through constructorHandle and the constructor site; all field setup lives
     * in the constructor itself.
     */
    private void $$robo$$android_media_tv_TvInputService_RecordingSession_2$__constructor__(TvInputService.RecordingSession session,
            Uri uri) {
    }

    /**
     * Target of the run site via runHandle. The null check skips the notification when no callback
     * is registered, and a RemoteException from the callback is logged under tag TvInputService
     * rather than thrown to whatever thread runs this Runnable.
     */
    private final void $$robo$$android_media_tv_TvInputService_RecordingSession_2$run() {
        try {
            if (recordingSession.mSessionCallback != null) {
                recordingSession.mSessionCallback.onRecordingStopped(recordedProgramUri);
            }
        } catch (RemoteException e) {
            Log.w("TvInputService", "error in notifyRecordingStopped", e);
        }
    }

    /**
     * Cell 1: finds InvokeDynamicSupport.bootstrap with the four bootstrapType parameters plus a
     * trailing int, then insertArguments binds that int (position 4) to 0, so the handle takes
     * exactly the Lookup, String, MethodType and MethodHandle that site passes. A lookup failure
     * is cached as a LinkageError, so every later call rethrows that same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Cell 0: on first use builds the site named "__constructor__" with type (this class,
     * RecordingSession, Uri)void, passing the body handle from constructorHandle as the extra
     * bootstrap argument. A LinkageError while building is stored, so every later construction
     * fails with it too.
     */
    private static void invokeConstructorSite(TvInputService$RecordingSession$2 target,
            TvInputService.RecordingSession recordingSession, Uri recordedProgramUri) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                                constructorHandle()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact requires the static argument types here to equal constructorSiteType
        // exactly; any Throwable from the target propagates unchanged through pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, recordingSession, recordedProgramUri);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {TvInputService$RecordingSession$2.class, TvInputService.RecordingSession.class,
                Uri.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Has no receiver parameter because findSpecial prepends one, making the handle's type (this
     * class, RecordingSession, Uri)void, which equals constructorSiteType as site checks.
     */
    private static MethodType constructorImplType() {
        Class<?>[] parameters = {TvInputService.RecordingSession.class, Uri.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 2: findSpecial with this class as caller yields a non-virtual handle to the private
     * empty constructor body.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(TvInputService$RecordingSession$2.class,
                        "$$robo$$android_media_tv_TvInputService_RecordingSession_2$__constructor__",
                        constructorImplType(), TvInputService$RecordingSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Cell 3: same pattern as the constructor site, but named "run" with the body handle from
     * runHandle.
     */
    private static void invokeRunSite(TvInputService$RecordingSession$2 target) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        // Only target is passed and nothing is returned, matching runSiteType (this class)void
        // exactly as invokeExact needs.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] parameters = {TvInputService$RecordingSession$2.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Empty because findSpecial adds the receiver, so runHandle's type becomes (this class)void,
     * equal to runSiteType.
     */
    private static MethodType runImplType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 4: non-virtual handle to the private run body; a missing or inaccessible method is
     * turned into a LinkageError by failure and cached.
     */
    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(TvInputService$RecordingSession$2.class,
                        "$$robo$$android_media_tv_TvInputService_RecordingSession_2$run", runImplType(),
                        TvInputService$RecordingSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Cell 5: the init bootstrap receives only lookup, the name "initializing" and initSiteType,
     * with no body handle; whatever the site returns becomes __robo_data__.
     */
    private static Object invokeInitSite(TvInputService$RecordingSession$2 target) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The (Object) cast fixes invokeExact's symbolic return type to Object, matching
            // initSiteType.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {TvInputService$RecordingSession$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 6: handle to InvokeDynamicSupport.bootstrapInit, whose three parameters match what site
     * passes for the init call.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(6, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /** Holds, per cell, the linked value or the linkage error, set only once. */
    private static final class Linkage {
        /**
         * Slot index fixes the role: 0 constructor site, 1 bootstrap handle, 2 constructor body
         * handle, 3 run site, 4 run body handle, 5 init site, 6 init bootstrap handle. Static, so
         * every instance of this class shares one set.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot; when two threads race, the first stored
            // Linkage wins, both callers get it back from the following get, and the loser's
            // freshly built value is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the stored value or throws the stored error; a cell kept with a
         * NoSuchMethodError throws it on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[0], [1] and [2] are the lookup, name and MethodType. A result that is not a
         * CallSite throws ClassCastException, and a target type mismatch throws
         * WrongMethodTypeException; neither is an Error, so the Throwable catch wraps both in
         * BootstrapMethodError, while Errors from the bootstrap pass through as they are.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The call site's target must match the requested method type.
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
         * A LinkageError cause is returned directly. Otherwise, for example, a
         * NoSuchMethodException without cause becomes a NoSuchMethodError carrying its message and
         * having the exception itself as cause; a type not matched below stays
         * IncompatibleClassChangeError.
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

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
