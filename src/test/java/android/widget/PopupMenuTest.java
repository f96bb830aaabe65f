/*
 * Checks that PopupMenu passes an item click, a dismissal and a drag-to-open gesture on to the
 * right listeners. The helper `menu()` builds each popup against a button anchor, adds one item
 * with id 7 and attaches listeners that append strings to the shared `seen` list. The tests then
 * drive the popup and compare `seen`, or the shadow's showing flag, with the expected result.
 * JUnit creates a new instance for each test, so `seen` and the anchor start fresh every time.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupMenuTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Button anchor = new Button(activity);
    private final List<String> seen = new ArrayList<>();

    private PopupMenu menu() {
        activity.setContentView(anchor);
        // The pending main-looper work is run first so that the anchor is attached to the
        // activity's window before a popup is built against it.
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenu().add(0, 7, 0, "Copy");
        popup.setOnMenuItemClickListener(item -> seen.add("click " + item.getItemId()));
        // The listener adds "dismiss true" only when the menu it receives is this same popup, so a
        // dismissal reported for another menu would show up as "dismiss false".
        popup.setOnDismissListener(dismissed -> seen.add("dismiss " + (dismissed == popup)));
        return popup;
    }

    private static boolean showing(PopupMenu popup) {
        return shadowOf(popup).isShowing();
    }

    @Test
    public void itemClickAndDismissReachTheirListeners() {
        assertOurs("android.widget.PopupMenu$1");
        assertOurs("android.widget.PopupMenu$2");
        PopupMenu popup = menu();
        popup.show();
        shadowOf(Looper.getMainLooper()).idle();

        // Item 7 is run as if the user chose it. The expected order is the click first and then
        // the dismissal, which reaches the list only after the looper is idled.
        popup.getMenu().performIdentifierAction(7, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("click 7", "dismiss true"), seen);
    }

    /** The anchor's touch listener starts and stops forwarding as a long-press drag does. */
    @Test
    public void dragToOpenShowsAndDismisses() {
        PopupMenu popup = menu();
        View.OnTouchListener drag = popup.getDragToOpenListener();
        assertOurs(drag.getClass());
        // The cast holds only because the drag listener is a ForwardingListener; its start and
        // stop hooks are called directly in place of a real long-press and release.
        ForwardingListener forwarding = (ForwardingListener) drag;

        // A true return from each hook means forwarding took effect. After the start hook the
        // popup must be showing, and after the stop hook it must be gone.
        assertTrue(forwarding.onForwardingStarted());
        assertTrue(showing(popup));
        assertTrue(forwarding.onForwardingStopped());
        assertFalse(showing(popup));
    }
}
