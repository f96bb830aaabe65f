/*
 * Checks that a StatsDimensionsValue built from a string-typed StatsDimensionsValueParcel keeps
 * its field, type and string after roundTrip with its CREATOR, and that the CREATOR sizes new
 * arrays.
 */
package android.os;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsDimensionsValueTest {

    @Test
    public void valueComesBack() {
        StatsDimensionsValueParcel inner = new StatsDimensionsValueParcel();
        inner.field = 7;
        inner.valueType = StatsDimensionsValue.STRING_VALUE_TYPE;
        inner.stringValue = "wifi";
        // The value wraps the parcel object set above, so the getters must read back field 7,
        // STRING_VALUE_TYPE and "wifi".
        StatsDimensionsValue got = roundTrip(new StatsDimensionsValue(inner), StatsDimensionsValue.CREATOR);
        assertEquals(7, got.getField());
        assertEquals(StatsDimensionsValue.STRING_VALUE_TYPE, got.getValueType());
        assertEquals("wifi", got.getStringValue());
        // newArray(2) must return an array of length 2.
        assertEquals(2, StatsDimensionsValue.CREATOR.newArray(2).length);
    }
}
