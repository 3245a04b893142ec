// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

public class ToAddress extends Address {
    public ToAddress(Context context, Order order) {
        super(context, order);
    }

    @Override
    public String getCaption() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
