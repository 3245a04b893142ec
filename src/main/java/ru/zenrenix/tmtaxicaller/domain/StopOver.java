/*
 * Represents an order's intermediate stops as one part of the order form, shown either as a card
 * that opens an editor or as a row in the order details group. It holds a list of addresses that
 * getStops hands out directly, so callers that change the returned list change the stops this part
 * shows. The map flag is read once, at construction, to choose the stop layout. Visibility depends
 * on the display mode and, in group mode, on the order state. Clicking the card logs an analytics
 * event and opens the stop editor dialog on the host activity.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.StopOverEditor;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class StopOver extends OrderPart {
    /**
     * getStops returns this list itself rather than a copy, so toString and isVisible see changes
     * made through it at once.
     */
    private List<Address> mStops = new ArrayList<>();
    private boolean mMapEnabled;

    public StopOver(Context context, Order order) {
        super(context, order);
        mMapEnabled = Customization.isMapEnabled();
    }

    @Override
    public String getTitle() {
        // hasSummary here always returns true, so the withoutStopoverTitle branch is reached only
        // if a subclass overrides hasSummary.
        return mContext.getString(hasSummary() ? R.string.stopoverTitle : R.string.withoutStopoverTitle);
    }

    @Override
    public boolean hasSummary() {
        return true;
    }

    protected int getStopLayout() {
        return mMapEnabled ? R.layout.stopover : R.layout.stopover_without_map;
    }

    public List<Address> getStops() {
        return mStops;
    }

    @Override
    public boolean isVisible() {
        boolean visible = true;
        // Card mode follows the customization switch; Group mode needs at least one stop and an
        // order state other than calc_completed or finished; any other mode stays visible. For
        // example, Group mode with two stops and state finished gives false.
        switch (mMode) {
            case Card:
                visible = Customization.canUseStops();
                break;
            case Group:
                String orderState = mOrder.getState().getCode();
                visible = getStops().size() > 0 && !orderState.equals("calc_completed") &&
                    !orderState.equals("finished");
                break;
        }

        return visible;
    }

    public Order getOrder() {
        return mOrder;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_stops;
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        if (mMode == Mode.Card)
            setupEditorOpen(view);
    }

    private void setupEditorOpen(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YandexMetricaWrapper.orderDetailsStopsChangedEvent();
                ((TaxiCallerActivity) mContext).showDialog(
                    new StopOverEditor(mOrder));
            }
        });
    }


    @Override
    public String toString() {
        // With no stops this returns null, not an empty string; otherwise each address with
        // non-empty text becomes one line.
        if (mStops.size() == 0)
            return null;

        StringUtils.Builder stringBuilder = new StringUtils.Builder();

        for (Address address : getStops()) {
            stringBuilder.addLineIfNotEmpty(address.toString());
        }
        return stringBuilder.build();
    }
}
