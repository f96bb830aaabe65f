/*
 * Builds the SyncStatusObserver wrapper that ContentResolver makes, and calls it as the content
 * service would, to check that the mask is passed to the app's listener unchanged.
 */
package android.content;

import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentResolverSyncObserverTest {

    /**
     * Built directly: Robolectric's ContentResolver shadow takes over addStatusChangeListener, so
     * the framework never makes this observer there. The content service would call it with the
     * changed sync mask.
     */
    @Test
    public void observerForwardsStatusChange() throws Exception {
        List<Integer> seen = new ArrayList<>();
        // seen::add serves as the listener, so each mask it receives is recorded in call order.
        ContentResolver$2 observer = new ContentResolver$2(seen::add);
        assertOurs(observer.getClass());

        // The pending mask is used here; the listener must get exactly this value.
        observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);

        assertEquals(List.of(ContentResolver.SYNC_OBSERVER_TYPE_PENDING), seen);
    }
}
