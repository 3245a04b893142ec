package ru.zenrenix.tmtaxicaller.api.payment;

import java.util.List;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Holds the latest card-list request. It is started at once and its single answer is replayed,
 * on the main thread, to every later subscriber without asking the gateway again. A successful
 * answer also stores the number of saved cards.
 */
public class CardsRequestCache {
    private static Observable<ApiResult<List<Card>>> mRequest;

    public static synchronized void cacheRequest(Observable<ApiResult<List<Card>>> request) {
        mRequest = request
                .doOnNext(new Action1<ApiResult<List<Card>>>() {
                    @Override
                    public void call(ApiResult<List<Card>> result) {
                        // This runs once per request, on the io thread, before the answer moves to
                        // the main thread.
                        if (result instanceof ApiResultSuccess) {
                            new SettingsProvider(TaxiCallerApplication.getContext())
                                    .setCardsNumber(((ApiResultSuccess<List<Card>>) result).getResult().size());
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .cache();
        // cache() is lazy, so this empty subscription starts the request at once. Its error
        // handler keeps a failure from being thrown as unhandled.
        mRequest.subscribe(new Action1<ApiResult<List<Card>>>() {
            @Override
            public void call(ApiResult<List<Card>> result) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
            }
        });
    }

    /**
     * Before anything was cached a new request is made and cached.
     */
    public static synchronized Observable<ApiResult<List<Card>>> getCachedRequest() {
        // A failed request stays cached and is replayed to later subscribers; only a new
        // cacheRequest asks the gateway again.
        if (mRequest == null) {
            cacheRequest(PaymentGateServiceWrapper.instance().getCards());
        }
        return mRequest;
    }
}
