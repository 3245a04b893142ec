/*
 * Sets up process-wide state when the app starts. It stores itself for static context lookup and
 * records the system locale. It then forces the locale chosen in SettingsProvider onto the
 * application's resources and, through lifecycle callbacks, onto each activity's resources, and
 * reapplies it on every configuration change. It also switches on metrics when the settings allow
 * it.
 */
package ru.zenrenix.tmtaxicaller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The application: gives static access to its context, keeps the system locale and puts the
 * chosen language on every screen, and holds the order handed between the order screens.
 */
public class TaxiCallerApplication extends Application {

    /**
     * Set in onCreate; getContext returns null if called before the application object is created.
     */
    private static TaxiCallerApplication mInstance;

    private Locale mSystemLocale;

    public Order mCurrentOrder;

    public static Context getContext() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Read before applyLocale runs, because afterwards the configuration holds the chosen
        // locale rather than the system one.
        mSystemLocale = getResources().getConfiguration().locale;
        applyLocale(getResources());

        // Each screen gets the chosen language before it inflates its views.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                applyLocale(activity.getResources());
            }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });

        SettingsProvider settings = new SettingsProvider(this);
        if (settings.getUseYandexMetrica()) {
            YandexMetricaWrapper.activate(this, settings.getYandexMetricaKey());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The system hands over its own locale here and resets the resources to it, so the chosen
        // locale is put back right after.
        mSystemLocale = newConfig.locale;
        applyLocale(getResources());
    }

    public Locale getSystemLocale() {
        return mSystemLocale;
    }

    @SuppressWarnings("deprecation")
    private void applyLocale(Resources resources) {
        Locale locale = new SettingsProvider(this).getCurrentLocale();
        // Also changes Locale.getDefault, which the address search uses for lower-casing.
        Locale.setDefault(locale);
        // Works on a copy so the live configuration only changes through updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
