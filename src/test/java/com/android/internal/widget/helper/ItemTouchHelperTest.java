/*
 * Exercises ItemTouchHelper with synthetic touches on a Words list inside a real activity: a swipe
 * that is reported only after its animation, the drawing order that puts a dragged row last, and
 * the two drag-scroll interpolators. The touch helper stamps every event relative to the downTime
 * field, so each test sets downTime before its first ACTION_DOWN.
 */
package com.android.internal.widget.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import com.android.internal.widget.LinearLayoutManager;
import com.android.internal.widget.RecyclerView;
import com.android.internal.widget.RecyclerViewAnimationTest.Words;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ItemTouchHelperTest {

    /**
     * Start of the current gesture; every event's event time is this plus an offset.
     */
    private long downTime;

    /**
     * Builds one event at (x, 25) and dispatches it to the list, so all gestures stay on one
     * horizontal line near the top; the pooled event is recycled after dispatch.
     */
    private void touch(RecyclerView list, int action, float x, long at) {
        MotionEvent event = MotionEvent.obtain(downTime, downTime + at, action, x, 25, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A row dragged far to the left is swiped away once its recover animation ends. */
    @Test
    public void swipedRowIsReportedAfterItsAnimation() {
        for (String name : new String[] {"ItemTouchHelper$2", "ItemTouchHelper$RecoverAnimation$1"}) {
            assertOurs("com.android.internal.widget.helper." + name);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        Words words = new Words();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(words);
        activity.setContentView(list, new FrameLayout.LayoutParams(400, 800));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> swiped = new ArrayList<>();
        // Swipe-only callback: drag flags 0, swipe LEFT or RIGHT; each swipe is logged as the
        // row's word and the direction.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                swiped.add(words.words.get(holder.getAdapterPosition()) + " " + direction);
            }
        });
        helper.attachToRecyclerView(list);

        downTime = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, 300, 0);
        // Moves to x 240, 180, 120, 60, 0 at 40 to 200 ms, a 300-pixel leftward drag in 200 ms,
        // then lifts at x 0 at 240 ms.
        for (int step = 1; step <= 5; step++) touch(list, MotionEvent.ACTION_MOVE, 300 - 60 * step, 40L * step);
        touch(list, MotionEvent.ACTION_UP, 0, 240);
        // Two seconds of main-looper time let the recover animation run to its end, when onSwiped
        // is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Exactly one report is expected, for word "a" and LEFT.
        assertEquals(List.of("a " + ItemTouchHelper.LEFT), swiped);
    }

    /**
     * A dragged row is drawn over the rows after it. From SDK 21 on the helper lifts the row by
     * elevation and installs no drawing-order callback, so the callback is built as the helper would
     * build it, and asked as RecyclerView asks it.
     */
    @Test
    public void draggedRowDrawsLast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Words());
        activity.setContentView(list, new FrameLayout.LayoutParams(400, 800));
        shadowOf(Looper.getMainLooper()).idle();
        // Drag-only callback: UP or DOWN may be dragged, nothing may be swiped.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }
        });
        helper.attachToRecyclerView(list);

        downTime = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, 300, 0);
        // Selects the holder of child 1 as the dragged row.
        helper.startDrag(list.getChildViewHolder(list.getChildAt(1)));
        // The helper's drawing-order callback is built by hand with the helper as its outer
        // instance.
        RecyclerView.ChildDrawingOrderCallback order = new ItemTouchHelper$5(helper);
        assertOurs(order.getClass());

        // Four children with child 1 selected: the last slot, 3, returns 1, so the dragged row
        // draws last.
        assertEquals(1, order.onGetChildDrawingOrder(4, 3));
        // Slots before the selected index map to themselves; later slots shift up one, so 1 gives
        // 2 and 2 gives 3.
        assertEquals(0, order.onGetChildDrawingOrder(4, 0));
        assertEquals(2, order.onGetChildDrawingOrder(4, 1));
        assertEquals(3, order.onGetChildDrawingOrder(4, 2));
    }

    @Test
    public void dragInterpolatorsAreQuintic() {
        // Both interpolators are private static fields of Callback, read by reflection.
        Interpolator in = ReflectionHelpers.getStaticField(ItemTouchHelper.Callback.class, "sDragScrollInterpolator");
        Interpolator out = ReflectionHelpers.getStaticField(ItemTouchHelper.Callback.class, "sDragViewScrollCapInterpolator");
        assertOurs(in.getClass());
        assertOurs(out.getClass());

        // At 0.5 the input curve gives 0.5^5 = 0.03125 and the cap curve gives 1 − 0.5^5 =
        // 0.96875, matching quintic ease-in and ease-out.
        assertEquals(0.03125f, in.getInterpolation(0.5f), 1e-6f);
        assertEquals(0.96875f, out.getInterpolation(0.5f), 1e-6f);
        // The endpoints must be exact, so the tolerance is zero.
        assertEquals(1f, in.getInterpolation(1f), 0f);
        assertEquals(0f, out.getInterpolation(0f), 0f);
    }
}
