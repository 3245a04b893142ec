// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

public class AbortReason extends OrderPart {
    public AbortReason(Context context, Order order) {
        super(context, order);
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
