/*
 * Builds three nested slices and searches for text items starting from the root's sub-slice item,
 * to check that the search covers nested slices in breadth-first order.
 */
package android.app.slice;

import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import android.net.Uri;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliceQueryTest {

    /**
     * Every slice gets its own content URI under "slices" and the same "list" spec.
     */
    private static Slice.Builder builder(String path) {
        return new Slice.Builder(Uri.parse("content://slices/" + path), new SliceSpec("list", 1));
    }

    /** The walk goes breadth first, through sub-slices too. */
    @Test
    public void findAllWalksIntoSubSlices() {
        assertOurs("android.app.slice.SliceQuery$1");
        Slice inner = builder("inner").addText("c", null, List.of()).build();
        Slice middle = builder("middle").addSubSlice(inner, null).addText("b", null, List.of()).build();
        Slice root = builder("root").addText("a", null, List.of()).addSubSlice(middle, null).build();
        // Index 1 is the middle sub-slice, because the root adds text "a" first; starting here
        // leaves "a" out of the results.
        SliceItem middleItem = root.getItems().get(1);

        List<String> texts = SliceQuery.findAll(middleItem, SliceItem.FORMAT_TEXT).stream()
                .map(item -> item.getText().toString()).collect(Collectors.toList());

        // Middle adds inner before "b", yet "b" comes first: breadth-first order takes middle's
        // own text before going down into inner for "c".
        assertEquals(List.of("b", "c"), texts);
    }
}
