// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.domain.Order;

public class OrdersLoader {

    public interface FinishLoad {
        void onSuccessfull();

        void onError(int error);
    }

    public static OrdersLoader instance(Context context) {
        return null;
    }

    public void load() {
    }

    public void getResult(FinishLoad listener) {
    }

    public Order[] getOrders() {
        return null;
    }
}
