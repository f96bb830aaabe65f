/*
 * Acts as the Parcelable.Creator for MediaController.PlaybackInfo, but the public methods do not
 * run their bodies directly. createFromParcel, newArray and the constructor each go through a
 * static helper that links a CallSite once through InvokeDynamicSupport.bootstrap, passing a
 * handle to the private method that holds the real body, and then invokes that site's target.
 * Before its body is routed, the constructor fills __robo_data__ from a second kind of call site
 * linked through bootstrapInit. Every linkage result, success or failure, is cached in one fixed
 * slot of CallSiteLinkage.cells, which all instances share, so linking happens at most once per
 * slot.
 */
package android.media.session;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaController$PlaybackInfo$1 implements Parcelable.Creator<MediaController.PlaybackInfo>, ShadowedObject
{

    /**
     * Holds whatever the init call site returns; null until $$robo$init runs, then returned
     * unchanged by $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Real body of createFromParcel, reached only through the handle that createFromParcelHandle
     * looks up by this exact name; renaming it makes that lookup fail, and the NoSuchMethodError
     * is cached in slot 4.
     */
    private final MediaController.PlaybackInfo $$robo$$android_media_session_MediaController_PlaybackInfo_1$createFromParcel( Parcel in)
    {
        return new MediaController.PlaybackInfo( in);
    }

    private final MediaController.PlaybackInfo[] $$robo$$android_media_session_MediaController_PlaybackInfo_1$newArray( int size)
    {
        // A negative size throws NegativeArraySizeException here, and invokeNewArray rethrows it
        // unchanged through pass.
        return new MediaController.PlaybackInfo[size];
    }

    protected void $$robo$init() {
        // The null check means a repeated call keeps the first data object instead of linking or
        // invoking init again.
        if (__robo_data__ == null) {
            __robo_data__ = (java.lang.Object)invokeInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }



    /**
     * $$robo$init runs first, so __robo_data__ is already set when the constructor body is
     * dispatched through slot 0.
     */
    MediaController$PlaybackInfo$1() {$$robo$init();
        invokeConstructor(this);
    }

    /**
     * Empty constructor body, found by exact name in constructorHandle and run as the target of
     * the constructor call site.
     */
    private void $$robo$$android_media_session_MediaController_PlaybackInfo_1$__constructor__() {}

    /**
     * Calls the constructor body directly, without going through any call site.
     */
    private void __constructor__() {
        $$robo$$android_media_session_MediaController_PlaybackInfo_1$__constructor__();
    }

    // Lazily linked call sites and method handles, one cell per linkage.
    private static final class CallSiteLinkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * createFromParcel site, 4 its body handle, 5 newArray site, 6 its body handle, 7 init
         * site, 8 bootstrapInit handle.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        /**
         * Calls the bootstrap handle with (lookup, name, type[, target handle]) and accepts only a
         * CallSite whose target type equals args[2]. Any other result throws, and because those
         * exceptions are not Errors they reach the caller wrapped in BootstrapMethodError.
         */
        public static Object site( MethodHandle m, Object... args) {
            try {
                Object result = m.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // Callers use invokeExact with exactly this type, so a mismatch is rejected
                    // once here at linking instead of failing on every call.
                    if (((CallSite) result).getTarget().type().equals(args[2])) {

                        return (CallSite) result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {

                throw e;
            } catch (Throwable th) {

                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that takes at least two
         * parameters, then passes its result through an identity handle of class args[2], which
         * converts the value to that class.
         */
        public static Object constant( MethodHandle m, Object... args) {
            try {
                if (m.type().parameterCount() < 2 || m.type().parameterType(0) != (MethodHandles.Lookup.class)) {

                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(m.invokeWithArguments(args));
            } catch (Error e) {

                throw e;
            } catch (Throwable th) {

                throw new BootstrapMethodError(th);
            }
        }

        // Rethrows any throwable without requiring callers to declare it.
        public static <T extends Throwable> RuntimeException pass( Throwable throwable) throws T {
            // The cast to T is unchecked, so the throwable leaves unchanged; the RuntimeException
            // return type lets callers write throw pass(th) as a statement that ends the path.
            throw (T) throwable;
        }

        private CallSiteLinkage( Object value2, LinkageError error2) {
            this.value = value2;
            this.error = error2;
        }

        static CallSiteLinkage keep( int i, Object value2, LinkageError error2) {
            // compareAndSet only fills an empty slot, so when two threads race, the first stored
            // linkage wins and both callers get that same object back from get(i).
            cells.compareAndSet(i, null, new CallSiteLinkage(value2, error2));
            return (CallSiteLinkage) cells.get(i);
        }

        /**
         * A cached failure is rethrown as the same error instance on every later use of the slot.
         */
        public Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Example: findSpecial on a missing name throws NoSuchMethodException, which becomes
         * NoSuchMethodError with the same message. A cause that is already a LinkageError is
         * returned as is, and any other reflective failure becomes IncompatibleClassChangeError.
         */
        public static LinkageError failure( ReflectiveOperationException e) {
            LinkageError linkageError;
            if ((e.getCause() instanceof LinkageError)) {

                return (LinkageError) e.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(e.getMessage());
            if ((e instanceof IllegalAccessException)) {

                incompatibleClassChangeError = new IllegalAccessError(e.getMessage());
            }
            if ((e instanceof NoSuchMethodException)) {

                incompatibleClassChangeError = new NoSuchMethodError(e.getMessage());
            }
            if ((e instanceof NoSuchFieldException)) {

                incompatibleClassChangeError = new NoSuchFieldError(e.getMessage());
            }
            linkageError = incompatibleClassChangeError;
            // These errors were built with only a message, so initCause has not been set yet and
            // this single call succeeds.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
        if (linkage == null) {

            try {
                // The bootstrap method is looked up with an extra trailing int parameter, and
                // insertArguments fixes it to 0 at position 4, leaving the four-parameter shape of
                // bootstrapType that site calls with lookup, name, type and target.
                linkage = CallSiteLinkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {

                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                linkage = CallSiteLinkage.keep(1, null, e2);
            }
        }
        // On failure this throws the cached LinkageError, which the invoke helpers catch and cache
        // again in their own call-site slot.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class<?>[4];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        clsArr[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static void invokeConstructor( MediaController$PlaybackInfo$1 receiver) {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        // invokeExact needs the call's static type to match constructorType exactly, which means a
        // receiver of this class and a void result.
        try {

            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable th) {

            // Any throwable from the target, checked or not, reaches the caller unwrapped.
            throw CallSiteLinkage.pass(th);
        }
    }

    private static MethodType constructorType() {
        Class<?>[] clsArr = new Class<?>[1];
        clsArr[0] = MediaController$PlaybackInfo$1.class;
        // The receiver is part of this type because findSpecial on the no-argument instance body
        // prepends the receiver to constructorHandleType, so the target type equals this one.
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle constructorHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as the special caller binds the private body
                // directly, with no virtual dispatch.
                linkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(MediaController$PlaybackInfo$1.class, "$$robo$$android_media_session_MediaController_PlaybackInfo_1$__constructor__", constructorHandleType(), MediaController$PlaybackInfo$1.class), null);
            } catch (ReflectiveOperationException e) {

                linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                linkage = CallSiteLinkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorHandleType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[0]);
    }

    /**
     * Delegates to invokeNewArray, which lazily links slots 1, 5 and 6 on first use.
     */
    public MediaController.PlaybackInfo[] newArray( int size) {return invokeNewArray(this, size);}

    /**
     * Delegates to invokeCreateFromParcel, which lazily links slots 1, 3 and 4 on first use.
     */
    public MediaController.PlaybackInfo createFromParcel( Parcel in) {return invokeCreateFromParcel(this, in);}

    private static MediaController.PlaybackInfo invokeCreateFromParcel( MediaController$PlaybackInfo$1 receiver,  Parcel p1) {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            // The receiver cast and the result cast keep the invokeExact call type identical to
            // createFromParcelType; without them the call would throw WrongMethodTypeException.
            return (MediaController.PlaybackInfo) ((CallSite) linkage.get()).getTarget().invokeExact((MediaController$PlaybackInfo$1) receiver, p1);
        } catch (Throwable th) {

            throw CallSiteLinkage.pass(th);
        }
    }

    private static MethodType createFromParcelType() {
        Class<?>[] clsArr = new Class<?>[2];
        clsArr[0] = MediaController$PlaybackInfo$1.class;
        clsArr[1] = Parcel.class;
        return MethodType.methodType(MediaController.PlaybackInfo.class, clsArr);
    }

    private static MethodHandle createFromParcelHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, MethodHandles.lookup().findSpecial(MediaController$PlaybackInfo$1.class, "$$robo$$android_media_session_MediaController_PlaybackInfo_1$createFromParcel", createFromParcelHandleType(), MediaController$PlaybackInfo$1.class), null);
            } catch (ReflectiveOperationException e) {

                linkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                linkage = CallSiteLinkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelHandleType() {
        Class<?>[] clsArr = new Class<?>[1];
        clsArr[0] = Parcel.class;
        return MethodType.methodType(MediaController.PlaybackInfo.class, clsArr);
    }

    private static MediaController.PlaybackInfo[] invokeNewArray( MediaController$PlaybackInfo$1 receiver, int p0) {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (MediaController.PlaybackInfo[]) ((CallSite) linkage.get()).getTarget().invokeExact((MediaController$PlaybackInfo$1) receiver, p0);
        } catch (Throwable th) {

            throw CallSiteLinkage.pass(th);
        }
    }

    private static MethodType newArrayType() {
        Class<?>[] clsArr = new Class<?>[2];
        clsArr[0] = MediaController$PlaybackInfo$1.class;
        // Integer.TYPE is primitive int, matching newArray(int) rather than Integer.
        clsArr[1] = Integer.TYPE;
        return MethodType.methodType(MediaController.PlaybackInfo[].class, clsArr);
    }

    private static MethodHandle newArrayHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, MethodHandles.lookup().findSpecial(MediaController$PlaybackInfo$1.class, "$$robo$$android_media_session_MediaController_PlaybackInfo_1$newArray", newArrayHandleType(), MediaController$PlaybackInfo$1.class), null);
            } catch (ReflectiveOperationException e) {

                linkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                linkage = CallSiteLinkage.keep(6, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayHandleType() {
        Class<?>[] clsArr = new Class<?>[1];
        clsArr[0] = Integer.TYPE;
        return MethodType.methodType(MediaController.PlaybackInfo[].class, clsArr);
    }

    /**
     * The init site gets no target handle from this class; bootstrapInit alone supplies a target
     * of type (receiver)Object, whose result $$robo$init stores.
     */
    private static java.lang.Object invokeInit( MediaController$PlaybackInfo$1 receiver) {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                // Only three arguments are passed here, so args[2], which site checks against the
                // target type, is initializingType.
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact((MediaController$PlaybackInfo$1) receiver);
        } catch (Throwable th) {

            throw CallSiteLinkage.pass(th);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {

                linkage = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                linkage = CallSiteLinkage.keep(8, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * One parameter shorter than bootstrapType because bootstrapInit receives no target method
     * handle.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] clsArr = new Class<?>[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType initializingType() {
        Class<?>[] clsArr = new Class<?>[1];
        clsArr[0] = MediaController$PlaybackInfo$1.class;
        return MethodType.methodType(java.lang.Object.class, clsArr);
    }
}
