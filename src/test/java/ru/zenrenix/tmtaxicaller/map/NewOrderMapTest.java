/*
 * Each test drives the new-order map through MapScreens. setUp opens the map with the local
 * address database and unrecognized addresses allowed, and tearDown stops the host. Between them a
 * test either drags the map by touch events or works the address search, then checks what is shown
 * on the map screen. MapScreens keeps the host, so each test owns its app run from launch to stop.
 */
package ru.zenrenix.tmtaxicaller.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.FromAddressDetailsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderMapActivity;

/**
 * The new-order map and its address search on the local address database (geocoding_source 1).
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrderMapTest {
    private final MapScreens mScreens = new MapScreens();

    @Before
    public void setUp() throws Exception {
        // openMap reads its arguments as name/value pairs and sets them on the service before
        // launch, so every test here runs with both options.
        mScreens.openMap("geocoding_source", 1, "allow_unrecognized_required_addresses", true);
    }

    @After
    public void tearDown() {
        mScreens.host.stop();
    }

    @Test
    public void addressUnderThePinFollowsTheMap() {
        MapView map = mScreens.mapView();

        // A finger drags the map 14 px left and 25 px down: its centre moves onto улица Советская.
        long time = SystemClock.uptimeMillis();
        // The gesture is a down at (200, 300), five moves 20 ms apart, and an up at (186, 325): 14
        // px left and 25 px down in all.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 300, 0));
        for (int i = 1; i <= 5; i++) {
            // Each move shifts x by 14*i/5 and y by 5*i. At i = 1 that is (197.2, 305), and at i =
            // 5 it is (186, 325), the same point as the up, so the lift adds no jump.
            map.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, 200 - 14 * i / 5f, 300 + 5 * i, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, 186, 325, 0));

        mScreens.host.waitForText("улица Советская, 49", 10000);
        // Once the pin is on a house, the detail line holds only the city.
        assertEquals("Тула", mScreens.text(R.id.addressDetailText));
    }

    @Test
    public void searchGoesFromStreetToHouse() {
        mScreens.search("Совет");
        mScreens.pick("улица Советская");
        // Choosing a street fills the field with the street and a trailing ", ", so the list turns
        // to its houses.
        assertEquals("улица Советская, ", mScreens.text(R.id.addressEdit));
        mScreens.pick("улица Советская, 1");
        // The houses that hold "1" stay listed; the chosen one again takes it back to the map.
        mScreens.pick("улица Советская, 1");

        mScreens.host.waitFor(NewOrderMapActivity.class, 5000);
        mScreens.host.waitForText("улица Советская, 1", 5000);
        // The tolerance is 0.0005 degrees of latitude around 54.202.
        assertEquals(54.202, mScreens.mapView().getMapCenter().getLatitude(), 0.0005);
    }

    @Test
    public void textThatMatchesNothingIsNotFoundAndClearingItSearchesNothing() {
        // search has already run the host for 3000 ms, so the error and the empty list are in
        // place.
        TextView edit = (TextView) mScreens.search("Ъъъъ").findViewById(R.id.addressEdit);
        assertEquals("Адрес не найден", String.valueOf(edit.getError()));
        assertEquals(0, ((ListView) mScreens.host.top().findViewById(R.id.suggestList)).getCount());

        // Clearing the text and running 2000 ms must remove the error.
        edit.setText("");
        mScreens.host.run(2000);
        assertNull(edit.getError());
    }

    @Test
    public void unrecognizedAddressIsConfirmedBeforeTheOrder() {
        mScreens.search("Ъъъъ");
        // "Продолжить" takes the typed text as the address, unmatched as it is.
        mScreens.host.clickText("Продолжить");
        mScreens.host.waitFor(NewOrderMapActivity.class, 5000);
        assertEquals("Ъъъъ", mScreens.text(R.id.fromAddressText));

        mScreens.host.clickText("Заказать");
        // The order asks for confirmation first because the address was never matched.
        mScreens.host.waitForText("Адрес не распознан. Всё равно продолжить?", 5000);
        mScreens.host.clickText("Да");

        mScreens.host.waitFor(FromAddressDetailsActivity.class, 10000);
        assertEquals("Ъъъъ", mScreens.text(R.id.addressHint));
    }
}
