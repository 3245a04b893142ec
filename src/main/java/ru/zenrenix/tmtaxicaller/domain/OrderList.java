// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain;

public class OrderList {
    public static Order get(String orderId) {
        return null;
    }

    public static void put(Order order) {
    }

    public static void cancelByUser(String orderId) {
    }

    public static boolean hasActiveOrders() {
        return false;
    }
}
