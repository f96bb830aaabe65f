/*
 * Builds a UserData with two values under the categories "email" and "phone", a default algorithm
 * and one algorithm per category. It passes the object through roundTrip with its CREATOR and
 * checks that each piece comes back.
 */
package android.service.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static testing.Parcels.roundTrip;

import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    /** Two categories, each with its own algorithm, and the default algorithm all come back. */
    @Test
    public void userDataComesBackWithCategoryAlgorithms() {
        Bundle emailArgs = new Bundle();
        emailArgs.putInt("k", 3);
        // The Builder takes the first value with its category and add appends the second, so
        // category ids and values come back in insertion order: email, then phone.
        UserData sent = new UserData.Builder("u-1", "ada@example.com", "email")
                .add("555-1234", "phone")
                .setFieldClassificationAlgorithm("EDIT_DISTANCE", null)
                .setFieldClassificationAlgorithmForCategory("email", "EXACT_MATCH", emailArgs)
                .setFieldClassificationAlgorithmForCategory("phone", "EDIT_DISTANCE", null)
                .build();

        UserData got = roundTrip(sent, UserData.CREATOR);

        assertEquals("u-1", got.getId());
        assertArrayEquals(new String[] {"email", "phone"}, got.getCategoryIds());
        assertArrayEquals(new String[] {"ada@example.com", "555-1234"}, got.getValues());
        // The default algorithm is kept apart from the per-category ones. EDIT_DISTANCE is set
        // both as the default and for phone, with no args for either.
        assertEquals("EDIT_DISTANCE", got.getFieldClassificationAlgorithm());
        assertEquals("EXACT_MATCH", got.getFieldClassificationAlgorithmForCategory("email"));
        // Only email was given args, so its bundle in the args map holds k = 3.
        assertEquals(3, got.getFieldClassificationArgs().get("email").getInt("k"));
        assertEquals("EDIT_DISTANCE", got.getFieldClassificationAlgorithmForCategory("phone"));
        assertEquals(2, UserData.CREATOR.newArray(2).length);
    }
}
