/*
 * Wraps a LocalTime that has a nanosecond part in a Time, sends it through a Parcel and
 * Time.CREATOR, and checks the exact value comes back and that newArray sizes arrays.
 */
package android.hardware.display;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import java.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeTest {

    @Test
    public void timeComesBack() {
        Time got = roundTrip(new Time(LocalTime.of(21, 45, 30, 500)), Time.CREATOR);
        assertEquals(LocalTime.of(21, 45, 30, 500), got.getLocalTime());
        assertEquals(2, Time.CREATOR.newArray(2).length);
    }
}
