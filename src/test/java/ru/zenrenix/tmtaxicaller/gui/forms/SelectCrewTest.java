package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Choosing the car of an order from the running app: the crews near the pickup are listed and shown
 * on the map, the one tapped and confirmed goes on the created order; when its driver refuses, the
 * choice opens again on the order screen and the new crew is set on the order, or any car is left to
 * the dispatcher (no call to the driver who refused while it searches); a refresh of the crews leaves the map where the user moved it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewTest {
    private final NewOrderHost mHost = new NewOrderHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * 0 when the order has no crew yet.
     */
    private long crewOf(int orderId) {
        Object crewId = mHost.mTaxi.order(orderId).get("crew_id");
        return crewId == null ? 0 : ((Number) crewId).longValue();
    }

    /** Taps the car drawn at that point of the shown map. */
    private void tapOnMap(double latitude, double longitude) {
        MapView map = findMap(mHost.top().getWindow().getDecorView());
        Point point = map.getProjection().toPixels(new GeoPoint(latitude, longitude), null);
        long time = SystemClock.uptimeMillis();
        // A tap is a down and an up 50 ms apart at the same pixel, 10 px above the car's projected
        // point.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y - 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y - 10, 0));
    }

    /**
     * Depth-first search for the first shown MapView, or null; hidden maps are skipped so that the
     * one on screen is found.
     */
    private static MapView findMap(View view) {
        if (view instanceof MapView && view.isShown())
            return (MapView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapView map = findMap(((ViewGroup) view).getChildAt(i));
            if (map != null)
                return map;
        }
        return null;
    }

    @Test
    public void picksCrewAndPicksAnotherAfterRefusal() throws Exception {
        // Through the map screen, with Kirova 10 as the pickup.
        mHost.openForm(true);
        // The crews cannot be had: the wait ends and the order can be sent again.
        mHost.clickText("Заказать");
        mHost.waitForText("Доступно бонусов: 150. Оплатить ими поездку?", 10000);
        // Dispatch goes down after the bonus question, so the crews cannot be fetched; the waiting
        // dialog must still close.
        mHost.servers().setDispatchUp(false);
        mHost.clickText("Нет");
        mHost.waitUntil("the wait closed", 10000, () -> mHost.findText("Подождите, идёт обмен с сервером…") == null);
        mHost.servers().setDispatchUp(true);
        mHost.clickText("Заказать");
        mHost.waitForText("Доступно бонусов: 150. Оплатить ими поездку?", 10000);
        // The second try, with dispatch back up, reaches the crew list.
        mHost.clickText("Нет");

        mHost.waitFor(SelectCrewActivity.class, 10000);
        mHost.waitForText("белый Lada Vesta", 10000);
        mHost.clickText("На карте");
        // The Lada Vesta is drawn at that point; the tap opens its confirmation screen.
        tapOnMap(54.199, 37.61);
        mHost.waitForText("белый Lada Vesta", 5000);
        mHost.top(ConfirmCrewActivity.class);
        mHost.clickText("Заказать эту машину");
        OrderInfoActivity orderScreen = mHost.waitFor(OrderInfoActivity.class, 10000);
        int orderId = Integer.parseInt(orderScreen.getIntent().getStringExtra("order_id"));
        // The Lada tapped on the map is crew 11.
        assertEquals(11, crewOf(orderId));

        mHost.mTaxi.refuse(orderId);
        mHost.waitFor(SelectCrewActivity.class, 20000);
        mHost.waitForText("Водитель отказался от заказа. Выберите другую машину.", 5000);
        mHost.clickText("OK");
        mHost.waitForText("синий Hyundai Solaris", 10000);
        mHost.clickText("синий Hyundai Solaris");
        mHost.waitFor(ConfirmCrewActivity.class, 5000);
        mHost.clickText("Заказать эту машину");
        // The Solaris is crew 14; it is set on the same order, not a new one.
        mHost.waitUntil("the new crew on the order", 10000, () -> crewOf(orderId) == 14);

        // Refused again, any car leaves the choice to the dispatcher: the search, then a car on its way.
        mHost.waitForText("Ждём подтверждения водителя", 20000);
        mHost.mTaxi.refuse(orderId);
        SelectCrewActivity crewScreen = mHost.waitFor(SelectCrewActivity.class, 20000);
        mHost.clickText("OK");
        // The crews are loaded again after OK; the map is only moved once they are there.
        mHost.waitUntil("the crews shown", 10000, () -> !crewScreen.getCrews().isEmpty());
        // The map moved by the user stays where it is when the crews are refreshed.
        mHost.clickText("На карте");
        MapView map = findMap(mHost.top().getWindow().getDecorView());
        map.getController().setCenter(new GeoPoint(54.25, 37.7));
        // 30 s of looper clock lets the screen's timed refreshes run; the centre set by hand must
        // survive them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mHost.run(1000);
        assertEquals(54.25, map.getMapCenter().getLatitude(), 1e-3);
        mHost.clickText("Списком");
        mHost.clickText("Любая машина");
        mHost.waitFor(OrderInfoActivity.class, 10000);
        mHost.waitForText("Поиск машины", 10000);
        assertNull("no call to the driver who refused", mHost.findText("Позвонить"));
        mHost.mTaxi.advance(orderId);
        mHost.waitForText("Машина едет к вам", 20000);
    }
}
