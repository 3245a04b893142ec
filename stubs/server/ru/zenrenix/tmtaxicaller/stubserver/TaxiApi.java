// Stand-in for the taxi dispatch server (not the real one): every call of api.ApiCaller under
// /taxi_caller_api/<version>/ plus get_group and options of api.WebPlatformApi, with state in memory
// and a dispatcher that moves each order through the ApiConst states at a set pace.
package ru.zenrenix.tmtaxicaller.stubserver;

import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.bool;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.list;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.log;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.m;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.num;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.str;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class TaxiApi implements HttpHandler {
    public static final String NEW = "new", WAITING = "waiting_confirm", ASSIGNED = "crew_assigned",
            AT_PLACE = "crew_at_place", INSIDE = "client_inside", REFUSED = "driver_refused",
            CALC = "calc_completed", FINISHED = "finished", ABORTED = "aborted";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final Set<String> POST = Set.of("create_order", "get_optimal_crews", "set_crew", "calc_order_cost",
            "feed_back", "cancel_order", "set_order_payment_details", "get_addresses_in_radius", "options");
    private static final Set<String> AUTH = Set.of("check_auth", "create_order", "set_crew", "get_my_orders",
            "get_order_state", "feed_back", "cancel_order", "get_client_info", "set_order_payment_details");
    private static final Set<String> CANCELLABLE = Set.of(NEW, WAITING, ASSIGNED, AT_PLACE, REFUSED);
    private static final long CODE_LIFETIME = 10 * 60 * 1000L;

    private static final class Client {
        String phone, name, code, language;
        long codeTime;
        Map<String, Object> balance;
    }

    private static final class Order {
        final int id;
        final String service, phone;
        final Map<String, Object> data;
        long next;
        int waits;

        Order(int id, String service, String phone, Map<String, Object> data) {
            this.id = id; this.service = service; this.phone = phone; this.data = data;
        }

        String state() { return str(data, "state"); }
    }

    /** A reply with an HTTP status other than 200. */
    private static final class Status extends RuntimeException {
        final int status;
        Status(int status, String message) { super(message); this.status = status; }
    }

    private final Map<String, Object> mWorld;
    private final AddressBook mBook;
    private final Map<String, Map<String, Object>> mServices = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> mCrews = new LinkedHashMap<>();
    private final Map<String, Client> mClients = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<Integer, Order> mOrders = new LinkedHashMap<>();
    private final List<Map<String, Object>> mFeedback = new ArrayList<>();
    private final Map<String, String> mLanguages = new HashMap<>();
    private final Random mRandom = new Random();
    private final long mStep;
    private ScheduledExecutorService mTimer;
    private int mLastOrderId = 1000;

    TaxiApi(Map<String, Object> world, AddressBook book, long stepMillis) {
        mWorld = world;
        mBook = book;
        mStep = stepMillis;
        for (Map<String, Object> s : list(world, "services")) {
            Map<String, Object> options = new LinkedHashMap<>(map(world, "options"));
            Map<String, Object> city = book.city(firstCity(s));
            options.put("map_latitude", city.get("lat"));
            options.put("map_longitude", city.get("lon"));
            options.put("twogis_region_id", city.get("twogis_region_id"));
            options.putAll(map(s, "options"));
            s.put("options", options);
            s.put("logo", png(str(s, "color")));
            mServices.put(str(s, "key"), s);
        }
        for (Map<String, Object> c : list(world, "crews")) mCrews.put((int) num(c, "crew_id"), c);
    }

    // ---- control methods for tests and runs

    /** Moves an order one step on now (as the dispatcher would when its time comes). */
    public synchronized void advance(int orderId) {
        Order o = mOrders.get(orderId);
        if (o != null) step(o);
    }

    /** The driver refuses a waiting or assigned order: driver_refused, the crew (with its driver phone) is off the order and free again. */
    public synchronized boolean refuse(int orderId) {
        Order o = mOrders.get(orderId);
        if (o == null || !Set.of(WAITING, ASSIGNED, AT_PLACE).contains(o.state())) return false;
        releaseCrew(o);
        o.data.remove("crew_info");
        o.data.remove("driver_phone");
        o.data.put("crew_id", 0);
        o.data.put("state", REFUSED);
        log("order " + orderId + ": driver refused");
        return true;
    }

    /** The order's bill is paid by card through the payment gateway, with the amount it took: calc_completed becomes finished. */
    public synchronized boolean pay(int orderId, double amount) {
        Order o = mOrders.get(orderId);
        if (o == null || !o.state().equals(CALC)) return false;
        Map<String, Object> bill = map(o.data, "bill");
        bill.put("bank_card_sum", amount);
        bill.put("cash_sum", num(bill, "cash_sum") - amount);
        finish(o);
        return true;
    }

    /** Sets an option of get_options for one service (work_status, min_android_version, map_type, ...). */
    public synchronized void setOption(String serviceKey, String key, Object value) {
        map(mServices.get(serviceKey), "options").put(key, value);
    }

    /** The last SMS code sent to a phone by start_auth (also printed to the log). */
    public synchronized String smsCode(String phone) {
        Client c = mClients.get(digits(phone));
        return c == null ? null : c.code;
    }

    /** The name the client of a phone gave at its last login, or null. */
    public synchronized String clientName(String phone) {
        Client c = mClients.get(digits(phone));
        return c == null ? null : c.name;
    }

    /** A valid auth token for a phone, the client made if new (as finish_auth gives). */
    public synchronized String login(String phone, String name) {
        Client c = client(digits(phone));
        if (name != null) c.name = name;
        return newToken(c);
    }

    /** A copy of an order as get_order_state answers it, or null. */
    public synchronized Map<String, Object> order(int orderId) {
        Order o = mOrders.get(orderId);
        return o == null ? null : new LinkedHashMap<>(o.data);
    }

    public synchronized List<Map<String, Object>> feedback() { return new ArrayList<>(mFeedback); }

    /** Languages sent with options, by X-Application-Id. */
    public synchronized Map<String, String> languages() { return new HashMap<>(mLanguages); }

    void startDispatcher() {
        mTimer = Executors.newSingleThreadScheduledExecutor(StubServers.DAEMON);
        mTimer.scheduleWithFixedDelay(this::tick, 100, 100, TimeUnit.MILLISECONDS);
    }

    void stopDispatcher() {
        if (mTimer != null) mTimer.shutdownNow();
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String method = path.length > 3 ? path[3] : "";
        boolean post = ex.getRequestMethod().equals("POST");
        try {
            if (POST.contains(method) != post) throw new Status(405, "method not allowed");
            Map<String, Object> body = post ? StubServers.body(ex) : null;
            Map<String, Object> answer;
            synchronized (this) {
                answer = call(method, ex.getRequestHeaders(), StubServers.query(ex), body);
            }
            StubServers.send(ex, 200, answer);
        } catch (Status s) {
            StubServers.send(ex, s.status, m("code", s.status, "descr", s.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            StubServers.send(ex, 500, m("code", 500, "descr", String.valueOf(e)));
        }
    }

    private static Map<String, Object> ok(Map<String, Object> data) {
        return m("code", 0, "descr", "OK", "data", data);
    }

    private static Map<String, Object> error(int code, String descr) {
        return m("code", code, "descr", descr, "data", m());
    }

    /** Code 8 (missing) or 9 (wrong) parameter, named in data.name. */
    private static Map<String, Object> param(int code, String name) {
        return m("code", code, "descr", (code == 8 ? "missing parameter " : "invalid parameter ") + name,
                "data", m("name", name));
    }

    private Map<String, Object> call(String method, Headers h, Map<String, String> q, Map<String, Object> body) {
        Map<String, Object> service = mServices.getOrDefault(h.getFirst("X-TM-Key"), mServices.values().iterator().next());
        String token = h.getFirst("X-Auth");
        Client client = token == null ? null : mClients.get(mTokens.get(token));
        if (AUTH.contains(method) && client == null) return error(100, "not authorized");
        switch (method) {
            case "get_group": return group(h.getFirst("X-Group-Key"));
            case "options": {
                Map<String, Object> options = map(body, "options");
                if (options.containsKey("language")) {
                    mLanguages.put(String.valueOf(h.getFirst("X-Application-Id")), str(options, "language"));
                    if (client != null) client.language = str(options, "language");
                }
                return ok(m());
            }
            case "get_options": return ok(map(service, "options"));
            case "get_taxi_info": return ok(m("name", service.get("name"), "phone", service.get("phone"),
                    "url", service.get("url"), "email", service.get("email"), "note", service.get("note"),
                    "tariffs", tariffs(service), "logo", service.get("logo")));
            case "get_news_version": return ok(m("version", service.get("news_version")));
            case "get_news": return ok(m("version", service.get("news_version"), "news", service.get("news")));
            case "get_crew_groups": {
                List<Map<String, Object>> groups = new ArrayList<>();
                for (Map<String, Object> g : list(mWorld, "crew_groups")) groups.add(m("id", g.get("id"), "name", g.get("name")));
                return ok(m("crew_groups", groups));
            }
            case "get_requirements": return ok(m("requirements", mWorld.get("requirements")));
            case "get_server_time": return ok(m("server_time", LocalDateTime.now().format(TIME)));
            case "start_auth": case "fast_auth": case "finish_auth": return auth(method, q);
            case "check_auth":
                return digits(q.get("phone")).equals(client.phone) ? ok(m()) : error(100, "not authorized");
            case "get_client_info": return ok(new LinkedHashMap<>(client.balance));
            case "get_addresses_like": {
                String house = q.get("house");
                return places(mBook.like(q.getOrDefault("street", ""), house == null || house.isEmpty() ? null : house,
                        q.get("city"), bool(q, "get_streets"), bool(q, "get_points"), bool(q, "get_houses"),
                        (int) num(q, "max_addresses_count")));
            }
            case "get_addresses_in_radius":
                return places(mBook.near(num(body, "lat"), num(body, "lon"),
                        body.containsKey("radius") ? num(body, "radius") : 300, (int) num(body, "max_addresses_count"), true));
            case "calc_order_cost": {
                double[] trip = trip(service, body);
                return ok(m("cost", trip[2], "trip_distance", trip[0], "trip_time", (long) trip[1]));
            }
            case "get_optimal_crews": return crews(service, body);
            case "create_order": return create(service, client, body);
            case "get_my_orders": {
                List<Map<String, Object>> orders = new ArrayList<>();
                for (Order o : mOrders.values()) {
                    if (o.phone.equals(client.phone) && o.service.equals(service.get("key")) && active(o)) orders.add(o.data);
                }
                return ok(m("orders", orders));
            }
            default: break;
        }
        if (!Set.of("get_order_state", "set_crew", "cancel_order", "feed_back", "set_order_payment_details").contains(method)) {
            throw new Status(404, "unknown method " + method);
        }
        Order o = mOrders.get((int) num(body != null ? body : q, "order_id"));
        if (o == null || !o.phone.equals(client == null ? null : client.phone)) return error(104, "order not found");
        switch (method) {
            case "get_order_state": return ok(o.data);
            case "set_crew": return setCrew(o, (int) num(body, "crew_id"));
            case "cancel_order":
                if (o.state().equals(ABORTED)) return ok(m());
                if (!CANCELLABLE.contains(o.state())) return param(9, "order_id");
                abort(o, "Отменён клиентом");
                return ok(m());
            case "feed_back":
                mFeedback.add(m("order_id", o.id, "rating", body.get("rating"), "comment", body.get("comment"), "phone", o.phone));
                o.data.put("rating", body.get("rating"));
                return ok(m());
            default: return payment(o, client, body);
        }
    }

    private Map<String, Object> group(String key) {
        List<?> keys = (List<?>) map(mWorld, "groups").get(key);
        if (key == null || keys == null) throw new Status(404, "unknown group key");
        List<Map<String, Object>> services = new ArrayList<>(), cities = new ArrayList<>();
        List<Object> names = new ArrayList<>();
        for (Object k : keys) {
            Map<String, Object> s = mServices.get(k);
            services.add(m("key", k, "name", s.get("name"), "cities", s.get("cities"), "icon", s.get("logo")));
            for (Object c : (List<?>) s.get("cities")) if (!names.contains(c)) names.add(c);
        }
        for (Map<String, Object> c : mBook.cities) {
            if (names.contains(c.get("name"))) {
                cities.add(m("name", c.get("name"), "lat", c.get("lat"), "lon", c.get("lon"), "min_lat", c.get("min_lat"),
                        "max_lat", c.get("max_lat"), "min_lon", c.get("min_lon"), "max_lon", c.get("max_lon")));
            }
        }
        return ok(m("services", services, "cities", cities));
    }

    private Map<String, Object> auth(String method, Map<String, String> q) {
        String phone = digits(q.get("phone"));
        if (phone.length() < 10 || phone.length() > 15) return error(101, "invalid phone number");
        if (method.equals("finish_auth")) {
            Client c = mClients.get(phone);
            if (c == null || c.code == null) return error(101, "no code was sent to this phone");
            if (!c.code.equals(q.get("code"))) return error(102, "wrong code");
            if (System.currentTimeMillis() - c.codeTime > CODE_LIFETIME) return error(103, "code too old");
            c.code = null;
            return ok(m("auth_token", newToken(c), "name", c.name));
        }
        Client c = client(phone);
        String name = q.get("name");
        if (name != null && !name.isEmpty()) c.name = name;
        if (method.equals("fast_auth")) return ok(m("auth_token", newToken(c), "name", c.name));
        c.code = String.valueOf(1000 + mRandom.nextInt(9000));
        c.codeTime = System.currentTimeMillis();
        log("SMS code for +" + phone + ": " + c.code);
        return ok(m());
    }

    private Map<String, Object> places(List<AddressBook.Place> found) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (AddressBook.Place p : found) {
            out.add(m("kind", p.isPoint() ? "point" : p.kind, "city", p.city, "street", p.street, "house", p.house,
                    "point", p.name, "lat", p.lat, "lon", p.lon));
        }
        return ok(m("addresses", out));
    }

    private Map<String, Object> crews(Map<String, Object> service, Map<String, Object> body) {
        Order o = body.containsKey("order_id") ? mOrders.get((int) num(body, "order_id")) : null;
        if (body.containsKey("order_id") && o == null) return error(104, "order not found");
        Map<String, Object> order = o != null && points(service, body).isEmpty() ? o.data : body;
        double[] from = route(service, order).get(0);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> c : freeCrews(service, order)) {
            Map<String, Object> out = crewInfo(c);
            out.put("distance", (double) Math.round(AddressBook.meters(from[0], from[1], num(c, "lat"), num(c, "lon"))));
            out.put("is_straight_distance", true);
            found.add(out);
        }
        found.sort(Comparator.comparingDouble(c -> num(c, "distance")));
        return ok(m("crews_info", found.subList(0, Math.min(10, found.size()))));
    }

    private Map<String, Object> create(Map<String, Object> service, Client client, Map<String, Object> body) {
        if (points(service, body).isEmpty() && str(body, "source") == null) return param(8, "addresses");
        int crewId = (int) num(body, "crew_id");
        Map<String, Object> crew = mCrews.get(crewId);
        if (crewId > 0) {
            if (bool(body, "is_prior")) return error(114, "a crew cannot be chosen for a preliminary order");
            if (crew == null || !service.get("key").equals(crew.get("service"))) return error(106, "crew not found");
            if (crew.containsKey("order")) return error(112, "crew is busy");
        }
        Order o = new Order(++mLastOrderId, str(service, "key"), client.phone, new LinkedHashMap<>(body));
        String now = LocalDateTime.now().format(TIME);
        o.data.put("order_id", o.id);
        o.data.put("state", NEW);
        o.data.put("create_time", now);
        o.data.putIfAbsent("source_time_is_now", !bool(body, "is_prior"));
        o.data.putIfAbsent("source_time", now);
        o.data.putIfAbsent("phone", client.phone);
        o.data.putIfAbsent("name", client.name);
        if (crewId > 0) assign(o, crew, WAITING);
        o.next = System.currentTimeMillis() + mStep;
        mOrders.put(o.id, o);
        log("order " + o.id + " created: " + o.data.get("source"));
        return ok(m("order_id", o.id));
    }

    private Map<String, Object> setCrew(Order o, int crewId) {
        Map<String, Object> crew = mCrews.get(crewId);
        if (crewId > 0 && (crew == null || !o.service.equals(crew.get("service")))) return error(106, "crew not found");
        if (!o.state().equals(NEW) && !o.state().equals(REFUSED)) return error(113, "order is already assigned");
        if (crewId > 0 && crew.containsKey("order")) return error(112, "crew is busy");
        // Crew 0 leaves the choice to the dispatcher, as for an order created without a crew.
        if (crewId > 0) assign(o, crew, WAITING);
        else set(o, NEW);
        o.next = System.currentTimeMillis() + mStep;
        return ok(m());
    }

    private Map<String, Object> payment(Order o, Client client, Map<String, Object> body) {
        if (!o.state().equals(CALC)) return param(9, "order_id");
        Map<String, Object> bill = map(o.data, "bill");
        double cash = num(body, "cash_sum"), bonus = num(body, "bonus_sum");
        Map<String, Object> b = client.balance;
        if (bonus < 0 || bonus > num(b, "bonus_balance") || bool(b, "use_max_bonus_sum") && bonus > num(b, "max_bonus_sum")) {
            return param(9, "bonus_sum");
        }
        double rest = num(bill, "sum") - num(bill, "cashless_sum") - num(bill, "bank_card_sum");
        if (cash < 0 || Math.abs(cash + bonus - rest) > 0.5) return param(9, "cash_sum");
        bill.put("cash_sum", cash);
        bill.put("bonus_sum", bonus);
        o.data.put("client_use_bonus", bonus > 0);
        o.next = System.currentTimeMillis() + mStep;
        return ok(m());
    }

    // ---- dispatcher

    private synchronized void tick() {
        long now = System.currentTimeMillis();
        try {
            for (Order o : mOrders.values()) if (active(o) && o.next <= now) step(o);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static boolean active(Order o) {
        return !o.state().equals(FINISHED) && !o.state().equals(ABORTED);
    }

    private void step(Order o) {
        o.next = System.currentTimeMillis() + mStep;
        Map<String, Object> service = mServices.get(o.service);
        List<double[]> route = route(service, o.data);
        Map<String, Object> crew = mCrews.get((int) num(o.data, "crew_id"));
        switch (o.state()) {
            case NEW: {
                if (bool(o.data, "is_prior") && sourceTime(o) - 15 * 60 * 1000L > System.currentTimeMillis()) return;
                List<Map<String, Object>> free = freeCrews(service, o.data);
                double[] from = route.get(0);
                free.sort(Comparator.comparingDouble(c -> AddressBook.meters(from[0], from[1], num(c, "lat"), num(c, "lon"))));
                if (!free.isEmpty()) assign(o, free.get(0), ASSIGNED);
                else if (++o.waits >= 10) abort(o, "Нет свободных машин");
                return;
            }
            case WAITING: set(o, ASSIGNED); return;
            case ASSIGNED: move(o, crew, route.get(0)); set(o, AT_PLACE); return;
            case AT_PLACE: {
                double[] a = route.get(0), b = route.get(route.size() - 1);
                move(o, crew, new double[] {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2});
                set(o, INSIDE);
                return;
            }
            case INSIDE:
                move(o, crew, route.get(route.size() - 1));
                o.data.put("bill", bill(service, o));
                set(o, CALC);
                return;
            case CALC: if (!bool(o.data, "client_use_bank_card")) finish(o); return;
            default: return;
        }
    }

    private void set(Order o, String state) {
        o.data.put("state", state);
        log("order " + o.id + ": " + state);
    }

    private void assign(Order o, Map<String, Object> crew, String state) {
        crew.put("order", o.id);
        o.data.put("crew_id", crew.get("crew_id"));
        o.data.put("crew_info", crewInfo(crew));
        o.data.put("driver_phone", crew.get("driver_phone"));
        set(o, state);
    }

    private void move(Order o, Map<String, Object> crew, double[] to) {
        if (crew == null) return;
        crew.put("lat", to[0]);
        crew.put("lon", to[1]);
        o.data.put("crew_info", crewInfo(crew));
    }

    private void releaseCrew(Order o) {
        Map<String, Object> crew = mCrews.get((int) num(o.data, "crew_id"));
        if (crew != null && Integer.valueOf(o.id).equals(crew.get("order"))) crew.remove("order");
    }

    private void abort(Order o, String reason) {
        releaseCrew(o);
        o.data.put("abort_reason", reason);
        set(o, ABORTED);
    }

    private void finish(Order o) {
        releaseCrew(o);
        Map<String, Object> bill = map(o.data, "bill"), balance = client(o.phone).balance;
        balance.put("bonus_balance", num(balance, "bonus_balance") - num(bill, "bonus_sum"));
        balance.put("balance", num(balance, "balance") - num(bill, "cashless_sum"));
        set(o, FINISHED);
    }

    private Map<String, Object> bill(Map<String, Object> service, Order o) {
        double[] trip = trip(service, o.data);
        // A card order's sum is left to pay (cash_sum); the card payment moves it to bank_card_sum (pay).
        double sum = trip[2], cashless = 0, bonus = 0;
        boolean byCard = bool(o.data, "client_use_bank_card");
        Map<String, Object> b = client(o.phone).balance;
        if (!byCard && bool(o.data, "cashless") && bool(b, "use_cashless")) {
            double limit = num(b, "balance") - (bool(b, "use_min_balance") ? num(b, "min_balance") : 0);
            cashless = Math.max(0, Math.min(sum, limit));
        }
        if (!byCard && bool(o.data, "client_use_bonus") && bool(b, "can_use_bonus")) {
            double max = bool(b, "use_max_bonus_sum") ? num(b, "max_bonus_sum") : sum;
            bonus = Math.max(0, Math.min(Math.min(sum - cashless, num(b, "bonus_balance")), max));
        }
        return m("sum", sum, "cash_sum", sum - cashless - bonus, "cashless_sum", cashless, "bonus_sum", bonus,
                "bank_card_sum", 0.0, "trip_distance", trip[0], "trip_time", (long) trip[1]);
    }

    /** Free crews of the service matching the order's crew_group (if not 0) and requirements. */
    private List<Map<String, Object>> freeCrews(Map<String, Object> service, Map<String, Object> order) {
        int group = (int) num(order, "crew_group");
        List<?> wanted = order.get("requirements") instanceof List ? (List<?>) order.get("requirements") : List.of();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : mCrews.values()) {
            if (!service.get("key").equals(c.get("service")) || c.containsKey("order")) continue;
            if (group != 0 && group != (int) num(c, "crew_group")) continue;
            List<Double> props = new ArrayList<>();
            for (Object p : (List<?>) c.get("crew_props")) props.add(((Number) p).doubleValue());
            boolean all = true;
            for (Object r : wanted) all &= props.contains(Double.valueOf(r.toString()));
            if (all) out.add(c);
        }
        return out;
    }

    private static Map<String, Object> crewInfo(Map<String, Object> c) {
        return m("crew_id", c.get("crew_id"), "driver_name", c.get("driver_name"), "driver_phone", c.get("driver_phone"),
                "car_mark", c.get("car_mark"), "car_model", c.get("car_model"), "car_color", c.get("car_color"),
                "car_number", c.get("car_number"), "crew_group", c.get("crew_group"), "crew_props", c.get("crew_props"),
                "lat", c.get("lat"), "lon", c.get("lon"));
    }

    // ---- routes and costs

    /** The order's addresses with coordinates, in order. */
    private static List<double[]> points(Map<String, Object> service, Map<String, Object> order) {
        List<double[]> out = new ArrayList<>();
        for (Map<String, Object> a : list(order, "addresses")) {
            if (num(a, "lat") != 0 || num(a, "lon") != 0) out.add(new double[] {num(a, "lat"), num(a, "lon")});
        }
        return out;
    }

    /** points(), or the centre of the service's first city when none has coordinates. */
    private List<double[]> route(Map<String, Object> service, Map<String, Object> order) {
        List<double[]> out = points(service, order);
        if (out.isEmpty()) {
            Map<String, Object> city = mBook.city(firstCity(service));
            out.add(new double[] {num(city, "lat"), num(city, "lon")});
        }
        return out;
    }

    /** {km, minutes, cost}: road distance taken as 1.25 x straight, 30 km/h, the tariff times the crew group's factor. */
    private double[] trip(Map<String, Object> service, Map<String, Object> order) {
        List<double[]> route = route(service, order);
        double meters = 0;
        for (int i = 1; i < route.size(); i++) {
            meters += AddressBook.meters(route.get(i - 1)[0], route.get(i - 1)[1], route.get(i)[0], route.get(i)[1]);
        }
        double km = Math.round(meters * 1.25 / 100) / 10.0, minutes = Math.round(km * 2) + 2;
        Map<String, Object> t = map(service, "tariff");
        double cost = Math.max(num(t, "minimum"), num(t, "base") + num(t, "km") * km + num(t, "min") * minutes);
        return new double[] {km, minutes, Math.round(cost * factor((int) num(order, "crew_group")))};
    }

    private double factor(int group) {
        for (Map<String, Object> g : list(mWorld, "crew_groups")) if (num(g, "id") == group) return num(g, "factor");
        return 1;
    }

    private String tariffs(Map<String, Object> service) {
        Map<String, Object> t = map(service, "tariff");
        StringBuilder text = new StringBuilder();
        for (Map<String, Object> g : list(mWorld, "crew_groups")) {
            double f = num(g, "factor");
            text.append(String.format(Locale.ROOT, "%s: посадка %.0f ₽, %.0f ₽/км, %.0f ₽/мин, минимум %.0f ₽\n", g.get("name"),
                    num(t, "base") * f, num(t, "km") * f, num(t, "min") * f, num(t, "minimum") * f));
        }
        return text.toString().trim();
    }

    // ---- helpers

    private long sourceTime(Order o) {
        try {
            return LocalDateTime.parse(str(o.data, "source_time"), TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private Client client(String phone) {
        return mClients.computeIfAbsent(phone, p -> {
            Client c = new Client();
            c.phone = p;
            c.balance = new LinkedHashMap<>(map(mWorld, "balance"));
            return c;
        });
    }

    private String newToken(Client c) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, c.phone);
        return token;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> parent, String key) {
        Object v = parent == null ? null : parent.get(key);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    private static String firstCity(Map<String, Object> service) {
        return String.valueOf(((List<?>) service.get("cities")).get(0));
    }

    /** A 64x64 PNG (a circle in the given colour), as base64: the service logo and icon. */
    private static String png(String color) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.decode(color));
        g.fillOval(2, 2, 60, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
