// Stand-in for the Yandex AppMetrica SDK (com.yandex.metrica): nothing is sent anywhere; the
// reported events are kept in memory so tests can read them.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YandexMetrica {

    private static final List<Event> mEvents = Collections.synchronizedList(new ArrayList<Event>());

    /** A missing key is refused with IllegalArgumentException, which the wrapper catches. */
    public static void activate(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty())
            throw new IllegalArgumentException("no API key");
    }

    /** Activity sessions are not tracked by this stand-in. */
    public static void enableActivityAutoTracking(Application application) {
    }

    /** The attributes are copied as they are at the time of the call. */
    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        mEvents.add(new Event(eventName, new HashMap<String, Object>(attributes)));
    }

    /** The events reported so far, oldest first. */
    public static List<Event> getReportedEvents() {
        return mEvents;
    }

    public static class Event {

        public final String name;
        public final Map<String, Object> attributes;

        Event(String name, Map<String, Object> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }
}
