/*
 * Drives AccountManager's asynchronous tasks against an in-process IAccountManager that replies
 * inside the call, so each future is already complete when its result is read. Before each test
 * the service object is written into the manager's mService field. isCredentialsUpdateSuggested
 * answers with the shared reply bundle, and finishSessionAsUser builds a fresh bundle from the
 * session and user id. Each test passes the future or task class to assertOurs, then checks the
 * value unpacked from the reply.
 */
package android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static testing.Ours.assertOurs;

import android.os.Bundle;
import android.os.UserHandle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The account service is a plain stand-in that answers as the system service would. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTasksTest {

    /**
     * Each test fills this bundle before calling; replyWithoutBooleanResultFails leaves it empty,
     * so the reply carries no boolean result.
     */
    private Bundle reply = new Bundle();
    private final Account account = new Account("ada@example.com", "com.example");
    private final AccountManager manager = new AccountManager(RuntimeEnvironment.getApplication(), null);
    private final IAccountManager service = new IAccountManager.Default() {
        @Override
        public void isCredentialsUpdateSuggested(IAccountManagerResponse response, Account asked, String token)
                throws android.os.RemoteException {
            // Any other account or token gets no onResult call at all, so only the exact pair used
            // by the tests produces a reply.
            if (asked.equals(account) && token.equals("token")) response.onResult(reply);
        }

        @Override
        public void finishSessionAsUser(IAccountManagerResponse response, Bundle session, boolean expectActivityLaunch,
                Bundle appInfo, int userId) throws android.os.RemoteException {
            Bundle result = new Bundle();
            // The session name is joined with the user id: name "ada" and UserHandle.of(10) give
            // "ada@10", the value finishedSessionReturnsTheAccount expects.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, session.getString("name") + "@" + userId);
            response.onResult(result);
        }
    };

    /** Robolectric's AccountManager shadow replaces the constructor, so the service goes in by hand. */
    @Before
    public void connectService() {
        // This must happen before any task starts, because the tasks reach the service through
        // this field.
        ReflectionHelpers.setField(manager, "mService", service);
    }

    @Test
    public void credentialsUpdateSuggestionComesBack() throws Exception {
        reply.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        AccountManagerFuture<Boolean> future = manager.isCredentialsUpdateSuggested(account, "token", null, null);
        assertOurs(future.getClass());
        assertTrue(future.getResult());
    }

    @Test
    public void replyWithoutBooleanResultFails() {
        AccountManagerFuture<Boolean> future = manager.isCredentialsUpdateSuggested(account, "token", null, null);
        // The reply bundle is empty here, so KEY_BOOLEAN_RESULT is absent and getResult throws
        // AuthenticatorException instead of returning a default.
        assertThrows(AuthenticatorException.class, future::getResult);
    }

    /** Robolectric's AccountManager shadow takes over finishSession: the task is built as finishSession builds it. */
    @Test
    public void finishedSessionReturnsTheAccount() throws Exception {
        Bundle session = new Bundle();
        session.putString("name", "ada");
        // Only the session bundle and the user handle affect the result here; the service reads
        // the name "ada" and user id 10 from them.
        AccountManager.AmsTask task = new AccountManager$23(manager, null, null, null, session, null, new Bundle(),
                UserHandle.of(10));
        assertOurs(task.getClass());
        // start() calls finishSessionAsUser, which replies at once, so getResult returns without
        // waiting.
        assertEquals("ada@10", task.start().getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
