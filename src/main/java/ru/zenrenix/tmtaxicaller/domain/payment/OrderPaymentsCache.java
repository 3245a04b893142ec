package ru.zenrenix.tmtaxicaller.domain.payment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The running card payment of each order, kept in the settings as a JSON object
 * {orderId: paymentId}, so a reopened order checks the same payment instead of paying again.
 */
public class OrderPaymentsCache {

    /**
     * An order with no stored payment gives null.
     */
    public static synchronized String getOrderPaymentId(String orderId) {
        return read().optString(orderId, null);
    }

    public static synchronized void setOrderPaymentId(String orderId, String paymentId) {
        // Each change reads the whole object and writes it back. Synchronizing on the class keeps
        // two writes from losing each other's entry.
        final JSONObject payments = read();
        try {
            payments.put(orderId, paymentId);
        } catch (JSONException e) {
            // Turned unchecked so callers need no try.
            throw new IllegalArgumentException(e);
        }
        settings().setOrderPaymentsJsonString(payments.toString());
    }

    public static synchronized void deletePaymentForOrder(String orderId) {
        final JSONObject payments = read();
        // Removing an order with no payment changes nothing, but the settings are still written.
        payments.remove(orderId);
        settings().setOrderPaymentsJsonString(payments.toString());
    }

    private static SettingsProvider settings() {
        return new SettingsProvider(TaxiCallerApplication.getContext());
    }

    private static JSONObject read() {
        try {
            return new JSONObject(settings().getOrderPaymentsJsonString());
        } catch (JSONException e) {
            // Nothing stored yet (an empty string) reads as no payments.
            return new JSONObject();
        }
    }
}
