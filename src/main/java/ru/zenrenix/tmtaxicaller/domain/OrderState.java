// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

public class OrderState {
    public OrderState(Context context, OrderTime time) {
    }

    public String getCode() {
        return null;
    }

    public void setCode(String code) {
    }

    public boolean isInProcess() {
        return false;
    }

    public boolean isPrior() {
        return false;
    }

    public String getDesription() {
        return null;
    }
}
