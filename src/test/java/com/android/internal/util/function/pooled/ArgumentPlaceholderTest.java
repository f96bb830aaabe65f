/*
 * Checks `PooledLambda.__`, the placeholder that marks an argument to be supplied at call time,
 * and uses it to build a pooled predicate whose first argument is left open.
 */
package com.android.internal.util.function.pooled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static testing.Ours.assertOurs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArgumentPlaceholderTest {

    @Test
    public void placeholderMarksTheUnboundArgument() {
        // The class argument only sets the generic type; the returned object must be the single
        // shared instance, whatever class is passed.
        ArgumentPlaceholder<String> placeholder = PooledLambda.__(String.class);
        assertOurs(placeholder.getClass());
        assertSame(ArgumentPlaceholder.INSTANCE, placeholder);
        assertEquals("_", placeholder.toString());

        // The placeholder takes the receiver's slot, so `test(x)` evaluates `x.startsWith("hi")`.
        // For example, "hi there" gives true and "bye" gives false.
        PooledPredicate<String> startsWithHi = PooledLambda.obtainPredicate(String::startsWith, placeholder, "hi");
        assertTrue(startsWithHi.test("hi there"));
        assertFalse(startsWithHi.test("bye"));
    }
}
