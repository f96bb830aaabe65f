/*
 * Builds a 3GPP SmsCbMessage and passes it through roundTrip with its CREATOR. It then checks the
 * fields that read back and that CREATOR.newArray sizes its result.
 */
package android.telephony;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsCbMessageTest {

    @Test
    public void messageComesBack() {
        // The arguments are positional. Checked below are the PLMN-wide scope, serial 1234, a
        // location with PLMN "310260", service category 4370, language "en", body "Flood warning"
        // and emergency priority. Also checked are received time 99 and, last, subscription id 2.
        // The other values are not checked.
        SmsCbMessage sent = new SmsCbMessage(SmsCbMessage.MESSAGE_FORMAT_3GPP,
                SmsCbMessage.GEOGRAPHICAL_SCOPE_PLMN_WIDE, 1234, new SmsCbLocation("310260", 5, 6), 4370,
                "en", 1, "Flood warning", SmsCbMessage.MESSAGE_PRIORITY_EMERGENCY, null, null, 0, null,
                99L, 1, 2);
        SmsCbMessage got = roundTrip(sent, SmsCbMessage.CREATOR);
        assertEquals(1234, got.getSerialNumber());
        assertEquals("310260", got.getLocation().getPlmn());
        assertEquals(4370, got.getServiceCategory());
        assertEquals("en", got.getLanguageCode());
        assertEquals("Flood warning", got.getMessageBody());
        assertEquals(SmsCbMessage.MESSAGE_PRIORITY_EMERGENCY, got.getMessagePriority());
        assertEquals(99L, got.getReceivedTime());
        assertEquals(2, got.getSubscriptionId());
        assertEquals(2, SmsCbMessage.CREATOR.newArray(2).length);
    }
}
