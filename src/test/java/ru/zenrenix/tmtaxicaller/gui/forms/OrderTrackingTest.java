package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.stubserver.StubServers;
import ru.zenrenix.tmtaxicaller.stubserver.TaxiApi;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * An order followed on its screen, opened from the app's start, while the stand-in's dispatcher
 * moves it one step at a time; the screen asks for the order every 10 s. The lost login runs
 * last: it leaves the app's process waiting for a login.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrderTrackingTest {
    private static final String PHONE = "+79001234567";
    /**
     * Static, so the servers and their orders outlive each test; they are stopped only after the
     * last one.
     */
    private static StubServers sServers;
    private final AppHost mHost = new AppHost();
    private final Context mContext = AppHost.context();
    private final NotificationManager mNotifications =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    private TaxiApi mTaxi;
    private SettingsProvider mSettings;
    private int mOrderId;

    /**
     * A client of the first service in Tula (its map is OSM), whose one order the app opens at its
     * start. The tests share the server, as they share the app's process.
     */
    @Before
    public void setUp() throws Exception {
        if (sServers == null) {
            // A step of 3600000 ms (one hour) means no automatic step within a test; the order
            // moves only when a test calls advance.
            sServers = new StubServers(StubServers.DISPATCH_PORT, StubServers.PUSH_PORT, 0, 3600000).start();
        }
        mTaxi = sServers.taxi();
        mSettings = new SettingsProvider(mContext);
        mSettings.setPhoneNumber(PHONE);
        mSettings.setUserName("Иван");
        mSettings.setAuthToken(mTaxi.login(PHONE, "Иван"));
        mSettings.setLastProgramKey("alpha-key");
        mSettings.setSelectedCity("Тула");

        JSONObject order = new JSONObject().put("source", "проспект Ленина, 12").put("addresses", new JSONArray()
                .put(new JSONObject().put("address", "проспект Ленина, 12").put("lat", 54.19047).put("lon", 37.6124))
                .put(new JSONObject().put("address", "Московский вокзал").put("lat", 54.2185).put("lon", 37.6165)));
        // createOrder answers asynchronously; the latch holds setUp until the order id is known,
        // for up to 20 s.
        final CountDownLatch created = new CountDownLatch(1);
        ApiCaller.createOrder(mContext, mSettings.getAuthToken(), order, (code, json) -> {
            // optInt leaves the id at 0 when the reply has no order_id.
            mOrderId = json.optJSONObject("data").optInt("order_id");
            created.countDown();
        });
        assertTrue(created.await(20, TimeUnit.SECONDS));

        // Launched only after the order exists, so the app's start opens that order on its screen.
        mHost.launch();
        mHost.waitFor(OrderInfoActivity.class, 30000);
        mHost.waitForText("Поиск машины", 20000);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @AfterClass
    public static void stopServers() {
        sServers.stop();
    }

    /** The screen's next look at the order. */
    private void poll() {
        // Moves the main looper's clock on by 10 s, which brings the screen's next request for the
        // order due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The dispatcher moves the order one step, and the screen shows it. */
    private void step(String title) {
        mTaxi.advance(mOrderId);
        poll();
        mHost.waitForText(title, 20000);
    }

    private double bill(String field) {
        return ((Number) ((Map<?, ?>) mTaxi.order(mOrderId).get("bill")).get(field)).doubleValue();
    }

    @Test
    public void followsTheOrderToItsEndAndRatesItOnce() {
        step("Машина едет к вам");
        assertTrue(mHost.texts().contains("А111АА71\nИван Петров"));
        // The map follows the car: it moves to the car's longitude, north of it by the card's share.
        mHost.run(1000);
        MapFragment map = (MapFragment) mHost.top().getFragmentManager().findFragmentById(R.id.content);
        Map<?, ?> crew = (Map<?, ?>) mTaxi.order(mOrderId).get("crew_info");
        assertEquals(((Number) crew.get("lon")).doubleValue(), map.getMapCenter().getLongitude(), 1e-3);
        assertTrue(map.getMapCenter().getLatitude() > ((Number) crew.get("lat")).doubleValue());
        mHost.findText("Позвонить").performClick();
        String phone = String.valueOf(mTaxi.order(mOrderId).get("driver_phone"));
        // The call button starts a tel: intent with the driver's number as the server holds it.
        assertEquals("tel:" + phone, shadowOf(mHost.top()).getNextStartedActivity().getData().toString());

        step("Машина на месте");
        assertTrue(mHost.texts().toString().contains("Машина ждёт вас 00:"));
        step("В пути");
        // Cancel is no longer offered once the ride is under way.
        assertNull(mHost.findText("Отмена"));
        step("Оплата поездки");

        // The split of the bill: bonus and cash always make the total, unreadable input is refused.
        mHost.clickText("Итого");
        ChangeBillActivity changeBill = mHost.waitFor(ChangeBillActivity.class, 10000);
        EditText bonus = (EditText) changeBill.findViewById(R.id.bonusValue);
        EditText cash = (EditText) changeBill.findViewById(R.id.cashValue);
        double total = bill("sum");
        bonus.setText("50");
        // Typing the bonus recomputes cash as total minus bonus, shown without decimals; a total
        // of 250 gives "200".
        assertEquals(String.format("%.0f", total - 50), cash.getText().toString());
        cash.setText("abc");
        mHost.click(R.id.acceptButton);
        // Unreadable cash keeps the screen open.
        assertFalse(changeBill.isFinishing());
        // Typing cash recomputes the bonus: total − (total − 9) = 9.
        cash.setText(String.format("%.0f", total - 9));
        assertEquals("9", bonus.getText().toString());
        mHost.click(R.id.acceptButton);
        mHost.waitFor(OrderInfoActivity.class, 10000);
        mHost.waitUntil("the split sent", 20000, () -> bill("bonus_sum") == 9 && bill("cash_sum") == total - 9);
        // Cash with kopecks: the bonus left (0.3, with a binary rounding error) matches its text.
        mHost.clickText("Итого");
        changeBill = mHost.waitFor(ChangeBillActivity.class, 10000);
        ((EditText) changeBill.findViewById(R.id.cashValue)).setText(String.format(Locale.US, "%.1f", total - 0.3));
        mHost.click(R.id.acceptButton);
        mHost.waitFor(OrderInfoActivity.class, 10000);
        // Compared within 1e-6, since total − (total − 0.3) is not exactly 0.3 in doubles.
        mHost.waitUntil("the kopecks sent", 20000, () -> Math.abs(bill("bonus_sum") - 0.3) < 1e-6);

        // Paid in cash: the order is finished at once, and it is rated once.
        mHost.clickText("Оплатить");
        poll();
        mHost.waitForText("Поездка завершена", 20000);
        mHost.click(R.id.smilePlus);
        // The second tap must not send a second rating: exactly one, with rating 5 from the first
        // tap.
        mHost.click(R.id.smileMinus);
        mHost.waitUntil("the rating", 20000, () -> mTaxi.feedback().size() == 1);
        // The extra half second gives a late second rating time to arrive before the count is
        // checked.
        mHost.run(500);
        assertEquals(1, mTaxi.feedback().size());
        assertEquals(5, ((Number) mTaxi.feedback().get(0).get("rating")).intValue());

        // The server finishes it too, which ends the local payment mark; a new order starts here.
        mTaxi.advance(mOrderId);
        poll();
        mHost.waitUntil("the payment mark cleared", 20000, () -> !mSettings.getPaymentCompleteFlag());
        mHost.clickText("Новый заказ");
        mHost.waitFor(NewOrderMapActivity.class, 20000);
    }

    @Test
    public void cancelsTheOrderAfterALostConnection() {
        // With dispatch down the poll fails and raises one notification; the next successful poll
        // must clear it.
        sServers.setDispatchUp(false);
        poll();
        mHost.waitUntil("the network notification", 20000, () -> shadowOf(mNotifications).size() == 1);
        sServers.setDispatchUp(true);
        poll();
        mHost.waitUntil("the notification gone", 20000, () -> shadowOf(mNotifications).size() == 0);

        mHost.clickText("Отмена");
        mHost.clickText("Да");
        mHost.waitUntil("the order aborted", 20000, () -> "aborted".equals(mTaxi.order(mOrderId).get("state")));
        mHost.waitFor(NewOrderMapActivity.class, 20000);
    }

    /**
     * Sorts last by name, as it must: it leaves the app's process waiting for a login.
     */
    @Test
    public void revokedLoginAsksForItAgain() {
        // A token the server does not know: the next poll raises the login notification, and the
        // one after opens the profile screen.
        mSettings.setAuthToken("revoked");
        poll();
        mHost.waitUntil("the login notification", 20000, () -> shadowOf(mNotifications).size() == 1);
        poll();
        mHost.waitFor(EditProfileActivity.class, 20000);
        for (int i = 0; i < 5; i++) {
            mTaxi.advance(mOrderId);
        }
    }
}
