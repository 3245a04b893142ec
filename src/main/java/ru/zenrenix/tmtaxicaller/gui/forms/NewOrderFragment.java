package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;

/**
 * Owns the order being composed on the new-order screen and shows each of its visible parts as a
 * card, in the order's part order.
 */
public class NewOrderFragment extends Fragment {
    private Order mOrder;
    private LinearLayout mCardsLayout;
    private List<OrderPart> mShownParts = new ArrayList<>();

    /**
     * The order is made on the first request: the activity asks for it right after inflating this
     * fragment, before the fragment has a view.
     */
    public Order getOrder() {
        if (mOrder == null)
            mOrder = new Order(getActivity());
        return mOrder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCardsLayout = (LinearLayout) inflater.inflate(R.layout.fragment_new_order, container, false);
        return mCardsLayout;
    }

    /**
     * Needs the view from onCreateView. All cards are dropped and made again from the order's
     * current parts.
     */
    public void setupView() {
        mCardsLayout.removeAllViews();
        mShownParts.clear();

        Order order = getOrder();
        for (int i = 0; i < order.getPartCount(); i++) {
            OrderPart part = order.getPart(i);
            // Every part is put into card mode, even one that then turns out hidden.
            part.setMode(OrderPart.Mode.Card);
            if (part.isVisible()) {
                mCardsLayout.addView(part.getCardView());
                // Only shown parts are remembered, so refreshView updates just these. A part that
                // becomes visible later appears only after setupView runs again.
                mShownParts.add(part);
            }
        }
        refreshView();
    }

    /**
     * Shows the current values of the order on the cards.
     */
    public void refreshView() {
        for (OrderPart part : mShownParts)
            part.updateView();
    }
}
