/*
 * Runs a minimal EuiccService, Lpa, under Robolectric and reaches it only through the
 * IEuiccService binder that onBind returns, as a controller would. Each call passes a callback
 * stub that adds a string to a LinkedBlockingQueue. The test polls that queue with a ten-second
 * limit, so answers given on another thread still arrive in order. An answer that never comes
 * makes poll return null and fails the assertion.
 */
package android.service.euicc;

import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccInfo;
import android.telephony.euicc.EuiccManager;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EuiccServiceWrapperTest {

    /** A local profile assistant that answers every call at once. */
    public static class Lpa extends EuiccService {
        @Override public String onGetEid(int slotId) { return "eid-" + slotId; }
        @Override public int onGetOtaStatus(int slotId) { return EuiccManager.EUICC_OTA_SUCCEEDED; }
        /**
         * Reports two status changes on the callback before returning, in progress and then
         * succeeded, which is the order the test expects to read back.
         */
        @Override public void onStartOtaIfNecessary(int slotId, OtaStatusChangedCallback callback) {
            callback.onOtaStatusChanged(EuiccManager.EUICC_OTA_IN_PROGRESS);
            callback.onOtaStatusChanged(EuiccManager.EUICC_OTA_SUCCEEDED);
        }
        @Override public GetDownloadableSubscriptionMetadataResult onGetDownloadableSubscriptionMetadata(
                int slotId, DownloadableSubscription subscription, boolean forceDeactivateSim) {
            // Echoes the subscription it was given, with RESULT_OK.
            return new GetDownloadableSubscriptionMetadataResult(RESULT_OK, subscription);
        }
        @Override public DownloadSubscriptionResult onDownloadSubscription(int slotId, int portIndex,
                DownloadableSubscription subscription, boolean switchAfterDownload, boolean forceDeactivateSim, Bundle extras) {
            // RESULT_OK, with both numeric fields at 0.
            return new DownloadSubscriptionResult(RESULT_OK, 0, 0);
        }
        /**
         * These return null; the test makes no calls that reach them.
         */
        @Override public GetDefaultDownloadableSubscriptionListResult onGetDefaultDownloadableSubscriptionList(int slotId, boolean force) { return null; }
        @Override public GetEuiccProfileInfoListResult onGetEuiccProfileInfoList(int slotId) { return null; }
        @Override public EuiccInfo onGetEuiccInfo(int slotId) { return new EuiccInfo("1.2"); }
        @Override public int onDeleteSubscription(int slotId, String iccid) { return RESULT_OK; }
        @Override public int onSwitchToSubscription(int slotId, String iccid, boolean force) { return RESULT_OK; }
        @Override public int onUpdateSubscriptionNickname(int slotId, String iccid, String nickname) { return RESULT_OK; }
        @Override public int onEraseSubscriptions(int slotId) { return RESULT_OK; }
        @Override public int onRetainSubscriptionsForFactoryReset(int slotId) { return RESULT_OK; }
    }

    /** The platform's eUICC controller binds the assistant and calls its binder; Robolectric runs no such controller. */
    @Test
    public void otaCallsReachTheAssistantAndAnswerBack() throws Exception {
        assertOurs("android.service.euicc.EuiccService$IEuiccServiceWrapper$3");
        assertOurs("android.service.euicc.EuiccService$IEuiccServiceWrapper$4");
        Lpa lpa = Robolectric.setupService(Lpa.class);
        // onBind is given an Intent carrying EUICC_SERVICE_INTERFACE. asInterface wraps the
        // returned IBinder, so every call goes through the service's binder wrapper.
        IEuiccService binder = IEuiccService.Stub.asInterface(lpa.onBind(new Intent(EuiccService.EUICC_SERVICE_INTERFACE)));
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        // getOtaStatus answers through the callback, not a return value. onGetOtaStatus gives
        // EUICC_OTA_SUCCEEDED, so the queue should receive "status " followed by that code.
        binder.getOtaStatus(0, new IGetOtaStatusCallback.Stub() {
            @Override
            public void onSuccess(int status) {
                answers.add("status " + status);
            }
        });
        assertEquals("status " + EuiccManager.EUICC_OTA_SUCCEEDED, answers.poll(10, TimeUnit.SECONDS));

        binder.startOtaIfNecessary(0, new IOtaStatusChangedCallback.Stub() {
            @Override
            public void onOtaStatusChanged(int status) {
                answers.add("changed " + status);
            }
        });
        // Two polls in sequence read the two changes, and the list comparison checks both their
        // values and their order.
        assertEquals(List.of("changed " + EuiccManager.EUICC_OTA_IN_PROGRESS, "changed " + EuiccManager.EUICC_OTA_SUCCEEDED),
                List.of(answers.poll(10, TimeUnit.SECONDS), answers.poll(10, TimeUnit.SECONDS)));
    }
}
