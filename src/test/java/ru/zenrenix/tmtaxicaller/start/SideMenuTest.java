/*
 * Opens the side menu of the new-order map from the toolbar home item and checks its items while
 * logged out. It then logs in by writing a phone and a server token into the settings and visits
 * each item through open. The push check depends on this order: the Kaluga map is reached logged
 * in, and switching to the Tula service must then leave exactly one device record on the server,
 * carrying the stored push id. The test ends by confirming the exit dialog and waiting until no
 * screen is left.
 */
package ru.zenrenix.tmtaxicaller.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.BalanceInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.HistoryActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OfficeInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.PaymentSettingsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.RatesInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectLanguageActivity;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.stubserver.StubServers;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The side menu opens from the toolbar and the menu key and shows the items that apply; each item
 * opens its screen (balance, rates, news, office info with its phone, history, payment, language,
 * profile, city), a change of service leaves one push record for the device, and closing the
 * application asks first.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Presses the menu key on whatever screen is on top, so the item must be in that screen's
     * menu. It waits for the item text, clicks it, and returns the screen of the given class once
     * it shows.
     */
    private <T extends Activity> T open(String item, Class<T> screen) {
        mHost.menuKey();
        mHost.waitForText(item, 10000);
        mHost.clickText(item);
        return mHost.waitFor(screen, 10000);
    }

    @Test
    public void menuShowsItsItemsAndOpensTheirScreens() throws Exception {
        StubServers servers = mHost.startServers(20000);
        mHost.launch();
        mHost.waitFor(ListActivity.class, 15000);
        mHost.clickText("Калуга");
        NewOrderMapActivity map = mHost.waitFor(NewOrderMapActivity.class, 15000);

        // Calls onOptionsItemSelected with the home id, as a toolbar tap would, then runs one
        // second so the drawer is open before its texts are read.
        map.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        mHost.run(1000);
        for (String item : new String[] {"Профиль", "Новый заказ", "Способы оплаты", "История адресов", "Тарифы",
                "Новости", "О службе", "Язык", "Город", "Выход"})
            assertNotNull(item, mHost.findText(item));
        // Not logged in: the server has no balance to show.
        assertNull(mHost.findText("Баланс"));
        // Here the menu key is pressed while the drawer is open, and it must close the drawer, as
        // the next line checks.
        mHost.menuKey();
        assertFalse(map.getNavigationDrawerFragment().isDrawerOpen());

        SettingsProvider settings = new SettingsProvider(AppHost.context());
        settings.setPhoneNumber("+79001234567");
        // From here on the login is in the settings, and every later call to open sees it.
        settings.setAuthToken(servers.taxi().login("+79001234567", "Анна"));

        open("Новости", NewsActivity.class);
        assertNotNull(mHost.findText("Новый тариф «Комфорт»"));
        assertNotNull(mHost.findText("С каждой поездки вы получаете 5% бонусами."));

        // The balance item shows once the server has answered for the new client.
        open("Баланс", BalanceInfoActivity.class);
        mHost.waitForText("Бонусы: 150", 10000);
        // A zero amount on the account is expected not to appear as "0 ₽".
        assertNull(mHost.findText("На счёте: 0 ₽"));

        open("Тарифы", RatesInfoActivity.class);
        // Matched inside the joined string of all screen texts, so it passes even when the rate
        // line is part of a longer text.
        mHost.waitUntil("rates", 10000, () -> mHost.texts().toString().contains("Эконом: посадка 99 ₽, 18 ₽/км"));

        open("О службе", OfficeInfoActivity.class);
        mHost.waitForText("Такси Альфа", 10000);
        // The click on the phone number should start a dial intent, which is read with
        // getNextStartedActivity from the top screen.
        mHost.findText("+74872000001").performClick();
        Intent dial = shadowOf(mHost.top()).getNextStartedActivity();
        assertEquals("tel:+74872000001", dial.getDataString());

        open("История адресов", HistoryActivity.class);
        open("Язык", SelectLanguageActivity.class);
        mHost.menuKey();
        mHost.click(R.id.profileItem);
        mHost.waitFor(EditProfileActivity.class, 10000);
        open("Способы оплаты", PaymentSettingsActivity.class);

        // Kaluga is chosen again, and the map that appears is kept so it can be told apart from
        // the Tula one.
        open("Город", ListActivity.class);
        mHost.clickText("Калуга");
        NewOrderMapActivity kalugaMap = mHost.waitFor(NewOrderMapActivity.class, 15000);
        // Logged in, the start registered the device for push; another service removes that record
        // and registers the device once again.
        assertFalse(settings.getPushRegistrationId().isEmpty());
        open("Город", ListActivity.class);
        mHost.clickText("Тула");
        mHost.waitForText("Такси Бета", 10000);
        mHost.clickText("Такси Бета");
        // Compared by identity with the Kaluga map, since both screens are NewOrderMapActivity.
        mHost.waitUntil("the new service", 15000, () -> mHost.top() instanceof NewOrderMapActivity && mHost.top() != kalugaMap);
        // Exactly one record, not two: the Kaluga registration was removed and the device was
        // registered once for the new service.
        assertEquals(1, servers.devices().size());
        // The push id stored after the switch must equal the device_id of that single record.
        assertEquals(settings.getPushRegistrationId(), servers.devices().get(0).get("device_id"));

        mHost.menuKey();
        mHost.clickText("Выход");
        mHost.waitForText("Закрыть приложение?", 5000);
        mHost.clickText("Да");
        // A null top screen is taken to mean the whole application has closed.
        mHost.waitUntil("the application closed", 10000, () -> mHost.top() == null);
    }
}
