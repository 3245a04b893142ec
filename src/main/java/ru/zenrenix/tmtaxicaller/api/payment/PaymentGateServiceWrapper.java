/*
 * Builds each payment-gateway call from three pieces: url joins path segments to the base address,
 * body wraps attributes in a JSON:API data object, and a Parser turns a successful answer into the
 * result. request ties them together lazily: nothing is sent until subscription, then the call
 * runs on the io scheduler. A 2xx answer goes through the parser and any other status becomes an
 * ApiResultError built by errorDetail. The single instance shares one HTTP client and base
 * address, so instance() needs the application context to be ready.
 */
package ru.zenrenix.tmtaxicaller.api.payment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.api.HttpUtils;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.domain.payment.PaymentResult;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Client of the card payment gateway (JSON:API over HTTPS, base address R.string.payment_gate_address).
 * Every call is an Observable that does the HTTP work on the io scheduler and emits one ApiResult:
 * ApiResultError for an error answer of the gateway, onError for a transport failure. The client
 * is the one X-Auth token of the dispatch server.
 */
public class PaymentGateServiceWrapper {
    /**
     * Sent as the Accept header and as the content type of every request body.
     */
    private static final MediaType JSON_API = MediaType.parse("application/vnd.api+json");

    private static PaymentGateServiceWrapper mInstance;

    private final OkHttpClient mClient = new HttpUtils().getmOkHttpClient();
    /**
     * Resolved once from resources through the static application context; HttpUrl.get throws if
     * the configured string is not a valid http or https address.
     */
    private final HttpUrl mBaseUrl = HttpUrl.get(TaxiCallerApplication.getContext().getString(R.string.payment_gate_address));

    /**
     * Receives the parsed body of a 2xx answer only; it runs on the io thread, and any exception
     * it throws reaches the subscriber as onError.
     */
    private interface Parser<T> {
        T parse(JsonObject answer);
    }

    private static final Parser<PaymentResult> PAYMENT_PARSER = new Parser<PaymentResult>() {
        @Override
        public PaymentResult parse(JsonObject answer) {
            return PaymentResult.parseFromJson(answer);
        }
    };

    private static final Parser<AuthorizationResult> AUTHORIZATION_PARSER = new Parser<AuthorizationResult>() {
        @Override
        public AuthorizationResult parse(JsonObject answer) {
            return AuthorizationResult.parseFromJson(answer);
        }
    };

    /**
     * For DELETE calls, whose answer body is ignored; their success carries a null result.
     */
    private static final Parser<Void> NO_PARSER = new Parser<Void>() {
        @Override
        public Void parse(JsonObject answer) {
            return null;
        }
    };

    public static synchronized PaymentGateServiceWrapper instance() {
        if (mInstance == null) {
            mInstance = new PaymentGateServiceWrapper();
        }
        return mInstance;
    }

    /**
     * The commission the gateway takes for paying the order's cash sum with this card, as a number
     * string; null when the gateway answers with an error.
     */
    public Observable<String> getCommissionForCard(String cardId, Order order) {
        // Double.toString gives forms like "150.0", and sums of ten million or more come out in
        // exponent form such as "1.5E7".
        final String amount = Double.toString(order.getStatistics().getTaxDetails().getCash());
        // For card 7 this asks base/cards/7/commission?amount=150.0.
        return request("GET", url("cards", cardId, "commission").newBuilder().addQueryParameter("amount", amount).build(), null,
                new Parser<String>() {
                    @Override
                    public String parse(JsonObject answer) {
                        return attributes(answer).get("comission").getAsString();
                    }
                })
                .map(new Func1<ApiResult<String>, String>() {
                    @Override
                    public String call(ApiResult<String> result) {
                        // An error answer turns into null, so the caller gets no detail text;
                        // transport failures still arrive as onError.
                        return result instanceof ApiResultSuccess ? ((ApiResultSuccess<String>) result).getResult() : null;
                    }
                });
    }

    public Observable<ApiResult<List<Card>>> getCards() {
        return request("GET", url("cards"), null, new Parser<List<Card>>() {
            @Override
            public List<Card> parse(JsonObject answer) {
                final List<Card> cards = new ArrayList<>();
                // An empty data array yields an empty list; a missing one throws inside the
                // callable and becomes onError.
                for (JsonElement item : answer.getAsJsonArray("data")) {
                    cards.add(Card.parseFromJson(item.getAsJsonObject()));
                }
                return cards;
            }
        });
    }

    public Observable<ApiResult<AuthorizationResult>> authorizeBisys(String returnUrl) {
        return request("POST", url("authorizations", "bisys"), body("authorizations", "return_url", returnUrl), AUTHORIZATION_PARSER);
    }

    public Observable<ApiResult<AuthorizationResult>> authorizePayMaster(String number, String owner, String expDate, String cvv, String returnUrl) {
        return request("POST", url("authorizations", "paymaster"),
                body("authorizations", "number", number, "owner", owner, "expire", expDate, "cvv", cvv, "return_url", returnUrl),
                AUTHORIZATION_PARSER);
    }

    public Observable<ApiResult<AuthorizationResult>> finishAuthorizationAmount(String authorizationId, String value) {
        return request("POST", url("authorizations", authorizationId, "amount"), body("authorizations", "value", value), AUTHORIZATION_PARSER);
    }

    public Observable<ApiResult<Void>> deleteCard(String cardId) {
        return request("DELETE", url("cards", cardId), null, NO_PARSER);
    }

    public Observable<ApiResult<String>> getAgreementText() {
        return request("GET", url("agreement"), null, new Parser<String>() {
            @Override
            public String parse(JsonObject answer) {
                return attributes(answer).get("text").getAsString();
            }
        });
    }

    public Observable<ApiResult<PaymentResult>> payForOrder(String cardId, String amount, String currency, String description, String orderId) {
        return request("POST", url("payments"),
                body("payments", "card_id", cardId, "amount", amount, "currency", currency, "description", description, "order_id", orderId),
                PAYMENT_PARSER);
    }

    public Observable<ApiResult<PaymentResult>> checkPayment(String paymentId) {
        return request("GET", url("payments", paymentId), null, PAYMENT_PARSER);
    }

    public Observable<ApiResult<PaymentResult>> confirmPayment(String paymentId, String code) {
        return request("POST", url("payments", paymentId, "confirm"), body("payments", "code", code), PAYMENT_PARSER);
    }

    public Observable<ApiResult<Void>> discardPayment(String paymentId) {
        return request("DELETE", url("payments", paymentId), null, NO_PARSER);
    }

    /**
     * Each segment is percent-encoded by addPathSegment, so an id containing a slash stays one
     * segment; url("payments", "42", "confirm") gives base/payments/42/confirm.
     */
    private HttpUrl url(String... segments) {
        final HttpUrl.Builder builder = mBaseUrl.newBuilder();
        for (String segment : segments) {
            builder.addPathSegment(segment);
        }
        return builder.build();
    }

    /**
     * {"data": {"type": type, "attributes": {name: value, ...}}}; a null value is sent as JSON null.
     */
    private static JsonObject body(String type, String... namesAndValues) {
        final JsonObject attributes = new JsonObject();
        // Names and values alternate, so the argument count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            attributes.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        final JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.add("attributes", attributes);
        final JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private static JsonObject attributes(JsonObject answer) {
        return answer.getAsJsonObject("data").getAsJsonObject("attributes");
    }

    private <T> Observable<ApiResult<T>> request(final String method, final HttpUrl url, final JsonObject body, final Parser<T> parser) {
        // fromCallable defers the HTTP call until subscription, and each new subscriber sends the
        // request again.
        return Observable.fromCallable(new Callable<ApiResult<T>>() {
            @Override
            public ApiResult<T> call() throws Exception {
                // The token is read at call time, so a newly saved token applies to the next call.
                // GET and DELETE go without a body, and every POST method here passes one, which
                // OkHttp requires for POST.
                final Request request = new Request.Builder()
                        .url(url)
                        .header("Accept", JSON_API.toString())
                        .header("X-Auth", new SettingsProvider(TaxiCallerApplication.getContext()).getAuthToken())
                        .method(method, body == null ? null : RequestBody.create(JSON_API, body.toString()))
                        .build();
                // try-with-resources closes the response and frees the connection even when
                // parsing throws.
                try (Response response = mClient.newCall(request).execute()) {
                    final String text = response.body().string();
                    // An empty body, such as a 204 answer to DELETE, becomes an empty object so
                    // NO_PARSER and errorDetail still work; text that is not a JSON object throws
                    // and reaches onError.
                    final JsonObject answer = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                    // isSuccessful covers statuses 200 to 299 only; everything else becomes an
                    // ApiResultError.
                    if (response.isSuccessful()) {
                        return new ApiResultSuccess<>(parser.parse(answer));
                    }
                    return new ApiResultError<>(errorDetail(answer, response));
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The details of a JSON:API error answer {"errors": [{"detail"}]}, one per line.
     */
    private static String errorDetail(JsonObject answer, Response response) {
        final JsonArray errors = answer.getAsJsonArray("errors");
        if (errors == null || errors.size() == 0) {
            // Without a JSON:API errors list the status line is used, e.g. "502 Bad Gateway".
            return response.code() + " " + response.message();
        }
        final StringBuilder detail = new StringBuilder();
        // Two errors with details a and b give the text a, a line break, then b.
        for (JsonElement error : errors) {
            if (detail.length() > 0) {
                detail.append('\n');
            }
            detail.append(error.getAsJsonObject().get("detail").getAsString());
        }
        return detail.toString();
    }
}
