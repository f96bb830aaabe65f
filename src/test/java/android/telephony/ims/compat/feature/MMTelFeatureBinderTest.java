/*
 * Drives a legacy MMTelFeature only through the IImsMMTelFeature binder returned by getBinder.
 * Each method of Feature appends a name, sometimes with an argument, to calls and returns a fixed
 * value. The test calls every binder method once in a fixed order and compares the returns and the
 * call list. Each binder method must therefore reach exactly one feature method, with its argument
 * intact.
 */
package android.telephony.ims.compat.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testing.Ours.assertOurs;

import android.os.Message;
import android.telephony.ims.ImsCallProfile;
import android.telephony.ims.stub.ImsUtImplBase;
import com.android.ims.internal.IImsMMTelFeature;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMTelFeatureBinderTest {

    static class Feature extends MMTelFeature {
        /**
         * Holds one entry per feature method reached, in order; the final assertion compares the
         * whole list.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * This object and the profile below are fixed objects returned by getUtInterface and
         * createCallProfile, so the test can check identity with assertSame.
         */
        final ImsUtImplBase ut = new ImsUtImplBase();
        final ImsCallProfile profile = new ImsCallProfile();

        @Override public int startSession(android.app.PendingIntent intent, com.android.ims.internal.IImsRegistrationListener l) { calls.add("startSession"); return 7; }
        @Override public void endSession(int id) { calls.add("endSession " + id); }
        @Override public boolean isConnected(int sessionType, int callType) { calls.add("isConnected"); return true; }
        @Override public boolean isOpened() { calls.add("isOpened"); return true; }
        @Override public void addRegistrationListener(com.android.ims.internal.IImsRegistrationListener l) { calls.add("add"); }
        @Override public void removeRegistrationListener(com.android.ims.internal.IImsRegistrationListener l) { calls.add("remove"); }
        @Override public ImsCallProfile createCallProfile(int id, int sessionType, int callType) { calls.add("profile"); return profile; }
        /**
         * Records whether the listener was null. The binder call below passes none, so "session
         * true" is expected.
         */
        @Override public com.android.ims.internal.IImsCallSession createCallSession(int id, ImsCallProfile p,
                com.android.ims.internal.IImsCallSessionListener listener) { calls.add("session " + (listener == null)); return null; }
        @Override public com.android.ims.internal.IImsCallSession getPendingCallSession(int id, String callId) { calls.add("pending " + callId); return null; }
        @Override public ImsUtImplBase getUtInterface() { calls.add("ut"); return ut; }
        @Override public com.android.ims.internal.IImsConfig getConfigInterface() { calls.add("config"); return null; }
        @Override public void turnOnIms() { calls.add("on"); }
        @Override public void turnOffIms() { calls.add("off"); }
        @Override public android.telephony.ims.stub.ImsEcbmImplBase getEcbmInterface() { calls.add("ecbm"); return null; }
        @Override public void setUiTTYMode(int mode, Message done) { calls.add("tty " + mode); }
        @Override public android.telephony.ims.stub.ImsMultiEndpointImplBase getMultiEndpointInterface() { calls.add("multi"); return null; }
    }

    /** The phone process calls the legacy feature's binder; each call reaches the feature. */
    @Test
    public void eachBinderCallReachesTheFeature() throws Exception {
        // The feature is used directly, not hosted as a service; getBinder gives the binder that
        // callers would use.
        Feature feature = new Feature();
        IImsMMTelFeature binder = feature.getBinder();
        assertOurs(binder.getClass());

        assertEquals(7, binder.startSession(null, null));
        binder.endSession(7);
        assertTrue(binder.isConnected(1, 2));
        assertTrue(binder.isOpened());
        // Feature does not override getFeatureStatus. The result is therefore compared with the
        // feature's own getFeatureState, and no entry is recorded.
        assertEquals(feature.getFeatureState(), binder.getFeatureStatus());
        binder.addRegistrationListener(null);
        binder.removeRegistrationListener(null);
        assertSame(feature.profile, binder.createCallProfile(7, 1, 2));
        assertNull(binder.createCallSession(7, feature.profile));
        assertNull(binder.getPendingCallSession(7, "c1"));
        // The binder returns the interface from the ImsUtImplBase's getInterface, not the object
        // itself; the call still records "ut".
        assertSame(feature.ut.getInterface(), binder.getUtInterface());
        // Feature methods that return null make the binder return null as well.
        assertNull(binder.getConfigInterface());
        binder.turnOnIms();
        binder.turnOffIms();
        assertNull(binder.getEcbmInterface());
        binder.setUiTTYMode(1, null);
        assertNull(binder.getMultiEndpointInterface());

        // getFeatureStatus is absent here because Feature records nothing for it.
        assertEquals(List.of("startSession", "endSession 7", "isConnected", "isOpened", "add", "remove", "profile",
                "session true", "pending c1", "ut", "config", "on", "off", "ecbm", "tty 1", "multi"), feature.calls);
    }
}
