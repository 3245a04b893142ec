package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing the car of an order from the running app: the crews near the pickup are listed, the one
 * tapped and confirmed goes on the created order; when its driver refuses, the choice opens again
 * on the order screen and the new crew is set on the order.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewTest {
    private final NewOrderHost mHost = new NewOrderHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    private long crewOf(int orderId) {
        Object crewId = mHost.mTaxi.order(orderId).get("crew_id");
        return crewId == null ? 0 : ((Number) crewId).longValue();
    }

    @Test
    public void picksCrewAndPicksAnotherAfterRefusal() throws Exception {
        mHost.openForm(false);
        mHost.pickAddress("Откуда", "Кирова 10", "улица Кирова, 10");
        mHost.clickText("Заказать");
        mHost.waitForText("Доступно бонусов: 150. Оплатить ими поездку?", 10000);
        mHost.clickText("Нет");

        mHost.waitFor(SelectCrewActivity.class, 10000);
        mHost.waitForText("белый Lada Vesta", 10000);
        mHost.clickText("белый Lada Vesta");
        mHost.waitFor(ConfirmCrewActivity.class, 5000);
        mHost.clickText("Заказать эту машину");
        OrderInfoActivity orderScreen = mHost.waitFor(OrderInfoActivity.class, 10000);
        int orderId = Integer.parseInt(orderScreen.getIntent().getStringExtra("order_id"));
        assertEquals(11, crewOf(orderId));

        mHost.mTaxi.refuse(orderId);
        mHost.waitFor(SelectCrewActivity.class, 20000);
        mHost.waitForText("Водитель отказался от заказа. Выберите другую машину.", 5000);
        mHost.clickText("OK");
        mHost.waitForText("синий Hyundai Solaris", 10000);
        mHost.clickText("синий Hyundai Solaris");
        mHost.waitFor(ConfirmCrewActivity.class, 5000);
        mHost.clickText("Заказать эту машину");
        mHost.waitUntil("the new crew on the order", 10000, () -> crewOf(orderId) == 14);
    }
}
