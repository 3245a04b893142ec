package ru.zenrenix.tmtaxicaller.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OfficeInfoActivity;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The first start in a group of several cities: the city list (with the city where the phone is),
 * the services of the city with their office info, then the new order (the chosen service marked
 * when the city is chosen again); a later start goes straight to the new order, and back there
 * closes the application.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void firstStartChoosesCityAndServiceLaterStartGoesStraightOn() throws Exception {
        mHost.startServers(20000);
        // A point inside Тула, so the list offers Тула as the current city.
        mHost.setLocation(54.1961, 37.6182);
        mHost.launch();
        ListActivity cities = mHost.waitFor(ListActivity.class, 10000);
        // The current city fills in only after the location is handled, so it is polled.
        mHost.waitUntil("city where the phone is", 5000, () -> "Тула".equals(
                ((android.widget.TextView) cities.findViewById(R.id.currentLocationItem)).getText().toString()));
        mHost.findText("Калуга");

        mHost.click(R.id.currentLocationItem);
        mHost.waitForText("Такси Бета", 10000);
        // The city list brought back from its intent in a new process, its list gone, closes.
        Intent restored = new Intent(cities.getIntent()).putExtra("list_id", Integer.MAX_VALUE);
        // MAX_VALUE matches no list the screen can hold. With nothing to show, the screen must
        // already be finishing after setup.
        assertTrue(Robolectric.buildActivity(ListActivity.class, restored).setup().get().isFinishing());
        ListView services = (ListView) mHost.top().findViewById(R.id.listView);
        // The info icon of the first row opens the office info, not the row itself. Такси Альфа is
        // expected in that row.
        services.getChildAt(0).findViewById(R.id.infoIcon).performClick();
        OfficeInfoActivity info = mHost.waitFor(OfficeInfoActivity.class, 10000);
        mHost.waitForText("Такси Альфа", 5000);
        assertNotNull(mHost.findText("+74872000001"));
        // Finishing the info screen returns to the service list without choosing a service.
        info.finish();
        mHost.waitFor(ListActivity.class, 5000);

        mHost.clickText("Такси Бета");
        mHost.waitFor(NewOrderMapActivity.class, 15000);
        // The chosen service is stored by its key, which the later start reads.
        assertEquals("beta-key", new SettingsProvider(AppHost.context()).getLastProgramKey());

        // The city again from the menu: its services show the chosen one highlighted, and a row
        // reused for the other service loses the highlight.
        mHost.menuKey();
        mHost.clickText("Город");
        mHost.waitFor(ListActivity.class, 10000);
        mHost.clickText("Тула");
        mHost.waitForText("Такси Альфа", 10000);
        services = (ListView) mHost.top().findViewById(R.id.listView);
        View beta = (View) mHost.findText("Такси Бета").getParent().getParent();
        // A non-null background marks the highlighted service.
        assertNotNull(beta.getBackground());
        int alpha = services.getPositionForView(mHost.findText("Такси Альфа"));
        int betaPosition = services.getPositionForView(beta);
        // Binding the Beta row view to Альфа's position must clear the highlight. The next call
        // puts Beta back into that view before it is clicked.
        assertNull(services.getAdapter().getView(alpha, beta, services).getBackground());
        services.getAdapter().getView(betaPosition, beta, services);
        mHost.clickText("Такси Бета");
        mHost.waitFor(NewOrderMapActivity.class, 15000);

        // A later start (a new process keeps only the stored choice) asks nothing.
        mHost.stop();
        // Static state of the test process is set back the way a new process would start.
        ServiceListProvider.initializeTaxiService(AppHost.context());
        ExistingOrdersActivity.setFirstCall(true);
        mHost.startServers(20000);
        mHost.launch();
        mHost.waitFor(NewOrderMapActivity.class, 15000);

        // Back on the new order closes the application.
        mHost.top().onBackPressed();
        // A null top means the application has closed.
        mHost.waitUntil("the application closed", 5000, () -> mHost.top() == null);
    }
}
