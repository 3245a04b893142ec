// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;

public class ServiceListProvider {

    public interface ProgramKeyListener {
        void onSuccess(String programKey);

        void onError(ErrorType errorType);
    }

    public enum ErrorType {
        ConnectionError
    }

    public interface LoadIconListener {
        void onLoad();
    }

    public static class ServiceInfo {
        public String getKey() {
            return null;
        }

        public String getName() {
            return null;
        }

        public List<String> getCitiesForShow() {
            return null;
        }

        public Bitmap getIcon() {
            return null;
        }

        public void setListener(LoadIconListener listener) {
        }
    }

    public static class CityInfo {
        public String getName() {
            return null;
        }

        public boolean isWithin(double latitude, double longitude) {
            return false;
        }
    }

    public static ServiceListProvider instance() {
        return null;
    }

    public static void initializeTaxiService(Context context) {
    }

    public static void initializeTaxiServiceIfNeeded(Context context) {
    }

    public String getLastProgramKey() {
        return null;
    }

    public void getCurrentService(TaxiCallerActivity activity, ProgramKeyListener listener, boolean possibleFromCache) {
    }

    public List<String> getCityNames() {
        return null;
    }

    public boolean canSelectService() {
        return false;
    }

    public boolean canSelectCity() {
        return false;
    }

    public void onSelectCity(String cityName) {
    }

    public void setSelectedService(String key, String name) {
    }

    public void selectCity() {
    }

    public ServiceInfo getSelectedService() {
        return null;
    }

    public String getSelectedCity() {
        return null;
    }
}
