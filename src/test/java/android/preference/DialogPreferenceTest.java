/*
 * Builds a preference screen in a set-up Activity, shows an EditTextPreference's dialog, and
 * drives its posted dismiss through the main looper.
 */
package android.preference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Message;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DialogPreferenceTest {

    /** A posted dismiss is called off when the dialog shows (as Dialog tells its show listener); otherwise it dismisses. */
    @Test
    public void dialogShowsAndIsDismissedByThePostedRunnable() {
        assertOurs("android.preference.DialogPreference$1");
        assertOurs("android.preference.DialogPreference$2");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceScreen screen = new PreferenceManager(activity, 0).createPreferenceScreen(activity);
        EditTextPreference preference = new EditTextPreference(activity);
        preference.setKey("name");
        screen.addPreference(preference);

        preference.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = preference.getDialog();
        assertTrue(dialog.isShowing());
        // mShowMessage is the Message the dialog keeps for its show listener, and its obj is that
        // listener. Calling onShow by hand therefore replays what Dialog would send.
        Message shown = ReflectionHelpers.getField(dialog, "mShowMessage");
        DialogInterface.OnShowListener onShow = (DialogInterface.OnShowListener) shown.obj;

        ReflectionHelpers.callInstanceMethod(preference, "postDismiss");
        // onShow runs after postDismiss but before the looper idles, so the pending dismiss is
        // withdrawn and the dialog stays showing.
        onShow.onShow(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        // No show event comes between the post and the idle, so this second dismiss runs and
        // closes the dialog.
        ReflectionHelpers.callInstanceMethod(preference, "postDismiss");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
