// Stand-in for the Yandex AppMetrica SDK (com.yandex.metrica): nothing is sent anywhere; the
// reported events are written to the log.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class YandexMetrica {

    /** A missing key is refused with IllegalArgumentException, which the wrapper catches. */
    public static void activate(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty())
            throw new IllegalArgumentException("no API key");
    }

    /** Activity sessions are not tracked by this stand-in. */
    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i("YandexMetrica", eventName + " " + attributes);
    }
}
