package ru.zenrenix.tmtaxicaller.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.tmtaxicaller.api.ApiConst;

/**
 * The orders of the process by id, each the latest one read from the server. Orders are put on
 * a network thread and read on the UI thread.
 */
public class OrderList {
    /**
     * Keyed by order id, so a later put of the same id replaces the earlier order.
     */
    private static final Map<String, Order> mOrders = new ConcurrentHashMap<>();

    public static Order get(String orderId) {
        return mOrders.get(orderId);
    }

    public static void put(Order order) {
        mOrders.put(order.getId(), order);
    }

    /**
     * The server has accepted the cancel, so the order counts as aborted until it is read again.
     */
    public static void cancelByUser(String orderId) {
        Order order = get(orderId);
        if (order != null) {
            // Changes the stored Order in place, so every holder of that object sees it aborted.
            // An unknown id does nothing.
            order.getState().setCode(ApiConst.ABORTED_ORDER_STATE);
        }
    }

    public static boolean hasActiveOrders() {
        // Iterating a ConcurrentHashMap does not throw while another thread puts orders.
        for (Order order : mOrders.values()) {
            if (order.getState().isInProcess()) {
                return true;
            }
        }
        return false;
    }
}
