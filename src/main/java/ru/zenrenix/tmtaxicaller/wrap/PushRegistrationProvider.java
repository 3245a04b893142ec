// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.wrap;

import android.app.Dialog;
import android.content.Context;

import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;

public class PushRegistrationProvider {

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

    public static PushRegistrationProvider instance(Context context) {
        return null;
    }

    public void checkRegistration(TaxiCallerActivity activity, RegistrationListener listener) {
    }

    public Dialog getGoogleServicesErrorDialog() {
        return null;
    }

    public void clearPushRegistrationIfNeeded() {
    }
}
