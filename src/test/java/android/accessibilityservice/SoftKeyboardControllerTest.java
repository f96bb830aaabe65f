/*
 * Checks that a show-mode change dispatched by an accessibility service's SoftKeyboardController
 * reaches a registered listener only once the listener's Handler looper runs. assertOurs is called
 * first with the name of the anonymous SoftKeyboardController$1 class. The service comes from
 * Robolectric.setupService, and the listener is put straight into the controller's mListeners map
 * with ReflectionHelpers. The test then dispatches SHOW_MODE_HIDDEN and idles the main looper to
 * run the posted delivery.
 */
package android.accessibilityservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.view.accessibility.AccessibilityEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardControllerTest {

    /**
     * Minimal concrete service. Both callbacks are empty because the test sends no events.
     */
    public static class Service extends AccessibilityService {
        @Override
        public void onAccessibilityEvent(AccessibilityEvent event) {
        }

        @Override
        public void onInterrupt() {
        }
    }

    /**
     * Robolectric's SoftKeyboardController shadow takes over addOnShowModeChangedListener: the
     * listener is put where that method keeps it; the change is then dispatched as the
     * accessibility service dispatches it.
     */
    @Test
    public void showModeChangeReachesListenerOnItsHandler() {
        assertOurs("android.accessibilityservice.AccessibilityService$SoftKeyboardController$1");
        AccessibilityService service = Robolectric.setupService(Service.class);
        AccessibilityService.SoftKeyboardController controller = service.getSoftKeyboardController();
        List<Integer> seen = new ArrayList<>();
        // Checks that dispatch passes back the same controller, and records each mode in arrival
        // order.
        AccessibilityService.SoftKeyboardController.OnShowModeChangedListener listener = (changed, mode) -> {
            assertEquals(controller, changed);
            seen.add(mode);
        };
        ArrayMap<AccessibilityService.SoftKeyboardController.OnShowModeChangedListener, Handler> listeners = new ArrayMap<>();
        listeners.put(listener, new Handler(Looper.getMainLooper()));
        // Replaces the controller's listener map wholesale, so this listener is the only one
        // registered.
        ReflectionHelpers.setField(controller, "mListeners", listeners);

        controller.dispatchSoftKeyboardShowModeChanged(AccessibilityService.SHOW_MODE_HIDDEN);
        // Nothing has been recorded yet, which shows that delivery is posted to the handler rather
        // than made during dispatch.
        assertTrue(seen.isEmpty());
        // Runs the queued delivery on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one delivery, carrying SHOW_MODE_HIDDEN.
        assertEquals(List.of(AccessibilityService.SHOW_MODE_HIDDEN), seen);
    }
}
