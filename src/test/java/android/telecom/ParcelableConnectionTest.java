/*
 * Writes a ParcelableConnection, with most fields set to non-default values, into a Parcel by
 * hand. It rewinds the Parcel, reads the object back through CREATOR, and checks each field by its
 * getter.
 */
package android.telecom;

import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableConnectionTest {

    @Test
    public void connectionComesBackThroughCreator() {
        assertOurs(ParcelableConnection.CREATOR.getClass());
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        // The arguments are positional and the assertions below read each back: null account,
        // active state, capabilities 3, properties 5, speaker route, handle tel:555, caller name
        // "Ada", connect times 1000 and 2000 ms, a LOCAL disconnect cause, two conferenceable ids,
        // extras with k = v, parent id "parent", incoming direction and a passed verification
        // status.
        ParcelableConnection sent = new ParcelableConnection(null, Connection.STATE_ACTIVE, 3, 5,
                CallAudioState.ROUTE_SPEAKER, Uri.parse("tel:555"), TelecomManager.PRESENTATION_ALLOWED,
                "Ada", TelecomManager.PRESENTATION_ALLOWED, null, 0, true, false, 1000L, 2000L, null,
                new DisconnectCause(DisconnectCause.LOCAL), List.of("c1", "c2"), extras, "parent",
                Call.Details.DIRECTION_INCOMING, Connection.VERIFICATION_STATUS_PASSED);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // setDataPosition(0) rewinds the Parcel so createFromParcel reads from the first byte
        // written; without it, reading would start at the end of the data.
        parcel.setDataPosition(0);

        ParcelableConnection got = ParcelableConnection.CREATOR.createFromParcel(parcel);

        assertEquals(Connection.STATE_ACTIVE, got.getState());
        assertEquals(3, got.getConnectionCapabilities());
        assertEquals(5, got.getConnectionProperties());
        assertEquals(CallAudioState.ROUTE_SPEAKER, got.getSupportedAudioRoutes());
        assertEquals(Uri.parse("tel:555"), got.getHandle());
        assertEquals("Ada", got.getCallerDisplayName());
        assertEquals(1000L, got.getConnectTimeMillis());
        assertEquals(2000L, got.getConnectElapsedTimeMillis());
        assertEquals(DisconnectCause.LOCAL, got.getDisconnectCause().getCode());
        assertEquals(List.of("c1", "c2"), got.getConferenceableConnectionIds());
        assertEquals("v", got.getExtras().getString("k"));
        assertEquals("parent", got.getParentCallId());
        assertEquals(Call.Details.DIRECTION_INCOMING, got.getCallDirection());
        assertEquals(Connection.VERIFICATION_STATUS_PASSED, got.getCallerNumberVerificationStatus());
        // newArray(2) must return an array of length 2.
        assertEquals(2, ParcelableConnection.CREATOR.newArray(2).length);
    }
}
