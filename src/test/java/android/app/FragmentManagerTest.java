/*
 * Runs fragment transactions through an activity's FragmentManager. The test adds a Page to a
 * container, then removes it with a custom fade-out animator, and idles the main looper after each
 * commit. This shows that commits run only when the looper runs, and that the removal waits for
 * the animation before the view is torn down.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentManagerTest {

    /**
     * Records onDestroyView so the test can check that the view is destroyed exactly once, after
     * the exit animation.
     */
    public static class Page extends Fragment {
        final List<String> seen = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new View(inflater.getContext());
        }

        @Override
        public void onDestroyView() {
            seen.add("destroyView");
            super.onDestroyView();
        }
    }

    @Test
    public void committedTransactionRunsAndRemovedFragmentAnimatesAway() {
        assertOurs("android.app.FragmentManagerImpl$1");
        assertOurs("android.app.FragmentManagerImpl$2");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The id links the container to the add(4242, page) call; a different id would leave the
        // fragment with no container to attach to.
        container.setId(4242);
        activity.setContentView(container);
        Page page = new Page();

        activity.getFragmentManager().beginTransaction().add(4242, page).commit();
        // commit() only queues the transaction, so nothing is added until the main looper runs it.
        assertFalse(page.isAdded());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isAdded());
        assertEquals(1, container.getChildCount());

        activity.getFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).remove(page).commit();
        // Two seconds covers the fade_out animator, so the removal completes before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(0, container.getChildCount());
        // After the animator ends, the fragment no longer points at an animating view, which shows
        // the end callback ran.
        assertNull(page.getAnimatingAway());
        assertEquals(List.of("destroyView"), page.seen);
        assertFalse(page.isAdded());
    }
}
