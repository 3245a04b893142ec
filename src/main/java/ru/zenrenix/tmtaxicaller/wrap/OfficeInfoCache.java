package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;

/**
 * The office info of the service (name, phone, site, e-mail, note, tariffs, logo), kept in the
 * settings.
 */
public class OfficeInfoCache {
    private static OfficeInfoCache mInstance;

    private final Context mContext;

    private OfficeInfoCache(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized OfficeInfoCache instance(Context context) {
        if (mInstance == null)
            mInstance = new OfficeInfoCache(context);
        return mInstance;
    }

    /**
     * No listener: this only updates the settings.
     */
    public void refresh() {
        load(null);
    }

    /**
     * Answers from the settings, or from the server when asked to or when nothing is kept; when
     * the server fails, with what is kept (empty values when nothing is).
     */
    public void get(boolean forceRefresh, ApiWrapper.OfficeInfoListener listener) {
        JSONObject info = new SettingsProvider(mContext).getOfficeInfo();
        if (forceRefresh || info == null)
            load(listener);
        else
            answer(info, listener);
    }

    private void load(final ApiWrapper.OfficeInfoListener listener) {
        ApiCaller.getOfficeInfo(mContext, false, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                SettingsProvider settings = new SettingsProvider(mContext);
                // On a failed call the kept info stays, and the listener is still answered with
                // it.
                if (code == 0)
                    settings.setOfficeInfo(ApiWrapper.getData(json));
                if (listener != null) {
                    JSONObject info = settings.getOfficeInfo();
                    // With nothing kept, every field comes out as an empty string.
                    answer(info != null ? info : new JSONObject(), listener);
                }
            }
        });
    }

    private static void answer(JSONObject info, ApiWrapper.OfficeInfoListener listener) {
        // A missing or undecodable logo reaches the listener as a null bitmap, because
        // decodeByteArray returns null for data it cannot read.
        byte[] logo = Base64.decode(info.optString("logo"), Base64.DEFAULT);
        listener.onResult(info.optString(ApiConst.NAME_FIELD), info.optString(ApiConst.PHONE_FIELD),
                info.optString(ApiConst.SITE_FIELD), info.optString(ApiConst.EMAIL_FIELD), info.optString("note"),
                info.optString(ApiConst.RATES_FIELD), BitmapFactory.decodeByteArray(logo, 0, logo.length));
    }
}
