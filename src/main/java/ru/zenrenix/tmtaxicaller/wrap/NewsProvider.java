/*
 * Keeps the cached news in step with the server in two chained calls. The first asks for the news
 * version. Only when that version differs from the kept one, or no news is kept, does the second
 * call fetch the list and store it with that version.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;

/**
 * Keeps the service's news in the settings; they are loaded again only when the server has a
 * newer version.
 */
public class NewsProvider {
    private static NewsProvider mInstance;

    private final Context mContext;

    private NewsProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized NewsProvider instance(Context context) {
        if (mInstance == null)
            mInstance = new NewsProvider(context);
        return mInstance;
    }

    public void refresh() {
        ApiCaller.getNewsVersion(mContext, false, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                final SettingsProvider settings = new SettingsProvider(mContext);
                final int version = ApiWrapper.getData(json).optInt(ApiConst.VERSION_FIELD, -1);
                // && binds before ||, so this returns when the version call failed, or when the
                // versions match and news is already kept. For example, kept 5 and server 5 skips
                // the load, while server 6 fetches the list.
                if (code != 0 || version == settings.getNewsVersion() && settings.getNews() != null)
                    return;
                ApiCaller.getNews(mContext, false, new ApiCaller.ResultListener() {
                    @Override
                    public void onResult(int code, JSONObject json) {
                        JSONArray news = ApiWrapper.getData(json).optJSONArray(ApiConst.NEWS_ARRAY);
                        if (code == 0 && news != null) {
                            settings.setNews(news);
                            // The version is stored only together with its news, so a failed news
                            // call leaves the old version and the next refresh tries again.
                            settings.setNewsVersion(version);
                        }
                    }
                });
            }
        });
    }
}
