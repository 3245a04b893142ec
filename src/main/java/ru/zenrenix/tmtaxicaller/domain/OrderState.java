package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;

/**
 * State of an order as the server reports it (state codes of ApiConst), with the reason of an
 * abort. An order is prior when its time is not "now".
 */
public class OrderState {
    private final Context mContext;
    private final OrderTime mTime;
    /**
     * A fresh state counts as new until the server reports another code.
     */
    private String mCode = ApiConst.NEW_ORDER_STATE;
    private String mAbortReason;

    public OrderState(Context context, OrderTime time) {
        mContext = context;
        mTime = time;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    /**
     * True until the order is finished or aborted; calc_completed (the bill) is still in process.
     */
    public boolean isInProcess() {
        // Any other code, unknown ones included, counts as in process.
        return !mCode.equals(ApiConst.FINISHED_ORDER_STATE) && !mCode.equals(ApiConst.ABORTED_ORDER_STATE);
    }

    public boolean isPrior() {
        // Decided by the order's time alone, whatever the code.
        return !mTime.isNow();
    }

    public String getAbortReason() {
        return mAbortReason;
    }

    public void setAbortReason(String abortReason) {
        mAbortReason = abortReason;
    }

    /**
     * Text of the state for the screen title; a new prior order names its time.
     */
    public String getDesription() {
        // mCode must not be null, since a switch on a null String throws NullPointerException.
        switch (mCode) {
            case ApiConst.NEW_ORDER_STATE:
            case ApiConst.NEW_STARTED_ORDER_STATE:
                // New and new-started read the same; a prior one names its time instead.
                return isPrior() ? mContext.getString(R.string.orderStatePrior, mTime.toString())
                        : mContext.getString(R.string.orderStateNew);
            case ApiConst.WAITING_FOR_DRIVER_CONFIRMATION_ORDER_STATE:
                return mContext.getString(R.string.orderStateWaitingConfirm);
            case ApiConst.CREW_ASSIGNED_ORDER_STATE:
                return mContext.getString(R.string.orderStateCrewAssigned);
            case ApiConst.CREW_AT_PLACE_ORDER_STATE:
                return mContext.getString(R.string.orderStateCrewAtPlace);
            case ApiConst.CLIENT_INSIDE_ORDER_STATE:
                return mContext.getString(R.string.orderStateClientInside);
            case ApiConst.DRIVER_REFUSED_ORDER_STATE:
                return mContext.getString(R.string.orderStateDriverRefused);
            case ApiConst.CALC_COMPLETED_ORDER_STATE:
                return mContext.getString(R.string.orderStateCalcCompleted);
            case ApiConst.FINISHED_ORDER_STATE:
                return mContext.getString(R.string.orderStateFinished);
            case ApiConst.ABORTED_ORDER_STATE:
                return mContext.getString(R.string.orderStateAborted);
            default:
                // An unknown code is shown as the raw code.
                return mCode;
        }
    }
}
