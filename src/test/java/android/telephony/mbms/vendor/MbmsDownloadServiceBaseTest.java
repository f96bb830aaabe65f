/*
 * Drives the binder-facing entry points of MbmsDownloadServiceBase through a Middleware subclass
 * that records every app-death report as "uid subscriptionId". The app callbacks sit on
 * DyingBinders, which the test can kill whenever it wants. Each test registers one app callback
 * through the base class and then does one of two things: it lets the base class's wrapper call
 * into an app stub that throws RemoteException, or it fires the binder's death recipients. It then
 * checks the reports and the private binder maps, read by reflection. Every test uses subscription
 * 5 and expects the reported uid to be this process's own, as the shared died string encodes.
 */
package android.telephony.mbms.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Ours.assertOurs;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.mbms.DownloadProgressListener;
import android.telephony.mbms.DownloadRequest;
import android.telephony.mbms.DownloadStatusListener;
import android.telephony.mbms.FileInfo;
import android.telephony.mbms.IDownloadProgressListener;
import android.telephony.mbms.IDownloadStatusListener;
import android.telephony.mbms.IMbmsDownloadSessionCallback;
import android.telephony.mbms.MbmsDownloadSessionCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The middleware side of MBMS download: apps' callbacks come in over binders that can die, or
 * throw when called. Robolectric runs no app on the far side, so the binders here stand in for them.
 */
@RunWith(RobolectricTestRunner.class)
public class MbmsDownloadServiceBaseTest {

    /** A binder whose process can be made to die. */
    static class DyingBinder extends Binder {
        /**
         * Every recipient linked so far, in link order; the test keeps them itself so that die()
         * has something to call.
         */
        final List<IBinder.DeathRecipient> recipients = new ArrayList<>();

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            recipients.add(recipient);
        }

        void die() {
            // Calls binderDied on each recorded recipient synchronously on the test thread, so the
            // assertions after die() already see its effects.
            recipients.forEach(IBinder.DeathRecipient::binderDied);
        }
    }

    /**
     * Minimal concrete middleware: the abstract app-facing methods only return 0 and keep what the
     * base class hands them, so tests can reach the base class's wrappers.
     */
    static class Middleware extends MbmsDownloadServiceBase {
        /**
         * Death reports in arrival order, each the uid, a space, then the subscription id;
         * duplicates are kept, which is how the listener tests count two reports.
         */
        final List<String> died = new ArrayList<>();
        /**
         * The wrapper the base class passes in for the app's status listener; null until
         * addStatusListener runs.
         */
        DownloadStatusListener status;
        DownloadProgressListener progress;

        @Override
        public int initialize(int subscriptionId, MbmsDownloadSessionCallback callback) {
            return 0;
        }

        @Override
        public int addStatusListener(DownloadRequest request, DownloadStatusListener listener) {
            status = listener;
            return 0;
        }

        @Override
        public int addProgressListener(DownloadRequest request, DownloadProgressListener listener) {
            progress = listener;
            return 0;
        }

        @Override
        public void onAppCallbackDied(int uid, int subscriptionId) {
            died.add(uid + " " + subscriptionId);
        }
    }

    private final Middleware middleware = new Middleware();

    /**
     * Reads one of the base class's private maps keyed by listener binder; the value type is left
     * open because only key membership is checked.
     */
    private Map<IBinder, ?> listeners(String field) {
        return ReflectionHelpers.getField(middleware, field);
    }
    /**
     * Request for subscription 5, matching the subscription id in died; the URIs and service id
     * only need to build a valid request.
     */
    private final DownloadRequest request = new DownloadRequest.Builder(Uri.parse("http://example.com/f"),
            Uri.parse("file:///sdcard/f")).setServiceId("svc").setSubscriptionId(5).build();
    /**
     * Expected death report: the test's own uid, since the test itself is the caller, and
     * subscription 5.
     */
    private final String died = Process.myUid() + " 5";

    @Test
    public void dyingSessionCallbackIsReported() throws Exception {
        assertOurs("android.telephony.mbms.vendor.MbmsDownloadServiceBase$2");
        DyingBinder binder = new DyingBinder();
        // Goes through the base class's binder-facing initialize, which the test expects to link a
        // death recipient on the callback's binder.
        middleware.initialize(5, new IMbmsDownloadSessionCallback.Default() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        });
        // Killing the binder must produce exactly one report for subscription 5.
        binder.die();
        assertEquals(List.of(died), middleware.died);
    }

    @Test
    public void deadStatusListenerIsReportedAndForgotten() throws Exception {
        assertOurs("android.telephony.mbms.vendor.MbmsDownloadServiceBase$3");
        assertOurs("android.telephony.mbms.vendor.MbmsDownloadServiceBase$4");
        DyingBinder binder = new DyingBinder();
        // The base class is expected to wrap this stub and hand the wrapper to the Middleware
        // override, which keeps it in status.
        middleware.addStatusListener(request, new IDownloadStatusListener.Default() {
            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public void onStatusUpdated(DownloadRequest request, FileInfo fileInfo, int status) throws RemoteException {
                throw new RemoteException("gone");
            }
        });
        // Calling through the wrapper reaches the stub, which throws RemoteException; the test
        // expects the wrapper to report the app as gone once and not let the exception escape.
        middleware.status.onStatusUpdated(request, null, 0);
        assertEquals(List.of(died), middleware.died);

        // A failed call alone leaves the listener registered; only the binder's death below
        // removes it from the map.
        assertTrue(listeners("mDownloadStatusListenerBinderMap").containsKey(binder));
        binder.die();
        // The death adds a second, identical report, since the list keeps duplicates.
        assertEquals(List.of(died, died), middleware.died);
        assertFalse(listeners("mDownloadStatusListenerBinderMap").containsKey(binder));
    }

    @Test
    public void deadProgressListenerIsReportedAndForgotten() throws Exception {
        assertOurs("android.telephony.mbms.vendor.MbmsDownloadServiceBase$5");
        assertOurs("android.telephony.mbms.vendor.MbmsDownloadServiceBase$6");
        DyingBinder binder = new DyingBinder();
        middleware.addProgressListener(request, new IDownloadProgressListener.Default() {
            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public void onProgressUpdated(DownloadRequest request, FileInfo fileInfo, int currentDownloadSize,
                    int fullDownloadSize, int currentDecodedSize, int fullDecodedSize) throws RemoteException {
                throw new RemoteException("gone");
            }
        });
        // The progress numbers are arbitrary; only the RemoteException thrown by the stub matters.
        middleware.progress.onProgressUpdated(request, null, 1, 2, 1, 2);
        assertEquals(List.of(died), middleware.died);

        assertTrue(listeners("mDownloadProgressListenerBinderMap").containsKey(binder));
        binder.die();
        assertEquals(List.of(died, died), middleware.died);
        // After the death, the binder must be gone from the progress map too.
        assertFalse(listeners("mDownloadProgressListenerBinderMap").containsKey(binder));
    }
}
