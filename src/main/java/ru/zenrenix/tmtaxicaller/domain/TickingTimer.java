// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

public class TickingTimer extends OrderPart {
    public TickingTimer(Context context, Order order) {
        super(context, order);
    }

    public void startTicks() {
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    protected String getTitle() {
        return null;
    }
}
