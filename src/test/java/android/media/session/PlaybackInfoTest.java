/*
 * Builds a remote PlaybackInfo with absolute volume control, media-usage attributes and a volume
 * control id, sends it through a Parcel, and checks that each value is read back.
 */
package android.media.session;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import android.media.AudioAttributes;
import android.media.VolumeProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackInfoTest {

    @Test
    public void playbackInfoComesBack() {
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build();
        // The maximum volume of 20 and the current volume of 7 differ, so the checks below would
        // catch the two being swapped during parcelling.
        MediaController.PlaybackInfo sent = new MediaController.PlaybackInfo(
                MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE, VolumeProvider.VOLUME_CONTROL_ABSOLUTE,
                20, 7, attributes, "speaker-1");
        MediaController.PlaybackInfo got = roundTrip(sent, MediaController.PlaybackInfo.CREATOR);
        assertEquals(MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE, got.getPlaybackType());
        assertEquals(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, got.getVolumeControl());
        assertEquals(20, got.getMaxVolume());
        assertEquals(7, got.getCurrentVolume());
        // The attributes are compared by usage, the only property set on them.
        assertEquals(AudioAttributes.USAGE_MEDIA, got.getAudioAttributes().getUsage());
        assertEquals("speaker-1", got.getVolumeControlId());
        assertEquals(2, MediaController.PlaybackInfo.CREATOR.newArray(2).length);
    }
}
