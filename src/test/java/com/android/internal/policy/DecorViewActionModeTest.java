/*
 * Checks that DecorView fades in the bar of a primary action mode, both in an activity window and
 * in a dialog. Both tests start the same always-accepting action mode, read the decor's bar, fade
 * animator and popup through private fields, and idle the main looper for a second so that the
 * fade can finish. A finished fade leaves the bar visible at full opacity, with `mFadeAnim`
 * cleared back to null. In the dialog case the bar sits in a PopupWindow, and its laid-out size is
 * provided by hand.
 */
package com.android.internal.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DecorViewActionModeTest {

    public static class Plain extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            // The theme has to be set before `super.onCreate`, which builds the window from it.
            // With no action bar in this theme, the test expects the mode's bar to appear in the
            // decor's own `mPrimaryActionModeView` field.
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
            super.onCreate(state);
            setContentView(new TextView(this));
        }
    }

    /**
     * `onCreateActionMode` returns true so that the mode is actually started; if it returned
     * false, `startActionMode` would return null and the non-null checks would fail.
     */
    private static final ActionMode.Callback CALLBACK = new ActionMode.Callback() {
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        @Override public void onDestroyActionMode(ActionMode mode) { }
    };

    private static View actionModeView(Object decor) {
        return ReflectionHelpers.getField(decor, "mPrimaryActionModeView");
    }

    /**
     * The fade animator must exist right after the mode starts or is shown. Only its first
     * listener's class is checked.
     */
    private static void assertFadesThroughOurListener(View decor) {
        ObjectAnimator fade = ReflectionHelpers.getField(decor, "mFadeAnim");
        assertNotNull(fade);
        assertOurs(fade.getListeners().get(0).getClass());
    }

    @Test
    public void actionModeBarFadesInInTheWindow() {
        assertOurs("com.android.internal.policy.DecorView$5");
        Activity activity = Robolectric.buildActivity(Plain.class).setup().visible().get();
        View decor = activity.getWindow().getDecorView();

        assertNotNull(activity.findViewById(android.R.id.content).startActionMode(CALLBACK));
        assertFadesThroughOurListener(decor);
        // One second of main-looper time lets the fade run to its end before the bar's state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View bar = actionModeView(decor);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1f, bar.getAlpha(), 0f);
        assertEquals(null, ReflectionHelpers.getField(decor, "mFadeAnim"));
    }

    @Test
    public void actionModePopupFadesInInADialog() {
        assertOurs("com.android.internal.policy.DecorView$4$1");
        // Here a plain Activity is used and the mode is started from a dialog's content view; in
        // this case the decor shows the bar through `mPrimaryActionModePopup`.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        Dialog dialog = new Dialog(activity);
        TextView content = new TextView(activity);
        dialog.setContentView(content);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = dialog.getWindow().getDecorView();

        assertNotNull(content.startActionMode(CALLBACK));
        // The show runnable is read before idling because it is what idling runs, and it is run
        // again by hand further down.
        Runnable showPopup = ReflectionHelpers.getField(decor, "mShowPrimaryActionModePopup");
        assertOurs(showPopup.getClass());
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = ReflectionHelpers.getField(decor, "mPrimaryActionModePopup");
        assertTrue(popup.isShowing());
        View bar = actionModeView(decor);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Robolectric runs no traversal for the popup's window: the bar is laid out as that
        // traversal would lay it out, and the show runnable, posted on each start, fades it in.
        int size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        bar.measure(size, size);
        bar.layout(0, 0, 400, 400);
        showPopup.run();
        // The fade animator has to exist only after the manual run, since the earlier show took
        // place without a laid-out bar.
        assertFadesThroughOurListener(decor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1f, bar.getAlpha(), 0f);
        assertEquals(null, ReflectionHelpers.getField(decor, "mFadeAnim"));
    }
}
