/*
 * Writes one value with commit() and another with apply(), drains the pending work, and reads the
 * preferences file back through a new SharedPreferencesImpl. Because the second instance loads
 * only from disk, the check covers the file write and not the first instance's memory.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Ours.assertOurs;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesImplTest {

    /** commit() and apply() write the file through the write runnable; a fresh reader sees both. */
    @Test
    public void commitAndApplyReachTheFile() {
        assertOurs("android.app.SharedPreferencesImpl$1");
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        assertTrue(prefs.edit().putString("name", "ada").commit());
        prefs.edit().putString("city", "turin").apply();
        // apply() writes in the background; waitToFinish drains that work and the looper idle runs
        // anything posted back, so the file holds both values before it is reread.
        QueuedWork.waitToFinish();
        ShadowLooper.idleMainLooper();

        // This path must match where getSharedPreferences keeps the "settings" file, under the
        // data directory's shared_prefs folder.
        File file = new File(new File(context.getDataDir(), "shared_prefs"), "settings.xml");
        SharedPreferencesImpl fresh = new SharedPreferencesImpl(file, Context.MODE_PRIVATE);
        assertEquals("ada", fresh.getString("name", null));
        assertEquals("turin", fresh.getString("city", null));
    }
}
