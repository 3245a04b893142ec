/*
 * Fills in the new-order form without the map, card by card. It sets a pickup with entrance and
 * comment, a destination, the stop list, a prior time and a car class with an option. It then
 * reads the sent order back from the server. cost() returns the shown estimate, so the test can
 * wait for it to appear and then to change once the route gains a destination. The checks cover
 * the address order, source_time, crew group, requirements and the comment built from the
 * entrance.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.R;

/**
 * The new-order form from the running app against the stand-in: every part filled in through its
 * card, the cost estimate following the route, and the order sent and read back from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {
    private final NewOrderHost mHost = new NewOrderHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Returns null while the estimate view is hidden, so a wait can tell "no estimate yet" apart
     * from any text.
     */
    private String cost() {
        TextView value = (TextView) mHost.top().findViewById(R.id.costEstimationValue);
        return value.isShown() ? value.getText().toString() : null;
    }

    @Test
    public void sendsOrderWithAllParts() throws Exception {
        mHost.openForm(false);

        // The pickup's entrance typed on its address screen is shown there again, and the comment
        // left there on Continue goes on the order with it.
        mHost.clickText("Откуда");
        // The entrance is typed before the address. type() then finds the screen already open and
        // returns from its wait at once.
        mHost.waitFor(SelectAddressActivity.class, 5000);
        ((TextView) mHost.top().findViewById(R.id.entranceEdit)).setText("5");
        mHost.type("Кирова 10", "улица Кирова, 10");
        mHost.waitForText("Подъезд 5", 5000);
        // Tapping the chosen pickup opens its address screen again, where the entrance typed
        // earlier must still show.
        mHost.clickText("улица Кирова, 10");
        mHost.waitFor(SelectAddressActivity.class, 5000);
        assertEquals("5", ((TextView) mHost.top().findViewById(R.id.entranceEdit)).getText().toString());
        ((TextView) mHost.top().findViewById(R.id.commentEdit)).setText("второй подъезд");
        mHost.clickText("Продолжить");
        mHost.waitForText("Подъезд 5\nвторой подъезд", 5000);
        mHost.waitUntil("a cost", 5000, () -> cost() != null);
        // This cost is kept so the next wait can pass only once the estimate differs after the
        // destination is added.
        String pickupOnlyCost = cost();
        mHost.pickAddress("Куда", "Суворова 105", "улица Суворова, 105");
        mHost.waitUntil("a new cost", 5000, () -> cost() != null && !cost().equals(pickupOnlyCost));

        // Stops: the editor opens the address screen at once; two are added and the first deleted.
        mHost.pickAddress("Остановки", "Ленина 103", "улица Ленина, 103");
        // Lenina was added as the first stop. Gagarina is added next, and then Lenina is deleted,
        // which leaves one stop.
        mHost.clickText("Добавить остановку");
        mHost.type("Гагарина 7", "улица Гагарина, 7");
        mHost.waitForText("улица Гагарина, 7", 5000);
        ((android.view.View) mHost.findText("улица Ленина, 103").getParent()).findViewById(R.id.deleteIcon).performClick();
        // Runs the looper so the deletion is applied before OK closes the stop editor.
        mHost.step();
        mHost.clickText("OK");

        // Tomorrow at 10:30.
        mHost.clickText("Сейчас");
        mHost.clickText("Сейчас");
        // This is the root of the time dialog, found through a view that shows the "Now" text.
        android.view.View dialog = mHost.findText("Сейчас").getRootView();
        ((Spinner) dialog.findViewById(R.id.daySpinner)).setSelection(1);
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
        picker.setCurrentHour(10);
        picker.setCurrentMinute(30);
        mHost.clickText("OK");

        mHost.clickText("Машина");
        mHost.clickText("Комфорт");
        mHost.clickText("Кондиционер");
        mHost.clickText("OK");

        mHost.clickText("Заказать");
        OrderInfoActivity orderScreen = mHost.waitFor(OrderInfoActivity.class, 10000);

        Map<String, Object> order = mHost.mTaxi.order(Integer.parseInt(orderScreen.getIntent().getStringExtra("order_id")));
        List<?> addresses = (List<?>) order.get("addresses");
        // The list holds the pickup, the one remaining stop (Gagarina) and the destination, in
        // that order. Lenina is gone.
        assertEquals(3, addresses.size());
        assertTrue(((Map<?, ?>) addresses.get(0)).get("address").toString().contains("Кирова, 10"));
        assertTrue(((Map<?, ?>) addresses.get(1)).get("address").toString().contains("Гагарина, 7"));
        assertTrue(((Map<?, ?>) addresses.get(2)).get("address").toString().contains("Суворова, 105"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // source_time has the form yyyyMMddHHmmss, so tomorrow's date is followed by 103000 for
        // 10:30:00.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(tomorrow.getTime()) + "103000", order.get("source_time"));
        assertEquals(true, order.get("is_prior"));
        // The numbers are compared as Long, which is why 2L is used here.
        assertEquals(2L, ((Number) order.get("crew_group")).longValue());
        assertEquals(Arrays.asList(2L), order.get("requirements"));
        assertNotEquals(true, order.get("cashless"));
        // The comment on the order joins the entrance, written as "под. 5", and the text typed on
        // the address screen, separated by "; ".
        assertEquals("под. 5; второй подъезд", order.get("comment"));
    }
}
