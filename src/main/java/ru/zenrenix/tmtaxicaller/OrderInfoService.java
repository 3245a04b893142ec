/*
 * Polls the server for one order every ten seconds on an Android Handler and tells a single
 * listener after each poll. startCheck stores the context, order id and listener and creates the
 * Handler. It then calls restartCheck, which clears anything queued on that Handler and posts a
 * fresh CheckThread. The CheckThread reposts itself until its last recorded state is finished or
 * aborted, a fatal error occurs, or stopCheck sets the stop flag. A successful answer cancels a
 * pending network-error notification, may fetch a card commission, adjusts the state against the
 * stored payment-complete flag, and is stored in OrderList before the listener runs. Network and
 * auth errors each notify once until a success resets them; any other error shows an error screen
 * and stops polling.
 */
package ru.zenrenix.tmtaxicaller;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.domain.OrderState;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ErrorActivity;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.NotificationProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.functions.Func1;

public class OrderInfoService
{
    /**
     * Carries no data: on success the current order has already been stored in OrderList before
     * this call is made.
     */
    public interface ChangeOrderListener
    {
        void onResult();
    }

    /**
     * Delay between polls in milliseconds, so 10000 is ten seconds, counted from the moment run
     * queues the next post.
     */
    private static final int CHECK_PERIOD = 10000;

    private String mOrderId;
    private Handler mHandler;
    private ChangeOrderListener mOrderListener;
    /**
     * Volatile so a stopCheck call from another thread is seen by the next run; restartCheck sets
     * it back to false.
     */
    private volatile boolean mForceStop = false;
    /**
     * Shared by every CheckThread, unlike the flags inside it; zero means no network-error
     * notification is recorded, and a successful answer cancels the recorded one and resets this
     * to zero.
     */
    private int mLastNotificationId = 0;
    private Context mContext;

    /**
     * restartCheck creates a new instance each time, so the last state and the error flags below
     * start fresh for each polling chain.
     */
    private class CheckThread implements Runnable
    {
        /**
         * Set only from an answer whose state is not in process; while it is null, polling always
         * continues.
         */
        private volatile OrderState mLastOrderState = null;
        private volatile Order mOrder = null;
        private volatile boolean mNetworkError = false;
        private volatile boolean mAuthError = false;
        private volatile boolean mFatalError = false;

        @Override
        public void run()
        {
            // Checked first so that a post already queued when stopCheck ran does nothing.
            if (mForceStop)
                return;

            loadOrderInfo();

            // A fatal error ends the chain without a repost; only restartCheck starts polling
            // again.
            if (mFatalError == true || mForceStop == true)
                return;

            // Example: once mLastOrderState has code finished, no post is made and polling ends;
            // for any other code, or no state yet, the next run is queued 10000 ms later.
            if (mLastOrderState == null
                    || (!mLastOrderState.getCode().equals(ApiConst.FINISHED_ORDER_STATE)
                        && !mLastOrderState.getCode().equals(ApiConst.ABORTED_ORDER_STATE)))
            {
                mHandler.postDelayed(this, CHECK_PERIOD);
            }
        }

        protected void loadOrderInfo()
        {
                ApiWrapper.getOrder(mContext,
                    mOrderId, false, new ApiWrapper.GetOrderListener() {
                        @Override
                        public void onResult(Order order) {
                        NotificationManager notificationManager =
                                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                        // The server answered, so the network-error notification raised earlier is
                        // removed.
                        if (mLastNotificationId != 0)
                        {
                            notificationManager.cancel(mLastNotificationId);
                            mLastNotificationId = 0;
                        }

                        // Kept so onError can mark an auth error on the last known order.
                        mOrder = order;

                        mNetworkError = false;
                        mAuthError = false;

                        // The fresh order starts without an auth-error mark, in line with the
                        // flags just cleared.
                        mOrder.setHasAuthError(false);

                        // запрашиваем комиссию за оплату картой, если заказ рассчитан или завершен
                        SettingsProvider settingsProvider = new SettingsProvider(mContext);

                        if (mOrder.getState().getCode().equals(ApiConst.CALC_COMPLETED_ORDER_STATE)
                                || mOrder.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE))
                        {
                            // toBlocking().first() blocks this callback, on the request pool's
                            // thread, until the commission arrives. A failed request gives null,
                            // and the order keeps its commission.
                            if (!settingsProvider.isCurrentPaymentInCash()) {
                                String commission = PaymentGateServiceWrapper.instance()
                                        .getCommissionForCard(settingsProvider.getCurrentPaymentSystem(), mOrder)
                                        .onErrorReturn(new Func1<Throwable, String>() {
                                            @Override
                                            public String call(Throwable throwable) {
                                                return null;
                                            }
                                        })
                                        .toBlocking()
                                        .first();

                                if (commission != null)
                                    mOrder.setCommission(commission);
                            }
                        }

                        // The payment-complete flag is cleared once the order leaves its
                        // in-process states on the server, so it cannot carry over to a later
                        // order; polling ends there too.
                        if (!mOrder.getState().isInProcess()) {
                            settingsProvider.setPaymentCompleteFlag(false);
                            mLastOrderState = mOrder.getState();
                        }
                        // The code is changed only on this client-side order object before it is
                        // stored, so once payment has been marked complete a calc_completed order
                        // reaches the listener as finished.
                        String orderStateCode = mOrder.getState().getCode();
                        boolean paymentCompleteFlag = settingsProvider.getPaymentCompleteFlag();
                        if (paymentCompleteFlag && orderStateCode.equals(ApiConst.CALC_COMPLETED_ORDER_STATE)) {
                            mOrder.getState().setCode(ApiConst.FINISHED_ORDER_STATE);
                        }

                        // Stored before sendInfo so the listener finds the updated order in
                        // OrderList.
                        OrderList.put(mOrder);
                        sendInfo();
                    }

                    @Override
                    public boolean onError(int errorCode, JSONObject answer)
                    {
                        switch (errorCode)
                        {
                            case ApiConst.NETWORK_ERROR:
                                // One notification per outage: the flag stays set until the next
                                // successful answer. The notification id is kept so that answer
                                // can cancel it.
                                if (!mNetworkError)
                                {
                                    mLastNotificationId = NotificationProvider.sendNotification(mContext,
                                            mContext.getString(R.string.errorNetworkNotification),
                                            mOrderId);
                                    mNetworkError = true;
                                }
                                break;

                            case ApiConst.AUTH_ERROR:
                            case ApiConst.INVALID_PHONE_NUMBER:
                            case ApiConst.INVALID_AUTH_CODE:
                            case ApiConst.TOO_OLD_AUTH_CODE:
                                if (!mAuthError)
                                {
                                    // The profile-edit activity is passed with this notification.
                                    // Its id is not kept, so a later success does not cancel it.
                                    NotificationProvider.sendNotification(mContext,
                                            mContext.getString(R.string.errorAuthNotification),
                                            mOrderId,
                                            EditProfileActivity.class);

                                    mAuthError = true;
                                    // mOrder is still null if this CheckThread has not yet had a
                                    // successful answer.
                                    if (mOrder != null)
                                        mOrder.setHasAuthError(true);
                                }
                                break;

                            default:
                                if (!mFatalError)
                                {
                                    ErrorActivity.ShowError(mContext,
                                            MessageProvider.getErrorText(mContext, errorCode, answer));
                                }
                                // Set on every fatal error, not only the first, so run stops
                                // reposting.
                                mFatalError = true;
                                break;
                        }
                        return true;
                    }
                });

            // Notifies the listener right after the request is issued as well as in onResult, so
            // each run reports at least once even when the request fails.
            sendInfo();
        }

        protected void sendInfo()
        {
            sendInfoToOrderInfoActivity();
        }

        private void sendInfoToOrderInfoActivity()
        {
            mOrderListener.onResult();
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. Every run and repost then happen on that thread.
     */
    public void startCheck(Context context, String orderId, ChangeOrderListener listener)
    {
        mOrderId = orderId;
        mHandler = new Handler();
        mOrderListener = listener;
        mContext = context;

        restartCheck();
    }

    /**
     * Also resumes polling after stopCheck or a fatal error. Removing every queued callback first
     * keeps a single chain; without it, a second CheckThread would poll alongside the first.
     */
    public void restartCheck()
    {
        mForceStop = false;

        if (mHandler == null)
            mHandler = new Handler();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new CheckThread());
    }

    /**
     * Only sets the flag. A post already queued still runs but returns at once, and nothing polls
     * again until restartCheck.
     */
    public void stopCheck()
    {
        mForceStop = true;
    }
}
