/*
 * Builds a mobile NetworkPolicy around a RecurrenceRule, then walks
 * NetworkPolicyManager.cycleIterator over it, where each cycle comes as a Pair of start and end
 * times. A rule with a start and an end but no period yields exactly one cycle. A never rule
 * yields none, and next() on it then returns a Pair with both halves null.
 */
package android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static testing.Ours.assertOurs;

import android.util.Pair;
import android.util.RecurrenceRule;
import java.time.ZonedDateTime;
import java.util.Iterator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkPolicyCycleTest {

    /**
     * Warning and limit are disabled and both snoozes are never; only the cycle rule differs
     * between the tests.
     */
    private static NetworkPolicy policy(RecurrenceRule rule) {
        NetworkTemplate template = new NetworkTemplate.Builder(NetworkTemplate.MATCH_MOBILE).build();
        return new NetworkPolicy(template, rule, NetworkPolicy.WARNING_DISABLED, NetworkPolicy.LIMIT_DISABLED,
                NetworkPolicy.SNOOZE_NEVER, NetworkPolicy.SNOOZE_NEVER, true, false);
    }

    @Test
    public void cycleComesBackAsPair() {
        // Start and end are one month apart with a null period, so the rule covers a single cycle.
        ZonedDateTime start = ZonedDateTime.parse("2026-01-01T00:00:00Z");
        ZonedDateTime end = ZonedDateTime.parse("2026-02-01T00:00:00Z");
        Iterator<Pair<ZonedDateTime, ZonedDateTime>> cycles =
                NetworkPolicyManager.cycleIterator(policy(new RecurrenceRule(start, end, null)));
        assertOurs(cycles.getClass());

        Pair<ZonedDateTime, ZonedDateTime> cycle = cycles.next();
        assertEquals(start, cycle.first);
        assertEquals(end, cycle.second);
        assertFalse(cycles.hasNext());
    }

    @Test
    public void exhaustedCyclesGiveAPairOfNulls() {
        // buildNever gives a rule with no cycles, so hasNext() is false from the start.
        Iterator<Pair<ZonedDateTime, ZonedDateTime>> cycles = NetworkPolicyManager.cycleIterator(policy(RecurrenceRule.buildNever()));
        assertFalse(cycles.hasNext());
        // Calling next() past the end is allowed here: it returns a pair of nulls instead of
        // throwing NoSuchElementException.
        Pair<ZonedDateTime, ZonedDateTime> none = cycles.next();
        assertNull(none.first);
        assertNull(none.second);
    }
}
