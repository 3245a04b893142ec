// Stand-in for the outside geocoders (not the real ones): an HTTP proxy on this machine that answers
// the Yandex geocoder, Yandex search and 2GIS catalog URLs fixed in api.ApiCaller from the address
// book, in those services' JSON shapes. CONNECT tunnels end in TLS with geo.p12 (a certificate for
// their host names); every request, to whatever host, is answered here and none goes out.
package ru.zenrenix.tmtaxicaller.stubserver;

import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.m;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.num;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.str;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenrenix.tmtaxicaller.stubserver.AddressBook.Place;

public final class GeoProxy {
    private static final byte[] CONNECTED = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    private final AddressBook mBook;
    private ServerSocket mProxy;
    private HttpServer mPlain, mTls;
    private ExecutorService mPool;

    GeoProxy(AddressBook book) {
        mBook = book;
    }

    void start(int port) throws IOException {
        mPool = Executors.newCachedThreadPool(StubServers.DAEMON);
        mTls = StubServers.httpsServer(0, new File(StubServers.DIR, "geo.p12"));
        mPlain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (HttpServer s : new HttpServer[] {mTls, mPlain}) {
            s.createContext("/", this::handle);
            s.start();
        }
        mProxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mPool.execute(() -> {
            while (!mProxy.isClosed()) {
                try {
                    Socket client = mProxy.accept();
                    mPool.execute(() -> tunnel(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    void stop() {
        try {
            if (mProxy != null) mProxy.close();
        } catch (IOException ignored) {
        }
        if (mTls != null) mTls.stop(0);
        if (mPlain != null) mPlain.stop(0);
        if (mPool != null) mPool.shutdownNow();
    }

    /** CONNECT goes on to the TLS server; a plain request (absolute URI) to the plain one. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) != -1; ) head.write(b);
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(),
                    (connect ? mTls : mPlain).getAddress().getPort())) {
                if (connect) c.getOutputStream().write(CONNECTED);
                else server.getOutputStream().write(head.toByteArray());
                mPool.execute(() -> {
                    try {
                        in.transferTo(server.getOutputStream());
                        server.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                });
                server.getInputStream().transferTo(c.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StubServers.query(ex);
        StubServers.log("geo: " + ex.getRequestHeaders().getFirst("Host") + path + " " + q);
        // The geocoder path is answered here without reading apikey, unlike the Yandex Geocoder,
        // which refuses a request without a valid key. The lang parameter is never read either, so
        // the country is always given as Россия.
        if (path.startsWith("/1.x")) {
            StubServers.send(ex, 200, yandexGeocoder(q));
        } else if (path.startsWith("/v1") && q.getOrDefault("apikey", "").isEmpty()) {
            StubServers.send(ex, 403, m("statusCode", 403, "error", "Forbidden", "message", "Invalid apikey"));
        } else if (path.startsWith("/v1")) {
            StubServers.send(ex, 200, yandexSearch(q));
        } else if (path.startsWith("/2.0/")) {
            StubServers.send(ex, 200, twoGis(path, q));
        } else {
            StubServers.send(ex, 404, m("error", "not found"));
        }
    }

    // ---- Yandex

    /** Keeps the places within ll +- spn/2 when rspn=1 (ll and spn are "lon,lat"). */
    private static void restrict(List<Place> found, Map<String, String> q) {
        if (!"1".equals(q.get("rspn")) || q.get("ll") == null || q.get("spn") == null) return;
        String[] ll = q.get("ll").split(","), spn = q.get("spn").split(",");
        double lon = Double.parseDouble(ll[0]), lat = Double.parseDouble(ll[1]);
        double dLon = Double.parseDouble(spn[0]) / 2, dLat = Double.parseDouble(spn[1]) / 2;
        found.removeIf(p -> Math.abs(p.lon - lon) > dLon || Math.abs(p.lat - lat) > dLat);
    }

    private Map<String, Object> yandexGeocoder(Map<String, String> q) {
        String geocode = q.getOrDefault("geocode", "");
        int results = q.containsKey("results") ? (int) num(q, "results") : 10;
        List<Place> found = new ArrayList<>();
        if (geocode.matches("\\s*-?[\\d.]+\\s*,\\s*-?[\\d.]+\\s*")) {
            String[] lonLat = geocode.split(",");
            double lon = Double.parseDouble(lonLat[0].trim()), lat = Double.parseDouble(lonLat[1].trim());
            for (Place h : mBook.near(lat, lon, 300, 1, false)) {
                found.add(h);
                found.addAll(mBook.like(h.street, null, h.city, true, false, false, 1));
            }
            Map<String, Object> city = mBook.cityAt(lat, lon);
            if (city != null) found.add(mBook.locality(city));
        } else {
            found.addAll(mBook.search(geocode, 50));
            restrict(found, q);
        }
        List<Map<String, Object>> members = new ArrayList<>();
        for (Place p : found.subList(0, Math.min(results, found.size()))) members.add(m("GeoObject", yandexObject(p)));
        return m("response", m("GeoObjectCollection", m(
                "metaDataProperty", m("GeocoderResponseMetaData", m("request", geocode,
                        "found", String.valueOf(found.size()), "results", String.valueOf(results))),
                "featureMember", members)));
    }

    private Map<String, Object> yandexObject(Place p) {
        String region = str(mBook.city(p.city), "region");
        boolean poi = p.isPoint(), locality = p.street == null && !poi;
        Map<String, Object> local = m("LocalityName", p.city);
        if (poi) local.put("Premise", m("PremiseName", p.name));
        else if (!locality) local.put("Thoroughfare", m("ThoroughfareName", p.street,
                "Premise", p.house == null ? null : m("PremiseNumber", p.house)));
        List<Map<String, Object>> components = new ArrayList<>(List.of(m("kind", "country", "name", "Россия"),
                m("kind", "province", "name", region), m("kind", "locality", "name", p.city)));
        if (p.street != null && !poi) components.add(m("kind", "street", "name", p.street));
        if (p.house != null && !poi) components.add(m("kind", "house", "name", p.house));
        if (poi) components.add(m("kind", p.kind, "name", p.name));
        String line = locality ? p.city : p.city + ", " + p.title();
        return m("metaDataProperty", m("GeocoderMetaData", m(
                        "kind", p.kind,
                        "precision", p.kind.equals("house") ? "exact" : p.kind.equals("street") ? "street" : "other",
                        "text", "Россия, " + line,
                        "Address", m("country_code", "RU", "formatted", "Россия, " + line, "Components", components),
                        "AddressDetails", m("Country", m("AddressLine", line, "CountryNameCode", "RU", "CountryName", "Россия",
                                "AdministrativeArea", m("AdministrativeAreaName", region, "Locality", local))))),
                "name", locality ? p.city : p.title(),
                "description", locality ? region + ", Россия" : p.city + ", Россия",
                "Point", m("pos", p.lon + " " + p.lat));
    }

    private Map<String, Object> yandexSearch(Map<String, String> q) {
        String text = q.getOrDefault("text", "");
        int results = q.containsKey("results") ? (int) num(q, "results") : 10;
        List<Place> found = new ArrayList<>(mBook.search(text, 50));
        restrict(found, q);
        List<Map<String, Object>> features = new ArrayList<>();
        for (Place p : found.subList(0, Math.min(results, found.size()))) {
            String address = p.city + (p.street == null ? "" : ", " + p.street + (p.house == null ? "" : ", " + p.house));
            Map<String, Object> props = m("name", p.title(), "description", address + ", Россия");
            if (p.isPoint()) props.put("CompanyMetaData", m("id", id(p), "name", p.name, "address", address));
            else props.put("GeocoderMetaData", m("kind", p.kind, "text", "Россия, " + address));
            features.add(m("type", "Feature", "geometry", m("type", "Point", "coordinates", List.of(p.lon, p.lat)),
                    "properties", props));
        }
        return m("type", "FeatureCollection",
                "properties", m("ResponseMetaData", m("SearchRequest", m("request", text, "results", results, "skip", 0),
                        "SearchResponse", m("found", found.size()))),
                "features", features);
    }

    // ---- 2GIS

    private Map<String, Object> twoGis(String path, Map<String, String> q) {
        // Any non-empty key is accepted here, while the 2GIS API checks the key itself and answers
        // an unknown one with an error.
        if (q.getOrDefault("key", "").isEmpty()) {
            return m("meta", m("api_version", "2.0", "code", 403, "error", m("type", "keyIsNotSpecified", "message", "Key is not specified")));
        }
        int size = q.containsKey("page_size") ? (int) num(q, "page_size") : 10;
        List<Place> found = new ArrayList<>();
        if (q.containsKey("point")) {
            String[] lonLat = q.get("point").split(",");
            double radius = q.containsKey("radius") ? num(q, "radius") : 250;
            found.addAll(mBook.near(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0]), radius, size, true));
        } else {
            String city = null;
            for (Map<String, Object> c : mBook.cities) if (num(c, "twogis_region_id") == num(q, "region_id")) city = str(c, "name");
            for (Place p : mBook.search(q.getOrDefault("q", ""), 50)) {
                boolean keep = path.contains("/branch/") ? p.isPoint()
                        : !path.contains("/station/") || Set.of("railway", "airport", "metro").contains(p.kind);
                if (keep && (city == null || city.equals(p.city))) found.add(p);
            }
        }
        if (found.isEmpty()) {
            return m("meta", m("api_version", "2.0", "code", 404, "error", m("type", "itemNotFound", "message", "Results not found")));
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Place p : found.subList(0, Math.min(size, found.size()))) {
            String type = path.contains("/branch/") ? "branch" : path.contains("/station/") ? "station"
                    : p.isPoint() ? "attraction" : p.kind.equals("house") ? "building" : p.kind.equals("street") ? "street" : "adm_div";
            String address = p.street == null ? null : p.house == null ? p.street : p.street + ", " + p.house;
            items.add(m("id", id(p), "type", type, "name", p.title(), "full_name", p.city + ", " + p.title(),
                    "address_name", address, "adm_div", List.of(m("type", "city", "name", p.city)),
                    "address", p.street == null ? null : m("components", List.of(m("type", p.house == null ? "street" : "street_number",
                            "street", p.street, "number", p.house))),
                    "geometry", m("selection", "POINT(" + p.lon + " " + p.lat + ")"),
                    "point", m("lat", p.lat, "lon", p.lon)));
        }
        return m("meta", m("api_version", "2.0", "code", 200), "result", m("total", found.size(), "items", items));
    }

    private static String id(Place p) {
        return String.valueOf(Math.abs((p.city + p.title()).hashCode()));
    }
}
