/*
 * Shows the service's cost estimate for the order being built and keeps it in step with that
 * order. Once the activity exists it takes the order from NewOrderInfoActivity's order fragment,
 * subscribes to its changes and asks for an estimate; each change asks again. A request counter
 * shared between the caller and the reply handler makes only the newest reply visible. The panel
 * stays hidden with no pickup, on an error code, or when the reply lacks a cost.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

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
        // Needs the activity's order fragment to hold its order by now; the change listener is
        // added each time this runs.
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
        // Each call takes the next number and the reply compares it with the current one. Example:
        // requests 1 and 2 are in flight and reply 1 arrives after 2 started, so 1 != 2 and it is
        // dropped.
        final int requestNumber = ++mRequestNumber;
        // Hidden first so an old cost never shows for a changed order, and stays hidden if there
        // is no pickup or no usable reply.
        mGroupView.setVisibility(View.GONE);
        if (mOrder.getFrom().isEmpty())
            return;

        final Activity activity = getActivity();
        ApiCaller.estimateCost(activity, new SettingsProvider(activity).getAuthToken(), ApiWrapper.getOrderJSON(mOrder),
                new ApiCaller.ResultListener() {
                    @Override
                    public void onResult(final int code, final JSONObject json) {
                        // The reply may come on another thread, so views are touched only inside
                        // runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any non-zero code is treated as no estimate and the JSON is not
                                // read.
                                JSONObject data = code == 0 ? json.optJSONObject("data") : null;
                                if (requestNumber == mRequestNumber && data != null && data.has(ApiConst.COST_FIELD)) {
                                    // The cost is printed with the currency pattern from
                                    // Customization, e.g. a pattern with %.2f turns 350.0 into
                                    // 350.00.
                                    mCostValue.setText(String.format(Customization.getCurrencyFormat(), data.optDouble(ApiConst.COST_FIELD)));
                                    mGroupView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
    }
}
