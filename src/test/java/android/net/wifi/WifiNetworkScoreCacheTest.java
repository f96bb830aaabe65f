/*
 * Registers a CacheListener bound to the main looper with a WifiNetworkScoreCache, pushes one
 * scored network, and checks that the listener hears it only after the looper runs.
 */
package android.net.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.net.NetworkKey;
import android.net.ScoredNetwork;
import android.net.WifiKey;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworkScoreCacheTest {

    @Test
    public void updatedScoresReachTheListenerOnItsHandler() {
        assertOurs("android.net.wifi.WifiNetworkScoreCache$CacheListener$1");
        List<ScoredNetwork> seen = new ArrayList<>();
        // The listener's Handler is on the main looper; networkCacheUpdated collects every network
        // it is given.
        WifiNetworkScoreCache.CacheListener listener = new WifiNetworkScoreCache.CacheListener(new Handler(Looper.getMainLooper())) {
            @Override
            public void networkCacheUpdated(List<ScoredNetwork> networks) {
                seen.addAll(networks);
            }
        };
        WifiNetworkScoreCache cache = new WifiNetworkScoreCache(RuntimeEnvironment.getApplication(), listener);
        // One network, keyed by a quoted SSID and a BSSID, with null as the second constructor
        // argument.
        ScoredNetwork network = new ScoredNetwork(new NetworkKey(new WifiKey("\"home\"", "aa:bb:cc:dd:ee:ff")), null);

        cache.updateScores(List.of(network));
        // updateScores returns before the listener runs; delivery waits on the handler's looper,
        // so nothing is seen until the looper idles.
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(network), seen);
    }
}
