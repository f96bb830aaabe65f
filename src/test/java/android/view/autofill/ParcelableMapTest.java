/*
 * Checks that ParcelableMap keeps autofill values of several kinds, and an empty map, across
 * roundTrip with its CREATOR.
 */
package android.view.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Ours.assertOurs;
import static testing.Parcels.roundTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableMapTest {

    @Test
    public void mapWithSeveralEntriesComesBack() {
        // Initial capacity 2 with three entries put below, so the map must grow past its starting
        // size.
        ParcelableMap sent = new ParcelableMap(2);
        assertOurs(ParcelableMap.class);
        // Text, toggle and date values put different AutofillValue kinds into one map.
        sent.put(new AutofillId(1), AutofillValue.forText("ada"));
        sent.put(new AutofillId(2), AutofillValue.forToggle(true));
        sent.put(new AutofillId(3), AutofillValue.forDate(86400000L));
        ParcelableMap got = roundTrip(sent, ParcelableMap.CREATOR);
        assertEquals(sent, got);
        assertEquals(2, ParcelableMap.CREATOR.newArray(2).length);
    }

    @Test
    public void emptyMapComesBack() {
        assertTrue(roundTrip(new ParcelableMap(0), ParcelableMap.CREATOR).isEmpty());
    }
}
