/*
 * Runs ApiWrapper end to end against StubServers on its fixed dispatch and push ports. setUp logs
 * a client in, picks the alpha-key service and waits for its customization. The test then builds a
 * card order from Tula with an entrance, a stop, a time ten minutes ahead and a crew group with
 * one requirement. It creates the order, advances it on the server four times and reads it back.
 * Each asynchronous call is made blocking with a one-count latch and a 20-second await. The
 * read-back order is compared both with what was sent and with the server's own record.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.stubserver.StubServers;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

/**
 * An order with a stop, a time and crew options made through ApiWrapper, taken by the stand-in
 * dispatcher to its bill, and read back with its state, crew and bill.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRoundTripTest {
    /**
     * Robolectric's application serves as the context for the settings, the customization and
     * every order part.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StubServers mServers;

    @Before
    public void setUp() throws Exception {
        // Started before any settings are written, because the login below asks this server for
        // the token.
        mServers = new StubServers(StubServers.DISPATCH_PORT, StubServers.PUSH_PORT, 0, 60000).start();
        SettingsProvider settings = new SettingsProvider(mContext);
        settings.setPhoneNumber("+79001234567");
        settings.setAuthToken(mServers.taxi().login("+79001234567", "Иван"));
        // The phone, token and program key are all stored before Customization.load runs.
        settings.setLastProgramKey("alpha-key");
        // The parts of an order read the service's customization.
        final CountDownLatch loaded = new CountDownLatch(1);
        Customization.load(mContext, new Customization.LoadListener() {
            @Override
            public void onSuccess(boolean configLoaded) {
                // configLoaded is ignored, so any success opens the latch. onError leaves the
                // latch closed, and the await then fails after 20 seconds.
                loaded.countDown();
            }

            @Override
            public void onError() {
            }
        });
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        // Stopping the servers frees the fixed ports for the next test class.
        mServers.stop();
    }

    @Test
    public void orderIsCreatedAndReadBack() throws Exception {
        Order order = new Order(mContext);
        order.getFrom().setSuggestItem(new ApiWrapper.GeoInfo(mContext, "Тула", "проспект Ленина", "12", null, null,
                new GeoUtils.CommonGeoPoint(54.19047, 37.6124), false, GeoUtils.GeocoderType.Unknown));
        order.getFrom().setMode(OrderPart.Mode.Card);
        order.getFrom().setEntrance("3");
        order.getTo().setSuggestItem(new ApiWrapper.GeoInfo(mContext, "Тула", null, null, "Московский вокзал", null,
                new GeoUtils.CommonGeoPoint(54.2185, 37.6165), false, GeoUtils.GeocoderType.Unknown));
        // The stop is tied to the order's stop-over part and to the order, then added to the stop
        // list explicitly.
        StopAddress stop = new StopAddress(mContext, null, order.getStopOver(), order);
        stop.setSuggestItem(new ApiWrapper.GeoInfo(mContext, "Тула", "улица Советская", "1", null, null,
                new GeoUtils.CommonGeoPoint(54.202, 37.619), false, GeoUtils.GeocoderType.Unknown));
        order.getStopOver().getStops().add(stop);
        // Ten minutes ahead, so the time is not "now", which the read-back checks.
        order.getTime().set(new Date(System.currentTimeMillis() + 10 * 60 * 1000));
        order.getOrderedCrewInfo().setCurrentGroupId(2);
        order.getOrderedCrewInfo().setActiveRequirementsIds(Arrays.asList(2));

        // A one-element array carries the id out of the anonymous listener, which can only capture
        // final locals.
        final int[] orderId = new int[1];
        final CountDownLatch created = new CountDownLatch(1);
        ApiWrapper.createNewOrder(mContext, order, new ApiWrapper.CreateOrderListener() {
            @Override
            public void onResult(int id) {
                orderId[0] = id;
                created.countDown();
            }

            @Override
            public void onCrewUnavailable() {
            }

            @Override
            public void onCannotAssignCrewForPreliminaryOrder() {
            }
        });
        assertTrue(created.await(20, TimeUnit.SECONDS));
        // The dispatcher assigns the crew, which takes the client to the bill.
        for (int i = 0; i < 4; i++)
            mServers.taxi().advance(orderId[0]);

        final Order[] read = new Order[1];
        final CountDownLatch answered = new CountDownLatch(1);
        // onError does not count down, so any error shows up as the await failing after 20
        // seconds.
        ApiWrapper.getOrder(mContext, String.valueOf(orderId[0]), false, new ApiWrapper.GetOrderListener() {
            @Override
            public void onResult(Order order) {
                read[0] = order;
                answered.countDown();
            }

            @Override
            public boolean onError(int errorCode, JSONObject answer) {
                return false;
            }
        });
        assertTrue(answered.await(20, TimeUnit.SECONDS));

        assertEquals(String.valueOf(orderId[0]), read[0].getId());
        // The server's own record supplies the expected driver name and bill sum, so the test does
        // not depend on the values the server sets for them.
        Map<String, Object> onServer = mServers.taxi().order(orderId[0]);
        // calc_completed is the state this order reaches after the four advances.
        assertEquals("calc_completed", read[0].getState().getCode());
        // A street address reads back as "street, house", while the destination, given only as a
        // place name, reads back as that name.
        assertEquals("проспект Ленина, 12", read[0].getFrom().getSource());
        assertEquals(54.19047, read[0].getFrom().getLatitude(), 1e-9);
        assertEquals("Московский вокзал", read[0].getTo().getSource());
        assertEquals(37.6165, read[0].getTo().getLongitude(), 1e-9);
        assertEquals(1, read[0].getStopOver().getStops().size());
        assertEquals("улица Советская, 1", read[0].getStopOver().getStops().get(0).getSource());
        assertFalse(read[0].getTime().isNow());
        assertEquals(Integer.valueOf(2), read[0].getOrderedCrewInfo().getCurrentCrewGroupId());
        assertEquals(Arrays.asList(2), read[0].getOrderedCrewInfo().getActiveRequirementIds());
        assertEquals(((Map<?, ?>) onServer.get("crew_info")).get("driver_name"), read[0].getCrewInfo().getDriver().getName());
        // The bill sum is compared as a double within 0.001, whatever Number type the server keeps
        // it as.
        assertEquals(((Number) ((Map<?, ?>) onServer.get("bill")).get("sum")).doubleValue(), read[0].getStatistics().getFullTax(), 0.001);
        // The entrance "3" is only looked for inside the order's comment on the server.
        assertTrue(String.valueOf(mServers.taxi().order(orderId[0]).get("comment")).contains("3"));
        // Once the order has been made and read, its pickup is the first item in the address
        // history.
        assertEquals("проспект Ленина, 12", new HistoryProvider(mContext).getItems().get(0).toString());
    }
}
