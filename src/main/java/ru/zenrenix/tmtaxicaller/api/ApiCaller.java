/*
 * Builds request URLs for a taxi-ordering backend and for public Yandex and 2GIS geocoding
 * services, then runs each request in the background and reports the JSON reply with a result code
 * to a ResultListener. Each public static method fills a URL template, often with the cached
 * service path. It then wraps the URL in an HttpGetApiTask, HttpPostApiTask or
 * HttpExternalGetApiTask and calls execute. On a shared two-thread pool the task runs
 * onPreExecute, the HttpUtils call and onPostExecute, posting any wait-dialog show and dismiss to
 * the activity's UI thread. Server address, port and API version come from resources once and stay
 * cached in static fields, unless testInit sets them first.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.app.DialogFragment;
import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.WaitDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.WaitForOrdersDialog;
import ru.zenrenix.tmtaxicaller.wrap.AppIdProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * All members are static, so the only shared state is the cached service location here and the
 * task pool in ApiTask.
 */
public class ApiCaller {

    /**
     * Filled with host then port; the API path is appended right after, so this template supplies
     * the slash between them.
     */
    private static final String BASE_URL_FORMAT = "https://%1$s:%2$s/";
    private static final String API_PATH_FORMAT = "taxi_caller_api/%s";

    /**
     * The 2GIS templates take search text already URL-encoded by the caller and the key last; page
     * is fixed at 1, so only the first page_size results return.
     */
    private static final String DGIS_FORWARD_GEO_SEARCH_URI = "https://catalog.api.2gis.ru/2.0/geo/search?q=%1$s&region_id=%2$d&fields=items.address,items.adm_div,items.geometry.selection&page=1&page_size=%3$d&format=json&key=%4$s";
    /**
     * Takes longitude first, then latitude, then radius; with Locale.ENGLISH and %f, a radius of
     * 250.0 becomes 250.000000 and coordinates use dots.
     */
    private static final String DGIS_REVERSE_GEO_SEARCH_URI = "https://catalog.api.2gis.ru/2.0/geo/search?point=%1$f,%2$f&radius=%3$f&fields=items.address,items.adm_div,items.geometry.selection&type=attraction,building,poi,street,gate,parking&page=1&page_size=1&format=json&key=%4$s";
    private static final String DGIS_FORWARD_COMPANY_SEARCH_URI = "https://catalog.api.2gis.ru/2.0/catalog/branch/search?q=%1$s&region_id=%2$s&fields=items.address,items.adm_div,items.point&page=1&page_size=%3$d&key=%4$s";
    private static final String DGIS_FORWARD_TRANSPORT_SEARCH_URI = "https://catalog.api.2gis.ru/2.0/transport/station/search?q=%1$s&region_id=%2$s&page=1&page_size=%3$d&key=%4$s";

    /**
     * Each doubled percent sign formats to a literal %2C, the encoded comma between two numbers;
     * longitude precedes latitude in both ll and spn.
     */
    private static final String YANDEX_REVERSE_GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%1$s&ll=%2$f%%2C%3$f&spn=%4$f%%2C%5$f&rspn=1&format=json";
    private static final String YANDEX_FORWARD_GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%1$f%%2C%2$f&format=json";
    private static final String YANDEX_SPRAV_SEARCH_URI = "https://search-maps.yandex.ru/v1/?text=%1$s&ll=%2$f%%2C%3$f&spn=%4$f%%2C%5$f&rspn=1&results=%6$d&lang=%7$s&apikey=%8$s";

    /**
     * Backend templates take the full service path as their first argument, so each endpoint URL
     * is base URL, API path, a slash and the endpoint name.
     */
    private static final String ZENRENIX_FORWARD_GEO_CODE_URI = "%1$s/get_addresses_in_radius";
    private static final String ZENRENIX_REVERSE_GEO_CODE_URI = "%1$s/get_addresses_like?get_streets=%2$s&get_points=%3$s&get_houses=%4$s&street=%5$s&max_addresses_count=%6$d";
    private static final String ZENRENIX_REVERSE_GEO_CODE_WITH_OPTIONAL_PARAMETERS_URI = "%1$s/get_addresses_like?get_streets=%2$s&get_points=%3$s&get_houses=%4$s&street=%5$s&house=%6$s&city=%7$s&max_addresses_count=%8$d";

    private static final String ABOUT_OFFICE_URI = "%1$s/get_taxi_info";
    private static final String CHECK_AUTH_URI = "%1$s/check_auth?phone=%2$s";
    /**
     * Query parameter names are arguments rather than fixed text; callers pass each name with its
     * encoded value.
     */
    private static final String START_AUTH_URI = "%1$s/start_auth?%2$s=%3$s&%4$s=%5$s";
    private static final String FAST_AUTH_URI = "%1$s/fast_auth?%2$s=%3$s&%4$s=%5$s";
    private static final String FINISH_AUTH_URI = "%1$s/finish_auth?%2$s=%3$s&%4$s=%5$s";
    private static final String GET_CREW_GROUPS_URI = "%1$s/get_crew_groups";
    private static final String GET_CREW_SERVICES_URI = "%1$s/get_requirements";
    private static final String CREATE_ORDER_URI = "%1$s/create_order";
    private static final String GET_ORDER_URI = "%1$s/get_order_state?%2$s=%3$s";
    private static final String GET_NEWS_VESRION_URI = "%1$s/get_news_version";
    private static final String GET_NEWS_URI = "%1$s/get_news";
    private static final String GET_EXSISTING_ORDERS_URI = "%1$s/get_my_orders";
    private static final String FEEDBACK_URI = "%1$s/feed_back";
    private static final String REJECT_ORDER_URI = "%1$s/cancel_order";
    private static final String OPTIMAL_CREWS_URI = "%1$s/get_optimal_crews";
    private static final String SELECT_CREW_URI = "%1$s/set_crew";
    private static final String GET_SERVER_TIME_URI = "%1$s/get_server_time";
    private static final String GET_OPTIONS_URI = "%1$s/get_options";
    private static final String ESTIMATE_COST_URI = "%1$s/calc_order_cost";
    private static final String GET_BALANCE_URI = "%1$s/get_client_info";
    private static final String SET_ORDER_PAYMENT_URI = "%1$s/set_order_payment_details";

    /**
     * Null means not yet loaded; the getters below fill these from resources on first use, or
     * testInit sets them up front.
     */
    private static String serviceAddress = null;
    private static String servicePort = null;
    private static String serviceApiVersion = null;

    /**
     * Called on the pool thread that ran the request, not the UI thread; json is null when the
     * request or parsing failed, and code is then ApiConst.NETWORK_ERROR.
     */
    public interface ResultListener {
        public void onResult(int code, JSONObject json);
    }

    /**
     * The name and phone are URL-encoded, so spaces, '&', '+' and any letters reach the server as
     * typed.
     */
    public static void startAuth(final Context context, String userName, String phoneNumber, ResultListener resultListener) {
        // Progress is requested, so a cancellable wait dialog covers the request when the context
        // is a TaxiCallerActivity.
        TmApiTask authTask = new ApiCaller.HttpGetApiTask(context, resultListener, true);
        authTask.execute(String.format(START_AUTH_URI, getServicePath(context), "name", encode(userName),
                "phone", encode(phoneNumber)));
    }

    /**
     * Same query shape as startAuth but sent to fast_auth; no token is attached, so mAuthToken
     * stays null.
     */
    public static void fastAuth(final Context context, String userName, String phoneNumber, ResultListener resultListener) {
        TmApiTask authTask = new ApiCaller.HttpGetApiTask(context, resultListener, true);
        authTask.execute(String.format(FAST_AUTH_URI, getServicePath(context), "name", encode(userName),
                "phone", encode(phoneNumber)));
    }

    /**
     * Sends the phone together with the confirmation code, both URL-encoded, and shows a wait
     * dialog.
     */
    public static void finishAuth(final Context context, String phoneNumber, String confirmationCode, ResultListener resultListener) {
        TmApiTask authTask = new ApiCaller.HttpGetApiTask(context, resultListener, true);
        authTask.execute(String.format(FINISH_AUTH_URI, getServicePath(context), "phone", encode(phoneNumber),
                "code", encode(confirmationCode)));
    }

    /**
     * Unlike the other auth calls, this one attaches the existing token and shows no dialog.
     */
    public static void checkAuth(final Context context, String phoneNumber, String authToken, ResultListener resultListener) {
        TmApiTask authTask = new ApiCaller.HttpGetApiTask(context, resultListener, false, authToken);
        authTask.execute(String.format(CHECK_AUTH_URI, getServicePath(context), encode(phoneNumber)));
    }

    public static void getCrewGroups(final Context context, ResultListener resultListener) {
        TmApiTask getCrewGroupsTask = new ApiCaller.HttpGetApiTask(context, resultListener, false);
        getCrewGroupsTask.execute(String.format(GET_CREW_GROUPS_URI, getServicePath(context)));
    }

    public static void getCrewServices(final Context context, ResultListener resultListener) {
        TmApiTask getCrewServicesTask = new ApiCaller.HttpGetApiTask(context, resultListener, false);
        getCrewServicesTask.execute(String.format(GET_CREW_SERVICES_URI, getServicePath(context)));
    }

    /**
     * The order JSON is the POST body, so the URL only names the endpoint.
     */
    public static void createOrder(final Context context, String authToken, JSONObject order, ResultListener resultListener) {
        TmApiTask createOrderTask = new ApiCaller.HttpPostApiTask(context, resultListener, false, authToken, order);
        createOrderTask.execute(String.format(CREATE_ORDER_URI, getServicePath(context)));
    }

    /**
     * This overload always shows progress; the next one lets the caller choose.
     */
    public static void getAvailableCrews(final Context context, String authToken, JSONObject order, ResultListener resultListener) {
        TmApiTask getAvailableCrewsTask = new ApiCaller.HttpPostApiTask(context, resultListener, true, authToken, order);
        getAvailableCrewsTask.execute(String.format(OPTIMAL_CREWS_URI, getServicePath(context)));
    }

    public static void getAvailableCrews(final Context context, String authToken, JSONObject order, ResultListener resultListener, boolean needProgress) {
        TmApiTask getAvailableCrewsTask = new ApiCaller.HttpPostApiTask(context, resultListener, needProgress, authToken, order);
        getAvailableCrewsTask.execute(String.format(OPTIMAL_CREWS_URI, getServicePath(context)));
    }

    public static void selectCrew(final Context context, String authToken, JSONObject data, ResultListener resultListener) {
        TmApiTask selectCrewTask = new ApiCaller.HttpPostApiTask(context, resultListener, true, authToken, data);
        selectCrewTask.execute(String.format(SELECT_CREW_URI, getServicePath(context)));
    }

    public static void estimateCost(final Context context, String authToken, JSONObject order, ResultListener resultListener) {
        TmApiTask estimateCostTask = new ApiCaller.HttpPostApiTask(context, resultListener, false, authToken, order);
        estimateCostTask.execute(String.format(ESTIMATE_COST_URI, getServicePath(context)));
    }

    public static void getExistingOrders(Context context, String authToken, ResultListener resultListener) {
        TmApiTask getExistingOrdersTask = new ApiCaller.HttpGetApiTask(context, resultListener, false, authToken);
        getExistingOrdersTask.execute(String.format(GET_EXSISTING_ORDERS_URI, getServicePath(context)));
    }

    /**
     * Builds the query as order_id followed by the id as given.
     */
    public static void getOrder(Context context, String orderId, String authToken, boolean needProgress, ResultListener resultListener) {
        TmApiTask getOrderTask = new ApiCaller.HttpGetApiTask(context, resultListener, needProgress, authToken);
        getOrderTask.execute(String.format(GET_ORDER_URI, getServicePath(context), "order_id", orderId));
    }

    public static void sendFeedback(Context context, String authToken, JSONObject rateData, ResultListener resultListener) {
        TmApiTask sendFeedbackTask = new ApiCaller.HttpPostApiTask(context, resultListener, true, authToken, rateData);
        sendFeedbackTask.execute(String.format(FEEDBACK_URI, getServicePath(context)));
    }

    public static void getOfficeInfo(Context context, boolean needProgress, ResultListener resultListener) {
        TmApiTask getOfficeInfoTask = new ApiCaller.HttpGetApiTask(context, resultListener, needProgress);
        getOfficeInfoTask.execute(String.format(ABOUT_OFFICE_URI, getServicePath(context)));
    }

    /**
     * Uses the caller's program key instead of the last one from ServiceListProvider, keeps the
     * dialog non-cancellable and applies the given timeout.
     */
    public static void getCustomOfficeInfo(Context context, String programKey, int timeout, ResultListener resultListener) {
        TmApiTask getOfficeInfoTask =
                new ApiCaller.HttpGetApiTask(context, resultListener, true, false, timeout, programKey);
        getOfficeInfoTask.execute(String.format(ABOUT_OFFICE_URI, getServicePath(context)));
    }

    public static void getNewsVersion(Context context, boolean needProgress, ResultListener resultListener) {
        TmApiTask getNewsVersionTask = new ApiCaller.HttpGetApiTask(context, resultListener, needProgress);
        getNewsVersionTask.execute(String.format(GET_NEWS_VESRION_URI, getServicePath(context)));
    }

    public static void getNews(Context context, boolean needProgress, ResultListener resultListener) {
        TmApiTask getNewsTask = new ApiCaller.HttpGetApiTask(context, resultListener, needProgress);
        getNewsTask.execute(String.format(GET_NEWS_URI, getServicePath(context)));
    }

    public static void rejectOrder(Context context, String authToken, JSONObject orderData, ResultListener resultListener) {
        TmApiTask rejectOrderTask = new ApiCaller.HttpPostApiTask(context, resultListener, true, authToken, orderData);
        rejectOrderTask.execute(String.format(REJECT_ORDER_URI, getServicePath(context)));
    }

    /**
     * searchData is encoded as the query text, and center and span go in longitude first: center
     * latitude 55.7, longitude 37.6 gives ll=37.600000%2C55.700000.
     */
    public static void reverseGeoCodeWithYandex(Context context, String searchData, double latitudeCenter, double longitudeCenter,
            double latitudeOffset, double longitudeOffset, ResultListener resultListener) throws UnsupportedEncodingException {
        HttpExternalGetApiTask geoCodeTask = new ApiCaller.HttpExternalGetApiTask(context, resultListener, false);
        // Locale.ENGLISH keeps the decimal separator a dot; in a locale such as Russian, %f would
        // write a comma and break the coordinate pair.
        geoCodeTask.execute(String.format(
                Locale.ENGLISH,
                YANDEX_REVERSE_GEO_CODE_URI,
                URLEncoder.encode(searchData, "UTF-8"),
                longitudeCenter,
                latitudeCenter,
                longitudeOffset,
                latitudeOffset));
    }

    /**
     * Text search around a longitude-first center and span, capped at maxCount results; lang and
     * apiKey are inserted without encoding.
     */
    public static void geocodeWithYandexSprav(Context context, String searchText,
                                         double latitudeCenter, double longitudeCenter,
                                         double latitudeOffset, double longitudeOffset,
                                         int maxCount, String lang, String apiKey,
                                         ApiCaller.ResultListener resultListener)
            throws UnsupportedEncodingException {
        HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, resultListener, false);
        geocodeTask.execute(
                String.format(Locale.ENGLISH, YANDEX_SPRAV_SEARCH_URI,
                        URLEncoder.encode(searchText,"UTF-8"),
                        longitudeCenter,
                        latitudeCenter,
                        longitudeOffset,
                        latitudeOffset,
                        maxCount,
                        lang,
                        apiKey));
    }

    /**
     * regionID and maxCount fill %d slots; the encoding exception from URLEncoder is declared
     * here, not wrapped as encode does.
     */
    public static void geocodeWith2GisGeoSearch(Context context, String searchText,
                                         int regionID, int maxCount, String apiKey, ResultListener resultListener)
            throws UnsupportedEncodingException {
        HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, resultListener, false);
        geocodeTask.execute(
                String.format(Locale.ENGLISH, DGIS_FORWARD_GEO_SEARCH_URI,
                        URLEncoder.encode(searchText,"UTF-8"),
                        regionID,
                        maxCount,
                        apiKey));
    }

    /**
     * Has no text to encode, so unlike its neighbours it declares no checked exception.
     */
    public static void reverseGeocodeWith2GisGeoSearch(Context context, double latitude, double longitude,
                                                double radiusMeters, String apiKey, ResultListener resultListener) {
        HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, resultListener, false);
        geocodeTask.execute(
                String.format(Locale.ENGLISH, DGIS_REVERSE_GEO_SEARCH_URI,
                        longitude,
                        latitude,
                        radiusMeters,
                        apiKey));
    }

    /**
     * Searches company branches; the template's %s slot for region_id prints the int as plain
     * decimal.
     */
    public static void geocodeWith2GisCompanySearch(Context context, String searchText,
                                         int regionID, int maxCount, String apiKey, ResultListener resultListener)
            throws UnsupportedEncodingException {
        HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, resultListener, false);
        geocodeTask.execute(
                String.format(Locale.ENGLISH, DGIS_FORWARD_COMPANY_SEARCH_URI,
                        URLEncoder.encode(searchText,"UTF-8"),
                        regionID,
                        maxCount,
                        apiKey));
    }

    /**
     * Searches transport stations with the same argument order as the company search.
     */
    public static void geocodeWith2GisTransportSearch(Context context, String searchText,
                                             int regionID, int maxCount, String apiKey, ResultListener resultListener)
            throws UnsupportedEncodingException {
        HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, resultListener, false);
        geocodeTask.execute(
                String.format(Locale.ENGLISH, DGIS_FORWARD_TRANSPORT_SEARCH_URI,
                        URLEncoder.encode(searchText,"UTF-8"),
                        regionID,
                        maxCount,
                        apiKey));
    }
    
    /**
     * Spells each flag as the lowercase word true or false in the query.
     */
    private static String toApiParam(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * street must not be null, because URLEncoder.encode throws on null; the request carries the
     * auth token and shows no dialog.
     */
    public static void reverseGeoCodeWithZenreNix(Context context, String authToken,
            boolean getStreets, boolean getPoints, boolean getHouses, String street, int maxAddressCount,
            ResultListener resultListener) throws UnsupportedEncodingException {
        TmApiTask geoCodeTask = new ApiCaller.HttpGetApiTask(context, resultListener, false, authToken);
        geoCodeTask.execute(String.format(
                ZENRENIX_REVERSE_GEO_CODE_URI,
                getServicePath(context),
                toApiParam(getStreets),
                toApiParam(getPoints),
                toApiParam(getHouses),
                URLEncoder.encode(street, "UTF-8"),
                maxAddressCount));
    }

    /**
     * house and city are optional: null becomes an empty value, so the query still carries house=
     * and city= with nothing after them.
     */
    public static void reverseGeoCodeWithZenreNix(Context context, String authToken,
            boolean getStreets, boolean getPoints, boolean getHouses, String street, String house,
            String city, int maxAddressCount, ResultListener resultListener)
                    throws UnsupportedEncodingException {
        TmApiTask geoCodeTask = new ApiCaller.HttpGetApiTask(context, resultListener, false, authToken);
        geoCodeTask.execute(String.format(
                ZENRENIX_REVERSE_GEO_CODE_WITH_OPTIONAL_PARAMETERS_URI,
                getServicePath(context),
                toApiParam(getStreets),
                toApiParam(getPoints),
                toApiParam(getHouses),
                URLEncoder.encode(street, "UTF-8"),
                house != null ? URLEncoder.encode(house, "UTF-8") : "",
                city != null ? URLEncoder.encode(city, "UTF-8") : "",
                maxAddressCount));
    }

    /**
     * Sends coordinates rather than text, longitude first with an encoded comma: latitude 55.7,
     * longitude 37.6 gives geocode=37.600000%2C55.700000.
     */
    public static void forwardGeoCodeWithYandex(Context context, double latitude, double longitude, ResultListener resultListener) {
        HttpExternalGetApiTask geoCodeTask = new ApiCaller.HttpExternalGetApiTask(context, resultListener, false);
        geoCodeTask.execute(String.format(
                Locale.ENGLISH,
                YANDEX_FORWARD_GEO_CODE_URI,
                longitude,
                latitude));
    }

    /**
     * The search parameters travel as the POST body, so the URL holds only the endpoint name.
     */
    public static void forwardGeoCodeWithZenreNix(Context context, String authToken, JSONObject geoCodeParams, ResultListener resultListener) {
        HttpPostApiTask geoCodeTask = new ApiCaller.HttpPostApiTask(context, resultListener, false, authToken, geoCodeParams);
        geoCodeTask.execute(String.format(ZENRENIX_FORWARD_GEO_CODE_URI, getServicePath(context)));
    }

    /**
     * Shortcut for a request with no dialog.
     */
    public static void getServerTime(final Context context, ResultListener resultListener) {
        getServerTime(context, resultListener, false);
    }

    public static void getServerTime(final Context context, ResultListener resultListener,
            boolean showProgress) {
        TmApiTask getServerTimeTask = new ApiCaller.HttpGetApiTask(context, resultListener, showProgress);
        getServerTimeTask.execute(String.format(GET_SERVER_TIME_URI, getServicePath(context)));
    }

    /**
     * Allows a non-cancellable dialog and a custom timeout; no auth token is sent.
     */
    public static void getServerTime(final Context context, ResultListener resultListener,
            boolean showProgress, boolean cancelable, int timeout) {
        TmApiTask getServerTimeTask = new ApiCaller.HttpGetApiTask(
                context, resultListener, showProgress, cancelable, timeout);
        getServerTimeTask.execute(String.format(GET_SERVER_TIME_URI, getServicePath(context)));
    }

    public static void getOptions(final Context context, ResultListener resultListener) {
        TmApiTask getOptionsTask = new ApiCaller.HttpGetApiTask(context, resultListener, false);
        getOptionsTask.execute(String.format(GET_OPTIONS_URI, getServicePath(context)));
    }

    /**
     * Hits the same get_options endpoint as getOptions, but with the connection-check timeout from
     * resources and no dialog.
     */
    public static void getCustomization(final Context context, ResultListener resultListener) {
        TmApiTask getCustomizationTask = new ApiCaller.HttpGetApiTask(
                context,
                resultListener,
                false,
                false,
                context.getResources().getInteger(R.integer.check_connection_timeout));
        getCustomizationTask.execute(String.format(GET_OPTIONS_URI, getServicePath(context)));
    }

    /**
     * The first call reads the string resource; later calls return the stored value, whatever
     * context they pass.
     */
    private static String getServiceAddress(Context context) {
        if (serviceAddress == null) {
            serviceAddress = context.getString(R.string.service_address);
        }
        return serviceAddress;
    }

    private static String getServicePort(Context context) {
        if (servicePort == null) {
            servicePort = context.getString(R.string.service_port);
        }
        return servicePort;
    }

    private static String getServiceApiVersion(Context context) {
        if (serviceApiVersion == null) {
            serviceApiVersion = context.getString(R.string.api_version);
        }
        return serviceApiVersion;
    }

    /**
     * Overwrites all three cached values from settings; because the getters load resources only
     * while a field is null, later requests use these, and a null setting falls back to the
     * resource.
     */
    public static void testInit(SettingsProvider settingsProvider) {
        serviceAddress = settingsProvider.getStringSetting("server_address");
        servicePort = settingsProvider.getStringSetting("server_port");
        serviceApiVersion = settingsProvider.getStringSetting("api_version");
    }

    /**
     * Address host and port 8089 give the https scheme, then host:8089 and a trailing slash.
     */
    private static String getServiceBaseUrl(Context context) {
        return String.format(
                BASE_URL_FORMAT,
                getServiceAddress(context),
                getServicePort(context));
    }

    /**
     * Version 1.0 gives taxi_caller_api/1.0 with no trailing slash, which each endpoint template
     * supplies.
     */
    private static String getServiceApiPath(Context context) {
        return String.format(API_PATH_FORMAT, getServiceApiVersion(context));
    }

    /**
     * Java guarantees UTF-8 support, so the checked exception is rethrown unchecked rather than
     * pushed onto callers. A space becomes +, & becomes %26 and + becomes %2B, so a phone written
     * +7900 is sent as %2B7900.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rebuilt for each request from the cached parts: host:8089 plus taxi_caller_api/1.0, to which
     * an endpoint template then appends /create_order or similar.
     */
    private static String getServicePath(Context context) {
        return getServiceBaseUrl(context) + getServiceApiPath(context);
    }

    /**
     * needRefresh is passed as the needProgress flag, so it only decides whether a wait dialog
     * shows.
     */
    public static void getBalanceInfo(Context context, String authToken, boolean needRefresh, ResultListener resultListener) {
        TmApiTask getBalanceTask = new HttpGetApiTask(context, resultListener, needRefresh, authToken);
        getBalanceTask.execute(String.format(GET_BALANCE_URI, getServicePath(context)));
    }

    public static void setOrderPayment(Context context, String authToken, JSONObject data, boolean needProgress, ResultListener listener) {
        TmApiTask setPaymentTask = new HttpPostApiTask(context, listener, needProgress, authToken, data);
        setPaymentTask.execute(String.format(SET_ORDER_PAYMENT_URI, getServicePath(context)));
    }

    /**
     * Template for one asynchronous request: execute stores the URL and submits the task to a
     * shared pool, and run then calls onPreExecute, doInBackground and onPostExecute in that order
     * on the pool thread. Subclasses supply the network call and the way the result reaches the
     * listener.
     */
    public static abstract class ApiTask<ApiData,
                                         ApiListener>
            implements Runnable {
        /**
         * A static field of a generic class exists once, so every task of every subclass shares
         * this pool of two threads; further requests wait in its queue. It is created on first
         * construction and never shut down.
         */
        private static ExecutorService mExecutorService = null;

        protected Context mContext;
        protected ApiListener mResultListener;
        /**
         * Boxed flag that onPreExecute and onPostExecute unbox, so it must not be null.
         */
        protected Boolean mNeedProgress;
        /**
         * Set only when the context is a TaxiCallerActivity; without it no dialog is shown even
         * when progress is requested.
         */
        protected TaxiCallerActivity mActivity = null;
        /**
         * Written on the UI thread by onPreExecute and read there by onPostExecute; stays null if
         * showing failed.
         */
        protected DialogFragment mProgressDialog;
        protected String mAuthToken = null;

        /**
         * Holds the URL given to execute; HttpPostApiTask hides it with its own mParam of another
         * type.
         */
        String mParam = null;
        protected boolean mIsProgressCancellable = true;
        /**
         * Passed to HttpUtils only by HttpGetApiTask; 0 unless a timeout constructor is used.
         */
        protected int mTimeout = 0;

        public ApiTask(Context context, ApiListener resultListener, Boolean needProgress) {
            this(context, resultListener, needProgress, true);
        }

        public ApiTask(Context context, ApiListener resultListener, Boolean needProgress, boolean isProgressCancellable) {
            this(context, resultListener, needProgress, isProgressCancellable, 0);
        }

        /**
         * All constructors end here; the pool is created the first time any task is built.
         */
        public ApiTask(Context context, ApiListener resultListener, Boolean needProgress, boolean isProgressCancellable, int timeout) {
            mIsProgressCancellable = isProgressCancellable;
            mContext = context;
            if (mContext instanceof TaxiCallerActivity) {
                mActivity = (TaxiCallerActivity)mContext;
            }
            mResultListener = resultListener;
            mNeedProgress = needProgress;
            if (mExecutorService == null) {
                synchronized (getClass()) {
                    if (mExecutorService == null) {
                        mExecutorService = Executors.newFixedThreadPool(2);
                    }
                }
            }
            mTimeout = timeout;
        }

        /**
         * Chains to the three-argument constructor, so tasks with a token get a cancellable dialog
         * and timeout 0.
         */
        public ApiTask(Context context, ApiListener resultListener, Boolean needProgress, String authToken) {
            this(context, resultListener, needProgress);
            mAuthToken = authToken;
        }

        /**
         * Posts dialog creation to the UI thread and returns at once, so the request may start
         * before the dialog appears. The dismissal in onPostExecute is posted to the same UI queue
         * later, so the show runs before the dismiss.
         */
        protected void onPreExecute() {
            if (mNeedProgress && mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // the existing orders screen uses a plain wait dialog
                            if (mContext instanceof ExistingOrdersActivity) {
                                mProgressDialog = new WaitDialog();
                            } else {
                                mProgressDialog = new WaitForOrdersDialog();
                            }
                            mProgressDialog.setCancelable(mIsProgressCancellable);
                            mProgressDialog.show(mActivity.getFragmentManager(), null);
                        }
                        catch (Exception ex) {
                            mProgressDialog = null;
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Any exception from the network call or JSON parsing is printed and turned into null,
         * which callResultListener then reports as ApiConst.NETWORK_ERROR.
         */
        protected ApiData doInBackground(String param) {
            ApiData data = null;
            try {
                data = internalDoInBackground(param);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return data;
        }

        protected abstract ApiData internalDoInBackground(String param) throws Exception;

        /**
         * Dismissal is posted to the UI thread, but the listener is called directly on this pool
         * thread, possibly before the dialog is gone.
         */
        protected void onPostExecute(final ApiData data) {
            if (mNeedProgress && mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            callResultListener(data);
        }

        protected abstract void callResultListener(final ApiData data);

        /**
         * Reads the integer field code from a backend reply; a null reply, or one without an
         * integer code, gives ApiConst.NETWORK_ERROR.
         */
        protected int getApiCode(JSONObject json) {
            int retCode = ApiConst.NETWORK_ERROR;
            try {
                if (json != null) {
                    retCode = json.getInt("code");
                }
            } catch (JSONException ex) {
            }
            return retCode;
        }

        /**
         * Stores the URL before submitting, so run reads it on the pool thread.
         */
        public void execute(String param) {
            mParam = param;
            mExecutorService.execute(this);
        }

        /**
         * Runs on a pool thread, not the UI thread, so the HTTP call here does not block the
         * interface.
         */
        public void run() {
            onPreExecute();
            ApiData data = doInBackground(mParam);
            onPostExecute(data);
        }
    }

    /**
     * Fixes the result type to JSON and the listener to ResultListener, so every request reports
     * through onResult with a code and the reply.
     */
    public static abstract class TmApiTask extends ApiTask<JSONObject, ResultListener> {

        public TmApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
            super(context, resultListener, needProgress);
        }

        public TmApiTask(Context context, ResultListener resultListener, Boolean needProgress, boolean isProgressCancellable, int timeout) {
            super(context, resultListener, needProgress, isProgressCancellable, timeout);
        }

        public TmApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken) {
            super(context, resultListener, needProgress, authToken);
        }

        /**
         * code comes from getApiCode, which HttpExternalGetApiTask overrides so external replies
         * are not searched for a code field.
         */
        protected void callResultListener(final JSONObject json) {
            mResultListener.onResult(getApiCode(json), json);
        }

        /**
         * Looked up for each request and handed to HttpUtils with the token and program key.
         */
        protected String getAppId() {
            return AppIdProvider.getAppId(mContext);
        }
    }

    /**
     * Backend GET; the program key is fixed when the task is built, whereas HttpPostApiTask reads
     * it when the request runs.
     */
    public static class HttpGetApiTask extends TmApiTask {
        private String mProgramKey;

        public HttpGetApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken) {
            super(context, resultListener, needProgress, authToken);
            setProgramKey();
        }

        public HttpGetApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
            super(context, resultListener, needProgress);
            setProgramKey();
        }

        public HttpGetApiTask(Context context, ResultListener resultListener, Boolean needProgress, boolean isProgressCancellable, int timeout) {
            super(context, resultListener, needProgress, isProgressCancellable, timeout);
            setProgramKey();
        }

        /**
         * The only constructor that skips ServiceListProvider and uses the key given.
         */
        public HttpGetApiTask(Context context, ResultListener resultListener, Boolean needProgress, boolean isProgressCancellable, int timeout, String programKey) {
            super(context, resultListener, needProgress, isProgressCancellable, timeout);
            mProgramKey = programKey;
        }

        private void setProgramKey() {
            mProgramKey = ServiceListProvider.instance().getLastProgramKey();
        }

        /**
         * Passes URL, token (null when none), program key, app id and timeout to
         * HttpUtils.callGet.
         */
        @Override
        protected JSONObject internalDoInBackground(String param) throws URISyntaxException, IOException, JSONException {
            return HttpUtils.callGet(param, mAuthToken, mProgramKey, getAppId(), mTimeout);
        }
    }

    /**
     * Backend POST; the JSON body lives in this mParam, which hides the URL field of the same name
     * in ApiTask, so the URL arrives only through the param argument.
     */
    public static class HttpPostApiTask extends TmApiTask {
        private JSONObject mParam;

        public HttpPostApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken, JSONObject param) {
            super(context, resultListener, needProgress, authToken);
            mParam = param;
        }

        /**
         * The program key is read on the pool thread at send time, so a key change between
         * building and running the task is picked up.
         */
        @Override
        protected JSONObject internalDoInBackground(String param) throws URISyntaxException, IOException, JSONException {
            return HttpUtils.callPost(param, mAuthToken, mParam,
                    ServiceListProvider.instance().getLastProgramKey(),
                    getAppId());
        }
    }

    /**
     * Calls public map services with a full URL and sends no token, program key or app id.
     */
    public static class HttpExternalGetApiTask extends TmApiTask {
        public HttpExternalGetApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
            super(context, resultListener, needProgress);
        }

        @Override
        protected JSONObject internalDoInBackground(String param) throws URISyntaxException, IOException, JSONException {
            return HttpUtils.callExternalGet(param);
        }

        /**
         * Any parsed reply counts as code 0 without looking for a code field; only a failed
         * request, giving null, reports ApiConst.NETWORK_ERROR.
         */
        @Override
        protected int getApiCode(JSONObject json) {
            return json == null ? ApiConst.NETWORK_ERROR : 0;
        }
    }
}
