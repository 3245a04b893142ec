package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * "Order" on the form runs the checks in turn; each refusal keeps the form open and sends nothing.
 * The service here requires a destination and allows no unrecognized required address.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderChecksTest {
    private final NewOrderHost mHost = new NewOrderHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Taps Order, expects the message, dismisses it, and then asserts that the form is still on
     * top.
     */
    private void refused(String message) {
        mHost.clickText("Заказать");
        mHost.waitForText(message, 5000);
        mHost.clickText("OK");
        mHost.top(NewOrderInfoActivity.class);
    }

    @Test
    public void refusesEmptyUnrecognizedAndPastOrders() throws Exception {
        mHost.openForm(false, "destination_required", true);
        mHost.pickAddress("Откуда", "Кирова 10", "улица Кирова, 10");

        refused("Укажите адрес: Куда");

        mHost.clickText("Куда");
        // The text matches nothing, and "Продолжить" keeps it as an unrecognized address, which is
        // refused like a missing destination.
        mHost.type("Нигде", "Продолжить");
        refused("Укажите адрес: Куда");

        mHost.pickAddress("Нигде", "Суворова 105", "улица Суворова, 105");
        // A pickup time one minute in the past, set on the form's order directly.
        mHost.order().getTime().set(new Date(System.currentTimeMillis() - 60 * 1000));
        refused("Время подачи уже прошло. Выберите другое время.");

        // After three refusals, no order 1001 exists on the server.
        assertNull(mHost.mTaxi.order(1001));
    }
}
