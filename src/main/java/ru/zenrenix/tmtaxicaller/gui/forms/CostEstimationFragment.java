package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Shows the service's estimate of the new order's cost under the order cards, asked again on every
 * change of the order. Hidden while there is no pickup or no estimate.
 */
public class CostEstimationFragment extends Fragment {
    private View mGroupView;
    private TextView mCostValue;
    private Order mOrder;
    // Only the answer to the latest request is shown.
    private int mRequestNumber = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGroupView = inflater.inflate(R.layout.fragment_cost_estimation, container, false);
        mCostValue = (TextView) mGroupView.findViewById(R.id.costEstimationValue);
        ((TextView) mGroupView.findViewById(R.id.costEstimationTitle))
                .setText(Customization.isEstimateFinal() ? R.string.costFinalTitle : R.string.costEstimationTitle);
        return mGroupView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mOrder = ((NewOrderInfoActivity) getActivity()).getOrderFragment().getOrder();
        mOrder.addChangeListener(new Order.ChangeListener() {
            @Override
            public void onChange() {
                updateCostValueAndVisibility();
            }
        });
        updateCostValueAndVisibility();
    }

    /**
     * Hides the cost until the answer for the order as it is now arrives.
     */
    public void updateCostValueAndVisibility() {
        final int requestNumber = ++mRequestNumber;
        mGroupView.setVisibility(View.GONE);
        if (mOrder.getFrom().isEmpty())
            return;

        final Activity activity = getActivity();
        ApiWrapper.estimateCost(activity, mOrder, new ApiWrapper.EstimateCostListener() {
            @Override
            public void onResult(final double cost) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestNumber == mRequestNumber) {
                            mCostValue.setText(String.format(Customization.getCurrencyFormat(), cost));
                            mGroupView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }
}
