/*
 * Writes two Tone constants to a Parcel and reads them back through `Tone.CREATOR`, checking that
 * they come back in order as the same constants and that `newArray` returns an array of the
 * requested length.
 */
package com.android.internal.telephony.cat;

import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToneTest {

    @Test
    public void toneComesBackThroughCreator() {
        assertOurs(Tone.CREATOR.getClass());
        Parcel parcel = Parcel.obtain();
        Tone.BUSY.writeToParcel(parcel, 0);
        Tone.QUESTION.writeToParcel(parcel, 0);
        // The parcel is rewound so that the reads start at the first written tone; values are read
        // back in the order they were written.
        parcel.setDataPosition(0);

        assertEquals(Tone.BUSY, Tone.CREATOR.createFromParcel(parcel));
        assertEquals(Tone.QUESTION, Tone.CREATOR.createFromParcel(parcel));
        assertEquals(3, Tone.CREATOR.newArray(3).length);
    }
}
