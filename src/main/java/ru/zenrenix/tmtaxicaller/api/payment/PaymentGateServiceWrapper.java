// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.api.payment;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.domain.payment.PaymentResult;
import rx.Observable;

public class PaymentGateServiceWrapper {
    public static PaymentGateServiceWrapper instance() {
        return null;
    }

    public Observable<String> getCommissionForCard(String cardId, Order order) {
        return null;
    }

    public Observable<ApiResult<List<Card>>> getCards() {
        return null;
    }

    public Observable<ApiResult<AuthorizationResult>> authorizeBisys(String data) {
        return null;
    }

    public Observable<ApiResult<AuthorizationResult>> authorizePayMaster(String number, String owner, String expDate, String cvv, String returnUrl) {
        return null;
    }

    public Observable<ApiResult<AuthorizationResult>> finishAuthorizationAmount(String authorizationId, String value) {
        return null;
    }

    public Observable<ApiResult<Void>> deleteCard(String cardId) {
        return null;
    }

    public Observable<ApiResult<String>> getAgreementText() {
        return null;
    }

    public Observable<ApiResult<PaymentResult>> payForOrder(String cardId, String amount, String currency, String description, String orderId) {
        return null;
    }

    public Observable<ApiResult<PaymentResult>> checkPayment(String paymentId) {
        return null;
    }

    public Observable<ApiResult<PaymentResult>> confirmPayment(String paymentId, String code) {
        return null;
    }

    public Observable<ApiResult<Void>> discardPayment(String paymentId) {
        return null;
    }
}
