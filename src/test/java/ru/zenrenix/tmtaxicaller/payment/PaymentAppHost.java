/*
 * Prepares the app for the card payment tests before any launch. setUp starts the servers and
 * writes phone, token, program key and city into the settings, so the app opens logged in. The
 * helpers go through the side menu, the fields and the code dialog on the shown screen.
 * orderAtTheBill binds a card at the gateway through the app's own wrapper, then makes an order on
 * screen and advances it on the taxi server until the bill shows.
 */
package ru.zenrenix.tmtaxicaller.payment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultSuccess;
import ru.zenrenix.tmtaxicaller.api.payment.AuthorizationResult;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.gui.forms.NavigationDrawerFragment;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.PaymentSettingsActivity;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.stubserver.StubServers;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The app against the stand-ins for the card payment tests, logged in with the service and city
 * chosen. Each test class runs in its own JVM, since the app's singletons keep the first
 * Application of the process.
 */
abstract class PaymentAppHost {
    /**
     * This is the masked form of 4111111111111111, the card bound in orderAtTheBill and typed in
     * AddCardTest.
     */
    static final String NUMBER = "411111******1111";

    final AppHost mHost = new AppHost();
    StubServers mServers;
    SettingsProvider mSettings;

    @Before
    public void setUp() throws Exception {
        mServers = mHost.startServers(60000);
        mHost.setLocation(54.1961, 37.6182);
        mSettings = new SettingsProvider(AppHost.context());
        mSettings.setPhoneNumber("+79001234567");
        // The token comes from logging that same phone in on the taxi server, so the app needs no
        // login screens.
        mSettings.setAuthToken(mServers.taxi().login("+79001234567", "Иван"));
        mSettings.setLastProgramKey("alpha-key");
        mSettings.setSelectedCity("Тула");
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    void openPaymentMethods() {
        // The drawer fragment only exists once the top activity has built it, so toggling before
        // this wait could fail.
        mHost.waitUntil("the side menu", 10000, () -> mHost.top().getFragmentManager().findFragmentById(R.id.navigation_drawer) != null);
        ((NavigationDrawerFragment) mHost.top().getFragmentManager().findFragmentById(R.id.navigation_drawer)).toggleDrawer();
        mHost.clickText("Способы оплаты");
        mHost.waitFor(PaymentSettingsActivity.class, 5000);
    }

    void tap(String text) {
        mHost.waitForText(text, 10000);
        mHost.clickText(text);
    }

    void type(int id, String text) {
        ((EditText) mHost.top().findViewById(id)).setText(text);
    }

    /** The code field of the shown code dialog. */
    EditText codeEdit() {
        // A one-slot array lets the lambda hand the found field back out.
        final EditText[] code = new EditText[1];
        mHost.waitUntil("the code dialog", 20000, () -> {
            // Every window root is searched, since the dialog sits in its own window. When several
            // roots hold the field, the last one found wins.
            for (View root : mHost.roots()) {
                if (root.findViewById(R.id.codeEdit) != null) {
                    code[0] = root.findViewById(R.id.codeEdit);
                }
            }
            // A field that is found but not shown keeps the wait going.
            return code[0] != null && code[0].isShown();
        });
        return code[0];
    }

    /** Types the code the gateway gave and confirms it. */
    void enterCode() {
        codeEdit().setText(mServers.gate().lastCode());
        mHost.clickText("OK");
    }

    /**
     * A card bound at the gateway and chosen, then an order made through the new order form and
     * driven by the dispatcher to its bill.
     */
    int orderAtTheBill() {
        final PaymentGateServiceWrapper gate = PaymentGateServiceWrapper.instance();
        // toBlocking().first() waits for the gateway's answer. The cast expects a success result.
        final AuthorizationResult authorization = ((ApiResultSuccess<AuthorizationResult>) gate
                .authorizePayMaster("4111111111111111", "IVAN PETROV", "12/30", "123", null).toBlocking().first()).getResult();
        // The authorization is finished with the code the gateway last gave.
        gate.finishAuthorizationAmount(authorization.getId(), mServers.gate().lastCode()).toBlocking().first();
        final Card card = ((ApiResultSuccess<List<Card>>) gate.getCards().toBlocking().first()).getResult().get(0);
        // The first card becomes the current payment, so the order form shows NUMBER as its
        // payment.
        mSettings.setCurrentPaymentSystem(card.getId());
        mSettings.setCurrentCardNumber(card.getNumber());

        mHost.launch();
        mHost.waitForText("Тульский кремль", 10000);
        tap("Заказать");
        tap("Продолжить");
        mHost.waitForText(NUMBER, 10000);
        tap("Заказать");
        tap("Нет");
        tap("Любая машина");
        final OrderInfoActivity screen = mHost.waitFor(OrderInfoActivity.class, 10000);
        // String.valueOf lets order_id parse whether the extra is a number or text.
        final int order = Integer.parseInt(String.valueOf(screen.getIntent().getExtras().get("order_id")));
        // The order is advanced four times on the taxi server. The wait below then holds until its
        // checkout footer is shown.
        for (int step = 0; step < 4; step++) {
            mServers.taxi().advance(order);
        }
        mHost.waitUntil("the bill", 20000, () -> screen.findViewById(R.id.checkoutButtonFooter).isShown());
        return order;
    }

    /** The checkout button under the bill. */
    void pay() {
        ((ViewGroup) mHost.top().findViewById(R.id.checkoutButtonFooter)).getChildAt(0).performClick();
        mHost.step();
    }
}
