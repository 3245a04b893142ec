package ru.zenrenix.tmtaxicaller.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.PaymentSettingsActivity;

/**
 * An order paid by card while the gateway answers unpaid: the failure is shown, the order stays
 * at its bill; cash is then chosen from the bill's payment block, and Back from there returns to
 * the bill with nothing left waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class UnpaidCardPaymentTest extends PaymentAppHost {

    @Test
    public void unpaidAnswerShowsTheFailureAndLeavesTheOrderUnpaid() {
        final int order = orderAtTheBill();

        pay();
        // The failure dialog must be closed before the payment block can be reached. The order
        // keeps its bill state, so an unpaid answer does not move it on.
        mHost.waitForText("Не удалось оплатить картой " + NUMBER, 20000);
        assertEquals("calc_completed", mServers.taxi().order(order).get("state"));
        mHost.clickText("OK");

        mHost.click(R.id.paymentSettings);
        mHost.waitFor(PaymentSettingsActivity.class, 10000);
        // The card number on screen shows the settings have loaded before cash is chosen over it.
        mHost.waitForText(NUMBER, 10000);
        mHost.click(R.id.cashSettingLayout);
        mHost.click(R.id.continueButton);
        mHost.waitFor(OrderInfoActivity.class, 10000);
        mHost.click(R.id.paymentSettings);
        final PaymentSettingsActivity settings = mHost.waitFor(PaymentSettingsActivity.class, 10000);
        settings.onBackPressed();
        mHost.waitFor(OrderInfoActivity.class, 10000);
        // The extra run gives a late exchange time to show. Back from the second settings screen
        // must leave no wait message up.
        mHost.run(1000);
        assertNull(mHost.findText("Подождите, идёт обмен с сервером…"));
    }
}
