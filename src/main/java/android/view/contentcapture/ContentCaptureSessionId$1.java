/*
 * Supplies ContentCaptureSessionId objects and arrays of them as a Parcelable.Creator, building
 * each session id from one int read out of a Parcel. No public method runs its body directly: each
 * forwards to a static invokeN helper. On first use that helper links a CallSite through
 * InvokeDynamicSupport.bootstrap, passing a handle to the matching private $$robo$$ method, and
 * then calls the site's current target. Linked sites, handles and linking errors live in the
 * static Linkage$.cells table, which all instances share. The constructor must run $$robo$init
 * before invoke0, so that __robo_data__ exists before any linked body runs.
 */
package android.view.contentcapture;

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

public class ContentCaptureSessionId$1 implements Parcelable.Creator<android.view.contentcapture.ContentCaptureSessionId>, ShadowedObject {
    /**
     * Set once by $$robo$init from the result of the "initializing" call site, then handed out
     * unchanged by $$robo$getData.
     */
    public java.lang.Object __robo_data__;

    /**
     * Empty body that the "__constructor__" call site is linked to, through the handle kept in
     * cell 2.
     */
    private void $$robo$$android_view_contentcapture_ContentCaptureSessionId_1$__constructor__() {
    }

    /**
     * Reads exactly one int at the parcel's current position, so the parcel must hold a single int
     * written at this point. The read advances the parcel past it.
     */
    private final android.view.contentcapture.ContentCaptureSessionId $$robo$$android_view_contentcapture_ContentCaptureSessionId_1$createFromParcel(android.os.Parcel parcel) {
        return new ContentCaptureSessionId(parcel.readInt());
    }

    /**
     * Returns an array whose slots are all null. A negative size throws
     * NegativeArraySizeException.
     */
    private final android.view.contentcapture.ContentCaptureSessionId[] $$robo$$android_view_contentcapture_ContentCaptureSessionId_1$newArray(int size) {
        return new android.view.contentcapture.ContentCaptureSessionId[size];
    }

    private void __constructor__() {
        $$robo$$android_view_contentcapture_ContentCaptureSessionId_1$__constructor__();
    }

    /**
     * $$robo$init runs first so __robo_data__ is filled before invoke0 sends control through the
     * linked constructor site.
     */
    ContentCaptureSessionId$1() {
        super();
        this.$$robo$init();
        ContentCaptureSessionId$1.invoke0(this);
    }

    /**
     * Runs whatever target the bootstrap installed in the site cached in cell 3, with this object
     * and the parcel as arguments.
     */
    public android.view.contentcapture.ContentCaptureSessionId createFromParcel(android.os.Parcel parcel) {
        return ContentCaptureSessionId$1.invoke1(this, parcel);
    }

    public android.view.contentcapture.ContentCaptureSessionId[] newArray(int size) {
        return ContentCaptureSessionId$1.invoke2(this, size);
    }

    /**
     * The null check makes repeated calls harmless: the "initializing" site is invoked only while
     * the field is still unset.
     */
    protected void $$robo$init() {
        if(this.__robo_data__ == null) {
            this.__robo_data__ = ContentCaptureSessionId$1.invoke3(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links the constructor site on first use and caches it in cell 0. The site is requested with
     * the name "__constructor__", the type (ContentCaptureSessionId$1)void and the handle to the
     * empty $$robo$$ body. A LinkageError is cached in place of the site, so later calls rethrow
     * the same error instead of linking again.
     */
    private static void invoke0(ContentCaptureSessionId$1 self) {
        ContentCaptureSessionId$1.Linkage$ linked = ContentCaptureSessionId$1.Linkage$.cells.get(0);
        if(linked == null) {
            try {
                linked = ContentCaptureSessionId$1.Linkage$.keep(0, ContentCaptureSessionId$1.Linkage$.site(ContentCaptureSessionId$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", ContentCaptureSessionId$1.constructorType(), ContentCaptureSessionId$1.constructorHandle()), null);
            }
            catch(LinkageError error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(0, null, error);
            }
        }

        // invokeExact needs the call's types to equal the target's exactly; site() has already
        // checked that the target type equals constructorType().
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch(Throwable thrown) {
            // Any throwable from the target, checked ones included, leaves this method unwrapped.
            throw ContentCaptureSessionId$1.Linkage$.pass(thrown);
        }
    }

    /**
     * Builds the shared bootstrap handle that invoke0, invoke1 and invoke2 all use, caching it or
     * its failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        ContentCaptureSessionId$1.Linkage$ linked;
        ContentCaptureSessionId$1.Linkage$ cached = ContentCaptureSessionId$1.Linkage$.cells.get(1);
        if(cached == null) {
            try {
                // bootstrap is looked up with the signature (Lookup, String, MethodType,
                // MethodHandle, int)CallSite. insertArguments then binds position 4 to 0, leaving
                // a four-argument handle that matches the site() call made with lookup, name, type
                // and implementation handle.
                linked = ContentCaptureSessionId$1.Linkage$.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", ContentCaptureSessionId$1.bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch(ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError, so callers only
                // ever see Errors from this cache.
                linked = ContentCaptureSessionId$1.Linkage$.keep(1, null, ContentCaptureSessionId$1.Linkage$.failure(error));
            }
            catch(LinkageError error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(1, null, error);
            }
        }
        else {
            linked = cached;
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ContentCaptureSessionId$1.class});
    }

    /**
     * findSpecial with ContentCaptureSessionId$1 as caller binds the private body without virtual
     * dispatch. The receiver becomes the first parameter, which gives
     * (ContentCaptureSessionId$1)void, equal to constructorType(). Cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        ContentCaptureSessionId$1.Linkage$ linked;
        ContentCaptureSessionId$1.Linkage$ cached = ContentCaptureSessionId$1.Linkage$.cells.get(2);
        if(cached == null) {
            try {
                linked = ContentCaptureSessionId$1.Linkage$.keep(2, MethodHandles.lookup().findSpecial(ContentCaptureSessionId$1.class, "$$robo$$android_view_contentcapture_ContentCaptureSessionId_1$__constructor__", ContentCaptureSessionId$1.noArgVoidType(), ContentCaptureSessionId$1.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(2, null, ContentCaptureSessionId$1.Linkage$.failure(error));
            }
            catch(LinkageError error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(2, null, error);
            }
        }
        else {
            linked = cached;
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Same linking pattern as invoke0, using cell 3 and the site type (ContentCaptureSessionId$1,
     * Parcel)ContentCaptureSessionId.
     */
    private static android.view.contentcapture.ContentCaptureSessionId invoke1(ContentCaptureSessionId$1 self, android.os.Parcel parcel) {
        ContentCaptureSessionId$1.Linkage$ linked = ContentCaptureSessionId$1.Linkage$.cells.get(3);
        if(linked == null) {
            try {
                linked = ContentCaptureSessionId$1.Linkage$.keep(3, ContentCaptureSessionId$1.Linkage$.site(ContentCaptureSessionId$1.bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", ContentCaptureSessionId$1.createFromParcelSiteType(), ContentCaptureSessionId$1.createFromParcelHandle()), null);
            }
            catch(LinkageError error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(3, null, error);
            }
        }

        try {
            // The cast to ContentCaptureSessionId makes the call's return type match the site type
            // exactly, as invokeExact requires.
            return (ContentCaptureSessionId)((CallSite)linked.get()).getTarget().invokeExact(self, parcel);
        }
        catch(Throwable thrown) {
            throw ContentCaptureSessionId$1.Linkage$.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(ContentCaptureSessionId.class, new Class[]{ContentCaptureSessionId$1.class, Parcel.class});
    }

    /**
     * Handle to the private createFromParcel body, of type (ContentCaptureSessionId$1,
     * Parcel)ContentCaptureSessionId once the receiver is included. Cached in cell 4.
     */
    private static MethodHandle createFromParcelHandle() {
        ContentCaptureSessionId$1.Linkage$ linked;
        ContentCaptureSessionId$1.Linkage$ cached = ContentCaptureSessionId$1.Linkage$.cells.get(4);
        if(cached == null) {
            try {
                linked = ContentCaptureSessionId$1.Linkage$.keep(4, MethodHandles.lookup().findSpecial(ContentCaptureSessionId$1.class, "$$robo$$android_view_contentcapture_ContentCaptureSessionId_1$createFromParcel", ContentCaptureSessionId$1.createFromParcelType(), ContentCaptureSessionId$1.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(4, null, ContentCaptureSessionId$1.Linkage$.failure(error));
            }
            catch(LinkageError error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(4, null, error);
            }
        }
        else {
            linked = cached;
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(ContentCaptureSessionId.class, new Class[]{Parcel.class});
    }

    /**
     * Links the newArray site into cell 5. size stays a primitive int, so the call matches
     * newArraySiteType() without boxing.
     */
    private static android.view.contentcapture.ContentCaptureSessionId[] invoke2(ContentCaptureSessionId$1 self, int size) {
        ContentCaptureSessionId$1.Linkage$ linked = ContentCaptureSessionId$1.Linkage$.cells.get(5);
        if(linked == null) {
            try {
                linked = ContentCaptureSessionId$1.Linkage$.keep(5, ContentCaptureSessionId$1.Linkage$.site(ContentCaptureSessionId$1.bootstrapHandle(), MethodHandles.lookup(), "newArray", ContentCaptureSessionId$1.newArraySiteType(), ContentCaptureSessionId$1.newArrayHandle()), null);
            }
            catch(LinkageError error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(5, null, error);
            }
        }

        try {
            return (ContentCaptureSessionId[])((CallSite)linked.get()).getTarget().invokeExact(self, size);
        }
        catch(Throwable thrown) {
            throw ContentCaptureSessionId$1.Linkage$.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(ContentCaptureSessionId[].class, new Class[]{ContentCaptureSessionId$1.class, int.class});
    }

    /**
     * Handle to the private newArray body, cached in cell 6.
     */
    private static MethodHandle newArrayHandle() {
        ContentCaptureSessionId$1.Linkage$ linked;
        ContentCaptureSessionId$1.Linkage$ cached = ContentCaptureSessionId$1.Linkage$.cells.get(6);
        if(cached == null) {
            try {
                linked = ContentCaptureSessionId$1.Linkage$.keep(6, MethodHandles.lookup().findSpecial(ContentCaptureSessionId$1.class, "$$robo$$android_view_contentcapture_ContentCaptureSessionId_1$newArray", ContentCaptureSessionId$1.newArrayType(), ContentCaptureSessionId$1.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(6, null, ContentCaptureSessionId$1.Linkage$.failure(error));
            }
            catch(LinkageError error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(6, null, error);
            }
        }
        else {
            linked = cached;
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(ContentCaptureSessionId[].class, new Class[]{int.class});
    }

    /**
     * Links the "initializing" site into cell 7. Unlike the other sites it uses bootstrapInit with
     * three arguments and no implementation handle. Its Object result becomes __robo_data__.
     */
    private static Object invoke3(ContentCaptureSessionId$1 self) {
        ContentCaptureSessionId$1.Linkage$ linked = ContentCaptureSessionId$1.Linkage$.cells.get(7);
        if(linked == null) {
            try {
                linked = ContentCaptureSessionId$1.Linkage$.keep(7, ContentCaptureSessionId$1.Linkage$.site(ContentCaptureSessionId$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", ContentCaptureSessionId$1.initializingType()), null);
            }
            catch(LinkageError error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(7, null, error);
            }
        }

        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch(Throwable thrown) {
            throw ContentCaptureSessionId$1.Linkage$.pass(thrown);
        }
    }

    /**
     * Looks up bootstrapInit as (Lookup, String, MethodType)CallSite with nothing bound, caching
     * it or its failure in cell 8.
     */
    private static MethodHandle initBootstrapHandle() {
        ContentCaptureSessionId$1.Linkage$ linked;
        ContentCaptureSessionId$1.Linkage$ cached = ContentCaptureSessionId$1.Linkage$.cells.get(8);
        if(cached == null) {
            try {
                linked = ContentCaptureSessionId$1.Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", ContentCaptureSessionId$1.initBootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(8, null, ContentCaptureSessionId$1.Linkage$.failure(error));
            }
            catch(LinkageError error) {
                linked = ContentCaptureSessionId$1.Linkage$.keep(8, null, error);
            }
        }
        else {
            linked = cached;
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{ContentCaptureSessionId$1.class});
    }

    // Caches each linked call site or handle, or the error raised while linking it, once per cell.
    private static final class Linkage$ {
        /**
         * Nine slots. 0 holds the constructor site, 1 the bootstrap handle and 2 the constructor
         * handle. 3 and 4 hold the createFromParcel site and handle, 5 and 6 the newArray site and
         * handle, 7 the init site and 8 the init bootstrap handle. Null means not linked yet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. When two threads link at once, the loser's
         * entry is dropped and both get the winner's entry, so every caller sees one result per
         * slot.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call, so a slot that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type[, handle]); arguments[2] is the requested
         * MethodType. The result must be a CallSite whose target type equals that MethodType.
         * Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError. Both are LinkageErrors, which the invokeN helpers catch and cache.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    // This ClassCastException and the WrongMethodTypeException below are not
                    // Errors, so the catch further down wraps them in BootstrapMethodError.
                    throw new ClassCastException();
                }
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. Its result is
         * passed through an identity handle for the Class in arguments[2], which casts or converts
         * the value to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
         * returned as it is. Otherwise the default is IncompatibleClassChangeError, narrowed by
         * exception type. For example, NoSuchMethodException("x") becomes NoSuchMethodError("x").
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself, so the stack trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Never returns normally. The RuntimeException return type lets callers write throw
            // pass(t), so their code paths end there.
            throw (T)thrown;
        }
    }
}
