// Stand-in servers for the taxi dispatch server, push registration and the outside geocoders (not
// the real ones). Started in-process by a test (start/stop, control through taxi()) or on its own (main).
package ru.zenrenix.tmtaxicaller.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    public static final int DISPATCH_PORT = 18443, PUSH_PORT = 18080, PROXY_PORT = 18888;
    public static final String PASSWORD = "changeit";
    /** Folder of server.p12, geo.p12 and world.json; system property stub.dir, default stubs/server. */
    public static final File DIR = new File(System.getProperty("stub.dir", "stubs/server"));
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();
    /** Daemon threads, so a stopped stand-in never keeps the JVM alive. */
    static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    };

    private final int mDispatchPort, mPushPort, mProxyPort;
    private final Map<String, HttpHandler> mHandlers = new LinkedHashMap<>();
    private final List<Map<String, Object>> mDevices = Collections.synchronizedList(new ArrayList<>());
    private final TaxiApi mTaxi;
    private final PaymentGateStub mGate;
    private final GeoProxy mGeo;
    private HttpsServer mDispatch;
    private HttpsServer mPush;
    private int mDeviceIds = 0;

    /** Ports: dispatch HTTPS, push HTTPS, geocoder proxy (0 = no proxy); stepMillis: the dispatcher's pace. */
    public StubServers(int dispatchPort, int pushPort, int proxyPort, long stepMillis) throws IOException {
        mDispatchPort = dispatchPort;
        mPushPort = pushPort;
        mProxyPort = proxyPort;
        Map<String, Object> world = GSON.fromJson(Files.readString(new File(DIR, "world.json").toPath()),
                new TypeToken<Map<String, Object>>() { }.getType());
        AddressBook book = new AddressBook(world);
        mTaxi = new TaxiApi(world, book, stepMillis);
        mGeo = new GeoProxy(book);
        mHandlers.put("/taxi_caller_api/", mTaxi);
        mGate = new PaymentGateStub((orderId, amount) -> mTaxi.pay(Integer.parseInt(orderId), amount));
        mHandlers.put(PaymentGateStub.PATH, mGate);
    }

    public StubServers start() throws IOException {
        setDispatchUp(true);
        mPush = httpsServer(mPushPort, new File(DIR, "server.p12"));
        mPush.createContext("/api/v1/device_info", this::device);
        mPush.start();
        if (mProxyPort > 0) mGeo.start(mProxyPort);
        mTaxi.startDispatcher();
        return this;
    }

    public void stop() {
        setDispatchUp(false);
        if (mPush != null) mPush.stop(0);
        mGeo.stop();
        mTaxi.stopDispatcher();
    }

    /** The dispatch server's state and control methods. */
    public TaxiApi taxi() { return mTaxi; }

    /** The payment gateway stand-in (https://localhost:dispatchPort/payment/). */
    public PaymentGateStub gate() { return mGate; }

    /** Push records received (each with its "id"). */
    public List<Map<String, Object>> devices() { return mDevices; }

    /** Stops (false) or restarts (true) the dispatch HTTPS listener, to simulate the server being down. */
    public synchronized void setDispatchUp(boolean up) {
        if (!up) {
            if (mDispatch != null) mDispatch.stop(0);
            mDispatch = null;
        } else if (mDispatch == null) {
            try {
                mDispatch = httpsServer(mDispatchPort, new File(DIR, "server.p12"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            mHandlers.forEach(mDispatch::createContext);
            mDispatch.start();
        }
    }

    /**
     * Sends this JVM's http/https requests to outside hosts through the geocoder proxy and trusts
     * its certificate (localhost stays direct by the default http.nonProxyHosts).
     */
    public void useProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mProxyPort));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mProxyPort));
        System.setProperty("javax.net.ssl.trustStore", new File(DIR, "geo.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    /** An HTTPS server on 127.0.0.1:port with the key of a PKCS12 file (password changeit). */
    public static HttpsServer httpsServer(int port, File p12) throws IOException {
        try (InputStream in = new FileInputStream(p12)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(DAEMON));
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- push registration: POST /api/v1/device_info, DELETE /api/v1/device_info/{device_id}

    private void device(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        if (method.equals("POST") && ex.getRequestURI().getPath().equals("/api/v1/device_info")) {
            Map<String, Object> record = body(ex);
            String id;
            synchronized (this) { id = String.valueOf(++mDeviceIds); }
            record.put("id", id);
            mDevices.add(record);
            log("push: registered " + record);
            send(ex, 200, m("id", id));
        } else if (method.equals("DELETE")) {
            String deviceId = ex.getRequestURI().getPath().replaceFirst(".*/", "");
            boolean removed = mDevices.removeIf(d -> deviceId.equals(d.get("device_id")));
            log("push: unregistered " + deviceId + (removed ? "" : " (unknown)"));
            send(ex, removed ? 200 : 404, m());
        } else {
            send(ex, 405, m());
        }
    }

    // ---- JSON and HTTP helpers for the stand-ins

    /** A map of key, value pairs (null values are left out of the JSON). */
    public static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    public static Map<String, Object> body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> map = text.isBlank() ? null
                : GSON.fromJson(text, new TypeToken<Map<String, Object>>() { }.getType());
        return map != null ? map : new LinkedHashMap<>();
    }

    /** Query parameters, URL-decoded ('+' reads as a space). */
    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static void log(String line) {
        System.out.println("[stub] " + line);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<>();
    }

    static String str(Map<String, ?> map, String key) {
        Object v = map.get(key);
        return v == null ? null : v.toString();
    }

    static double num(Map<String, ?> map, String key) {
        Object v = map.get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null ? 0 : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(Map<String, ?> map, String key) {
        Object v = map.get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && (v.toString().equals("true") || num(map, key) != 0);
    }

    /** Arguments: [dispatchPort [pushPort [proxyPort [stepMillis]]]]; runs until killed. */
    public static void main(String[] args) throws IOException {
        int[] ports = {DISPATCH_PORT, PUSH_PORT, PROXY_PORT};
        for (int i = 0; i < Math.min(3, args.length); i++) ports[i] = Integer.parseInt(args[i]);
        long step = args.length > 3 ? Long.parseLong(args[3]) : 20000;
        new StubServers(ports[0], ports[1], ports[2], step).start();
        log("dispatch server https://localhost:" + ports[0] + "/taxi_caller_api/1.0/ (group key tm-group)");
        log("payment gateway https://localhost:" + ports[0] + PaymentGateStub.PATH);
        log("push registration https://localhost:" + ports[1] + "/api/v1/device_info");
        if (ports[2] > 0) log("geocoder proxy 127.0.0.1:" + ports[2] + " (trust " + new File(DIR, "geo.p12") + ")");
        log("dispatcher step " + step + " ms");
    }
}
