/*
 * Builds a SmartspaceTarget with an id, score, feature type, sensitive flag and source
 * notification key, sends it through roundTrip with its CREATOR, and checks each field on the
 * copy.
 */
package android.app.smartspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Parcels.roundTrip;

import android.content.ComponentName;
import android.os.UserHandle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartspaceTargetTest {

    @Test
    public void targetComesBack() {
        SmartspaceTarget sent = new SmartspaceTarget.Builder("t-1", new ComponentName("com.example", "com.example.S"),
                UserHandle.of(0)).setScore(0.5f).setFeatureType(SmartspaceTarget.FEATURE_WEATHER)
                .setSensitive(true).setSourceNotificationKey("key").build();
        SmartspaceTarget got = roundTrip(sent, SmartspaceTarget.CREATOR);
        assertEquals("t-1", got.getSmartspaceTargetId());
        // A delta of 0 requires the float to come back exactly, with no conversion on the way.
        assertEquals(0.5f, got.getScore(), 0f);
        assertEquals(SmartspaceTarget.FEATURE_WEATHER, got.getFeatureType());
        assertTrue(got.isSensitive());
        assertEquals("key", got.getSourceNotificationKey());
        // Checks the creator's array factory as well as reading.
        assertEquals(1, SmartspaceTarget.CREATOR.newArray(1).length);
    }
}
