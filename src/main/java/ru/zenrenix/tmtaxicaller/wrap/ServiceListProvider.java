package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * The taxi services of the app's group and their cities, from the server's group list. Picks
 * the service whose program key goes with every request: the only one, the one chosen before,
 * or the one the user chooses (city first when there are several, then a service of that city).
 * The choice is kept in the settings.
 */
public class ServiceListProvider {
    /**
     * Replaced whole by initializeTaxiService; the old instance's waiting listener is then never
     * answered.
     */
    private static volatile ServiceListProvider mInstance;

    private final Context mContext;
    private final SettingsProvider mSettings;
    /**
     * Both lists are only replaced whole by readServices, never changed in place, so readers on
     * other threads see a complete list.
     */
    private volatile List<ServiceInfo> mServices = new ArrayList<>();
    private volatile List<CityInfo> mCities = new ArrayList<>();
    /**
     * One choice at a time: a new getCurrentService replaces these, and finishSelection or
     * failSelection clears them.
     */
    private TaxiCallerActivity mActivity;
    private ProgramKeyListener mListener;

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
        private final String mKey;
        private final String mName;
        private final List<String> mCities = new ArrayList<>();
        private Bitmap mIcon;
        private LoadIconListener mListener;

        /**
         * A missing key becomes an empty string. The icon starts decoding as soon as the object is
         * built.
         */
        ServiceInfo(JSONObject json) {
            mKey = json.optString("key");
            mName = json.optString(ApiConst.NAME_FIELD);
            JSONArray cities = json.optJSONArray("cities");
            for (int i = 0; cities != null && i < cities.length(); i++)
                mCities.add(cities.optString(i));
            loadIcon(json.optString("icon"));
        }

        /**
         * The icon (a base64 image) is decoded on a worker thread; a listener waiting for it is
         * told under the same lock that ListActivity checks the icon with.
         */
        private void loadIcon(final String icon) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    byte[] bytes = Base64.decode(icon, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    synchronized (ServiceInfo.this) {
                        mIcon = bitmap;
                        // Told only for a non-null bitmap. A listener set after the decode is
                        // never told, so check getIcon after setListener.
                        if (mListener != null && bitmap != null)
                            mListener.onLoad();
                    }
                }
            });
        }

        public String getKey() {
            return mKey;
        }

        public String getName() {
            return mName;
        }

        /**
         * The internal list itself; callers must not change it.
         */
        public List<String> getCitiesForShow() {
            return mCities;
        }

        public synchronized Bitmap getIcon() {
            return mIcon;
        }

        public synchronized void setListener(LoadIconListener listener) {
            mListener = listener;
        }

        /**
         * Equal by key alone, whatever the names or cities.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof ServiceInfo && mKey.equals(((ServiceInfo) other).mKey);
        }

        @Override
        public int hashCode() {
            return mKey.hashCode();
        }
    }

    public static class CityInfo {
        private final String mName;
        private final double mMinLatitude, mMaxLatitude, mMinLongitude, mMaxLongitude;

        CityInfo(JSONObject json) {
            mName = json.optString(ApiConst.NAME_FIELD);
            // Missing bounds default to 0, so a city with none of them contains only the point 0,
            // 0.
            mMinLatitude = json.optDouble("min_lat", 0);
            mMaxLatitude = json.optDouble("max_lat", 0);
            mMinLongitude = json.optDouble("min_lon", 0);
            mMaxLongitude = json.optDouble("max_lon", 0);
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return mName;
        }

        /**
         * Bounds are inclusive and do not wrap: with min_lon 170 and max_lon -170, no longitude
         * matches.
         */
        public boolean isWithin(double latitude, double longitude) {
            return latitude >= mMinLatitude && latitude <= mMaxLatitude
                    && longitude >= mMinLongitude && longitude <= mMaxLongitude;
        }
    }

    private ServiceListProvider(Context context) {
        mContext = context;
        mSettings = new SettingsProvider(context);
    }

    public static ServiceListProvider instance() {
        if (mInstance == null)
            initializeTaxiService(TaxiCallerApplication.getContext());
        return mInstance;
    }

    /**
     * Starts over: the group list is loaded again by the next getCurrentService.
     */
    public static void initializeTaxiService(Context context) {
        mInstance = new ServiceListProvider(context.getApplicationContext());
    }

    public static void initializeTaxiServiceIfNeeded(Context context) {
        if (mInstance == null)
            initializeTaxiService(context);
    }

    /**
     * The key of the chosen service; empty before a choice.
     */
    public String getLastProgramKey() {
        return mSettings.getLastProgramKey();
    }

    /**
     * Loads the group list and settles on a service; the listener gets its key. With
     * possibleFromCache the service chosen before is kept, also when the list cannot be loaded.
     */
    public void getCurrentService(TaxiCallerActivity activity, ProgramKeyListener listener, final boolean possibleFromCache) {
        mActivity = activity;
        mListener = listener;
        WebPlatformApi.getVirtualServiceList(mContext, mContext.getString(R.string.group_key),
                mContext.getResources().getInteger(R.integer.check_connection_timeout), new ApiCaller.ResultListener() {
                    @Override
                    public void onResult(int code, JSONObject json) {
                        // get_group answers with the HTTP status, not with a code of the answer.
                        if (code == HttpURLConnection.HTTP_OK)
                            readServices(ApiWrapper.getData(json));
                        // Order matters. A single service is taken at once, even with
                        // possibleFromCache. Otherwise the cached key is kept if it is in the
                        // list, or if the call failed and a key exists. Then failure or an empty
                        // list is an error, several cities go to the city list first, and the rest
                        // to the service list. After a failed call, mServices still holds this
                        // instance's previous list.
                        if (code == HttpURLConnection.HTTP_OK && mServices.size() == 1)
                            setSelectedService(mServices.get(0).getKey(), mServices.get(0).getName());
                        else if (possibleFromCache && (getSelectedService() != null
                                || code != HttpURLConnection.HTTP_OK && !StringUtils.isEmpty(getLastProgramKey())))
                            finishSelection(getLastProgramKey());
                        else if (code != HttpURLConnection.HTTP_OK || mServices.isEmpty())
                            failSelection();
                        else if (canSelectCity())
                            selectCity();
                        else
                            selectServices(mServices);
                    }
                });
    }

    /**
     * Missing arrays give empty lists. The new lists are built first and then swapped in.
     */
    private void readServices(JSONObject data) {
        List<ServiceInfo> services = new ArrayList<>();
        JSONArray items = data.optJSONArray("services");
        for (int i = 0; items != null && i < items.length(); i++)
            services.add(new ServiceInfo(items.optJSONObject(i)));
        List<CityInfo> cities = new ArrayList<>();
        items = data.optJSONArray("cities");
        for (int i = 0; items != null && i < items.length(); i++)
            cities.add(new CityInfo(items.optJSONObject(i)));
        mServices = services;
        mCities = cities;
    }

    public List<String> getCityNames() {
        List<String> result = new ArrayList<>();
        for (CityInfo city : mCities)
            result.add(city.getName());
        return result;
    }

    public boolean canSelectService() {
        return mServices.size() > 1;
    }

    /**
     * With one city or none, the city step is skipped.
     */
    public boolean canSelectCity() {
        return mCities.size() > 1;
    }

    /**
     * The city chosen in the list: its only service is taken, or its services are offered.
     */
    public void onSelectCity(String cityName) {
        // The city is kept even if no service lists it. The service list offered is then empty.
        mSettings.setSelectedCity(cityName);
        List<ServiceInfo> services = new ArrayList<>();
        for (ServiceInfo service : mServices) {
            if (service.getCitiesForShow().contains(cityName))
                services.add(service);
        }
        if (services.size() == 1)
            setSelectedService(services.get(0).getKey(), services.get(0).getName());
        else
            selectServices(services);
    }

    /**
     * The service chosen: its key and name are kept (and its first city when the city chosen is
     * not one of its own), and the waiting listener gets the key.
     */
    public void setSelectedService(String key, String name) {
        // The key is stored before getSelectedService, which looks the service up by the kept key.
        mSettings.setLastProgramKey(key);
        mSettings.setLastServiceName(name);
        ServiceInfo service = getSelectedService();
        // A service without cities leaves the kept city as it is.
        if (service != null && !service.getCitiesForShow().isEmpty()
                && !service.getCitiesForShow().contains(getSelectedCity()))
            mSettings.setSelectedCity(service.getCitiesForShow().get(0));
        finishSelection(key);
    }

    /**
     * Offers the city list again while a choice is being made.
     */
    public void selectCity() {
        // Null once a choice has finished or failed; nothing is shown then.
        final TaxiCallerActivity activity = mActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListActivity.selectCities(activity, mCities);
                }
            });
        }
    }

    private void selectServices(final List<ServiceInfo> services) {
        final TaxiCallerActivity activity = mActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListActivity.selectServices(activity, services);
                }
            });
        }
    }

    /**
     * The listener is cleared before the call, so each choice is answered once and later calls do
     * nothing.
     */
    private void finishSelection(String programKey) {
        ProgramKeyListener listener = mListener;
        mListener = null;
        mActivity = null;
        if (listener != null)
            listener.onSuccess(programKey);
    }

    private void failSelection() {
        ProgramKeyListener listener = mListener;
        mListener = null;
        mActivity = null;
        if (listener != null)
            listener.onError(ErrorType.ConnectionError);
    }

    /**
     * Null when the kept key is not in the loaded list, including before any list has loaded.
     */
    public ServiceInfo getSelectedService() {
        for (ServiceInfo service : mServices) {
            if (service.getKey().equals(getLastProgramKey()))
                return service;
        }
        return null;
    }

    public String getSelectedCity() {
        return mSettings.getSelectedCity();
    }
}
