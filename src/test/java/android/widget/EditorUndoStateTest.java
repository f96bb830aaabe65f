/*
 * Checks that an EditText's undo history travels with its saved instance state through a Parcel
 * and can still be undone after it is restored into a new EditText.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorUndoStateTest {

    /** The undo history goes out with the saved state and comes back through EditOperation's creator. */
    @Test
    public void undoHistorySurvivesSavedState() {
        assertOurs("android.widget.Editor$EditOperation$1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText typed = new EditText(activity);
        activity.setContentView(typed);
        // This insertion is the single edit the undo below must reverse.
        typed.getText().insert(0, "hello");
        Parcelable state = typed.onSaveInstanceState();

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(state, 0);
        // Rewinds to the start so the read sees what was just written; otherwise the read would
        // begin past the data.
        parcel.setDataPosition(0);
        // The class loader must reach the widget classes so the nested saved states, edit
        // operations included, can be rebuilt.
        Parcelable restoredState = parcel.readParcelable(EditText.class.getClassLoader(), Parcelable.class);
        EditText restored = new EditText(activity);
        activity.setContentView(restored);
        restored.onRestoreInstanceState(restoredState);
        assertEquals("hello", restored.getText().toString());

        // Undo through the context-menu id must remove the restored insertion, leaving empty text.
        restored.onTextContextMenuItem(android.R.id.undo);
        assertEquals("", restored.getText().toString());
    }
}
