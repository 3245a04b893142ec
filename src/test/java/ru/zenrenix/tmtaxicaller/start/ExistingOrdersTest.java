/*
 * Drives the start screen with one and then two current orders on the servers that AppHost starts.
 * startLoggedInKaluga picks the city and stores a phone and a server token. createOrder posts an
 * order through ApiWrapper and blocks until an id comes back, and restart relaunches the app with
 * its stored choice. The calls must run in that order: login before createOrder, and each
 * createOrder before the restart that has to see it. HistoryTest reuses both static helpers.
 */
package ru.zenrenix.tmtaxicaller.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.stubserver.StubServers;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The start screen with current orders: one opens its order screen (and no new-order screen),
 * several are listed and a tap opens one.
 */
@RunWith(RobolectricTestRunner.class)
public class ExistingOrdersTest {
    /**
     * Each test gets its own host, and tearDown stops it so that servers and screens do not carry
     * over into the next test.
     */
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Only onResult counts the latch down. A crew-unavailable or preliminary-order answer
     * therefore makes the await fail after 20 seconds instead of passing. The returned id is not
     * kept.
     */
    static void createOrder(String street, String house, double lat, double lon) throws Exception {
        Context context = AppHost.context();
        Order order = new Order(context);
        order.getFrom().setSuggestItem(new ApiWrapper.GeoInfo(context, "Калуга", street, house, null, null,
                new GeoUtils.CommonGeoPoint(lat, lon), false, GeoUtils.GeocoderType.Unknown));
        final CountDownLatch created = new CountDownLatch(1);
        ApiWrapper.createNewOrder(context, order, new ApiWrapper.CreateOrderListener() {
            @Override
            public void onResult(int orderId) {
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
    }

    /** The app started in Kaluga, on the new-order map, with the client logged in. */
    static SettingsProvider startLoggedInKaluga(AppHost host) throws Exception {
        StubServers servers = host.startServers(600000);
        host.launch();
        host.waitFor(ListActivity.class, 15000);
        host.clickText("Калуга");
        host.waitFor(NewOrderMapActivity.class, 15000);
        // The phone is stored before the token that the server hands out for it. The returned
        // provider lets callers change the login later, as HistoryTest does when it clears the
        // token.
        SettingsProvider settings = new SettingsProvider(AppHost.context());
        settings.setPhoneNumber("+79001234567");
        settings.setAuthToken(servers.taxi().login("+79001234567", "Анна"));
        return settings;
    }

    /** Starts the app again as a new process would, with the stored choice and login. */
    private void restart() {
        mHost.closeScreens();
        // The service list and the start screen's first-call flag are reset through static calls,
        // so the relaunch starts from them as a new process would.
        ServiceListProvider.initializeTaxiService(AppHost.context());
        ExistingOrdersActivity.setFirstCall(true);
        mHost.launch();
    }

    @Test
    public void oneOrderOpensItsScreenSeveralAreListed() throws Exception {
        startLoggedInKaluga(mHost);

        createOrder("улица Кирова", "1", 54.5136, 36.2612);
        restart();
        // Kept so that this screen can be told apart from the one the second pass opens.
        OrderInfoActivity first = mHost.waitFor(OrderInfoActivity.class, 15000);
        // One more second of run time lets any late navigation happen before checking that no
        // new-order screen was pushed.
        mHost.run(1000);
        assertFalse(mHost.screens().contains(NewOrderMapActivity.class));

        createOrder("улица Ленина", "2", 54.5110, 36.2640);
        restart();
        mHost.waitForText("У вас 2 текущих заказа. Выберите заказ:", 15000);
        assertEquals(ExistingOrdersActivity.class, mHost.top().getClass());
        // Clicks the text that follows the heading in the host's text list, which is taken as the
        // first order row.
        mHost.clickText(mHost.texts().get(mHost.texts().indexOf("У вас 2 текущих заказа. Выберите заказ:") + 1));
        // Compared by identity with first, so the screen left over from the first pass does not
        // count.
        mHost.waitUntil("an order screen", 15000, () -> mHost.top() instanceof OrderInfoActivity && mHost.top() != first);
    }
}
