/*
 * For each query string, runs the ZenreNix geocoder and then the Yandex geocoder, one after the
 * other on an io scheduler thread, and emits the two lists joined into one. Each emission waits
 * for both blocking lookups to finish, so a slow Yandex reply delays the ZenreNix items too.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.GeoCoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.ZenreNixGeoCoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.YandexGeoCoder;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Transformer that emits ZenreNix suggestions followed by Yandex suggestions for each query
 * string.
 */
public class ZenreNixPlusYandexTransformer implements Observable.Transformer<String, List<SuggestItem>> {

    private Context mContext;

    public ZenreNixPlusYandexTransformer(Context context) {
        mContext = context;
    }

    @Override
    public Observable<List<SuggestItem>> call(Observable<String> textObservable) {
        // observeOn moves the work off the emitting thread; map still handles one string at a
        // time, so emissions keep the order of the input.
        return textObservable
                .observeOn(Schedulers.io())
                .map(new Func1<String, List<SuggestItem>>() {
                    @Override
                    public List<SuggestItem> call(String s) {
                        // Both geocoders are created anew for every string and shared with nothing
                        // else.
                        GeoCoder yandexGeoCoder = new YandexGeoCoder(mContext);
                        GeoCoder zenreNixGeoCoder = new ZenreNixGeoCoder(mContext);

                        List<SuggestItem> combinedResult = new ArrayList<>();
                        List<SuggestItem> zenreNixResult = zenreNixGeoCoder.geoCode(s);
                        List<SuggestItem> yandexResults = yandexGeoCoder.geoCode(s);
                        // ZenreNix items stay ahead of Yandex items; nothing is sorted or
                        // deduplicated, and a null list from either would throw.
                        combinedResult.addAll(zenreNixResult);
                        combinedResult.addAll(yandexResults);
                        return combinedResult;
                    }
                });
    }
}
