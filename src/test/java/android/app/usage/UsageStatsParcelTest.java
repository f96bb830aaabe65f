/*
 * Sends ConfigurationStats, with and without a Configuration, and EventStats through roundTrip
 * with their CREATORs, and checks that each field comes back. The fields are set directly, and
 * each one has a different value, so a field written into another's slot would fail its own
 * assertion.
 */
package android.app.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testing.Parcels.roundTrip;

import android.content.res.Configuration;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsParcelTest {

    /**
     * The values 10, 20, 15, 4 and 2 are all different, so two fields swapped on the way through
     * the parcel cannot both pass.
     */
    private static ConfigurationStats stats(Configuration configuration) {
        ConfigurationStats stats = new ConfigurationStats();
        stats.mConfiguration = configuration;
        stats.mBeginTimeStamp = 10;
        stats.mEndTimeStamp = 20;
        stats.mLastTimeActive = 15;
        stats.mTotalTimeActive = 4;
        stats.mActivationCount = 2;
        return stats;
    }

    @Test
    public void configurationStatsComeBackWithConfiguration() {
        Configuration configuration = new Configuration();
        // Locale and orientation are two separate parts of the configuration, so both have to come
        // back for the checks to pass.
        configuration.setLocale(Locale.FRANCE);
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ConfigurationStats got = roundTrip(stats(configuration), ConfigurationStats.CREATOR);
        assertEquals(Locale.FRANCE, got.getConfiguration().getLocales().get(0));
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, got.getConfiguration().orientation);
        assertEquals(10, got.getFirstTimeStamp());
        assertEquals(20, got.getLastTimeStamp());
        assertEquals(15, got.getLastTimeActive());
        assertEquals(4, got.getTotalTimeActive());
        assertEquals(2, got.getActivationCount());
        assertEquals(2, ConfigurationStats.CREATOR.newArray(2).length);
    }

    @Test
    public void configurationStatsComeBackWithoutConfiguration() {
        // A null configuration has to come back as null, and the fields written after it still
        // have to read back correctly.
        ConfigurationStats got = roundTrip(stats(null), ConfigurationStats.CREATOR);
        assertNull(got.getConfiguration());
        assertEquals(10, got.getFirstTimeStamp());
        assertEquals(2, got.getActivationCount());
    }

    @Test
    public void eventStatsComeBack() {
        EventStats sent = new EventStats();
        // The values 100, 200, 150, 30 and 5 are all different, so each getter is checked against
        // its own field.
        sent.mEventType = UsageEvents.Event.SCREEN_INTERACTIVE;
        sent.mBeginTimeStamp = 100;
        sent.mEndTimeStamp = 200;
        sent.mLastEventTime = 150;
        sent.mTotalTime = 30;
        sent.mCount = 5;
        EventStats got = roundTrip(sent, EventStats.CREATOR);
        assertEquals(UsageEvents.Event.SCREEN_INTERACTIVE, got.getEventType());
        assertEquals(100, got.getFirstTimeStamp());
        assertEquals(200, got.getLastTimeStamp());
        assertEquals(150, got.getLastEventTime());
        assertEquals(30, got.getTotalTime());
        assertEquals(5, got.getCount());
        assertEquals(2, EventStats.CREATOR.newArray(2).length);
    }
}
