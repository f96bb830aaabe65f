/*
 * Runs one subtitle-loading job for a MediaPlayer. It reads an external subtitle stream, hands it
 * to the player's subtitle controller and reports the outcome. run calls addTrack and posts the
 * resulting MEDIA_INFO code to the player's event handler, then quits the looper of the given
 * HandlerThread. addTrack reads the whole stream as UTF-8 text, registers the new track in the
 * player's shared lists (each locked on itself), and sends the text to the time provider's
 * handler. The constructor, addTrack, run and data setup each dispatch through a call site that is
 * linked on first use and cached in a Linkage slot, and whose target then runs the matching
 * $$robo$$ body.
 */
package android.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaPlayer$4
implements Runnable, ShadowedObject {
    /**
     * Filled at most once by $$robo$init through initializeData and returned unchanged by
     * $$robo$getData; it stays null until init has run.
     */
    public Object __robo_data__;
    /**
     * The player, stream, format and thread fields are set only by the four-argument constructor,
     * before any dispatch, and are read by addTrack and run.
     */
    MediaPlayer player;
    InputStream stream;
    MediaFormat format;
    HandlerThread thread;

    /**
     * Reached through callConstructor with the same arguments as the constructor; the body does
     * nothing because the constructor has already assigned the fields.
     */
    private void $$robo$$android_media_MediaPlayer_4$__constructor__(MediaPlayer mediaPlayer, InputStream inputStream, MediaFormat mediaFormat, HandlerThread handlerThread) {
    }

    private final int $$robo$$android_media_MediaPlayer_4$addTrack() {
        // Both the stream and the subtitle controller are required. Without either, nothing is
        // read and MEDIA_INFO_UNSUPPORTED_SUBTITLE is returned.
        if (!(this.stream == null || this.player.mSubtitleController == null)) {
            // A null track returns before the stream is read, so the stream is neither consumed
            // nor removed from mOpenSubtitleSources on that path.
            SubtitleTrack subtitleTrack = this.player.mSubtitleController.addTrack(this.format);
            if (subtitleTrack == null) {
                return MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE;
            }
            // Reads the whole stream as a single token.
            Scanner scanner = new Scanner(this.stream, "UTF-8");
            // An empty stream has no token, so next() would throw. It reads as empty contents instead.
            String contents = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            // Once its contents are in memory, the stream is dropped from the player's open
            // sources, under that collection's own monitor.
            synchronized (this.player.mOpenSubtitleSources) {
                this.player.mOpenSubtitleSources.remove(this.stream);
            }
            // Scanner.close also closes the underlying stream, so this job is the last user of it.
            scanner.close();
            synchronized (this.player.mIndexTrackPairs) {
                // The pair's first element is null, so this track is listed with no index next to
                // it.
                this.player.mIndexTrackPairs.add(Pair.create(null, subtitleTrack));
            }
            // The null check and the send happen under one lock, so the provider whose handler
            // gets the message is the one that was checked. With no provider, the text is dropped
            // but the method still reports an external metadata update.
            synchronized (this.player.mTimeProviderLock) {
                if (this.player.mTimeProvider != null) {
                    Handler handler = this.player.mTimeProvider.mEventHandler;
                    // getBytes() with no argument encodes with the platform default charset, while
                    // the stream was decoded as UTF-8.
                    Pair<SubtitleTrack, byte[]> trackData = Pair.create(subtitleTrack, contents.getBytes());
                    // The message carries what = NOTIFY, arg1 = NOTIFY_TRACK_DATA, arg2 = 0 and
                    // obj = the track/bytes pair.
                    handler.sendMessage(handler.obtainMessage(MediaPlayer.TimeProvider.NOTIFY,
                            MediaPlayer.TimeProvider.NOTIFY_TRACK_DATA, 0, trackData));
                }
            }
            return MediaPlayer.MEDIA_INFO_EXTERNAL_METADATA_UPDATE;
        }
        return MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE;
    }

    private final void $$robo$$android_media_MediaPlayer_4$run() {
        // The addTrack result is forwarded as arg1 of a MEDIA_INFO message.
        int n = this.addTrack();
        // With no event handler, the result code is not delivered, but the looper below is still
        // quit.
        if (this.player.mEventHandler != null) {
            Handler handler = this.player.mEventHandler;
            handler.sendMessage(handler.obtainMessage(MediaPlayer.MEDIA_INFO, n, 0, null));
        }
        // quitSafely lets messages already due be handled before the loop stops, so the
        // HandlerThread finishes after this job instead of waiting for more work.
        this.thread.getLooper().quitSafely();
    }

    /**
     * Fields are assigned before $$robo$init and the dispatched constructor, so whatever target
     * those call sites reach already sees them set.
     */
    MediaPlayer$4(MediaPlayer mediaPlayer, InputStream inputStream, MediaFormat mediaFormat, HandlerThread handlerThread) {
        this.player = mediaPlayer;
        this.stream = inputStream;
        this.format = mediaFormat;
        this.thread = handlerThread;
        this.$$robo$init();
        MediaPlayer$4.callConstructor(this, mediaPlayer, inputStream, mediaFormat, handlerThread);
    }

    /**
     * Only sets up the shared data; all four job fields stay null.
     */
    public MediaPlayer$4() {
        this.$$robo$init();
    }

    private void __constructor__(MediaPlayer mediaPlayer, InputStream inputStream, MediaFormat mediaFormat, HandlerThread handlerThread) {
        this.$$robo$$android_media_MediaPlayer_4$__constructor__(mediaPlayer, inputStream, mediaFormat, handlerThread);
    }

    /**
     * Returns whatever int the linked addTrack call site yields, normally one of the two
     * MEDIA_INFO codes from the $$robo$$ body.
     */
    private int addTrack() {
        return MediaPlayer$4.callAddTrack(this);
    }

    @Override
    public void run() {
        MediaPlayer$4.callRun(this);
    }

    /**
     * The null guard makes the data setup run at most once per object, even though both
     * constructors call this.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = MediaPlayer$4.initializeData(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 holds the constructor call site. On first use it is built from the shared bootstrap
     * handle, the name "__constructor__", the site type and a direct handle to the empty $$robo$$
     * constructor body. A linkage failure is stored too, so every later call rethrows that same
     * error instead of retrying. The casts make invokeExact's types match the site type exactly,
     * and any throwable passes through unchanged.
     */
    private static void callConstructor(MediaPlayer$4 mediaPlayer$4, MediaPlayer mediaPlayer, InputStream inputStream, MediaFormat mediaFormat, HandlerThread handlerThread) {
        try {
            Linkage linkage = Linkage.cells.get(0);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(0, Linkage.site(MediaPlayer$4.bootstrapHandle(), MethodHandles.lookup(), (String)"__constructor__", (MethodType)MediaPlayer$4.constructorSiteType(), (MethodHandle)MediaPlayer$4.constructorHandle()), null);
                }
                catch (LinkageError linkageError) {
                    linkage = Linkage.keep(0, null, linkageError);
                }
            }
            ((CallSite)linkage.get()).getTarget().invokeExact((MediaPlayer$4)mediaPlayer$4, (MediaPlayer)mediaPlayer, (InputStream)inputStream, (MediaFormat)mediaFormat, (HandlerThread)handlerThread);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches a bootstrap handle shared by slots 0, 3 and 5. It looks up
     * InvokeDynamicSupport.bootstrap as (Lookup, String, MethodType, MethodHandle, int) and binds
     * 0 at position 4, leaving the four-parameter form described by bootstrapType that
     * Linkage.site calls.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MediaPlayer$4.bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are converted so a Linkage only ever holds a
                // LinkageError.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, (Class[])new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    /**
     * Site type with the receiver first, as (MediaPlayer$4, MediaPlayer, InputStream, MediaFormat,
     * HandlerThread)void; Linkage.site requires the call site's target to have exactly this type.
     */
    private static MethodType constructorSiteType() {
        return MethodType.methodType(Void.TYPE, (Class[])new Class[]{MediaPlayer$4.class, MediaPlayer.class, InputStream.class, MediaFormat.class, HandlerThread.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // With this class as the special caller, findSpecial calls the private body
                // directly and adds the receiver as the handle's first parameter. That is why
                // constructorHandleType leaves the receiver out, yet the handle still matches
                // constructorSiteType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaPlayer$4.class, "$$robo$$android_media_MediaPlayer_4$__constructor__", MediaPlayer$4.constructorHandleType(), MediaPlayer$4.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType constructorHandleType() {
        return MethodType.methodType(Void.TYPE, (Class[])new Class[]{MediaPlayer.class, InputStream.class, MediaFormat.class, HandlerThread.class});
    }

    /**
     * Same scheme as callConstructor, using slot 3 for the site and slot 4 for the direct handle;
     * the (int) cast is needed for invokeExact to match the site's int return.
     */
    private static int callAddTrack(MediaPlayer$4 mediaPlayer$4) {
        try {
            Linkage linkage = Linkage.cells.get(3);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(3, Linkage.site(MediaPlayer$4.bootstrapHandle(), MethodHandles.lookup(), (String)"addTrack", (MethodType)MediaPlayer$4.addTrackSiteType(), (MethodHandle)MediaPlayer$4.addTrackHandle()), null);
                }
                catch (LinkageError linkageError) {
                    linkage = Linkage.keep(3, null, linkageError);
                }
            }
            int n = (int)((CallSite)linkage.get()).getTarget().invokeExact(mediaPlayer$4);
            return n;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType addTrackSiteType() {
        return MethodType.methodType(Integer.TYPE, (Class[])new Class[]{MediaPlayer$4.class});
    }

    private static MethodHandle addTrackHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaPlayer$4.class, "$$robo$$android_media_MediaPlayer_4$addTrack", MediaPlayer$4.addTrackHandleType(), MediaPlayer$4.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * No parameters here, because findSpecial prepends the MediaPlayer$4 receiver to give
     * addTrackSiteType.
     */
    private static MethodType addTrackHandleType() {
        return MethodType.methodType(Integer.TYPE, (Class[])new Class[0]);
    }

    /**
     * Same scheme for run, with the site in slot 5 and the direct handle in slot 6.
     */
    private static void callRun(MediaPlayer$4 mediaPlayer$4) {
        try {
            Linkage linkage = Linkage.cells.get(5);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(5, Linkage.site(MediaPlayer$4.bootstrapHandle(), MethodHandles.lookup(), (String)"run", (MethodType)MediaPlayer$4.runSiteType(), (MethodHandle)MediaPlayer$4.runHandle()), null);
                }
                catch (LinkageError linkageError) {
                    linkage = Linkage.keep(5, null, linkageError);
                }
            }
            ((CallSite)linkage.get()).getTarget().invokeExact(mediaPlayer$4);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runSiteType() {
        return MethodType.methodType(Void.TYPE, (Class[])new Class[]{MediaPlayer$4.class});
    }

    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(MediaPlayer$4.class, "$$robo$$android_media_MediaPlayer_4$run", MediaPlayer$4.runHandleType(), MediaPlayer$4.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType runHandleType() {
        return MethodType.methodType(Void.TYPE, (Class[])new Class[0]);
    }

    /**
     * Slot 7 holds a site built by bootstrapInit under the name "initializing", with no target
     * handle. Its (MediaPlayer$4)Object target produces the value stored in __robo_data__.
     */
    private static Object initializeData(MediaPlayer$4 mediaPlayer$4) {
        try {
            Linkage linkage = Linkage.cells.get(7);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(7, Linkage.site(MediaPlayer$4.initBootstrapHandle(), MethodHandles.lookup(), (String)"initializing", (MethodType)MediaPlayer$4.initSiteType()), null);
                }
                catch (LinkageError linkageError) {
                    linkage = Linkage.keep(7, null, linkageError);
                }
            }
            Object object = (Object)((CallSite)linkage.get()).getTarget().invokeExact(mediaPlayer$4);
            return object;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 8; unlike bootstrapHandle, no extra argument is bound, since bootstrapInit is looked up
     * directly with the three-parameter initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MediaPlayer$4.initBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, (Class[])new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, (Class[])new Class[]{MediaPlayer$4.class});
    }

    /**
     * Caches each lazily built handle or call site, or the error from building it. Slots: 0
     * constructor site, 1 bootstrap, 2 constructor handle, 3 addTrack site, 4 its handle, 5 run
     * site, 6 its handle, 7 init site, 8 init bootstrap.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet lets only the first store into an empty slot win; a thread that loses a
         * race gets the winner's Linkage from the read below. A stored failure is therefore
         * permanent for that slot.
         */
        static Linkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * Rethrows the cached error on every call, so one failed link fails all later dispatches
         * through that slot the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The varargs are the bootstrap arguments, so objectArray[2] is the expected MethodType.
         * The result must be a CallSite whose target type equals it. The ClassCastException and
         * WrongMethodTypeException raised here are not Errors, so the catch below wraps them in
         * BootstrapMethodError; real Errors pass through as they are.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            Object t;
            try {
                t = methodHandle.invokeWithArguments(objectArray);
                if (!(t instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)t).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return t;
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle methodHandle2 = MethodHandles.identity((Class<?>)objectArray[2]);
                return methodHandle2.invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the exception's cause directly when that cause is already a LinkageError.
         * Otherwise it maps the exception type, defaulting to IncompatibleClassChangeError; for
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // T is inferred as an unchecked type at call sites, so checked throwables leave
            // without a throws clause. The method never returns normally; its RuntimeException
            // return type only lets callers write throw pass(t).
            throw (T)throwable;
        }
    }

}
