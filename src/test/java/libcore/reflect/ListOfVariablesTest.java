/*
 * Checks that ListOfVariables returns type variables as an array in the order they were added,
 * using Map's two declared type parameters as ready-made variables.
 */
package libcore.reflect;

import static org.junit.Assert.assertArrayEquals;
import static testing.Ours.assertOurs;

import java.lang.reflect.TypeVariable;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListOfVariablesTest {

    /** Built directly: only ART's generic signature parser makes it, and the JVM uses its own. */
    @Test
    public void variablesComeBackInOrder() {
        TypeVariable<?>[] variables = Map.class.getTypeParameters();
        ListOfVariables list = new ListOfVariables();
        assertOurs(list.getClass());
        list.add(variables[0]);
        list.add(variables[1]);
        assertArrayEquals(variables, list.getArray());
        // With nothing added, the result is an empty array.
        assertArrayEquals(new TypeVariable<?>[0], new ListOfVariables().getArray());
    }
}
