// Stand-in for the card payment gateway (not the real one, and no real billing): a JSON:API service
// under /payment/ on the dispatch host that keeps cards, card bindings, the agreement text and
// payments in memory. It answers unpaid: a payment fails unless test code has called accept().
package ru.zenrenix.tmtaxicaller.stubserver;

import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.body;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.m;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.query;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.BiConsumer;

/**
 * Paths (client = the X-Auth header): GET cards; DELETE cards/{id}; GET cards/{id}/commission?amount=;
 * POST authorizations/paymaster {number, owner, expire, cvv} (asks for the held amount, printed to
 * the log); POST authorizations/bisys (asks for the bank page bank/{id}); POST
 * authorizations/{id}/amount {value}; GET agreement; POST payments {card_id, amount, currency,
 * description, order_id}; GET payments/{id}; POST payments/{id}/confirm {code}; DELETE payments/{id}.
 * A new payment is pending; on its next check it fails, or, after accept(), waits for a code (printed
 * to the log), and the right code makes it a success, which is reported to onPaid with the order id
 * and the amount.
 */
public final class PaymentGateStub implements HttpHandler {
    public static final String PATH = "/payment/";
    private static final double COMMISSION_PERCENT = 2.5;
    /** Unlike StubServers.send, null attributes are sent: the app's PaymentResult needs every key. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String AGREEMENT = "<html><body><h3>Соглашение об оплате картой</h3>"
            + "<p>Оплата поездок производится с привязанной карты после завершения заказа.</p></body></html>";

    private final Map<String, Map<String, Map<String, Object>>> mCards = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mAuthorizations = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mPayments = new LinkedHashMap<>();
    private final BiConsumer<String, Double> mOnPaid;
    private final Random mRandom = new Random();
    private int mIds = 0;
    private boolean mAccept = false;
    private String mLastCode;

    public PaymentGateStub(BiConsumer<String, Double> onPaid) {
        mOnPaid = onPaid;
    }

    /** Test control: from now on payments go on to a confirmation code instead of failing. */
    public synchronized void accept() {
        mAccept = true;
    }

    /** Test control: the last code given out (a held amount or a payment code). */
    public synchronized String lastCode() {
        return mLastCode;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        final String[] path = ex.getRequestURI().getPath().substring(PATH.length()).split("/");
        final String method = ex.getRequestMethod();
        final String token = String.valueOf(ex.getRequestHeaders().getFirst("X-Auth"));
        final Map<String, Map<String, Object>> cards = mCards.computeIfAbsent(token, k -> new LinkedHashMap<>());
        final Map<String, Object> attributes = method.equals("POST") ? attributes(ex) : new LinkedHashMap<>();
        final String resource = path[0], id = path.length > 1 ? path[1] : null, action = path.length > 2 ? path[2] : "";

        if (resource.equals("cards") && id == null && method.equals("GET")) {
            final List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> card : cards.entrySet()) {
                list.add(item("cards", card.getKey(), card.getValue()));
            }
            send(ex, 200, m("data", list));
        } else if (resource.equals("cards") && !cards.containsKey(id)) {
            error(ex, 404, "Карта не найдена");
        } else if (resource.equals("cards") && method.equals("DELETE")) {
            cards.remove(id);
            log("card " + id + " deleted");
            send(ex, 200, m("meta", m()));
        } else if (resource.equals("cards") && action.equals("commission")) {
            final double amount = Double.parseDouble(query(ex).getOrDefault("amount", "0"));
            final String commission = String.format(Locale.US, "%.2f", amount * COMMISSION_PERCENT / 100);
            send(ex, 200, m("data", item("commissions", id, m("comission", commission))));
        } else if (resource.equals("authorizations") && method.equals("POST")) {
            authorization(ex, token, id, action, attributes);
        } else if (resource.equals("bank") && id != null) {
            bankPage(ex, id, action);
        } else if (resource.equals("agreement")) {
            send(ex, 200, m("data", item("agreements", "1", m("text", AGREEMENT))));
        } else if (resource.equals("payments")) {
            payment(ex, cards, method, id, action, attributes);
        } else {
            error(ex, 404, "Неизвестный запрос");
        }
    }

    private void authorization(HttpExchange ex, String token, String id, String action, Map<String, Object> attributes) throws IOException {
        if (id.equals("paymaster")) {
            final String number = String.valueOf(attributes.get("number")).replaceAll("\\s", "");
            if (!number.matches("\\d{13,19}") || !valid(String.valueOf(attributes.get("expire")))
                    || !String.valueOf(attributes.get("cvv")).matches("\\d{3,4}")) {
                error(ex, 422, "Неверные данные карты");
                return;
            }
            final String amount = String.format(Locale.US, "%d.%02d", 1 + mRandom.nextInt(9), mRandom.nextInt(100));
            final Map<String, Object> auth = m("token", token, "number", number, "system", "paymaster", "code", amount);
            final String authId = newId("a", mAuthorizations, auth);
            mLastCode = amount;
            log("held amount of card binding " + authId + ": " + amount);
            send(ex, 200, m("data", item("authorizations", authId, m("status", "required", "web", false, "amount", true, "path", null))));
        } else if (id.equals("bisys")) {
            final String number = "2200" + String.format("%012d", mRandom.nextInt(1000000));
            final String authId = newId("a", mAuthorizations, m("token", token, "number", number, "system", "bisys"));
            final String page = "https://" + ex.getRequestHeaders().getFirst("Host") + PATH + "bank/" + authId;
            send(ex, 200, m("data", item("authorizations", authId, m("status", "required", "web", true, "amount", false, "path", page))));
        } else if (mAuthorizations.containsKey(id) && action.equals("amount")) {
            final Map<String, Object> auth = mAuthorizations.get(id);
            final String value = String.valueOf(attributes.get("value")).trim().replace(',', '.');
            if (!value.equals(auth.get("code"))) {
                error(ex, 422, "Неверная сумма");
                return;
            }
            addCard(auth);
            send(ex, 200, m("data", item("authorizations", id, m("status", "finished", "web", false, "amount", false, "path", null))));
        } else {
            error(ex, 404, "Привязка не найдена");
        }
    }

    /** The bank's page of a bisys binding: a link that confirms it. */
    private void bankPage(HttpExchange ex, String id, String action) throws IOException {
        final Map<String, Object> auth = mAuthorizations.get(id);
        final String html;
        if (auth == null) {
            html = "<p>Привязка не найдена</p>";
        } else if (action.equals("confirm")) {
            addCard(auth);
            html = "<p>Карта привязана. Вернитесь в приложение.</p>";
        } else {
            html = "<p>Привязка карты " + auth.get("number") + "</p><a href=\"" + id + "/confirm\">Подтвердить</a>";
        }
        final byte[] bytes = ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private void addCard(Map<String, Object> auth) {
        if (auth.containsKey("card")) {
            return;
        }
        final String number = (String) auth.get("number");
        final String brand = number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard" : number.startsWith("2") ? "mir" : "other";
        final String masked = number.substring(0, 6) + "*".repeat(number.length() - 10) + number.substring(number.length() - 4);
        final Map<String, Object> card = m("number", masked, "brand", brand, "payment_system", auth.get("system"));
        final String cardId = newId("card", mCards.computeIfAbsent((String) auth.get("token"), k -> new LinkedHashMap<>()), card);
        auth.put("card", cardId);
        log("card " + cardId + " " + masked + " added");
    }

    private void payment(HttpExchange ex, Map<String, Map<String, Object>> cards, String method, String id, String action,
                         Map<String, Object> attributes) throws IOException {
        if (id == null && method.equals("POST")) {
            if (!cards.containsKey(String.valueOf(attributes.get("card_id")))) {
                error(ex, 422, "Карта не найдена");
                return;
            }
            final Map<String, Object> payment = m("amount", attributes.get("amount"), "card_id", attributes.get("card_id"),
                    "comission", null, "currency", attributes.get("currency"), "description", attributes.get("description"),
                    "order_id", attributes.get("order_id"), "status", "pending", "failed_reason", null, "created", now(), "finished", null);
            sendPayment(ex, newId("pay", mPayments, payment), payment);
            return;
        }
        final Map<String, Object> payment = mPayments.get(id);
        if (payment == null) {
            error(ex, 404, "Платёж не найден");
        } else if (method.equals("DELETE")) {
            if (!payment.get("status").equals("success")) {
                finish(payment, "failed", "discarded");
            }
            send(ex, 200, m("meta", m()));
        } else if (action.equals("confirm")) {
            // A wrong code leaves the payment waiting for the right one.
            if (payment.get("status").equals("waiting_confirm") && payment.get("code").equals(attributes.get("code"))) {
                finish(payment, "success", null);
                mOnPaid.accept(String.valueOf(payment.get("order_id")), Double.parseDouble(String.valueOf(payment.get("amount"))));
            }
            sendPayment(ex, id, payment);
        } else {
            if (payment.get("status").equals("pending") && !mAccept) {
                finish(payment, "failed", "declined");
            } else if (payment.get("status").equals("pending")) {
                payment.put("status", "waiting_confirm");
                mLastCode = String.format("%04d", mRandom.nextInt(10000));
                payment.put("code", mLastCode);
                log("confirmation code of payment " + id + ": " + mLastCode);
            }
            sendPayment(ex, id, payment);
        }
    }

    private void finish(Map<String, Object> payment, String status, String reason) {
        payment.put("status", status);
        payment.put("failed_reason", reason);
        payment.put("finished", now());
        log("payment of order " + payment.get("order_id") + ": " + status + (reason == null ? "" : " (" + reason + ")"));
    }

    private void sendPayment(HttpExchange ex, String id, Map<String, Object> payment) throws IOException {
        final Map<String, Object> attributes = new LinkedHashMap<>(payment);
        attributes.remove("code");
        send(ex, 200, m("data", item("payments", id, attributes)));
    }

    private <T> String newId(String prefix, Map<String, T> map, T value) {
        final String id = prefix + (++mIds);
        map.put(id, value);
        return id;
    }

    /** An expiry MM/YY that is not past. */
    private static boolean valid(String expire) {
        return expire.matches("(0[1-9]|1[0-2])/\\d\\d") && !YearMonth.of(2000 + Integer.parseInt(expire.substring(3)),
                Integer.parseInt(expire.substring(0, 2))).isBefore(YearMonth.now());
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private static Map<String, Object> item(String type, String id, Map<String, Object> attributes) {
        return m("type", type, "id", id, "attributes", attributes);
    }

    private static void error(HttpExchange ex, int status, String detail) throws IOException {
        send(ex, status, m("errors", List.of(m("status", String.valueOf(status), "detail", detail))));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> attributes(HttpExchange ex) throws IOException {
        final Object data = body(ex).get("data");
        final Object attributes = data instanceof Map ? ((Map<String, Object>) data).get("attributes") : null;
        return attributes instanceof Map ? (Map<String, Object>) attributes : new LinkedHashMap<>();
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        final byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.api+json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void log(String line) {
        StubServers.log("payment gate: " + line);
    }
}
