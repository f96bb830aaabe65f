package android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Pair;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The native player, which drives these classes, is not run by Robolectric: its events are handed
 * to the player's EventHandler as the native side hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerJobsTest {

    private static final int PLAYER_STATE_STARTED = 2;
    private static final int PLAYER_STATE_STOPPED = 4;
    private static final int MEDIA_SUBTITLE_DATA = 201;

    private final MediaPlayer player = new MediaPlayer();

    /** The EventHandler drops events once the native player has gone: mark it present. */
    @Before
    public void nativePlayerIsThere() {
        ReflectionHelpers.setField(player, "mNativeContext", 1L);
    }

    private Handler eventHandler() {
        return ReflectionHelpers.getField(player, "mEventHandler");
    }

    private int state() {
        return ReflectionHelpers.getField(player, "mState");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ByteArrayInputStream vtt() {
        return new ByteArrayInputStream("WEBVTT\n\n00:01.000 --> 00:02.000\nHello\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void subtitleSourcesAreAddedOnceARendererKnowsThem() throws Exception {
        for (String name : new String[] {"MediaPlayer$2", "MediaPlayer$2$1", "MediaPlayer$4"}) assertOurs("android.media." + name);
        List<Integer> infos = new ArrayList<>();
        ReflectionHelpers.setField(player, "mOnInfoListener", (MediaPlayer.OnInfoListener) (mp, what, extra) -> infos.add(what));
        MediaFormat format = MediaFormat.createSubtitleFormat(MediaFormat.MIMETYPE_TEXT_VTT, "en");

        File srt = File.createTempFile("timed", ".srt");
        Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n");
        player.addTimedTextSource(srt.getPath(), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
        SubtitleController controller = ReflectionHelpers.getField(player, "mSubtitleController");
        assertNotNull(controller);
        SubtitleController.Anchor anchor = ReflectionHelpers.getField(controller, "mAnchor");
        Handler timeHandler = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mTimeProvider"), "mEventHandler");
        assertSame(timeHandler.getLooper(), anchor.getSubtitleLooper());
        Vector<Pair<Integer, SubtitleTrack>> tracks = ReflectionHelpers.getField(player, "mIndexTrackPairs");
        assertEquals(1, tracks.size());

        player.addSubtitleSource(vtt(), format);
        await(() -> infos.contains(MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE));
        assertEquals(1, Collections.frequency(infos, MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE));
        assertEquals(1, tracks.size());

        controller.registerRenderer(new WebVttRenderer(RuntimeEnvironment.getApplication()));
        player.addSubtitleSource(vtt(), format);
        await(() -> tracks.size() == 2 && infos.contains(MediaPlayer.MEDIA_INFO_METADATA_UPDATE));
        assertEquals(2, tracks.size());
        assertTrue(infos.toString(), infos.contains(MediaPlayer.MEDIA_INFO_METADATA_UPDATE));

        // An empty subtitle file is a track with no cues.
        player.addSubtitleSource(new ByteArrayInputStream(new byte[0]), format);
        await(() -> tracks.size() == 3);
        assertEquals(3, tracks.size());
    }

    /** Lets the player's helper threads and its event handler run until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static class Track extends SubtitleTrack {
        final List<String> data = new ArrayList<>();

        Track() {
            super(MediaFormat.createSubtitleFormat(MediaFormat.MIMETYPE_TEXT_VTT, "en"));
        }

        @Override
        protected void onData(SubtitleData subtitle) {
            data.add(new String(subtitle.getData(), StandardCharsets.UTF_8));
        }

        @Override public void onData(byte[] bytes, boolean eos, long runId) { }
        @Override public RenderingWidget getRenderingWidget() { return null; }
        @Override public void updateView(Vector<Cue> activeCues) { }
    }

    @Test
    public void subtitleDataReachesItsTrackAndTheAppOnItsHandler() {
        assertOurs(ReflectionHelpers.getField(player, "mIntSubtitleDataListener").getClass());
        assertOurs("android.media.MediaPlayer$EventHandler$1");
        Track shown = new Track();
        Track other = new Track();
        Vector<Pair<Integer, SubtitleTrack>> tracks = ReflectionHelpers.getField(player, "mIndexTrackPairs");
        tracks.add(Pair.create(3, shown));
        tracks.add(Pair.create(4, other));
        List<String> app = new ArrayList<>();
        player.setOnSubtitleDataListener((mp, data) -> app.add(data.getTrackIndex() + " " + (mp == player)),
                new Handler(Looper.getMainLooper()));

        byte[] hi = "Hi".getBytes(StandardCharsets.UTF_8);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(3);
        parcel.writeLong(1000);
        parcel.writeLong(500);
        parcel.writeInt(hi.length);
        parcel.writeByteArray(hi);
        parcel.setDataPosition(0);

        eventHandler().sendMessage(eventHandler().obtainMessage(MEDIA_SUBTITLE_DATA, 0, 0, parcel));
        idle();

        assertEquals(List.of("Hi"), shown.data);
        assertTrue(other.data.isEmpty());
        assertEquals(List.of("3 true"), app);
    }

    @Test
    public void completionStopsThePlayer() {
        assertOurs(ReflectionHelpers.getField(player, "mOnCompletionInternalListener").getClass());
        new MediaPlayer$1(player, 0).run();
        assertEquals(PLAYER_STATE_STARTED, state());

        eventHandler().sendMessage(eventHandler().obtainMessage(2));
        idle();

        assertEquals(PLAYER_STATE_STOPPED, state());
    }

    /** MediaPlayer.start() is taken over by Robolectric's MediaPlayer shadow: the delayed start is run as start() runs it. */
    @Test
    public void delayedStartWaitsThenStarts() throws Exception {
        assertOurs("android.media.MediaPlayer$1");
        ReflectionHelpers.callInstanceMethod(player, "baseSetStartDelayMs", ClassParameter.from(int.class, 30));
        Thread start = new MediaPlayer$1(player, 30);
        long begin = System.nanoTime();
        start.start();
        start.join();

        assertTrue(System.nanoTime() - begin >= 30_000_000L);
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(player, "getStartDelayMs"));
        assertEquals(PLAYER_STATE_STARTED, state());
    }

    @Test
    public void drmPreparedStatusReachesTheListenerOnItsHandler() {
        assertOurs("android.media.MediaPlayer$OnDrmPreparedHandlerDelegate$1");
        List<String> seen = new ArrayList<>();
        player.setOnDrmPreparedListener((mp, status) -> seen.add(status + " " + (mp == player)), new Handler(Looper.getMainLooper()));
        Object delegate = ReflectionHelpers.getField(player, "mOnDrmPreparedHandlerDelegate");

        ReflectionHelpers.callInstanceMethod(delegate, "notifyClient",
                ClassParameter.from(int.class, MediaPlayer.PREPARE_DRM_STATUS_SUCCESS));
        idle();

        assertEquals(List.of(MediaPlayer.PREPARE_DRM_STATUS_SUCCESS + " true"), seen);
    }

    @Test
    public void captionsWithoutAListenerAreDropped() {
        List<Integer> events = new ArrayList<>();
        new Cea708CCParser(event -> events.add(event.type)).parse("Hi\u0003".getBytes(StandardCharsets.US_ASCII));
        assertTrue(events.size() > 0);

        Cea708CCParser parser = new Cea708CCParser(null);
        Cea708CCParser.DisplayListener dropping = ReflectionHelpers.getField(parser, "mListener");
        assertOurs(dropping.getClass());
        parser.parse("Hi\u0003".getBytes(StandardCharsets.US_ASCII));
    }
}
