/*
 * Creates two orders through the ExistingOrdersTest helpers, opens the address history from the
 * menu, deletes the newer pickup from its row and starts a new order from the other one. The token
 * is cleared after the orders are made, so the history screen is reached logged out while the
 * pickups are still listed.
 */
package ru.zenrenix.tmtaxicaller.start;

import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.HistoryActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The address history: the pickups of earlier orders are listed, one is deleted, another starts
 * a new order from it.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void addressesOfOrdersAreListedDeletedAndOrderedFrom() throws Exception {
        SettingsProvider settings = ExistingOrdersTest.startLoggedInKaluga(mHost);
        ExistingOrdersTest.createOrder("улица Кирова", "1", 54.5136, 36.2612);
        ExistingOrdersTest.createOrder("улица Ленина", "2", 54.5110, 36.2640);
        settings.setAuthToken("");

        mHost.menuKey();
        mHost.clickText("История адресов");
        mHost.waitFor(HistoryActivity.class, 10000);
        mHost.waitForText("улица Кирова, 1", 5000);

        // The newest first: the delete button of the first row.
        View row = (View) mHost.findText("улица Ленина, 2").getParent().getParent();
        // The text view sits two levels below its row. The delete icon is therefore looked up in
        // that row and not in the whole screen, which has one icon per row.
        row.findViewById(R.id.imageView1).performClick();
        // One step lets the removal reach the list before the check that the row text is gone.
        mHost.step();
        assertNull(mHost.findText("улица Ленина, 2"));

        mHost.clickText("улица Кирова, 1");
        // The popup is recognised by its "Заказать сюда" item, but the pickup item is the one
        // clicked, so the new order should start from this address.
        mHost.waitForText("Заказать сюда", 5000);
        mHost.clickText("Заказать отсюда");
        mHost.waitFor(NewOrderInfoActivity.class, 15000);
        mHost.waitForText("улица Кирова, 1", 10000);
    }
}
