/*
 * Assertion helper that tells project classes from the SDK jar's copies by whether they declare
 * any nested class.
 */
package testing;

import static org.junit.Assert.assertTrue;

/** Tells the project's classes from the SDK jar's own: only ours declare a nested linkage class. */
public final class Ours {

    private Ours() {
    }

    public static void assertOurs(Class<?> type) {
        // The message names the class, so a failure shows which one came from the SDK jar.
        assertTrue(type.getName() + " is the SDK jar's own class", type.getDeclaredClasses().length > 0);
    }

    public static void assertOurs(String name) {
        try {
            assertOurs(Class.forName(name));
        } catch (ClassNotFoundException e) {
            // Turns a missing class into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }
}
