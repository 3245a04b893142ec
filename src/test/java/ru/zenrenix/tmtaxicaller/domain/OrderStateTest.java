/*
 * Checks OrderState against an OrderTime with no time set. Every in-process code must count as in
 * process and get a description other than the raw code, while finished and aborted must not
 * count. Then a new order must become prior once its time is set an hour ahead, with that time at
 * the end of the description.
 */
package ru.zenrenix.tmtaxicaller.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OrderStateTest {

    @Test
    public void onlyFinishedAndAbortedEndTheOrder() {
        Context context = RuntimeEnvironment.getApplication();
        OrderTime time = new OrderTime(context, null);
        OrderState state = new OrderState(context, time);
        String[] inProcess = {"new", "new_started", "waiting_confirm", "crew_assigned", "crew_at_place",
                "client_inside", "driver_refused", "calc_completed"};
        for (String code : inProcess) {
            state.setCode(code);
            assertTrue(code, state.isInProcess());
            assertFalse(code, state.getDesription().equals(code));
        }
        for (String code : new String[] {"finished", "aborted"}) {
            state.setCode(code);
            assertFalse(code, state.isInProcess());
        }

        state.setCode("new");
        assertFalse(state.isPrior());
        assertEquals("Поиск машины", state.getDesription());
        // 3600 * 1000 ms puts the order time one hour after now, which must be enough for the
        // order to count as prior.
        time.set(new Date(System.currentTimeMillis() + 3600 * 1000));
        assertTrue(state.isPrior());
        assertTrue(state.getDesription().endsWith(time.toString()));
    }
}
