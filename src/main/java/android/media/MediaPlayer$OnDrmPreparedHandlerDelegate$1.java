/*
 * Wraps a DRM-prepared notification as a Runnable: it captures a delegate and an int status, and
 * run reports that status to the delegate's listener together with the delegate's media player.
 * Construction and run do not execute their bodies directly. Each goes through a static helper
 * that links a call site on first use through InvokeDynamicSupport.bootstrap, handing it a handle
 * to the matching private $$robo$$ method, and then invokes the site's target. Linked sites,
 * handles and linkage errors are cached per slot in the shared CallSiteLinkage cells.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaPlayer$OnDrmPreparedHandlerDelegate$1 implements Runnable, ShadowedObject {
    /**
     * Per-instance data from the initializing call site, set at most once by $$robo$init and
     * returned by $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Empty body that callConstructor links the __constructor__ call site to through
     * constructorHandle; the visible constructor has already assigned both fields before it can
     * run.
     */
    private void $$robo$$android_media_MediaPlayer_OnDrmPreparedHandlerDelegate_1$__constructor__(MediaPlayer.OnDrmPreparedHandlerDelegate onDrmPreparedHandlerDelegate, int i) {
    }
    /**
     * Target handed to the run call site; it dereferences delegate and reads status at call time,
     * so both must already be set, as the two-argument constructor does first.
     */
    private final void $$robo$$android_media_MediaPlayer_OnDrmPreparedHandlerDelegate_1$run() {
        delegate.mOnDrmPreparedListener.onDrmPrepared(delegate.mMediaPlayer, status);
    }

    private void __constructor__(MediaPlayer.OnDrmPreparedHandlerDelegate onDrmPreparedHandlerDelegate, int i) {
        $$robo$$android_media_MediaPlayer_OnDrmPreparedHandlerDelegate_1$__constructor__(onDrmPreparedHandlerDelegate, i);
    }

    /**
     * Delegate whose listener and media player run uses; assigned only by the two-argument
     * constructor.
     */
    MediaPlayer.OnDrmPreparedHandlerDelegate delegate;
    /**
     * Status value passed unchanged to onDrmPrepared.
     */
    int status;

    /**
     * Fields are assigned first, then $$robo$init fills __robo_data__, then the __constructor__
     * call site runs with the same arguments, so the fields are in place whatever that site's
     * target does.
     */
    MediaPlayer$OnDrmPreparedHandlerDelegate$1(MediaPlayer.OnDrmPreparedHandlerDelegate onDrmPreparedHandlerDelegate, int i) {
        this.delegate = onDrmPreparedHandlerDelegate;
        this.status = i;
        $$robo$init();
        callConstructor(this, onDrmPreparedHandlerDelegate, i);
    }

    /**
     * callRun links the run call site once and then invokes it with this instance.
     */
    public void run() {
        callRun(this);
    }

    /**
     * Leaves delegate null and status 0 and only fills __robo_data__; no constructor call site is
     * invoked.
     */
    public MediaPlayer$OnDrmPreparedHandlerDelegate$1() {
        $$robo$init();
    }

    /**
     * The null check makes repeated calls harmless: only the first one reaches the initializing
     * call site.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    /**
     * Slot 0 caches the __constructor__ call site. If linking throws a LinkageError, the error
     * itself is cached, so this and every later construction rethrows it without retrying.
     */
    private static void callConstructor(MediaPlayer$OnDrmPreparedHandlerDelegate$1 robolectricInternalThis, MediaPlayer.OnDrmPreparedHandlerDelegate onDrmPreparedHandlerDelegate, int i) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(0);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the static argument types to match the target exactly: (this class,
        // OnDrmPreparedHandlerDelegate, int) returning void, which site already checked against
        // constructorType. Any throwable is rethrown unchanged through pass.
        try {
            ((CallSite) cachedLinkage.get()).getTarget().invokeExact(robolectricInternalThis, onDrmPreparedHandlerDelegate, i);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Slot 1 caches a handle to InvokeDynamicSupport.bootstrap typed (Lookup, String, MethodType,
     * MethodHandle, int)CallSite; insertArguments binds the int at position 4 to 0, leaving the
     * four-argument form that site passes. A reflective failure is turned into a LinkageError by
     * failure and cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(1);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cachedLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArr = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, clsArr);
    }

    /**
     * Type the __constructor__ call site must have: the instance as leading argument, then the two
     * constructor parameters.
     */
    private static MethodType constructorType() {
        Class<?>[] clsArr = {MediaPlayer$OnDrmPreparedHandlerDelegate$1.class, MediaPlayer.OnDrmPreparedHandlerDelegate.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Slot 2 caches a findSpecial handle to the private constructor body. findSpecial adds the
     * receiver as first parameter, so (OnDrmPreparedHandlerDelegate, int)void becomes (this class,
     * OnDrmPreparedHandlerDelegate, int)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle() {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(2);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(MediaPlayer$OnDrmPreparedHandlerDelegate$1.class, "$$robo$$android_media_MediaPlayer_OnDrmPreparedHandlerDelegate_1$__constructor__", delegateConstructorType(), MediaPlayer$OnDrmPreparedHandlerDelegate$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) cachedLinkage.get();
    }

    private static MethodType delegateConstructorType() {
        Class<?>[] clsArr = {MediaPlayer.OnDrmPreparedHandlerDelegate.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Slot 3 caches the run call site, linked from runType and runHandle the same way as the
     * constructor site.
     */
    private static void callRun(MediaPlayer$OnDrmPreparedHandlerDelegate$1 robolectricInternalThis) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(3);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) cachedLinkage.get()).getTarget().invokeExact(robolectricInternalThis);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static MethodType runType() {
        Class<?>[] clsArr = {MediaPlayer$OnDrmPreparedHandlerDelegate$1.class};
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Slot 4: findSpecial on the no-argument void type yields (this class)void, matching runType.
     */
    private static MethodHandle runHandle() {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(4);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(4, MethodHandles.lookup().findSpecial(MediaPlayer$OnDrmPreparedHandlerDelegate$1.class, "$$robo$$android_media_MediaPlayer_OnDrmPreparedHandlerDelegate_1$run", noArgVoidType(), MediaPlayer$OnDrmPreparedHandlerDelegate$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) cachedLinkage.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[0]);
    }

    /**
     * Slot 5 caches the initializing call site, linked through bootstrapInit with only lookup,
     * name and type and no target handle; its target maps the instance to the Object stored in
     * __robo_data__.
     */
    private static Object callInitializing(MediaPlayer$OnDrmPreparedHandlerDelegate$1 robolectricInternalThis) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(5);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(robolectricInternalThis);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Slot 6 caches the bootstrapInit handle; unlike bootstrapHandle, no argument is bound.
     */
    private static MethodHandle initBootstrapHandle() {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(6);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) cachedLinkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] clsArr = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType initializingType() {
        Class<?>[] clsArr = {MediaPlayer$OnDrmPreparedHandlerDelegate$1.class};
        return MethodType.methodType(Object.class, clsArr);
    }

    // Caches each linked call site or handle, or the error that linking it raised, in a fixed cell.
    private static final class CallSiteLinkage {
        /**
         * One cell per slot, indexes 0 to 6 as used above; a cell stays null until first linked
         * and is never cleared.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        CallSiteLinkage(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        /**
         * compareAndSet keeps whichever entry was stored first; a thread that loses a race
         * discards its own entry and returns the winner's, so all callers see one result per slot.
         */
        static CallSiteLinkage keep(int i, Object obj, LinkageError linkageError) {
            cells.compareAndSet(i, null, new CallSiteLinkage(obj, linkageError));
            return cells.get(i);
        }

        /**
         * A cached linkage error is rethrown on every access, so a failed slot fails the same way
         * each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type[, target]) and accepts the result
         * only if it is a CallSite whose target type equals objArr[2], the requested MethodType.
         * Errors pass through as they are; other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... objArr) {
            try {
                Object invokeWithArguments = methodHandle.invokeWithArguments(objArr);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) invokeWithArguments).getTarget().type().equals(objArr[2])) {
                    return invokeWithArguments;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup, else
         * BootstrapMethodError; the handle's result is passed through MethodHandles.identity of
         * the class in objArr[2], which casts it to that type.
         */
        static Object constant(MethodHandle methodHandle, Object... objArr) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) objArr[2]).invoke(methodHandle.invokeWithArguments(objArr));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become the matching Error, and anything else becomes IncompatibleClassChangeError. For
         * example, a NoSuchMethodException without a cause becomes a NoSuchMethodError with the
         * same message and that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // The declared RuntimeException return type lets callers write throw pass(th); the
            // method itself never returns normally.
            throw (T) th;
        }
    }
}
