/*
 * Builds an EmergencyNumber for "112" with a country, network code, police category, one URN, SIM
 * source and emergency routing. It checks that the number comes back equal after roundTrip with
 * its CREATOR.
 */
package android.telephony.emergency;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmergencyNumberTest {

    @Test
    public void numberComesBack() {
        EmergencyNumber sent = new EmergencyNumber("112", "fr", "01",
                EmergencyNumber.EMERGENCY_SERVICE_CATEGORY_POLICE, List.of("urn:service:sos"),
                EmergencyNumber.EMERGENCY_NUMBER_SOURCE_SIM, EmergencyNumber.EMERGENCY_CALL_ROUTING_EMERGENCY);
        EmergencyNumber got = roundTrip(sent, EmergencyNumber.CREATOR);
        // Whole-object equality is checked first; the getters after it pin down the number, URNs
        // and routing one by one.
        assertEquals(sent, got);
        assertEquals("112", got.getNumber());
        assertEquals(List.of("urn:service:sos"), got.getEmergencyUrns());
        assertEquals(EmergencyNumber.EMERGENCY_CALL_ROUTING_EMERGENCY, got.getEmergencyCallRouting());
        assertEquals(2, EmergencyNumber.CREATOR.newArray(2).length);
    }
}
