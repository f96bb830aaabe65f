/*
 * Sends a JobSnapshot through roundTrip and checks that the job, the satisfied-constraint flags
 * and the runnable flag come back.
 */
package android.app.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Parcels.roundTrip;

import android.content.ComponentName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobSnapshotTest {

    @Test
    public void snapshotComesBack() {
        JobInfo job = new JobInfo.Builder(42, new ComponentName("com.example", "com.example.Job"))
                .setRequiresCharging(true).setRequiresDeviceIdle(true).build();
        // Only the charging flag is passed as satisfied, although the job needs both charging and
        // device idle; so charging reads true and idle reads false, and the explicit runnable=true
        // comes back on its own.
        JobSnapshot got = roundTrip(new JobSnapshot(job, JobInfo.CONSTRAINT_FLAG_CHARGING, true), JobSnapshot.CREATOR);
        assertEquals(42, got.getJobInfo().getId());
        assertTrue(got.isChargingSatisfied());
        assertFalse(got.isRequireDeviceIdleSatisfied());
        assertTrue(got.isRunnable());
        assertEquals(3, JobSnapshot.CREATOR.newArray(3).length);
    }
}
