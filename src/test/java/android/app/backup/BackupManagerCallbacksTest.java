/*
 * Plays the backup service's calls into BackupManager's wrapper objects and checks that each one
 * is handed on to the app's observer or callback on the main looper. Every wrapper call only posts
 * a message; nothing reaches the app until the looper is idled. The first test also sends a
 * message the handler does not know and checks that it is logged and dropped.
 */
package android.app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The wrappers are what BackupManager hands to the backup service, which Robolectric does not run:
 * they are built here as BackupManager builds them and called as that service calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupManagerCallbacksTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BackupManager manager = new BackupManager(context);

    /**
     * Runs every message the wrappers have posted, in the order they were sent.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupMessagesReachTheObserver() throws Exception {
        List<String> seen = new ArrayList<>();
        BackupObserver observer = new BackupObserver() {
            @Override
            public void onUpdate(String target, BackupProgress progress) {
                seen.add("update " + target + " " + progress.bytesTransferred);
            }

            @Override
            public void onResult(String target, int status) {
                seen.add("result " + target + " " + status);
            }

            @Override
            public void backupFinished(int status) {
                seen.add("finished " + status);
            }
        };
        // The wrapper is an inner class, so it is built through the manager instance.
        BackupManager.BackupObserverWrapper wrapper = manager.new BackupObserverWrapper(context, observer);
        assertOurs(wrapper.mHandler.getClass());

        // BackupProgress takes bytes expected and then bytes transferred, so the observer records
        // 40, not 100.
        wrapper.onUpdate("com.example", new BackupProgress(100, 40));
        wrapper.onResult("com.example", BackupManager.SUCCESS);
        wrapper.backupFinished(BackupManager.ERROR_BACKUP_CANCELLED);
        // Three posts are delivered in order, matching the order of the expected list.
        idle();
        // SUCCESS is 0, which gives the "result com.example 0" entry.
        assertEquals(List.of("update com.example 40", "result com.example 0",
                "finished " + BackupManager.ERROR_BACKUP_CANCELLED), seen);

        // A what value the handler has no case for goes down its default path.
        wrapper.mHandler.sendMessage(Message.obtain(wrapper.mHandler, 42));
        idle();
        // The size stays at 3, so the unknown message reached no observer method; it only produced
        // a log line.
        assertEquals(3, seen.size());
        assertTrue(ShadowLog.getLogsForTag("BackupManager").stream().anyMatch(log -> log.msg.startsWith("Unknown message")));
    }

    @Test
    public void transportSelectionReachesTheCallback() throws Exception {
        assertOurs("android.app.backup.BackupManager$SelectTransportListenerWrapper$1");
        assertOurs("android.app.backup.BackupManager$SelectTransportListenerWrapper$2");
        List<String> seen = new ArrayList<>();
        SelectBackupTransportCallback callback = new SelectBackupTransportCallback() {
            @Override
            public void onSuccess(String transportName) {
                seen.add("success " + transportName);
            }

            @Override
            public void onFailure(int reason) {
                seen.add("failure " + reason);
            }
        };
        // Built through the manager because the wrapper is an inner class; the two assertOurs
        // checks above cover the runnables it posts.
        BackupManager.SelectTransportListenerWrapper wrapper = manager.new SelectTransportListenerWrapper(context, callback);

        // Both calls post before the idle, and the callback sees them in call order.
        wrapper.onSuccess("cloud");
        wrapper.onFailure(BackupManager.ERROR_TRANSPORT_UNAVAILABLE);
        idle();

        assertEquals(List.of("success cloud", "failure " + BackupManager.ERROR_TRANSPORT_UNAVAILABLE), seen);
    }
}
