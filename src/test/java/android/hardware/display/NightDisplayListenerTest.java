/*
 * Registers a NightDisplayListener on the main looper, sets the activated and auto-mode values
 * through ColorDisplayManager, and notifies each setting's URI. After the looper runs, the
 * callback must have been called once for each change, in the order they were notified.
 */
package android.hardware.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NightDisplayListenerTest {

    @Test
    public void settingChangesReachTheCallback() {
        Context context = RuntimeEnvironment.getApplication();
        // The handler ties delivery of content observer callbacks to the main looper, so nothing
        // arrives before the idle below.
        NightDisplayListener listener = new NightDisplayListener(context, new Handler(Looper.getMainLooper()));
        assertOurs(ReflectionHelpers.getField(listener, "mContentObserver").getClass());
        List<String> seen = new ArrayList<>();
        listener.setCallback(new NightDisplayListener.Callback() {
            @Override
            public void onActivated(boolean activated) {
                seen.add("activated " + activated);
            }

            @Override
            public void onAutoModeChanged(int autoMode) {
                seen.add("auto " + autoMode);
            }
        });

        ColorDisplayManager manager = context.getSystemService(ColorDisplayManager.class);
        // These calls store the new values; the callback reads them when it is notified, which is
        // why they are set before the notifications.
        manager.setNightDisplayActivated(true);
        manager.setNightDisplayAutoMode(ColorDisplayManager.AUTO_MODE_TWILIGHT);
        // Notifies both setting URIs, activated first, which fixes the order in which the
        // callbacks run.
        for (String name : new String[] {Settings.Secure.NIGHT_DISPLAY_ACTIVATED, Settings.Secure.NIGHT_DISPLAY_AUTO_MODE}) {
            context.getContentResolver().notifyChange(Settings.Secure.getUriFor(name), null);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Each notification reaches only its own callback method, with the value stored above.
        assertEquals(List.of("activated true", "auto " + ColorDisplayManager.AUTO_MODE_TWILIGHT), seen);
    }
}
