/*
 * Checks that two DevicePolicyManager callbacks reach their listeners through the executor they
 * were given. Each test builds the callback with an executor that only queues runnables, calls it
 * as the service would, and then runs the queue by hand before checking what the listener
 * recorded.
 */
package android.app.admin;

import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Both stubs go to system services that Robolectric does not run (package manager, device policy
 * service): built here as DevicePolicyManager builds them, called as those services call back.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePolicyCallbacksTest {

    private final DevicePolicyManager manager =
            RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
    /**
     * Holds the runnables the callbacks hand to the executor, so the test chooses when they run.
     */
    private final List<Runnable> queued = new ArrayList<>();
    /**
     * The executor runs nothing itself, so each listener call happens only when the test runs the
     * queue.
     */
    private final Executor executor = queued::add;

    @Test
    public void clearedUserDataReachesListenerOnExecutor() throws Exception {
        List<String> seen = new ArrayList<>();
        DevicePolicyManager$2 observer = new DevicePolicyManager$2(manager, executor,
                (packageName, succeeded) -> seen.add(packageName + " " + succeeded));
        assertOurs(observer.getClass());

        // The package name and success flag are joined into one string, "com.example true", so the
        // check covers both arguments at once.
        observer.onRemoveCompleted("com.example", true);
        // Running the queued work is what delivers the call to the listener.
        queued.forEach(Runnable::run);

        assertEquals(List.of("com.example true"), seen);
    }

    @Test
    public void updateInstallErrorReachesCallbackOnExecutor() throws Exception {
        List<String> seen = new ArrayList<>();
        DevicePolicyManager$3 callback = new DevicePolicyManager$3(manager, executor,
                new DevicePolicyManager.InstallSystemUpdateCallback() {
                    @Override
                    public void onInstallUpdateError(int errorCode, String errorMessage) {
                        seen.add(errorCode + " " + errorMessage);
                    }
                });
        assertOurs(callback.getClass());

        // Both the error code and the message have to pass through unchanged for the joined string
        // to match.
        callback.onStartInstallingUpdateError(
                DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_BATTERY_LOW, "battery");
        queued.forEach(Runnable::run);

        assertEquals(List.of(DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_BATTERY_LOW + " battery"), seen);
    }
}
