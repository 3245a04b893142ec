// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain.payment;

public class OrderPaymentsCache {
    public static String getOrderPaymentId(String orderId) {
        return null;
    }

    public static void setOrderPaymentId(String orderId, String paymentId) {
    }

    public static void deletePaymentForOrder(String orderId) {
    }
}
