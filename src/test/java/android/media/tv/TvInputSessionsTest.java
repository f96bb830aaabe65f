/*
 * Calls TvInputService sessions from the test in the way their service would, and records what
 * reaches their callbacks. The recording tests attach a callback, fire notify calls, and idle the
 * main looper before checking the shared seen list. With no callback, those calls must do nothing.
 * The hardware test calls the hardware session's own session callback with sessions built by
 * reflection, and captures messages from the service handler. It checks that session creation
 * tunes the passthrough channel, that video events are forwarded only for that session, and that a
 * null session releases the hardware session.
 */
package android.media.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import com.android.internal.os.SomeArgs;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The TV input manager service, which drives these sessions, is not run by Robolectric: the test calls as it calls. */
@RunWith(RobolectricTestRunner.class)
public class TvInputSessionsTest {

    /**
     * Application context that both session kinds are built with.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Strings logged by the callback in arrival order; the test compares the whole list, so both
     * order and count matter.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * Recording session whose lifecycle hooks are empty; only what its notify methods send to the
     * callback is checked.
     */
    static class Recording extends TvInputService.RecordingSession {
        Recording(Context context) {
            super(context);
        }

        @Override public void onTune(Uri channelUri) { }
        @Override public void onStartRecording(Uri programUri) { }
        @Override public void onStopRecording() { }
        @Override public void onRelease() { }
    }

    /**
     * Session callback based on the generated Default; only the three events under test are
     * overridden, and each adds a labelled string to seen.
     */
    private final ITvInputSessionCallback callback = new ITvInputSessionCallback.Default() {
        @Override public void onTuned(Uri channelUri) { seen.add("tuned " + channelUri); }
        @Override public void onRecordingStopped(Uri recordedProgramUri) { seen.add("stopped " + recordedProgramUri); }
        @Override public void onError(int error) { seen.add("error " + error); }
    };

    @Test
    public void recordingEventsReachTheSessionCallback() {
        // These are the numbered inner classes that the next test builds and runs as Runnables.
        for (int i = 1; i <= 3; i++) assertOurs("android.media.tv.TvInputService$RecordingSession$" + i);
        Recording session = new Recording(context);
        ReflectionHelpers.callInstanceMethod(session, "initialize", ClassParameter.from(ITvInputSessionCallback.class, callback));

        session.notifyTuned(Uri.parse("content://tv/channel/1"));
        session.notifyRecordingStopped(Uri.parse("content://tv/recorded/2"));
        session.notifyError(TvInputManager.RECORDING_ERROR_INSUFFICIENT_SPACE);
        // Runs whatever the notify calls queued on the main looper before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The events arrive in the order they were notified, each with its Uri or error code
        // unchanged.
        assertEquals(List.of("tuned content://tv/channel/1", "stopped content://tv/recorded/2",
                "error " + TvInputManager.RECORDING_ERROR_INSUFFICIENT_SPACE), seen);
    }

    @Test
    public void recordingEventsWithoutACallbackAreDropped() {
        Recording session = new Recording(context);
        // Clears the callback so the runnables find none; each must then return without throwing.
        ReflectionHelpers.setField(session, "mSessionCallback", null);
        // Builds each numbered runnable directly, with Uri.EMPTY or an unknown-error code, so
        // run() happens on this thread with no looper involved.
        for (Runnable action : new Runnable[] {new TvInputService$RecordingSession$1(session, Uri.EMPTY),
                new TvInputService$RecordingSession$2(session, Uri.EMPTY),
                new TvInputService$RecordingSession$3(session, TvInputManager.RECORDING_ERROR_UNKNOWN)}) {
            action.run();
        }
        // Nothing is logged; the test passes as long as none of the runs throws.
        assertTrue(seen.isEmpty());
    }

    /**
     * Hardware session with the fixed input id "hdmi1"; release and the two video hooks log to its
     * own list, so forwarding from the session callback can be checked.
     */
    static class Passthrough extends TvInputService.HardwareSession {
        final List<String> seen = new ArrayList<>();

        Passthrough(Context context) {
            super(context);
        }

        @Override public String getHardwareInputId() { return "hdmi1"; }
        @Override public void onRelease() { seen.add("release"); }
        @Override public void onSetStreamVolume(float volume) { }
        @Override public boolean onTune(Uri channelUri) { return false; }
        @Override public void onSetCaptionEnabled(boolean enabled) { }
        @Override public void onHardwareVideoAvailable() { seen.add("available"); }
        @Override public void onHardwareVideoUnavailable(int reason) { seen.add("unavailable " + reason); }
    }

    /**
     * Builds a TvInputManager.Session through its constructor by reflection, with a fresh Binder,
     * no input channel, the given service, an int 0 and the given seq; each call makes a new
     * session object.
     */
    private static TvInputManager.Session session(ITvInputManager service, int seq) {
        return ReflectionHelpers.callConstructor(TvInputManager.Session.class,
                ClassParameter.from(android.os.IBinder.class, new Binder()),
                ClassParameter.from(android.view.InputChannel.class, null),
                ClassParameter.from(ITvInputManager.class, service), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, seq), ClassParameter.from(SparseArray.class, new SparseArray<>()));
    }

    @Test
    public void hardwareSessionFollowsItsPassthroughSession() {
        Passthrough hardware = new Passthrough(context);
        // The test calls this callback directly, read from the hardware session by reflection.
        TvInputManager.SessionCallback callback = ReflectionHelpers.getField(hardware, "mHardwareSessionCallback");
        assertOurs(callback.getClass());
        List<Message> sent = new ArrayList<>();
        // Replaces the service handler with one that keeps a copy of each message instead of
        // acting on it; the copy is needed because the looper recycles a message once it is
        // dispatched.
        ReflectionHelpers.setField(hardware, "mServiceHandler", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(Message.obtain(msg));
            }
        });
        List<Uri> tuned = new ArrayList<>();
        // Service that records every tuned channel Uri; all other calls fall through to the
        // Default.
        ITvInputManager service = new ITvInputManager.Default() {
            @Override
            public void tune(android.os.IBinder token, Uri channelUri, android.os.Bundle params, int userId) {
                tuned.add(channelUri);
            }
        };
        TvInputManager.Session passthrough = session(service, 1);

        // Creating the passthrough session tunes it to the passthrough channel for
        // getHardwareInputId() and sends one message whose SomeArgs holds the hardware session as
        // arg1.
        callback.onSessionCreated(passthrough);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(TvContract.buildChannelUriForPassthroughInput("hdmi1")), tuned);
        assertEquals(1, sent.size());
        assertEquals(hardware, ((SomeArgs) sent.get(0).obj).arg1);

        callback.onVideoAvailable(passthrough);
        callback.onVideoUnavailable(passthrough, TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
        // A different session object is not forwarded, so the list keeps only the two events from
        // the passthrough session.
        callback.onVideoAvailable(session(service, 2));
        // Video events reach the hardware hooks at once, with no looper idle in between.
        assertEquals(List.of("available", "unavailable " + TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING), hardware.seen);

        // A null session makes onRelease run on the hardware session and sends a second message
        // with null as arg1.
        callback.onSessionCreated(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("release", hardware.seen.get(hardware.seen.size() - 1));
        assertEquals(null, ((SomeArgs) sent.get(1).obj).arg1);
    }
}
