/*
 * Feeds middleware-side calls into InternalGroupCallCallback and InternalGroupCallSessionCallback.
 * It checks that each call reaches the app's callback through the executor the callback was given.
 * The executor only queues runnables, so delivery happens in runQueued. runQueued first checks
 * that nothing arrived early, then runs the queue in order. seen and queued are instance fields,
 * so each test starts with both empty.
 */
package android.telephony.mbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Ours.assertOurs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MBMS middleware, which calls these binders, is not run by Robolectric: the test calls as it calls. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallCallbacksTest {

    /**
     * Strings recorded by the app callbacks, in delivery order.
     */
    private final List<String> seen = new ArrayList<>();
    private final List<Runnable> queued = new ArrayList<>();
    /**
     * Collects runnables instead of running them, so no app callback fires until runQueued.
     */
    private final Executor executor = queued::add;

    private void runQueued() {
        // Nothing may have been seen before the queue runs, so a call that skipped the executor
        // fails here.
        assertTrue(seen.isEmpty());
        queued.forEach(Runnable::run);
    }

    @Test
    public void groupCallEventsReachTheAppOnItsExecutor() {
        for (int i = 1; i <= 3; i++) assertOurs("android.telephony.mbms.InternalGroupCallCallback$" + i);
        InternalGroupCallCallback callback = new InternalGroupCallCallback(new GroupCallCallback() {
            @Override
            public void onError(int errorCode, String message) {
                seen.add("error " + errorCode + " " + message);
            }

            @Override
            public void onGroupCallStateChanged(int state, int reason) {
                seen.add("state " + state + " " + reason);
            }

            @Override
            public void onBroadcastSignalStrengthUpdated(int signalStrength) {
                seen.add("signal " + signalStrength);
            }
        }, executor);

        // Three calls queue three runnables, and running them in order gives the three entries
        // below.
        callback.onError(MbmsErrors.ERROR_MIDDLEWARE_LOST, "lost");
        callback.onGroupCallStateChanged(GroupCall.STATE_STARTED, GroupCall.REASON_BY_USER_REQUEST);
        callback.onBroadcastSignalStrengthUpdated(3);
        runQueued();

        assertEquals(List.of("error " + MbmsErrors.ERROR_MIDDLEWARE_LOST + " lost",
                "state " + GroupCall.STATE_STARTED + " " + GroupCall.REASON_BY_USER_REQUEST, "signal 3"), seen);
    }

    @Test
    public void sessionEventsReachTheAppOnItsExecutor() {
        // InternalGroupCallSessionCallback$1 through $4 are each passed to assertOurs before the
        // callback is built.
        for (int i = 1; i <= 4; i++) assertOurs("android.telephony.mbms.InternalGroupCallSessionCallback$" + i);
        InternalGroupCallSessionCallback callback = new InternalGroupCallSessionCallback(new MbmsGroupCallSessionCallback() {
            @Override
            public void onError(int errorCode, String message) {
                seen.add("error " + errorCode + " " + message);
            }

            @Override
            public void onAvailableSaisUpdated(List<Integer> current, List<List<Integer>> available) {
                seen.add("sais " + current + " " + available);
            }

            @Override
            public void onServiceInterfaceAvailable(String interfaceName, int index) {
                seen.add("interface " + interfaceName + " " + index);
            }

            @Override
            public void onMiddlewareReady() {
                seen.add("ready");
            }
        }, executor);

        callback.onError(MbmsErrors.ERROR_MIDDLEWARE_LOST, "lost");
        // Lists print through their toString, so [1, 2] and [[3]] are the expected forms in the
        // recorded string.
        callback.onAvailableSaisUpdated(List.of(1, 2), List.of(List.of(3)));
        callback.onServiceInterfaceAvailable("mbms0", 4);
        callback.onMiddlewareReady();
        runQueued();

        assertEquals(List.of("error " + MbmsErrors.ERROR_MIDDLEWARE_LOST + " lost", "sais [1, 2] [[3]]",
                "interface mbms0 4", "ready"), seen);
    }
}
