package ru.zenrenix.tmtaxicaller.gui.forms;

import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.stubserver.TaxiApi;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The app run up to its new-order form for a logged-in client of the Kaluga service: without the
 * map, or through the map screen with the phone at Kirova 10 as the pickup. Addresses are picked
 * through the address screen as a user does.
 */
class NewOrderHost extends AppHost {
    TaxiApi mTaxi;
    boolean mLoggedIn = true;

    /** options: pairs of a get_options key and its value for the service. */
    NewOrderInfoActivity openForm(boolean map, Object... options) throws Exception {
        // The dispatcher moves orders every 20 s. The proxy is switched on before launch, so it is
        // in place before the app's first request.
        mTaxi = startServers(20000).taxi();
        servers().useProxy();
        // With map_type 0 the city choice leads straight to the form; otherwise it goes through
        // the map screen below.
        if (!map)
            mTaxi.setOption("alpha-key", "map_type", 0);
        // options must hold key/value pairs: an odd count reads past the end of the array.
        for (int i = 0; i < options.length; i += 2)
            mTaxi.setOption("alpha-key", (String) options[i], options[i + 1]);
        // Phone and token are stored before launch, so the app starts as a logged-in client.
        if (mLoggedIn) {
            SettingsProvider settings = new SettingsProvider(context());
            settings.setPhoneNumber("+79001234567");
            settings.setAuthToken(mTaxi.login("+79001234567", "Иван"));
        }
        launch();
        waitForText("Калуга", 10000);
        clickText("Калуга");
        if (map) {
            waitFor(NewOrderMapActivity.class, 10000);
            // The position is given only once the map screen is up, and the pickup is taken from
            // the address found there.
            setLocation(54.51635, 36.25285);
            waitForText("улица Кирова, 10", 10000);
            clickText("Заказать");
            waitFor(FromAddressDetailsActivity.class, 10000);
            clickText("Продолжить");
        }
        return waitFor(NewOrderInfoActivity.class, 10000);
    }

    /** Taps the card (or row) with that text, types the address and takes the suggestion. */
    void pickAddress(String card, String typed, String suggestion) {
        clickText(card);
        type(typed, suggestion);
        // The next step then acts on the form, not on the closing address screen.
        waitUntil("the address screen closed", 5000, () -> !(top() instanceof SelectAddressActivity));
    }

    /** Types into the address screen and takes the suggestion. */
    void type(String typed, String suggestion) {
        waitFor(SelectAddressActivity.class, 5000);
        run(300);
        ((TextView) top().findViewById(R.id.addressEdit)).setText(typed);
        waitForText(suggestion, 10000);
        clickText(suggestion);
    }

    Order order() {
        // Throws if the form is not the top screen.
        return top(NewOrderInfoActivity.class).getOrderFragment().getOrder();
    }
}
