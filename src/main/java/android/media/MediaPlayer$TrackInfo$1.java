/*
 * Parcelable.Creator for MediaPlayer.TrackInfo: createFromParcel builds one TrackInfo from a
 * Parcel, and newArray allocates an array of the requested length. The constructor and each public
 * method hand their call to a static helper. On first use the helper links a call site through
 * InvokeDynamicSupport.bootstrap, giving it a findSpecial handle to the matching private $$robo$$
 * method, and then invokes the site's target. Linked sites, handles and linkage errors live in
 * nine CallSiteLinkage cells, one per slot, shared by all instances. The constructor fills
 * __robo_data__ before the constructor call site runs.
 */
package android.media;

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

public class MediaPlayer$TrackInfo$1 implements Parcelable.Creator<MediaPlayer.TrackInfo>, ShadowedObject {
    /**
     * Set once by $$robo$init from the initializing call site and exposed through $$robo$getData.
     */
    public Object __robo_data__;

    private void $$robo$$android_media_MediaPlayer_TrackInfo_1$__constructor__() {
    }
    /**
     * Target handed to the createFromParcel call site; all reading is left to the
     * TrackInfo(Parcel) constructor.
     */
    private final MediaPlayer.TrackInfo $$robo$$android_media_MediaPlayer_TrackInfo_1$createFromParcel(Parcel parcel) {
        return new MediaPlayer.TrackInfo(parcel);
    }

    /**
     * Target for newArray; elements start null, and a negative length throws
     * NegativeArraySizeException.
     */
    private final MediaPlayer.TrackInfo[] $$robo$$android_media_MediaPlayer_TrackInfo_1$newArray(int i) {
        return new MediaPlayer.TrackInfo[i];
    }

    private void __constructor__() {
        $$robo$$android_media_MediaPlayer_TrackInfo_1$__constructor__();
    }

    /**
     * Order matters: __robo_data__ is initialised before the constructor call site is invoked.
     */
    MediaPlayer$TrackInfo$1() {
        $$robo$init();
        callConstructor(this);
    }

    /**
     * Routes through slot 3's call site; the first call also links slots 1 and 4 if they are still
     * empty.
     */
    public MediaPlayer.TrackInfo createFromParcel(Parcel parcel) {
        return callCreateFromParcel(this, parcel);
    }

    /**
     * Routes through slot 5's call site; the first call also links slot 6 if it is empty.
     */
    public MediaPlayer.TrackInfo[] newArray(int i) {
        return callNewArray(this, i);
    }

    /**
     * Only the first call, while __robo_data__ is still null, reaches the initializing call site.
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
     * Slot 0: a LinkageError raised while linking is cached, so all later constructions rethrow it
     * instead of retrying.
     */
    private static void callConstructor(MediaPlayer$TrackInfo$1 robolectricInternalThis) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(0);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs this call's static type, (MediaPlayer$TrackInfo$1)void, to equal the
        // target type that site verified against constructorType.
        try {
            ((CallSite) cachedLinkage.get()).getTarget().invokeExact(robolectricInternalThis);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle; insertArguments fixes the fifth, int parameter to 0, so
     * callers pass lookup, name, type and target only.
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

    private static MethodType constructorType() {
        Class<?>[] clsArr = {MediaPlayer$TrackInfo$1.class};
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Slot 2: findSpecial on noArgVoidType with the receiver added gives
     * (MediaPlayer$TrackInfo$1)void, the constructorType that the site check expects.
     */
    private static MethodHandle constructorHandle() {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(2);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(MediaPlayer$TrackInfo$1.class, "$$robo$$android_media_MediaPlayer_TrackInfo_1$__constructor__", noArgVoidType(), MediaPlayer$TrackInfo$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) cachedLinkage.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[0]);
    }

    /**
     * Slot 3 caches the createFromParcel call site; bootstrapHandle and createFromParcelHandle are
     * only called while it is empty.
     */
    private static MediaPlayer.TrackInfo callCreateFromParcel(MediaPlayer$TrackInfo$1 robolectricInternalThis, Parcel parcel) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(3);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            // The cast fixes the symbolic return type at MediaPlayer.TrackInfo, so invokeExact
            // matches (MediaPlayer$TrackInfo$1, Parcel)TrackInfo; any throwable from the target
            // propagates unchanged via pass.
            return (MediaPlayer.TrackInfo) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(robolectricInternalThis, parcel);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Leading instance parameter plus the Parcel; must equal the handle type from
     * createFromParcelHandle.
     */
    private static MethodType createFromParcelType() {
        Class<?>[] clsArr = {MediaPlayer$TrackInfo$1.class, Parcel.class};
        return MethodType.methodType(MediaPlayer.TrackInfo.class, clsArr);
    }

    /**
     * Slot 4: (Parcel)TrackInfo from createFromParcelDelegateType gains the receiver and becomes
     * createFromParcelType.
     */
    private static MethodHandle createFromParcelHandle() {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(4);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(4, MethodHandles.lookup().findSpecial(MediaPlayer$TrackInfo$1.class, "$$robo$$android_media_MediaPlayer_TrackInfo_1$createFromParcel", createFromParcelDelegateType(), MediaPlayer$TrackInfo$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) cachedLinkage.get();
    }

    private static MethodType createFromParcelDelegateType() {
        Class<?>[] clsArr = {Parcel.class};
        return MethodType.methodType(MediaPlayer.TrackInfo.class, clsArr);
    }

    /**
     * Slot 5 caches the newArray call site, linked the same way as createFromParcel.
     */
    private static MediaPlayer.TrackInfo[] callNewArray(MediaPlayer$TrackInfo$1 robolectricInternalThis, int i) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(5);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            // The TrackInfo[] cast and the int argument keep the invokeExact type at
            // (MediaPlayer$TrackInfo$1, int)TrackInfo[], as newArrayType requires.
            return (MediaPlayer.TrackInfo[]) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(robolectricInternalThis, i);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static MethodType newArrayType() {
        Class<?>[] clsArr = {MediaPlayer$TrackInfo$1.class, Integer.TYPE};
        return MethodType.methodType(MediaPlayer.TrackInfo[].class, clsArr);
    }

    /**
     * Slot 6 holds the findSpecial handle for the newArray body; a NoSuchMethodException here is
     * stored as a NoSuchMethodError through failure.
     */
    private static MethodHandle newArrayHandle() {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(6);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(6, MethodHandles.lookup().findSpecial(MediaPlayer$TrackInfo$1.class, "$$robo$$android_media_MediaPlayer_TrackInfo_1$newArray", newArrayDelegateType(), MediaPlayer$TrackInfo$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) cachedLinkage.get();
    }

    private static MethodType newArrayDelegateType() {
        Class<?>[] clsArr = {Integer.TYPE};
        return MethodType.methodType(MediaPlayer.TrackInfo[].class, clsArr);
    }

    /**
     * Slot 7: bootstrapInit receives only lookup, name and type; the linked target returns the
     * object kept in __robo_data__.
     */
    private static Object callInitializing(MediaPlayer$TrackInfo$1 robolectricInternalThis) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(7);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(robolectricInternalThis);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Slot 8 caches the bootstrapInit handle with nothing bound, matching the three-argument
     * bootstrapInitType.
     */
    private static MethodHandle initBootstrapHandle() {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(8);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle) cachedLinkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] clsArr = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType initializingType() {
        Class<?>[] clsArr = {MediaPlayer$TrackInfo$1.class};
        return MethodType.methodType(Object.class, clsArr);
    }

    // Caches each linked call site or handle, or the error that linking it raised, in a fixed cell.
    private static final class CallSiteLinkage {
        /**
         * Nine cells for slots 0 to 8; entries are written once by keep and never reset.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        CallSiteLinkage(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        /**
         * The first stored entry wins; a racing thread gets that entry back rather than its own,
         * so every caller of a slot sees the same site or error.
         */
        static CallSiteLinkage keep(int i, Object obj, LinkageError linkageError) {
            cells.compareAndSet(i, null, new CallSiteLinkage(obj, linkageError));
            return cells.get(i);
        }

        /**
         * A cached error is thrown again on each call, so such a slot never returns a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * A non-CallSite result raises ClassCastException, and a target type differing from
         * objArr[2] raises WrongMethodTypeException. Neither is an Error, so both end up wrapped
         * in BootstrapMethodError. For example, a site whose target is typed (Object)void, linked
         * for constructorType, fails here.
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
         * The guard rejects handles with fewer than two parameters or a first parameter other than
         * Lookup. The identity handle for objArr[2] then type-checks the bootstrap result as it is
         * returned.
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
         * Example: an IllegalAccessException with a null cause becomes an IllegalAccessError with
         * its message and the exception itself as cause. If its cause were already a LinkageError,
         * that cause would be returned unchanged.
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
            // Callers use throw pass(th), but this line always throws, so the declared
            // RuntimeException is never returned.
            throw (T) th;
        }
    }
}
