/*
 * Sends JSON requests over OkHttp and turns HTTP 200 answers into JSONObject. Each static call
 * builds a fresh HttpUtils, and its constructor creates two clients. One serves the app's API,
 * with TLS trust from getTrustManagers. The other serves outside hosts, with the platform's
 * default trust and full body logging. callGet and callPost send the headers from standartHeaders,
 * while callExternalGet sends only Accept and Content-type. Any status other than 200 closes the
 * response and returns null, while I/O failures and malformed JSON are thrown to the caller.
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
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;

public class HttpUtils
{
    /**
     * Media type for POST bodies; the same text is also sent as the Content-type header.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final static String HTTP_PROTOCOL = "http";
    private final static String HTTPS_PROTOCOL = "https";
    private final static String TLS_PROTOCOL = "TLS";

    /**
     * Raw resources loaded in this order as key store aliases ca0 to ca3; reordering the array
     * renames the aliases.
     */
    private final int[] mServerCertificates = {
            R.raw.ssl_cert,
            R.raw.push_server_production,
            R.raw.push_server_development,
            R.raw.cert};

    private final static int HTTPS_PORT = 443;
    private final static int HTTP_PORT = 80;

    private OkHttpClient mOkHttpClient;
    private OkHttpClient mOkHttpClientExternal;

    /**
     * Taken from the application when the object is made; getTrustManagers reads the raw
     * certificates and the use_production flag through it.
     */
    private Context mContext = TaxiCallerApplication.getContext();

    public OkHttpClient getmOkHttpClient() {
        return mOkHttpClient;
    }

    public OkHttpClient getmOkHttpClientExternal() {
        return mOkHttpClientExternal;
    }

    /**
     * Timeout 0, which OkHttp treats as no limit for connect, read and write.
     */
    public HttpUtils() {
        this(0);
    }

    /**
     * Both clients are built eagerly, so every instance loads the certificates even when only one
     * client is used.
     */
    public HttpUtils(int timeout) {
        mOkHttpClient = buildHttpsClient(timeout);
        mOkHttpClientExternal = buildHttpsClientExternal(timeout);
    }

    /**
     * timeout is in milliseconds and applies to connect, write and read separately. Example: a 404
     * closes the response and returns null, while a 200 with body {"a":1} returns that object.
     */
    public static JSONObject callGet(String url, String authToken, String programKey,
                                     String appId, int timeout)
            throws URISyntaxException, IOException, JSONException {
        Request.Builder requestBuilder = new Request.Builder().url(url);

        requestBuilder.headers(standartHeaders(authToken, programKey, appId));
        Request request = requestBuilder.build();

        HttpUtils httpUtils = new HttpUtils(timeout);
        OkHttpClient client = httpUtils.getmOkHttpClient();
        Response response = client.newCall(request).execute();

        if (response.code() == HttpURLConnection.HTTP_OK) {
            return new JSONObject(response.body().string());
        }
        response.close();
        return null;
    }

    /**
     * Example: with programKey null and authToken set, the headers are Accept, Content-type,
     * X-Application-Id, X-Platform-Id and X-Auth, with no X-TM-Key.
     */
    public static Headers standartHeaders(String authToken, String programKey, String appId) {
        Headers.Builder headersBuilder = new Headers.Builder()
                .add("Accept", "application/json")
                .add("Content-type", "application/json; charset=utf-8")
                .add("X-Application-Id", appId)
                .add("X-Platform-Id", "android");

        if (programKey != null) {
            headersBuilder.add("X-TM-Key", programKey);
        }

        if (authToken != null) {
            headersBuilder.add("X-Auth", authToken);
        }

        return headersBuilder.build();
    }

    /**
     * Sends no app or auth headers and uses the external client, which relies on the platform's
     * default trust and has no timeout.
     */
    public static JSONObject callExternalGet(String url)
            throws URISyntaxException, IOException, JSONException {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json; charset=utf-8");
        Request request = requestBuilder.build();

        HttpUtils httpUtils = new HttpUtils();
        OkHttpClient client = httpUtils.getmOkHttpClientExternal();

        Response response = client.newCall(request).execute();
        if (response.code() == HttpURLConnection.HTTP_OK) {
            return new JSONObject(response.body().string());
        }
        response.close();
        return null;
    }


    /**
     * The body is param.toString(), so param must be non-null. The default constructor is used, so
     * this client has no timeout.
     */
    public static JSONObject callPost(String url, String authToken, JSONObject param,
                                      String programKey, String appId)
            throws URISyntaxException, IOException, JSONException {

        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.headers(standartHeaders(authToken, programKey, appId));

        RequestBody requestBody = RequestBody.create(JSON, param.toString());
        requestBuilder.post(requestBody);
        Request request = requestBuilder.build();

        HttpUtils httpUtils = new HttpUtils();
        OkHttpClient client = httpUtils.getmOkHttpClient();
        Response response = client.newCall(request).execute();
        if (response.code() == HttpURLConnection.HTTP_OK) {
            return new JSONObject(response.body().string());
        }
        response.close();
        return null;
    }

    /**
     * On any listed exception the error is logged and null is returned instead of a client.
     */
    private OkHttpClient buildHttpsClient(int timeout) {
        OkHttpClient client = null;
        try {
            SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL);
            TrustManager[] trustManagers = getTrustManagers();
            // The trust managers decide which server certificates this client accepts; the socket
            // factory below carries them into OkHttp.
            sslContext.init(null, trustManagers, null);

            // BASIC keeps auth headers out of the log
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

    private OkHttpClient buildHttpsClientExternal(int timeout) {
        OkHttpClient client = null;
        try {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BODY logs full headers and bodies of each request and response made with this
            // client.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .addInterceptor(logging)
                    .build();
        } catch (Exception e) {
            Log.e("API client external", e.getMessage());
            e.printStackTrace();
        }
        return client;
    }

    /**
     * Builds trust either from the four bundled certificates or from the platform defaults,
     * depending on use_production.
     */
    private TrustManager[] getTrustManagers()
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        final String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);

        // Loading with a null stream creates an empty key store, which the loop below fills.
        keyStore.load(null, null);
        int index = 0;

        for (int certificate : mServerCertificates) {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = mContext.getResources().openRawResource(certificate);
            Certificate ca;
            try {
                // The finally block closes the stream even when parsing fails; the exception then
                // reaches buildHttpsClient, which returns null.
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Aliases follow array order: the third resource, push_server_development, becomes
            // ca2.
            keyStore.setCertificateEntry("ca" + Integer.toString(index++), ca);
        }

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

        // bundled certificates are trusted only outside production builds
        if (!mContext.getResources().getBoolean(R.bool.use_production))
            tmf.init(keyStore);
        else
            tmf.init((KeyStore) null);

        // When the factory was initialised with a null key store, these managers trust only the
        // platform's default authorities, and the store built above plays no part.
        return tmf.getTrustManagers();
    }
}
