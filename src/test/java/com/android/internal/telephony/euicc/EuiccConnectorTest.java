/*
 * Drives EuiccConnector against an eUICC assistant service installed in Robolectric's package
 * manager. `installAssistant()` registers the package, the service, its intent filter and the
 * binder that a bind returns. The connector's current state is read by reflection. Because the
 * assistant answers on its own threads, `await()` alternates idling the main looper with short
 * sleeps until enough answers have been recorded. One test checks that only a user-unlock
 * broadcast makes the connector look again for an assistant installed after it started. The other
 * sends seven commands one after another and compares the answers recorded in `seen`.
 */
package com.android.internal.telephony.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.service.euicc.DownloadSubscriptionResult;
import android.service.euicc.EuiccService;
import android.service.euicc.EuiccServiceWrapperTest;
import android.service.euicc.GetDownloadableSubscriptionMetadataResult;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EuiccConnectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private static final int CARD = 1;
    /**
     * The component's class is the test assistant service; its package name is the one used when
     * the package is installed below.
     */
    private final ComponentName lpa = new ComponentName("com.example.lpa", EuiccServiceWrapperTest.Lpa.class.getName());

    /**
     * The package is given a granted WRITE_EMBEDDED_SUBSCRIPTIONS permission, the service is
     * protected by BIND_EUICC_SERVICE and marked as a system app, and a priority-100 filter for
     * the eUICC service interface is added. Together these make the component discoverable as the
     * tests expect. Binding to `lpa` then returns the binder of a started Lpa service.
     */
    private void installAssistant() {
        PackageInfo info = new PackageInfo();
        info.packageName = lpa.getPackageName();
        info.requestedPermissions = new String[] {Manifest.permission.WRITE_EMBEDDED_SUBSCRIPTIONS};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(context.getPackageManager()).installPackage(info);
        ServiceInfo service = shadowOf(context.getPackageManager()).addServiceIfNotPresent(lpa);
        service.permission = Manifest.permission.BIND_EUICC_SERVICE;
        service.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
        IntentFilter filter = new IntentFilter(EuiccService.EUICC_SERVICE_INTERFACE);
        filter.setPriority(100);
        shadowOf(context.getPackageManager()).addIntentFilterForService(lpa, filter);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(lpa,
                Robolectric.setupService(EuiccServiceWrapperTest.Lpa.class).onBind(new Intent()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The current state is read through a private method and compared by identity with the
     * connector's state fields.
     */
    private static Object state(EuiccConnector connector) {
        return ReflectionHelpers.callInstanceMethod(connector, "getCurrentState");
    }

    /** Runs the main looper until the assistant, which answers on its own threads, has answered n times. */
    private static void await(List<String> seen, int n) throws InterruptedException {
        for (int i = 0; i < 100 && seen.size() < n; i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** An assistant that appears after start is found once the user unlocks, and not on other broadcasts. */
    @Test
    public void userUnlockLooksForTheAssistantAgain() {
        // The connector is created and settled before the assistant exists, so its first search
        // finds nothing.
        EuiccConnector connector = new EuiccConnector(context, Looper.getMainLooper());
        idle();
        installAssistant();
        BroadcastReceiver receiver = ReflectionHelpers.getField(connector, "mUserUnlockedReceiver");
        assertOurs(receiver.getClass());

        // A user-present intent delivered straight to the unlock receiver must leave the connector
        // unavailable, so the receiver acts only on the unlock action.
        receiver.onReceive(context, new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertSame(connector.mUnavailableState, state(connector));

        // This broadcast goes through the system broadcast path, so it also checks that the
        // receiver is registered for user-unlocked.
        context.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        idle();
        assertSame(connector.mAvailableState, state(connector));
    }

    /** Each command binds the assistant, runs there, and its answer comes back through the state machine. */
    @Test
    public void commandAnswersReachTheirCallbacks() throws Exception {
        for (int i : new int[] {1, 3, 4, 7, 8, 9, 10}) {
            assertOurs("com.android.internal.telephony.euicc.EuiccConnector$ConnectedState$" + i);
        }
        installAssistant();
        // This time the assistant is installed before the connector is created.
        EuiccConnector connector = new EuiccConnector(context, Looper.getMainLooper());
        List<String> seen = new ArrayList<>();
        DownloadableSubscription subscription = DownloadableSubscription.forActivationCode("1$smdp.example.com$code");

        connector.getEid(CARD, new EuiccConnector.GetEidCommandCallback() {
            @Override public void onGetEidComplete(String eid) { seen.add("eid " + eid); }
            @Override public void onEuiccServiceUnavailable() { seen.add("unavailable"); }
        });
        // Each command is awaited before the next is sent, so the entries in `seen` line up with
        // the commands in order. The first command also binds the assistant and moves the
        // connector into its connected state.
        await(seen, 1);
        assertSame(connector.mConnectedState, state(connector));
        connector.getDownloadableSubscriptionMetadata(CARD, 0, subscription, false, false,
                new EuiccConnector.GetMetadataCommandCallback() {
                    @Override public void onGetMetadataComplete(int cardId, GetDownloadableSubscriptionMetadataResult result) {
                        seen.add("metadata " + cardId + " " + result.getDownloadableSubscription().getEncodedActivationCode());
                    }
                    @Override public void onEuiccServiceUnavailable() { seen.add("unavailable"); }
                });
        await(seen, 2);
        connector.downloadSubscription(CARD, 0, subscription, false, false, null, new EuiccConnector.DownloadCommandCallback() {
            @Override public void onDownloadComplete(DownloadSubscriptionResult result) { seen.add("download " + result.getResult()); }
            @Override public void onEuiccServiceUnavailable() { seen.add("unavailable"); }
        });
        await(seen, 3);
        connector.getEuiccInfo(CARD, new EuiccConnector.GetEuiccInfoCommandCallback() {
            @Override public void onGetEuiccInfoComplete(EuiccInfo info) { seen.add("info " + info.getOsVersion()); }
            @Override public void onEuiccServiceUnavailable() { seen.add("unavailable"); }
        });
        await(seen, 4);
        connector.deleteSubscription(CARD, "8901", new EuiccConnector.DeleteCommandCallback() {
            @Override public void onDeleteComplete(int result) { seen.add("delete " + result); }
            @Override public void onEuiccServiceUnavailable() { seen.add("unavailable"); }
        });
        await(seen, 5);
        connector.switchToSubscription(CARD, 0, "8901", false, new EuiccConnector.SwitchCommandCallback() {
            @Override public void onSwitchComplete(int result) { seen.add("switch " + result); }
            @Override public void onEuiccServiceUnavailable() { seen.add("unavailable"); }
        }, false);
        await(seen, 6);
        connector.updateSubscriptionNickname(CARD, "8901", "work", new EuiccConnector.UpdateNicknameCommandCallback() {
            @Override public void onUpdateNicknameComplete(int result) { seen.add("nickname " + result); }
            @Override public void onEuiccServiceUnavailable() { seen.add("unavailable"); }
        });
        await(seen, 7);

        // Each entry is the assistant's answer in the form its callback formats it. If binding had
        // failed, "unavailable" would appear in its place.
        assertEquals(List.of("eid eid--1", "metadata " + CARD + " 1$smdp.example.com$code", "download 0", "info 1.2",
                "delete 0", "switch 0", "nickname 0"), seen);
    }
}
