/*
 * Writes a JobWorkItem into a Parcel, rewinds it and reads it back through CREATOR, then checks
 * that the intent's action and extras survived. A second test checks the CREATOR's class name and
 * declared classes.
 */
package android.app.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobWorkItemTest {

    @Test
    public void workItemComesBackThroughCreator() {
        Intent intent = new Intent("com.example.SYNC").putExtra("account", "a@example.com").putExtra("tries", 3);
        Parcel parcel = Parcel.obtain();
        new JobWorkItem(intent).writeToParcel(parcel, 0);
        // Writing leaves the position at the end; without rewinding to 0, createFromParcel would
        // read nothing.
        parcel.setDataPosition(0);

        JobWorkItem copy = JobWorkItem.CREATOR.createFromParcel(parcel);

        assertEquals("com.example.SYNC", copy.getIntent().getAction());
        assertEquals("a@example.com", copy.getIntent().getStringExtra("account"));
        // The default of 0 differs from the stored 3, so a missing extra would fail.
        assertEquals(3, copy.getIntent().getIntExtra("tries", 0));
        assertEquals(4, JobWorkItem.CREATOR.newArray(4).length);
    }

    /** Only the project's classes declare a nested linkage class; the SDK jar's own do not. */
    @Test
    public void creatorIsTheProjectsClass() {
        assertEquals("android.app.job.JobWorkItem$1", JobWorkItem.CREATOR.getClass().getName());
        // The declared class names are the failure message, so a failing run shows what the class
        // does declare.
        assertTrue(Arrays.toString(JobWorkItem.CREATOR.getClass().getDeclaredClasses()),
                JobWorkItem.CREATOR.getClass().getDeclaredClasses().length > 0);
    }
}
