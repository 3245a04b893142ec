// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

public class StopAddress extends Address {
    public StopAddress(Context context, String source, StopOver stopOver, Order order) {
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
