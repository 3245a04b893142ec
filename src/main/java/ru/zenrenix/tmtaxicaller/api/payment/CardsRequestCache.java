// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.api.payment;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import rx.Observable;

public class CardsRequestCache {
    public static void cacheRequest(Observable<ApiResult<List<Card>>> request) {
    }

    public static Observable<ApiResult<List<Card>>> getCachedRequest() {
        return null;
    }
}
