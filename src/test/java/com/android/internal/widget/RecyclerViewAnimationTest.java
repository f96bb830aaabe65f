/*
 * Checks that RecyclerView and DefaultItemAnimator carry moves, changes, removals and insertions
 * through to the end of their animations. A four-word adapter is shown in a list 400 by 800 pixels
 * in size, and a recording animator notes each finished animation by kind. After each adapter
 * update the main looper is advanced two seconds, and the test checks that the animator has
 * stopped, what the visible rows read and which finish callbacks arrived.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewAnimationTest {

    /** Rows of 50 pixels, one word each. */
    public static class Words extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The list is a mutable copy, so the test can swap, set, remove and add words before
         * notifying the adapter.
         */
        public final List<String> words = new ArrayList<>(List.of("a", "b", "c", "d"));

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(words.get(position));
        }

        @Override
        public int getItemCount() {
            return words.size();
        }
    }

    /**
     * This animator records the kind of each finished animation. A change reports its old and new
     * holders separately, as "change old" and "change new".
     */
    static class Recording extends DefaultItemAnimator {
        final List<String> finished = new ArrayList<>();

        @Override public void onMoveFinished(RecyclerView.ViewHolder item) { finished.add("move"); }
        @Override public void onChangeFinished(RecyclerView.ViewHolder item, boolean oldItem) { finished.add(oldItem ? "change old" : "change new"); }
        @Override public void onAddFinished(RecyclerView.ViewHolder item) { finished.add("add"); }
        @Override public void onRemoveFinished(RecyclerView.ViewHolder item) { finished.add("remove"); }
    }

    /**
     * With 50-pixel rows and an 800-pixel-high list, up to 16 rows fit, so all four words, and
     * later the fifth, are laid out. One second of idling completes the first layout.
     */
    static RecyclerView list(Activity activity, Words words, Recording animator) {
        RecyclerView list = new RecyclerView(activity);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setItemAnimator(animator);
        list.setAdapter(words);
        activity.setContentView(list, new FrameLayout.LayoutParams(400, 800));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list;
    }

    /**
     * The rows are read in child order, which matches adapter order only once animations have
     * finished, which is why `runFrames` is called first.
     */
    private static List<String> shown(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) shown.add(((TextView) list.getChildAt(i)).getText().toString());
        return shown;
    }

    private static void runFrames(Recording animator) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds is expected to cover every default animation; if one were still running, the
        // state of the rows would not be final.
        assertFalse(animator.isRunning());
    }

    @Test
    public void adapterUpdatesAnimateToTheirEnd() {
        for (String name : new String[] {"RecyclerView$1", "RecyclerView$2", "RecyclerView$4", "DefaultItemAnimator$1",
                "DefaultItemAnimator$2", "DefaultItemAnimator$6", "DefaultItemAnimator$7"}) {
            assertOurs("com.android.internal.widget." + name);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        Words words = new Words();
        Recording animator = new Recording();
        RecyclerView list = list(activity, words, animator);
        assertEquals(List.of("a", "b", "c", "d"), shown(list));

        // Swapping rows 0 and 1 turns a b c d into b a c d, and a pure move should finish only
        // move animations.
        Collections.swap(words.words, 0, 1);
        words.notifyItemMoved(0, 1);
        runFrames(animator);
        assertEquals(List.of("b", "a", "c", "d"), shown(list));
        assertFalse(animator.finished.isEmpty());
        assertTrue(animator.finished.toString(), animator.finished.stream().allMatch("move"::equals));

        animator.finished.clear();
        words.words.set(2, "C");
        // A change animates both the old and new holders, so both "change old" and "change new"
        // must be recorded.
        words.notifyItemChanged(2);
        runFrames(animator);
        assertEquals(List.of("b", "a", "C", "d"), shown(list));
        assertTrue(animator.finished.toString(), animator.finished.containsAll(List.of("change old", "change new")));

        animator.finished.clear();
        // Removing index 0 turns b a C d into a C d, and then adding "e" at index 3 gives a C d e.
        // The rows that shift up to fill the gap produce the "move" entry alongside "remove" and
        // "add".
        words.words.remove(0);
        words.notifyItemRemoved(0);
        words.words.add("e");
        words.notifyItemInserted(3);
        runFrames(animator);
        assertEquals(List.of("a", "C", "d", "e"), shown(list));
        assertTrue(animator.finished.toString(), animator.finished.containsAll(List.of("remove", "add", "move")));
    }
}
