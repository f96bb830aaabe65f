/*
 * Sends ContentClassification and ContentSelection through roundTrip with each class's CREATOR,
 * then checks that the id and the extras come back. The single "label" entry in the extras shows
 * that the bundle itself was carried over.
 */
package android.app.contentsuggestions;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentSuggestionsParcelTest {

    /**
     * Each test uses a different label value, so the check also shows the extras were read back
     * from the copy.
     */
    private static Bundle extras(String value) {
        Bundle extras = new Bundle();
        extras.putString("label", value);
        return extras;
    }

    @Test
    public void classificationComesBack() {
        ContentClassification got = roundTrip(new ContentClassification("c-1", extras("news")), ContentClassification.CREATOR);
        assertEquals("c-1", got.getId());
        assertEquals("news", got.getExtras().getString("label"));
        // Checks the creator's array factory, which is separate from reading objects back.
        assertEquals(2, ContentClassification.CREATOR.newArray(2).length);
    }

    @Test
    public void selectionComesBack() {
        ContentSelection got = roundTrip(new ContentSelection("s-1", extras("word")), ContentSelection.CREATOR);
        assertEquals("s-1", got.getId());
        assertEquals("word", got.getExtras().getString("label"));
        assertEquals(2, ContentSelection.CREATOR.newArray(2).length);
    }
}
