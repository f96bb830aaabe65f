/*
 * Checks the three ways a RemoteCallback delivers a Bundle. Without a Handler it is delivered
 * inline. With a Handler it is posted to that Handler's looper. A copy rebuilt from a Parcel still
 * reaches the original listener. A null listener is refused at construction with a
 * NullPointerException that names it.
 */
package android.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static testing.Ours.assertOurs;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteCallbackTest {

    /**
     * Puts one string under the key "answer", which the listener reads back.
     */
    private static Bundle result(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("answer", value);
        return bundle;
    }

    /** A result reaches the listener directly, through a Handler's looper, and through a parcelled copy. */
    @Test
    public void resultReachesListener() {
        assertOurs(RemoteCallback.class);
        assertOurs(RemoteCallback.CREATOR.getClass());
        List<String> seen = new ArrayList<>();
        RemoteCallback.OnResultListener listener = result -> seen.add(result.getString("answer"));

        // With no handler, sendResult calls the listener before it returns.
        new RemoteCallback(listener).sendResult(result("direct"));
        assertEquals(List.of("direct"), seen);

        Handler handler = new Handler(Looper.getMainLooper());
        // With a handler, nothing arrives until the main looper idles.
        new RemoteCallback(listener, handler).sendResult(result("posted"));
        assertEquals(List.of("direct"), seen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("direct", "posted"), seen);

        Parcel parcel = Parcel.obtain();
        new RemoteCallback(listener).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The copy rebuilt from the parcel still delivers to the original listener in this
        // process.
        RemoteCallback copy = RemoteCallback.CREATOR.createFromParcel(parcel);
        copy.sendResult(result("parcelled"));
        assertEquals(List.of("direct", "posted", "parcelled"), seen);
        assertEquals(2, RemoteCallback.CREATOR.newArray(2).length);
    }

    @Test
    public void nullListenerIsRefused() {
        NullPointerException thrown = assertThrows(NullPointerException.class, () -> new RemoteCallback((RemoteCallback.OnResultListener) null));
        // The exception message names the listener, so the check looks for the word "listener".
        assertTrue(thrown.getMessage().contains("listener"));
    }
}
