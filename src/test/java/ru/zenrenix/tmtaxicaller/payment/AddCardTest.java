package ru.zenrenix.tmtaxicaller.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Payment methods from the side menu: a card added through the form (after the agreement) with the
 * held amount the gateway gives, chosen, and deleted from its details.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest extends PaymentAppHost {

    @Test
    public void cardIsAddedWithTheHeldAmountChosenAndDeleted() {
        mHost.launch();
        openPaymentMethods();
        mHost.waitForText("Оплатить бонусами", 10000);
        mHost.clickText("Добавить карту");
        // The agreement has to be accepted before the card form opens.
        tap("Я принимаю условия");
        mHost.clickText("OK");
        // An empty card goes to the gateway as it is, and its refusal is shown.
        mHost.click(R.id.continueButton);
        // The refusal shows only as a toast, so the latest toast text is polled.
        mHost.waitUntil("the refusal", 10000, () -> "Не удалось подтвердить карту".equals(ShadowToast.getTextOfLatestToast()));
        // Typed with spaces as a user would; the card comes back masked as NUMBER.
        type(R.id.cardNumberEdit, "4111 1111 1111 1111");
        type(R.id.cardOwnerEdit, "IVAN PETROV");
        type(R.id.cardExpiryEdit, "12/30");
        type(R.id.cardCvvEdit, "123");
        mHost.click(R.id.continueButton);
        // The gateway holds an amount and issues a code; the last code it issued is typed.
        enterCode();
        mHost.waitForText(NUMBER, 10000);

        mHost.clickText(NUMBER);
        // Continue here stores the chosen card in the settings.
        mHost.click(R.id.continueButton);
        assertEquals(NUMBER, mSettings.getCurrentCardNumber());
        assertFalse(mSettings.isCurrentPaymentInCash());

        openPaymentMethods();
        mHost.waitForText(NUMBER, 10000);
        mHost.click(R.id.cardInfoButton);
        mHost.clickText("Удалить карту");
        tap("Да");
        // Deleting the chosen card must fall back to cash, both on screen and in the settings.
        mHost.waitUntil("the card deleted", 10000, () -> mHost.findText(NUMBER) == null
                && ((RadioButton) mHost.top().findViewById(R.id.cashRadioButton)).isChecked());
        assertTrue(mSettings.isCurrentPaymentInCash());
    }
}
