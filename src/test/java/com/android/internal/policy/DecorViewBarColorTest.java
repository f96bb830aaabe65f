/*
 * Checks the end action that DecorView runs when its status-bar colour view finishes hiding. After
 * the end action runs, the view must be invisible with its alpha reset to 1. The test gives the
 * status bar's colour view state a plain view at alpha 0 and then builds and runs the end action
 * on that state.
 */
package com.android.internal.policy;

import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DecorViewBarColorTest {

    /**
     * The bar's background view exists only where the window manager service reports system-bar
     * insets, which Robolectric does not: the view is put in the status bar's state as the decor
     * puts it there, and the end action is built and run as the decor's hide animation runs it.
     */
    @Test
    public void hiddenStatusBarBackgroundEndsInvisibleAndOpaque() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DecorView decor = (DecorView) activity.getWindow().getDecorView();
        // This is the colour view state for the status bar; the end action reads its `view` field,
        // which is why a view is stored there before the action is built.
        DecorView.ColorViewState state = ReflectionHelpers.getField(decor, "mStatusColorViewState");
        View bar = new View(activity);
        ReflectionHelpers.setField(state, "view", bar);
        // Alpha 0 matches a view that has faded out. The end action must hide the view and reset
        // alpha to 1, so that the next show starts opaque.
        bar.setAlpha(0f);

        // The end action is built from the decor and the state it acts on, and it acts only on
        // that state's view.
        Runnable endAction = new DecorView$3(decor, state);
        assertOurs(endAction.getClass());
        endAction.run();

        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(1f, bar.getAlpha(), 0f);
    }
}
