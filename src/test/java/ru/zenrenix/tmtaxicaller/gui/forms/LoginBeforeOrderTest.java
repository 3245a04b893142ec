/*
 * Sends an order as a client who is not logged in. The host stores no phone or token, so Order
 * leads to the profile screen. The SMS code is read from the server for that phone. After the
 * bonus question, the order found on the server must carry the phone and the bonus flag.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ru.zenrenix.tmtaxicaller.R;

/**
 * "Order" from a client who has not logged in: the login screen comes first, and the order is sent
 * when the form comes back (after the bonus question).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginBeforeOrderTest {
    private final NewOrderHost mHost = new NewOrderHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void logsInFirstThenSendsOrder() throws Exception {
        // This has to be set before openForm, which reads it to decide whether to store a phone
        // and token.
        mHost.mLoggedIn = false;
        // The options come in key-value pairs, so this sets allow_choose_crew to false for the
        // service.
        mHost.openForm(false, "allow_choose_crew", false);
        mHost.pickAddress("Откуда", "Кирова 10", "улица Кирова, 10");
        mHost.clickText("Заказать");

        mHost.waitFor(EditProfileActivity.class, 10000);
        ((TextView) mHost.top().findViewById(R.id.nameEdit)).setText("Иван");
        ((TextView) mHost.top().findViewById(R.id.phoneEdit)).setText("+79001234567");
        mHost.clickText("Сохранить");
        mHost.waitForText("Войти", 5000);
        ((TextView) mHost.top().findViewById(R.id.codeEdit)).setText(mHost.mTaxi.smsCode("+79001234567"));
        mHost.clickText("Войти");

        mHost.waitForText("Доступно бонусов: 150. Оплатить ими поездку?", 10000);
        mHost.clickText("Да");
        OrderInfoActivity orderScreen = mHost.waitFor(OrderInfoActivity.class, 10000);
        // The order screen's intent carries the order id as a string extra. It is parsed here to
        // look the order up on the server.
        Map<String, Object> order = mHost.mTaxi.order(Integer.parseInt(orderScreen.getIntent().getStringExtra("order_id")));
        assertEquals("+79001234567", order.get("phone"));
        // The flag is true because the bonus question was answered with Yes.
        assertEquals(true, order.get("client_use_bonus"));
    }
}
