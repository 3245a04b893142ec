/*
 * Runs app start-up. loadAllSystems first resolves the current service through ServiceListProvider
 * and only then calls loadCurrentSystem. That method sends the locale's language to the web
 * platform and loads Customization; after a successful load it may refresh several caches, queues
 * a cards request, and then checks service status, required app version and the stored auth token
 * in that order. Each run reports at most one outcome through LoadListener. For a user with a
 * token, success is held back until push registration calls ContinueProcess.onContinue.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.api.payment.CardsRequestCache;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.BalanceCache;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.NewsProvider;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class ToolsLoader {
    /**
     * Outcome callbacks; loadCurrentSystem calls at most one of them per run and calls none when
     * the listener is null.
     */
    public interface LoadListener {
        void onSuccess();
        void onError(ServiceListProvider.ErrorType errorType);
        void onServiceDisabled(Customization.ServiceStatus serviceStatus);
        void onDeprecatedVersion();
    }

    /**
     * The listener must be non-null here, because a service-resolution error is passed to it
     * without a null check.
     */
    public static void loadAllSystems(final TaxiCallerActivity context, boolean possibleFromCache, final LoadListener loadListener) {
        ServiceListProvider.instance().getCurrentService(context, new ServiceListProvider.ProgramKeyListener() {
            @Override
            public void onSuccess(String programKey) {
                // The program key is not used here; loading simply goes on with the current
                // system.
                loadCurrentSystem(context, loadListener);
            }

            @Override
            public void onError(ServiceListProvider.ErrorType errorType) {
                loadListener.onError(errorType);
            }
        }, possibleFromCache);
    }

    public static void loadCurrentSystem(final TaxiCallerActivity context, final LoadListener loadListener) {
        // Caches and providers get the application context, while the activity itself is used only
        // for push registration and the version and token checks.
        final Context appContext = context.getApplicationContext();

        TimeUtils.init(appContext);

        SettingsProvider settingsProvider = new SettingsProvider(appContext);
        Locale locale = settingsProvider.getCurrentLocale();
        // Both callbacks are empty, so the language request neither blocks nor fails start-up, and
        // nothing waits for it before Customization.load runs.
        WebPlatformApi.setLanguage(appContext, locale.getLanguage(), new WebPlatformApi.SimpleResultListener() {
            @Override
            public void onResult(int responseCode) {

            }

            @Override
            public void onError() {

            }
        });

        Customization.load(appContext, new Customization.LoadListener() {
            @Override
            public void onSuccess(boolean configLoaded) {
                // The cache refreshes below run only when configLoaded is false; a true value goes
                // straight to the cards request.
                if (!configLoaded) {
                    OfficeInfoCache.instance(appContext).refresh();
                    NewsProvider.instance(appContext).refresh();
                    CrewCache.instance(appContext).refresh();
                    LocalDb.checkLoad(appContext);
                    BalanceCache.instantiate(appContext);
                }

                // This request is queued on every successful customization load, whatever the flag
                // was.
                CardsRequestCache.cacheRequest(PaymentGateServiceWrapper.instance().getCards());

                Customization.ServiceStatus status = Customization.getServiceStatus();

                // Checks stop at the first failure: with status OK, a required version of 20 and
                // an installed version of 18, onDeprecatedVersion is called and the token is never
                // checked.
                if (status == Customization.ServiceStatus.OK) {
                    if (isAppVersionActual(context)) {
                        if (hasAuthToken(context)) {
                            // Success is reported only when the activity calls onContinue.
                            context.registerPushNotifications(new ContinueProcess() {
                                @Override
                                public void onContinue() {
                                    if (loadListener != null) {
                                        loadListener.onSuccess();
                                    }
                                }
                            });
                        } else if (loadListener != null) {
                            loadListener.onSuccess();
                        }
                    } else if (loadListener != null) {
                        loadListener.onDeprecatedVersion();
                    }
                } else if (loadListener!=null) {
                    loadListener.onServiceDisabled(status);
                }
            }

            @Override
            public void onError() {
                if (loadListener != null) {
                    // Every customization failure is reported as ConnectionError, whatever its
                    // cause.
                    loadListener.onError(ServiceListProvider.ErrorType.ConnectionError);
                }
            }
        });
    }

    /**
     * A token that StringUtils.isEmpty treats as empty counts as no token, so push registration is
     * skipped.
     */
    private static boolean hasAuthToken(Context context){
        SettingsProvider settingsProvider = new SettingsProvider(context);
        return !StringUtils.isEmpty(settingsProvider.getAuthToken());
    }

    /**
     * If the package lookup fails, appVersion falls back to the required version, so the check
     * passes.
     */
    private static boolean isAppVersionActual(Context context){
        int requiredVersion = Customization.getRequiredAppVersion();

        int appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = requiredVersion;
            e.printStackTrace();
        }

        // Required 20 and installed 20 gives true; installed 19 gives false.
        return appVersion >= requiredVersion;
    }

    /**
     * Passed to registerPushNotifications; onContinue lets the load finish with onSuccess.
     */
    public interface ContinueProcess {
        void onContinue();
    }
}
