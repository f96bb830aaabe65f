/*
 * Plays the part of the Telecom service against three client-side pieces. The first is a
 * ConnectionService reached through its IConnectionService binder, and the second is a
 * PhoneAccountSuggestionService reached through its binder. The third is RemoteConnection with
 * RemoteConnectionService, which take calls from another connection service. Where work is posted
 * to the main looper, a test makes its calls, checks that nothing has happened yet, then runs
 * idle() and compares the recorded strings. ACCOUNT and parcelableConnection() are shared
 * fixtures.
 */
package android.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import com.android.internal.telecom.IConnectionService;
import com.android.internal.telecom.IConnectionServiceAdapter;
import com.android.internal.telecom.IPhoneAccountSuggestionCallback;
import com.android.internal.telecom.IPhoneAccountSuggestionService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Telecom, which drives these classes, is a system service that Robolectric does not run: the test calls as it calls. */
@RunWith(RobolectricTestRunner.class)
public class TelecomJobsTest {

    /**
     * One handle serves every request, suggestion and remote connection; its id "sim1" is what the
     * suggestion test reads back.
     */
    private static final PhoneAccountHandle ACCOUNT =
            new PhoneAccountHandle(new ComponentName("com.example", "com.example.Calls"), "sim1");

    /**
     * Runs every message pending on the main looper; tests call it wherever posted work must
     * finish before they assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static class Calls extends ConnectionService {
        /**
         * Records each outgoing request's address and each completion in call order, for the test
         * to compare.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public Connection onCreateOutgoingConnection(PhoneAccountHandle manager, ConnectionRequest request) {
            seen.add("create " + request.getAddress());
            Connection connection = new Connection() {
            };
            // The connection is put into the dialing state before it is returned.
            connection.setDialing();
            return connection;
        }

        @Override
        public void onCreateConnectionComplete(Connection connection) {
            seen.add("complete");
        }
    }

    /** Work that arrives before the accounts are initialized waits, then runs in order once they are. */
    @Test
    public void queuedConnectionWorkRunsOnceAccountsAreInitialized() throws Exception {
        assertOurs("android.telecom.ConnectionService$2$1");
        assertOurs("android.telecom.ConnectionService$2$2");
        Calls service = Robolectric.setupService(Calls.class);
        IConnectionService binder = IConnectionService.Stub.asInterface(service.onBind(new Intent()));
        ConnectionRequest request = new ConnectionRequest(ACCOUNT, Uri.parse("tel:555"), new Bundle());

        // Both calls arrive before onAccountsInitialized. seen must still be empty after idling,
        // which shows the work is held, not dropped.
        binder.createConnection(ACCOUNT, "call-1", request, false, false, null);
        binder.createConnectionComplete("call-1", null);
        idle();
        assertTrue(service.seen.isEmpty());

        // Called by reflection. The held create and complete then run on idle, in the order they
        // arrived.
        ReflectionHelpers.callInstanceMethod(service, "onAccountsInitialized");
        idle();
        assertEquals(List.of("create tel:555", "complete"), service.seen);
    }

    public static class Suggestions extends PhoneAccountSuggestionService {
        @Override
        public void onAccountSuggestionRequest(String number) {
            // Answers within the request by calling suggestPhoneAccounts with the same number and
            // one suggestion for ACCOUNT, with reason REASON_FREQUENT.
            suggestPhoneAccounts(number, List.of(new PhoneAccountSuggestion(ACCOUNT,
                    PhoneAccountSuggestion.REASON_FREQUENT, true)));
        }
    }

    @Test
    public void suggestionRequestReachesServiceAndAnswerReachesCallback() throws Exception {
        Suggestions service = Robolectric.setupService(Suggestions.class);
        IBinder binder = service.onBind(new Intent());
        assertOurs(binder.getClass());
        List<String> answers = new ArrayList<>();
        IPhoneAccountSuggestionCallback callback = new IPhoneAccountSuggestionCallback.Stub() {
            @Override
            public void suggestPhoneAccounts(String number, List<PhoneAccountSuggestion> suggestions) {
                answers.add(number + " " + suggestions.get(0).getPhoneAccountHandle().getId());
            }
        };

        // No idle follows, so the request must reach the service and its answer must reach the
        // callback before this call returns; the expected entry is "555 sim1".
        IPhoneAccountSuggestionService.Stub.asInterface(binder).onAccountSuggestionRequest(callback, "555");

        assertEquals(List.of("555 sim1"), answers);
    }

    @Test
    public void remoteExtrasAndEventsReachCallbackOnItsHandler() {
        assertOurs("android.telecom.RemoteConnection$17");
        assertOurs("android.telecom.RemoteConnection$18");
        // A RemoteConnection from failure(...) is enough to register a callback on and feed extras
        // and events to.
        RemoteConnection connection = RemoteConnection.failure(new DisconnectCause(DisconnectCause.ERROR));
        List<String> seen = new ArrayList<>();
        // The callback is registered with a handler on the main looper. Both updates below are
        // therefore posted there, and seen stays empty until idle() runs. The extras entry also
        // checks that the callback receives this same connection.
        connection.registerCallback(new RemoteConnection.Callback() {
            @Override
            public void onExtrasChanged(RemoteConnection changed, Bundle extras) {
                seen.add("extras " + extras.getString("k") + " " + (changed == connection));
            }

            @Override
            public void onConnectionEvent(RemoteConnection changed, String event, Bundle extras) {
                seen.add("event " + event + " " + extras.getInt("n"));
            }
        }, new Handler(Looper.getMainLooper()));
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        Bundle eventExtras = new Bundle();
        eventExtras.putInt("n", 2);

        connection.putExtras(extras);
        connection.onConnectionEvent("HOLD_FAILED", eventExtras);
        assertTrue(seen.isEmpty());
        idle();

        // The order follows the calls: extras first, then the event.
        assertEquals(List.of("extras v true", "event HOLD_FAILED 2"), seen);
    }

    /** The other ConnectionService, as the connection manager sees it: it records the adapter let go. */
    static class RemoteService extends IConnectionService.Default {
        /**
         * asBinder always returns this one Binder, so the remote keeps the same identity on every
         * call.
         */
        final Binder binder = new Binder();
        final List<String> adapters = new ArrayList<>();

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void removeConnectionServiceAdapter(IConnectionServiceAdapter adapter, android.telecom.Logging.Session.Info info) {
            // Only records that a removal happened; the test expects exactly one, after the last
            // call is gone.
            adapters.add("removed");
        }
    }

    /**
     * A minimal active connection on ACCOUNT, with empty lists and bundles, for
     * addExistingConnection to register.
     */
    private static ParcelableConnection parcelableConnection() {
        return new ParcelableConnection(ACCOUNT, Connection.STATE_ACTIVE, 0, 0, 0, Uri.parse("tel:555"),
                TelecomManager.PRESENTATION_ALLOWED, "", TelecomManager.PRESENTATION_ALLOWED, null, 0, false, false,
                0L, 0L, null, new DisconnectCause(DisconnectCause.UNKNOWN), new ArrayList<>(), new Bundle(), null,
                Call.Details.DIRECTION_OUTGOING, Connection.VERIFICATION_STATUS_NOT_VERIFIED);
    }

    @Test
    public void destroyedRemoteCallsAreForgottenAndTheAdapterLetGo() throws Exception {
        assertOurs("android.telecom.RemoteConnectionService$1$1");
        assertOurs("android.telecom.RemoteConnectionService$1$2");
        Calls ours = Robolectric.setupService(Calls.class);
        RemoteService remote = new RemoteService();
        // Wraps the fake remote and a real ConnectionService. The servant's stub is the adapter
        // the remote would call. The two maps are read by reflection to see which calls are
        // tracked.
        RemoteConnectionService service = new RemoteConnectionService(remote, ours);
        ConnectionServiceAdapterServant servant = ReflectionHelpers.getField(service, "mServant");
        IConnectionServiceAdapter adapter = servant.getStub();
        Map<String, RemoteConnection> connections = ReflectionHelpers.getField(service, "mConnectionById");
        Map<String, RemoteConference> conferences = ReflectionHelpers.getField(service, "mConferenceById");

        // The connection and the conference both arrive through the adapter and are tracked only
        // after idle.
        adapter.addExistingConnection("call-1", parcelableConnection(), null);
        adapter.addConferenceCall("conf-1", new ParcelableConference.Builder(ACCOUNT, Connection.STATE_ACTIVE).build(), null);
        idle();
        assertTrue(connections.containsKey("call-1"));
        assertTrue(conferences.containsKey("conf-1"));

        // Removing call-1 forgets the connection but leaves conf-1 tracked, so the adapter must
        // not yet be removed.
        adapter.removeCall("call-1", null);
        idle();
        assertFalse(connections.containsKey("call-1"));
        assertTrue(remote.adapters.isEmpty());

        // Removing conf-1 leaves no calls, and only then does removeConnectionServiceAdapter reach
        // the remote, once.
        adapter.removeCall("conf-1", null);
        idle();
        assertFalse(conferences.containsKey("conf-1"));
        assertEquals(List.of("removed"), remote.adapters);
    }
}
