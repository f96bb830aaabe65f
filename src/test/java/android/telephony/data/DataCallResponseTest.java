/*
 * Builds a DataCallResponse with an id, interface name, active link status, one address and an
 * IPv4 MTU, then checks that each survives roundTrip with its CREATOR.
 */
package android.telephony.data;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import android.net.LinkAddress;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCallResponseTest {

    @Test
    public void responseComesBack() {
        DataCallResponse sent = new DataCallResponse.Builder().setId(3).setInterfaceName("rmnet0")
                .setLinkStatus(DataCallResponse.LINK_STATUS_ACTIVE)
                .setAddresses(List.of(new LinkAddress("10.0.0.2/24"))).setMtuV4(1400).build();
        DataCallResponse got = roundTrip(sent, DataCallResponse.CREATOR);
        assertEquals(3, got.getId());
        assertEquals("rmnet0", got.getInterfaceName());
        assertEquals(DataCallResponse.LINK_STATUS_ACTIVE, got.getLinkStatus());
        assertEquals(List.of(new LinkAddress("10.0.0.2/24")), got.getAddresses());
        assertEquals(1400, got.getMtuV4());
        assertEquals(2, DataCallResponse.CREATOR.newArray(2).length);
    }
}
