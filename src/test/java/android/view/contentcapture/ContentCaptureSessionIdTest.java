/*
 * Checks that a ContentCaptureSessionId survives roundTrip with its CREATOR, comes back equal by
 * value to a fresh id 77, and that newArray sizes arrays as asked.
 */
package android.view.contentcapture;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentCaptureSessionIdTest {

    @Test
    public void sessionIdComesBack() {
        ContentCaptureSessionId got = roundTrip(new ContentCaptureSessionId(77), ContentCaptureSessionId.CREATOR);
        assertEquals(new ContentCaptureSessionId(77), got);
        assertEquals(77, got.getValue());
        assertEquals(2, ContentCaptureSessionId.CREATOR.newArray(2).length);
    }
}
