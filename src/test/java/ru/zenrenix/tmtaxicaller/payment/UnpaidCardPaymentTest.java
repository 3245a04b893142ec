package ru.zenrenix.tmtaxicaller.payment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An order paid by card while the gateway answers unpaid: the failure is shown, the order stays
 * at its bill.
 */
@RunWith(RobolectricTestRunner.class)
public class UnpaidCardPaymentTest extends PaymentAppHost {

    @Test
    public void unpaidAnswerShowsTheFailureAndLeavesTheOrderUnpaid() {
        final int order = orderAtTheBill();

        pay();
        mHost.waitForText("Не удалось оплатить картой " + NUMBER, 20000);
        assertEquals("calc_completed", mServers.taxi().order(order).get("state"));
    }
}
