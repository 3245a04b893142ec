package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.UUID;

/**
 * The id of this installation, sent with every request: made once and kept in the settings.
 */
public class AppIdProvider {
    /**
     * Synchronized so two first calls cannot each make and save a different id.
     */
    public static synchronized String getAppId(Context context) {
        SettingsProvider settings = new SettingsProvider(context);
        String appId = settings.getAppId();
        if (appId.length() == 0) {
            appId = UUID.randomUUID().toString();
            settings.setAppId(appId);
        }
        return appId;
    }
}
