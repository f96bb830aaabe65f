/*
 * Builds number formatters fluently and from a skeleton string, passes their classes to
 * assertOurs, and checks the output in two locales.
 */
package android.icu.number;

import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberFormatterTest {

    @Test
    public void numbersFormatInTheirLocale() {
        UnlocalizedNumberFormatter simple = NumberFormatter.with().notation(Notation.simple());
        assertOurs(simple.getClass());
        assertOurs(Notation.simple().getClass());
        assertOurs("android.icu.number.NumberSkeletonImpl$1");

        // In the US locale, groups of three digits are split by a comma and the decimal mark is a
        // dot, so 1234.5 prints as "1,234.5".
        assertEquals("1,234.5", simple.locale(Locale.US).format(1234.5).toString());
        // The "group-off" skeleton drops grouping, and the French locale uses a decimal comma, so
        // 12345.5 prints as "12345,5" with no separator.
        assertEquals("12345,5", NumberFormatter.forSkeleton("group-off").locale(Locale.FRANCE).format(12345.5).toString());
    }
}
