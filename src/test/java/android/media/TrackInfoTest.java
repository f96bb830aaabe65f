/*
 * Sends a subtitle TrackInfo with a VTT format through a Parcel and TrackInfo.CREATOR, then checks
 * that the track type, the language, the mime key and an integer flag all come back.
 */
package android.media;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void trackInfoComesBack() {
        MediaFormat format = MediaFormat.createSubtitleFormat(MediaFormat.MIMETYPE_TEXT_VTT, "fra");
        // Sets all three subtitle flags; only autoselect is read back after the trip, as the
        // sample integer key.
        format.setInteger(MediaFormat.KEY_IS_AUTOSELECT, 1);
        format.setInteger(MediaFormat.KEY_IS_DEFAULT, 0);
        format.setInteger(MediaFormat.KEY_IS_FORCED_SUBTITLE, 0);
        MediaPlayer.TrackInfo got = roundTrip(
                new MediaPlayer.TrackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, format),
                MediaPlayer.TrackInfo.CREATOR);
        assertEquals(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, got.getTrackType());
        // The language is returned as given, the three-letter "fra".
        assertEquals("fra", got.getLanguage());
        assertEquals(MediaFormat.MIMETYPE_TEXT_VTT, got.getFormat().getString(MediaFormat.KEY_MIME));
        assertEquals(1, got.getFormat().getInteger(MediaFormat.KEY_IS_AUTOSELECT));
        assertEquals(2, MediaPlayer.TrackInfo.CREATOR.newArray(2).length);
    }
}
