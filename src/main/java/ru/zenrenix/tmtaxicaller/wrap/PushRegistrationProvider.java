/*
 * Makes sure the device is registered for push notifications. checkRegistration first checks
 * Google Play services; a resolvable problem is reported on the UI thread, with its dialog kept
 * for getGoogleServicesErrorDialog. Then it answers at once when a token is kept for the current
 * app version. Otherwise it gets a token on a pool thread, sends it to the push server and stores
 * token and version only on HTTP 200. clearPushRegistrationIfNeeded asks the server to drop the
 * kept token and empties it, so the next check registers again.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

import ru.zenrenix.tmtaxicaller.BuildConfig;
import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;

/**
 * Registers this device for order notifications: a push token from Google Play services, sent
 * to the push server and kept in the settings until the app version changes or the
 * registration is cleared.
 */
public class PushRegistrationProvider {
    /**
     * Passed to getErrorDialog as the request code of the resolution activity that the dialog
     * starts.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static PushRegistrationProvider mInstance;

    private final Context mContext;
    private Dialog mErrorDialog;

    public interface RegistrationListener {
        enum ErrorReason {
            DeviceNotSupported,
            IOError,
            ServerError,
            GoogleServiceWarning
        }

        void onSuccess();

        void onError(ErrorReason reason);
    }

    private PushRegistrationProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PushRegistrationProvider instance(Context context) {
        if (mInstance == null)
            mInstance = new PushRegistrationProvider(context);
        return mInstance;
    }

    public void checkRegistration(TaxiCallerActivity activity, final RegistrationListener listener) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(result)) {
                mErrorDialog = availability.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST);
                // The listener shows the dialog, so it is called on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(RegistrationListener.ErrorReason.GoogleServiceWarning);
                    }
                });
            } else {
                // A problem the user cannot resolve is reported directly on the caller's thread,
                // unlike the resolvable one.
                listener.onError(RegistrationListener.ErrorReason.DeviceNotSupported);
            }
            return;
        }

        final SettingsProvider settings = new SettingsProvider(mContext);
        // Both conditions are needed. An empty id means the device was never registered or the
        // registration was cleared, and a different version code means the app changed since the
        // token was sent.
        if (settings.getPushRegistrationId().length() != 0 && settings.getAppVersion() == BuildConfig.VERSION_CODE) {
            listener.onSuccess();
            return;
        }
        // Getting the token may wait for the network.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String token;
                JSONObject device = new JSONObject();
                try {
                    // getToken blocks until the token arrives or fails. A failure here ends the
                    // check with IOError before anything is sent, and the listener is then called
                    // on this pool thread.
                    token = InstanceID.getInstance(mContext).getToken(mContext.getString(R.string.push_sender_id),
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    device.put("device_id", token);
                    device.put("platform", "android");
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    listener.onError(RegistrationListener.ErrorReason.IOError);
                    return;
                }
                WebPlatformApi.registerPush(mContext, device, getTimeout(), new WebPlatformApi.SimpleResultListener() {
                    @Override
                    public void onResult(int code) {
                        // Only HTTP 200 counts as success, and the token and version are stored
                        // only then. Any other status or a failed request leaves the settings as
                        // they were, so the next check tries again.
                        if (code == HttpURLConnection.HTTP_OK) {
                            settings.setPushRegistrationId(token);
                            settings.setAppVersion(BuildConfig.VERSION_CODE);
                            listener.onSuccess();
                        } else {
                            listener.onError(RegistrationListener.ErrorReason.ServerError);
                        }
                    }

                    @Override
                    public void onError() {
                        listener.onError(RegistrationListener.ErrorReason.ServerError);
                    }
                });
            }
        });
    }

    /**
     * The dialog of the last Google Play services error the user can resolve; null if none.
     */
    public Dialog getGoogleServicesErrorDialog() {
        return mErrorDialog;
    }

    /**
     * Removes this device from the push server, when it is registered, and forgets the
     * registration, so the next check registers again.
     */
    public void clearPushRegistrationIfNeeded() {
        SettingsProvider settings = new SettingsProvider(mContext);
        String deviceId = settings.getPushRegistrationId();
        if (deviceId.length() == 0)
            return;
        // The result of the unregister call is not used. The kept id is emptied straight after the
        // call starts, whether or not the server removed the device.
        WebPlatformApi.unregisterPush(mContext, getTimeout(), deviceId, settings.getLastProgramKey(),
                new WebPlatformApi.SimpleResultListener() {
                    @Override
                    public void onResult(int code) {
                    }

                    @Override
                    public void onError() {
                    }
                });
        settings.setPushRegistrationId("");
    }

    private int getTimeout() {
        // The same connection-timeout resource bounds both the register and the unregister
        // requests.
        return mContext.getResources().getInteger(R.integer.check_connection_timeout);
    }
}
