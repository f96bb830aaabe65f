/*
 * Drives an animated move to page 2 to its end under Robolectric, recording every scroll-state
 * change, then checks the final page, the reported states and the scroll offset.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerScrollTest {

    @Test
    public void settledScrollLeavesThePagerIdle() {
        // Fails early if the named class comes from the SDK jar rather than the project.
        assertOurs("com.android.internal.widget.ViewPager$3");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new ViewPagerSavedStateTest.Pages());
        // The pager is 400 pixels wide, so page 2 starts at 2 × 400 = 800, the offset checked at
        // the end.
        activity.setContentView(pager, new FrameLayout.LayoutParams(400, 400));
        // Runs the pending layout before the listener is attached, so only states caused by the
        // scroll are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> states = new ArrayList<>();
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                states.add(state);
            }
        });

        pager.setCurrentItem(2, true);
        // Robolectric draws no frames, so the scroll is stepped as each frame's draw steps it.
        for (int frame = 0; frame < 120 && !states.contains(ViewPager.SCROLL_STATE_IDLE); frame++) {
            // Each pass advances 16 ms; 120 passes allow about 1.9 s before the loop gives up, and
            // it stops early once IDLE is seen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }

        assertEquals(2, pager.getCurrentItem());
        // No touch happens, so no dragging state should appear: just settling, then idle.
        assertEquals(List.of(ViewPager.SCROLL_STATE_SETTLING, ViewPager.SCROLL_STATE_IDLE), states);
        assertEquals(800, pager.getScrollX());
    }
}
