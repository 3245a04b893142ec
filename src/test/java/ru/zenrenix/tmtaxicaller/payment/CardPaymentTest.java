package ru.zenrenix.tmtaxicaller.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.tmtaxicaller.R;

/**
 * An order paid by card at its bill, with the gateway set to accept: a code discarded (Cancel or
 * Back) leaves it unpaid, the right code finishes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends PaymentAppHost {

    @Test
    public void acceptedPaymentAsksForTheCodeAndFinishesTheOrder() {
        // Set before the order is made, so each payment below reaches the code dialog.
        mServers.gate().accept();
        final int order = orderAtTheBill();

        pay();
        codeEdit();
        mHost.clickText("Отмена");
        mHost.run(1000);
        // A cancelled code leaves the order at its bill.
        assertEquals("calc_completed", mServers.taxi().order(order).get("state"));
        // The discarded payment reads as failed; the next one asks for a new code.
        pay();
        tap("Не удалось оплатить картой " + NUMBER);
        mHost.clickText("OK");
        // Back on the code dialog discards the payment as well.
        pay();
        codeEdit();
        // The code dialog is looked up among all shown dialogs by its code field.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.codeEdit) != null) {
                dialog.onBackPressed();
            }
        }
        // Lets the discarded payment settle before paying again.
        mHost.run(1000);
        pay();
        tap("Не удалось оплатить картой " + NUMBER);
        mHost.clickText("OK");

        pay();
        enterCode();
        // Up to 30 s for the order to reach its finished screen.
        mHost.waitForText("Поездка завершена", 30000);
        assertEquals("finished", mServers.taxi().order(order).get("state"));
        assertTrue(mHost.texts().contains("Картой"));
    }
}
