/*
 * Sends connection statistics of 4 connections and 9 usages through a Parcel and the creator, then
 * checks both public fields come back and that newArray sizes arrays.
 */
package android.net.wifi;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworkConnectionStatisticsTest {

    @Test
    public void statisticsComeBack() {
        // The values 4 and 9 differ, so a swapped field order would fail.
        WifiNetworkConnectionStatistics got = roundTrip(new WifiNetworkConnectionStatistics(4, 9),
                WifiNetworkConnectionStatistics.CREATOR);
        assertEquals(4, got.numConnection);
        assertEquals(9, got.numUsage);
        assertEquals(2, WifiNetworkConnectionStatistics.CREATOR.newArray(2).length);
    }
}
