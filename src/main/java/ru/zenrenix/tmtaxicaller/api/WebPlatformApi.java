/*
 * Issues asynchronous HTTPS calls to a push-registration server and to a service backend. Each
 * call is wrapped in an ApiCaller.ApiTask subclass that runs a static callPost, callGet or
 * callDelete in the background and hands the outcome to a listener. Every task reads the auth
 * token, last program key and app id when it is constructed, and these feed the standard request
 * headers. Push calls use a client whose trust comes from bundled certificates or the system
 * store, chosen by a resource flag; option and service-list calls get their client from HttpUtils.
 * Hosts, ports and the API version come from resources and are filled into format-string URIs.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.wrap.AppIdProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class WebPlatformApi {
    /**
     * Positional placeholders are host (1) and port (2), plus a third, which is the device id or
     * the API version, in the templates that have one.
     */
    private static final String REGISTER_PUSH_URI = "https://%1$s:%2$s/api/v1/device_info";
    private static final String UNREGISTER_PUSH_URI = "https://%1$s:%2$s/api/v1/device_info/%3$s";
    private static final String SET_OPTIONS_URI = "https://%1$s:%2$s/taxi_caller_api/%3$s/options";
    /**
     * Header name under which getVirtualServiceList sends the caller's service-list key.
     */
    private static final String SERVICE_LIST_KEY = "X-Group-Key";
    private static final String GET_SERVICE_LIST_URI = "https://%1$s:%2$s/taxi_caller_api/%3$s/get_group";

    /**
     * Blocks until the response arrives. The response is closed straight away because only the
     * status code is returned, so any response body is discarded. Network failures surface as
     * IOException to the calling task.
     */
    private static int callPost(String url, JSONObject data, String authToken, String programKey, String appId, int timeout, OkHttpClient client) throws URISyntaxException, IOException, JSONException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url);


        requestBuilder.headers(HttpUtils.standartHeaders(authToken, programKey, appId));

        RequestBody requestBody = RequestBody.create(HttpUtils.JSON, data.toString());
        requestBuilder.post(requestBody);

        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        response.close();
        return response.code();
    }

    /**
     * Extra headers are added after the standard ones, and addHeader appends, so a duplicate name
     * is sent twice rather than replaced. On 200 the body must be a JSON object or JSONException
     * is thrown. Any other code yields a result whose data is null.
     */
    public static GetResult callGet(String url, String authToken, String programKey, String appId, Map<String, String> extraHeaders, int timeout, OkHttpClient client) throws URISyntaxException, IOException, JSONException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        requestBuilder.headers(HttpUtils.standartHeaders(authToken, programKey, appId));

        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }

        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        // Only non-OK responses are closed here. On 200, body().string() on the next line reads
        // the body out in full.
        if (response.code() != HttpURLConnection.HTTP_OK)
            response.close();
        return response.code() == HttpURLConnection.HTTP_OK ? new GetResult(response.code(), new JSONObject(response.body().string())) : new GetResult(response.code(), null);
    }

    /**
     * Works like callPost without a body and returns only the status code, closing the response
     * before reading the code.
     */
    public static Integer callDelete(String url, String authToken, String programKey, String appId, int timeout, OkHttpClient client) throws URISyntaxException, IOException, JSONException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        requestBuilder.headers(HttpUtils.standartHeaders(authToken, programKey, appId));
        requestBuilder.delete();
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        response.close();
        return response.code();
    }

    /**
     * Registration goes to the push host and port through buildHttpsClient, so it uses the
     * certificate-based trust set up below. The listener gets the HTTP status code or onError.
     */
    public static void registerPush(Context context, JSONObject data, int timeout, SimpleResultListener resultListener) {
        OkHttpClient client = buildHttpsClient(timeout);
        new PostPlatformApiTask(context, data, resultListener, timeout, client)
                .execute(String.format(REGISTER_PUSH_URI, context.getString(R.string.push_address), context.getString(R.string.push_port)));
    }

    public static void unregisterPush(Context context, int timeout, String deviceId, String programKey, SimpleResultListener resultListener) {
        OkHttpClient client = buildHttpsClient(timeout);
        DeletePlatformApiTask task = new DeletePlatformApiTask(context, resultListener, false, false, timeout, client);
        // Assigned after construction because the constructor's setup fills mProgramKey from
        // ServiceListProvider. Setting it earlier would be overwritten, so this key applies to
        // this request only.
        task.mProgramKey = programKey;
        task.execute(String.format(UNREGISTER_PUSH_URI, context.getString(R.string.push_address), context.getString(R.string.push_port), deviceId));
    }

    /**
     * The key travels in the X-Group-Key header. The listener receives the HTTP code with the
     * parsed JSON on 200, or a null body otherwise.
     */
    public static void getVirtualServiceList(Context context, String serviceListKey, int timeout, ApiCaller.ResultListener resultListener) {
        Map<String, String> headers = new HashMap<>();
        headers.put(SERVICE_LIST_KEY, serviceListKey);

        OkHttpClient client = new HttpUtils(timeout).getmOkHttpClient();
        new GetPlatformApiTask(context, headers, false, false, timeout, client, resultListener)
                .execute(String.format(GET_SERVICE_LIST_URI, context.getString(R.string.service_address), context.getString(R.string.service_port), context.getString(R.string.api_version)));
    }

    /**
     * Posts the options object to the service backend and reports only the status code.
     */
    public static void setOptions(Context context, JSONObject data, int timeout, SimpleResultListener resultListener) {
        OkHttpClient client = new HttpUtils(timeout).getmOkHttpClient();
        new PostPlatformApiTask(context, data, resultListener, timeout, client)
                .execute(String.format(SET_OPTIONS_URI, context.getString(R.string.service_address), context.getString(R.string.service_port), context.getString(R.string.api_version)));
    }

    /**
     * Example: locale "ru" yields the body {"options":{"language":"ru"}}. The timeout is the
     * check_connection_timeout integer resource.
     */
    public static void setLanguage(Context context, String locale, SimpleResultListener resultListener) {
        JSONObject languageJSON = getJSONObjectWithLocale(locale);
        setOptions(context, languageJSON, context.getResources().getInteger(R.integer.check_connection_timeout), resultListener);
    }

    private static JSONObject getJSONObjectWithLocale(String locale) {
        OptionsJSONBuilder optionsJSONBuilder = new OptionsJSONBuilder();
        optionsJSONBuilder.setLanguage(locale);
        return optionsJSONBuilder.build();
    }

    /**
     * Nests the chosen settings under an "options" key. Building with no language set returns an
     * empty JSON object.
     */
    private static class OptionsJSONBuilder {
        private final String LANGUAGE_PARAM = "language";
        private final String OPTIONS_PARAM = "options";

        JSONObject mOptions;
        private String mLocale;

        public OptionsJSONBuilder() {
            mOptions = new JSONObject();
        }

        public void setLanguage(String locale) {
            mLocale = locale;
        }

        public JSONObject build() {
            // The inner object is attached only when a locale was given.
            JSONObject object = new JSONObject();
            if (mLocale != null) {
                try {
                    object.put(LANGUAGE_PARAM, mLocale);
                    mOptions.put(OPTIONS_PARAM, object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // mOptions belongs to the builder, so calling build twice returns the same object with
            // the options entry replaced.
            return mOptions;
        }
    }

    /**
     * Pairs the status code with the parsed body; data is null for any non-200 code.
     */
    private static class GetResult {
        private int mCode;
        private JSONObject mData;

        public GetResult(int code, JSONObject data) {
            mCode = code;
            mData = data;
        }

        public int getCode() {
            return mCode;
        }

        public JSONObject getData() {
            return mData;
        }
    }

    /**
     * Carries the extra headers through to callGet and reports a code plus JSON to a two-argument
     * listener.
     */
    private static class GetPlatformApiTask extends PlatformApiTask<GetResult, ApiCaller.ResultListener> {
        private Map<String, String> mExtraHeaders;

        public GetPlatformApiTask(Context context, Map<String, String> extraHeaders, Boolean needProgress, boolean isProgressCancellable, int timeout, OkHttpClient client, ApiCaller.ResultListener resultListener) {
            super(context, needProgress, isProgressCancellable, timeout, resultListener);
            mExtraHeaders = extraHeaders;
            mClient = client;
        }

        @Override
        protected GetResult internalDoInBackground(String param)
                throws URISyntaxException, IOException, JSONException {
            return callGet(param, mAuthToken, mProgramKey, mAppId, mExtraHeaders, mTimeout, mClient);
        }

        @Override
        protected void callResultListener(GetResult result) {
            // A null result is reported as ApiConst.NETWORK_ERROR with no data, so the listener
            // handles HTTP responses and failures through one callback.
            if (result == null) {
                mResultListener.onResult(ApiConst.NETWORK_ERROR, null);
            } else {
                mResultListener.onResult(result.getCode(), result.getData());
            }
        }
    }

    /**
     * Uses the short constructor, so no progress indicator is shown.
     */
    private static class PostPlatformApiTask extends PlatformApiTask<Integer, SimpleResultListener> {
        private JSONObject mData;

        public PostPlatformApiTask(Context context, JSONObject data, SimpleResultListener resultListener, int timeout, OkHttpClient client) {
            super(context, timeout, resultListener);
            mData = data;
            mClient = client;
        }

        @Override
        protected Integer internalDoInBackground(String param)
                throws URISyntaxException, IOException, JSONException {
            return callPost(param, mData, mAuthToken, mProgramKey, mAppId, mTimeout, mClient);
        }

        @Override
        protected void callResultListener(Integer result) {
            // A null result goes to onError. Any status code, including non-2xx, goes to onResult.
            if (result == null) {
                mResultListener.onError();
            } else {
                mResultListener.onResult(result);
            }
        }
    }

    /**
     * Passes progress flags through to the base task; unregisterPush turns both off.
     */
    private static class DeletePlatformApiTask extends PlatformApiTask<Integer, SimpleResultListener> {
        public DeletePlatformApiTask(Context context, SimpleResultListener resultListener, Boolean needProgress, boolean isProgressCancellable, int timeout, OkHttpClient client) {
            super(context, needProgress, isProgressCancellable, timeout, resultListener);
            mClient = client;
        }

        @Override
        protected Integer internalDoInBackground(String param)
                throws Exception {
            return callDelete(param, mAuthToken, mProgramKey, mAppId, mTimeout, mClient);
        }

        @Override
        protected void callResultListener(Integer result) {
            if (result == null) {
                mResultListener.onError();
            } else {
                mResultListener.onResult(result);
            }
        }
    }

    /**
     * Adds program key, app id and client to the inherited ApiTask state. mClient is assigned by
     * each subclass after super returns, before the task is executed.
     */
    private static abstract class PlatformApiTask<ApiData, ApiListener> extends ApiCaller.ApiTask<ApiData, ApiListener> {
        protected String mProgramKey;
        protected String mAppId;
        protected OkHttpClient mClient;

        public PlatformApiTask(Context context, Boolean needProgress, boolean isProgressCancellable, int timeout, ApiListener resultListener) {
            super(context, resultListener, needProgress, isProgressCancellable, timeout);
            setup(context);
        }

        public PlatformApiTask(Context context, int timeout, ApiListener resultListener) {
            super(context, resultListener, false, false, timeout);
            setup(context);
        }

        /**
         * Runs from both constructors, so a task captures token, program key and app id at
         * creation. Changes to the stored settings made later do not reach an already created
         * task.
         */
        public void setup(Context context) {
            SettingsProvider settingsProvider = new SettingsProvider(context);
            mAuthToken = settingsProvider.getAuthToken();
            mProgramKey = ServiceListProvider.instance().getLastProgramKey();
            mAppId = AppIdProvider.getAppId(context);
        }
    }

    /**
     * onResult receives the HTTP status code. onError is called when the task produced no result.
     */
    public interface SimpleResultListener {
        void onResult(int code);

        void onError();
    }

    /**
     * The timeout is in milliseconds and applies to connect, write and read separately. If TLS or
     * key store setup throws, the error is logged and null is returned.
     */
    private static OkHttpClient buildHttpsClient(int timeout) {
        OkHttpClient client = null;

        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");

            // Null key managers mean no client certificate is presented. Null randomness selects
            // the default source.
            sslContext.init(null, getTrustManagers(), null);

            // Request line and status only, so auth headers are not logged
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .addInterceptor(logging)
                    .build();
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | KeyManagementException e) {
            Log.e("API client", e.getMessage());
            e.printStackTrace();
        }

        return client;
    }

    /**
     * Loads the two bundled server certificates into a fresh key store and returns trust managers
     * built from either that store or the system default.
     */
    private static TrustManager[] getTrustManagers() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null stream and password initialises an empty store, which must happen
        // before entries can be set.
        keyStore.load(null, null);

        int count = 0;

        Context context = TaxiCallerApplication.getContext();

        int[] serverCertificates = new int[] {R.raw.push_server_production, R.raw.push_server_development};

        // Each raw resource is parsed as X.509 and stored under "ca" plus its index. The
        // production certificate becomes "ca0" and the development one "ca1".
        for (int certificate : serverCertificates) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().openRawResource(certificate);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            keyStore.setCertificateEntry("ca" + Integer.toString(count), ca);
            count++;
        }
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

        // Bundled certificates outside production, system trust store in production
        if (!context.getResources().getBoolean(R.bool.use_production)) {
            // The bundled store is always built, but it is consulted only on this branch.
            tmf.init(keyStore);
        } else {
            tmf.init((KeyStore) null);
        }

        return tmf.getTrustManagers();
    }
}
