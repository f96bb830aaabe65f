/*
 * Exercises two callbacks that StorageManager hands to other processes by building them directly.
 * The first is a listener whose onFinished completes a CompletableFuture with the finished extras.
 * The second is an ObbListenerDelegate whose state changes are posted to a handler and reach an
 * OnObbStateChangeListener only once the main looper runs. Both are built against the
 * StorageManager returned by storage().
 */
package android.os.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.os.Looper;
import android.os.PersistableBundle;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerCallbacksTest {

    /**
     * Each test fetches the manager from the Robolectric application; both listeners are
     * constructed with it as their outer instance.
     */
    private static StorageManager storage() {
        return RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
    }

    /** The vold task listener is handed to vold, which Robolectric does not run: built here as StorageManager builds it. */
    @Test
    public void voldTaskCompletesTheFutureWithItsExtras() throws RemoteException {
        CompletableFuture<PersistableBundle> future = new CompletableFuture<>();
        StorageManager$1 listener = new StorageManager$1(storage(), future);
        assertOurs(listener.getClass());
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("run", 42);

        // onStatus is a progress call, so the future must still be open afterwards; only
        // onFinished ends the task.
        listener.onStatus(1, new PersistableBundle());
        assertFalse(future.isDone());
        listener.onFinished(0, extras);

        // join returns the extras given to onFinished, so the 42 stored under "run" reads back.
        assertEquals(42, future.join().getLong("run"));
    }

    @Test
    public void obbStateChangeReachesListenerOnItsLooper() {
        List<String> seen = new ArrayList<>();
        OnObbStateChangeListener listener = new OnObbStateChangeListener() {
            @Override
            public void onObbStateChange(String path, int state) {
                seen.add(path + " " + state);
            }
        };
        StorageManager.ObbListenerDelegate delegate = storage().new ObbListenerDelegate(listener);
        assertOurs(ReflectionHelpers.getField(delegate, "mHandler").getClass());

        delegate.sendObbStateChanged("/sdcard/main.obb", OnObbStateChangeListener.MOUNTED);
        // The state change is posted rather than delivered at once. Idling the main looper runs
        // it, after which seen holds the path and the state joined by a space.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("/sdcard/main.obb " + OnObbStateChangeListener.MOUNTED), seen);
    }
}
