/*
 * Checks two paths in SearchView. Setting the query text must reach the text-change listener.
 * Focusing the query field after the window gains focus must give the search plate's background a
 * focused drawable state. Each test builds a fresh activity and SearchView and attaches the view
 * itself.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SearchView search = new SearchView(activity);

    @Test
    public void typedQueryReachesTheListener() {
        assertOurs("android.widget.SearchView$10");
        activity.setContentView(search);
        List<String> seen = new ArrayList<>();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false here does not affect the result, because `setQuery(..., false)`
                // does not submit, so only `onQueryTextChange` is expected to record anything.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                seen.add(newText);
                return true;
            }
        });

        // With submit false, exactly one text-change call is expected, carrying "tea". A submit or
        // a second change would leave `seen` different from [tea].
        search.setQuery("tea", false);

        assertEquals(List.of("tea"), seen);
    }

    @Test
    public void focusedQueryFieldMarksThePlateFocused() {
        assertOurs("android.widget.SearchView$1");
        // The view is expanded before it is attached so that the query field is laid out and can
        // take focus.
        search.setIconified(false);
        activity.setContentView(search);
        shadowOf(Looper.getMainLooper()).idle();
        SearchView.SearchAutoComplete query = search.findViewById(com.android.internal.R.id.search_src_text);

        query.requestFocus();
        // Window focus is reported directly; both it and the field's own focus are needed before
        // the plate is expected to show as focused.
        search.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        int[] state = search.findViewById(com.android.internal.R.id.search_plate).getBackground().getState();
        // The state array is passed as the failure message so that a failed run prints the states
        // the plate actually had.
        assertTrue(Arrays.toString(state), Arrays.stream(state).anyMatch(s -> s == android.R.attr.state_focused));
    }
}
