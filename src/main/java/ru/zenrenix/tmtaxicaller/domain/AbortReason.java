/*
 * A row of the order screen that tells why an order was aborted: it appears only while the order
 * is in the aborted state, carries a fixed title, and its summary is the abort reason the server
 * gave.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * Row of an aborted order with the reason the server gave.
 */
public class AbortReason extends OrderPart {
    public AbortReason(Context context, Order order) {
        super(context, order);
    }

    @Override
    public boolean isVisible() {
        return mOrder.getState().getCode().equals(ApiConst.ABORTED_ORDER_STATE);
    }

    @Override
    protected String getTitle() {
        return mContext.getString(R.string.abortReasonTitle);
    }

    @Override
    public String toString() {
        return mOrder.getState().getAbortReason();
    }

    @Override
    protected boolean hasSummary() {
        // An aborted order with no reason still shows its title row, only without the summary
        // line.
        return !StringUtils.isEmpty(mOrder.getState().getAbortReason());
    }
}
