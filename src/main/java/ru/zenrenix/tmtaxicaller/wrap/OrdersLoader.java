/*
 * Loads the client's orders in work with the stored auth token, puts each into OrderList and keeps
 * the array and result code for callers. load starts a request and marks a load as running. Its
 * callback hands the result to finishLoad, which clears the flag and tells the listener parked by
 * getResult. getResult answers at once when no load is running. The fields are read and written
 * under the instance lock, and listeners are called outside it.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;

/**
 * Loads the client's orders in work into OrderList. getResult tells the listener when the last
 * load ends, or at once when it has ended.
 */
public class OrdersLoader {
    private static OrdersLoader mInstance;

    private final Context mContext;
    private Order[] mOrders = new Order[0];
    private boolean mLoading = false;
    private int mError = 0;
    private FinishLoad mListener;

    public interface FinishLoad {
        void onSuccessfull();

        void onError(int error);
    }

    private OrdersLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized OrdersLoader instance(Context context) {
        if (mInstance == null)
            mInstance = new OrdersLoader(context);
        return mInstance;
    }

    public synchronized void load() {
        mLoading = true;
        // A listener parked before this load is dropped, so only one set through getResult after
        // this call is told.
        mListener = null;
        ApiCaller.getExistingOrders(mContext, new SettingsProvider(mContext).getAuthToken(), new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                JSONArray items = ApiWrapper.getData(json).optJSONArray(ApiConst.ORDERS_ARRAY);
                // When the call fails or the array is missing the result is an empty array, but
                // the code is still kept as the error that report passes on.
                Order[] orders = new Order[code == 0 && items != null ? items.length() : 0];
                for (int i = 0; i < orders.length; i++) {
                    orders[i] = ApiWrapper.orderFromJSON(mContext, items.optJSONObject(i));
                    OrderList.put(orders[i]);
                }
                finishLoad(code, orders);
            }
        });
    }

    private void finishLoad(int code, Order[] orders) {
        FinishLoad listener;
        synchronized (this) {
            mOrders = orders;
            mError = code;
            mLoading = false;
            listener = mListener;
            mListener = null;
        }
        // The listener is called after the lock is released, so it can call getOrders or getResult
        // without waiting on this object.
        if (listener != null)
            report(listener);
    }

    public void getResult(FinishLoad listener) {
        synchronized (this) {
            if (mLoading) {
                mListener = listener;
                return;
            }
        }
        report(listener);
    }

    private void report(FinishLoad listener) {
        if (mError == 0)
            listener.onSuccessfull();
        else
            listener.onError(mError);
    }

    public synchronized Order[] getOrders() {
        return mOrders;
    }
}
