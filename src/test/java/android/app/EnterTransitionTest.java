/*
 * Plays one entering shared-element transition end to end within a single activity. The Entering
 * activity supplies a decor view with a "hero" view. The test builds EnterTransitionCoordinator on
 * it by reflection, with a ResultReceiver that records what the coordinator sends back. It then
 * feeds messages into the coordinator in order: named views ready, then take shared elements.
 * Between steps it idles the main looper and dispatches pre-draw, so the draw hold, the release
 * and the transition can each be checked.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class EnterTransitionTest {

    /**
     * The activity window must have activity transitions enabled and one view named "hero", which
     * the coordinator matches against the shared-element names.
     */
    public static class Entering extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            // The window feature has to be requested before super.onCreate and setContentView; the
            // window cannot take feature requests after its content is installed.
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            setTheme(android.R.style.Theme_Material_Light);
            super.onCreate(state);
            FrameLayout root = new FrameLayout(this);
            View hero = new View(this);
            hero.setTransitionName("hero");
            root.addView(hero, new FrameLayout.LayoutParams(100, 100));
            setContentView(root);
        }
    }

    /**
     * Robolectric launches no second activity: the coordinator is built as the entering activity's
     * transition state builds it, and the exiting activity's receiver and messages are played here.
     */
    @Test
    public void sharedElementEntersAndTheExitingSideIsTold() {
        for (int i = 1; i <= 4; i++) assertOurs("android.app.EnterTransitionCoordinator$" + i);
        ArrayList<String> names = new ArrayList<>(List.of("hero"));
        Activity activity = Robolectric.buildActivity(Entering.class).setup().visible().get();
        View decor = activity.getWindow().getDecorView();
        List<Integer> exiting = new ArrayList<>();
        // Records every result code the coordinator sends to the exiting side; the codes are
        // delivered on the main looper, so they only appear after an idle.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                exiting.add(code);
            }
        };
        // The constructor is called with reflection, passing the activity, the receiver, the
        // shared names and two false flags, in the order its parameters are declared.
        EnterTransitionCoordinator coordinator = ReflectionHelpers.callConstructor(EnterTransitionCoordinator.class,
                ClassParameter.from(Activity.class, activity), ClassParameter.from(ResultReceiver.class, receiver),
                ClassParameter.from(ArrayList.class, names), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        shadowOf(Looper.getMainLooper()).idle();
        // dispatchOnPreDraw returns true when a listener cancels the draw, so true here shows the
        // coordinator is holding frames back until its views are ready.
        assertTrue("draws wait for the transition", decor.getViewTreeObserver().dispatchOnPreDraw());

        // The same list is passed as both name lists, so "hero" is matched to itself; this is the
        // call that releases the draw hold.
        coordinator.namedViewsReady(names, names);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("draws go on once ready", decor.getViewTreeObserver().dispatchOnPreDraw());

        Bundle state = new Bundle();
        state.putBundle("hero", new Bundle());
        // The bundle is keyed by the shared name, with an empty state bundle for "hero", as the
        // exiting activity would send it.
        coordinator.send(MSG_TAKE_SHARED_ELEMENTS, state);
        shadowOf(Looper.getMainLooper()).idle();
        // This pre-draw lets the coordinator go on from the captured state; the 2-second idle then
        // lets the transition run through to the end.
        decor.getViewTreeObserver().dispatchOnPreDraw();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(ReflectionHelpers.<Boolean>getField(coordinator, "mSharedElementTransitionStarted"));
        assertFalse(coordinator.isTransitionRunning());
        // The order matters: the exiting side is first given the remote receiver, then told to
        // hide its shared elements.
        assertEquals(List.of(MSG_SET_REMOTE_RECEIVER, MSG_HIDE_SHARED_ELEMENTS), exiting);
    }

    private static final int MSG_SET_REMOTE_RECEIVER = 100;
    private static final int MSG_HIDE_SHARED_ELEMENTS = 101;
    private static final int MSG_TAKE_SHARED_ELEMENTS = 103;
}
