/*
 * Checks that SetEventListParams keeps the event array and command details it is given and reports
 * its command type from those details.
 */
package com.android.internal.telephony.cat;

import static org.junit.Assert.assertSame;
import static testing.Ours.assertOurs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetEventListParamsTest {

    /** Built directly: only the phone process's command parser makes it, from a SIM's SET UP EVENT LIST. */
    @Test
    public void eventListIsKeptAsGiven() {
        // The event values are arbitrary. `assertSame` further down requires the same array
        // object, not an equal copy.
        int[] events = {4, 5, 7};
        CommandDetails details = new CommandDetails();
        // The command type is stored as its numeric value; `getCommandType()` must map it back to
        // the very same enum constant.
        details.typeOfCommand = AppInterface.CommandType.SET_UP_EVENT_LIST.value();
        SetEventListParams params = new SetEventListParams(details, events);
        assertOurs(params.getClass());
        assertSame(events, params.mEventInfo);
        assertSame(AppInterface.CommandType.SET_UP_EVENT_LIST, params.getCommandType());
        assertSame(details, ReflectionHelpers.getField(params, "mCmdDet"));
    }
}
