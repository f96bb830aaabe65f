/*
 * Answers SmsManager's subscription-picker consumer by hand. It builds SmsManager$6 around a
 * SubscriptionResolverResult that records outcomes, then accepts one valid and one invalid
 * subscription id.
 */
package android.telephony;

import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import com.android.internal.telephony.IIntegerConsumer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsManagerPickResultTest {

    /**
     * The phone process shows the SIM picker and answers through this consumer; Robolectric runs no
     * phone process, so the consumer is built as SmsManager builds it and answered as the picker does.
     */
    @Test
    public void pickedSimResolvesTheSubscription() throws Exception {
        List<String> seen = new ArrayList<>();
        SmsManager.SubscriptionResolverResult result = new SmsManager.SubscriptionResolverResult() {
            @Override
            public void onSuccess(int subId) {
                seen.add("sub " + subId);
            }

            @Override
            public void onFailure() {
                seen.add("failure");
            }
        };
        // Built from the default SmsManager and the result object the consumer reports to.
        IIntegerConsumer consumer = new SmsManager$6(SmsManager.getDefault(), result);
        assertOurs(consumer.getClass());

        // Id 2 is reported through onSuccess as "sub 2", and INVALID_SUBSCRIPTION_ID through
        // onFailure, so the list shows one of each in call order.
        consumer.accept(2);
        consumer.accept(SubscriptionManager.INVALID_SUBSCRIPTION_ID);

        assertEquals(List.of("sub 2", "failure"), seen);
    }
}
