/*
 * The destination address of an order, which behaves differently on the new-order form and on the
 * order screen. In mode Card it follows the service's customization for showing and requiring a
 * destination. In mode Group it shows only a destination that was given, and hides it once the
 * bill is calculated or the order is finished. Choosing an address opens SelectAddressActivity for
 * a result.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Destination of the order.
 */
public class ToAddress extends Address {
    public ToAddress(Context context, Order order) {
        super(context, order);
    }

    @Override
    public String getCaption() {
        return mContext.getString(R.string.toAddressTitle);
    }

    @Override
    public String getTitle() {
        if (hasValue()) {
            return StringUtils.stripOfCity(getSource());
        }
        // With no address, the card shows its caption as a prompt, while the order-screen row says
        // the value is not specified.
        return mMode == Mode.Card ? getCaption() : mContext.getString(R.string.valueNotSpecified);
    }

    /**
     * On the form: when the service takes destinations. On the order screen: when one is given,
     * until the bill.
     */
    @Override
    public boolean isVisible() {
        if (mMode == Mode.Card) {
            return Customization.canUseDestination();
        }
        String stateCode = mOrder.getState().getCode();
        // Example: a given destination is shown in the crew-assigned state and hidden in
        // calc_completed or finished. When no destination was given, the row is hidden in every
        // state.
        return hasValue() && !(stateCode.equals(ApiConst.CALC_COMPLETED_ORDER_STATE)
                || stateCode.equals(ApiConst.FINISHED_ORDER_STATE));
    }

    @Override
    public boolean isRequired() {
        return Customization.isDestinationRequired();
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_to;
    }

    @Override
    protected void selectAddressFromList(Activity activity) {
        // Request code 2 marks the result as the chosen destination.
        activity.startActivityForResult(ActivityUtils.getSelectAddressIntent(SelectAddressActivity.class, activity,
                getSource(), getLatitude(), getSuggestItem(), getLongitude(), getCaption(), -1, 2), 2);
    }
}
