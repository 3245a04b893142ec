package ru.zenrenix.tmtaxicaller.map;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderMapActivity;

/**
 * The address search on the dispatch server's address book (geocoding_source 2): a point, and a
 * house past the first max_searched_items_count houses of its street.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchServerSearchTest {
    private final MapScreens mScreens = new MapScreens();

    @After
    public void tearDown() {
        // Stops the host that openMap started, so its servers don't outlive the test.
        mScreens.host.stop();
    }

    @Test
    public void searchFindsAPoint() throws Exception {
        mScreens.openMap("geocoding_source", 2);
        mScreens.search("кремл");
        mScreens.pick("Тульский кремль");
        // A point is only marked by the first tap; the second takes it back to the map.
        mScreens.pick("Тульский кремль");

        // The second pick goes back to the map asynchronously; wait for it before reading its
        // fields.
        mScreens.host.waitFor(NewOrderMapActivity.class, 5000);
        assertEquals("Тульский кремль", mScreens.text(R.id.fromAddressText));
        // The detail line holds the point's street address, not its name.
        assertEquals("улица Менделеевская, 2", mScreens.text(R.id.addressDetailText));
    }

    @Test
    public void typedNumberFindsAHouseFarAlongTheStreet() throws Exception {
        mScreens.openMap("geocoding_source", 2);
        // House 100 must be found although it lies past the first max_searched_items_count houses
        // of the street.
        mScreens.search("Советская 100");
        mScreens.pick("улица Советская, 100");

        mScreens.host.waitFor(NewOrderMapActivity.class, 5000);
        assertEquals("улица Советская, 100", mScreens.text(R.id.fromAddressText));
    }
}
