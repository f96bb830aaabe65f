/*
 * Sends a NetworkQuotaInfo through its CREATOR and checks that the estimated, soft-limit and
 * hard-limit bytes match those of the instance sent, whatever they are.
 */
package android.net;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetParcelTest {

    /** SDK 35's NetworkQuotaInfo keeps no values: the creator still rebuilds one from its parcel. */
    @Test
    public void quotaInfoComesBack() {
        // The no-argument instance is used unchanged; only agreement between each getter before
        // and after the trip is checked.
        NetworkQuotaInfo sent = new NetworkQuotaInfo();
        NetworkQuotaInfo got = roundTrip(sent, NetworkQuotaInfo.CREATOR);
        assertEquals(sent.getEstimatedBytes(), got.getEstimatedBytes());
        assertEquals(sent.getSoftLimitBytes(), got.getSoftLimitBytes());
        assertEquals(sent.getHardLimitBytes(), got.getHardLimitBytes());
        assertEquals(2, NetworkQuotaInfo.CREATOR.newArray(2).length);
    }
}
