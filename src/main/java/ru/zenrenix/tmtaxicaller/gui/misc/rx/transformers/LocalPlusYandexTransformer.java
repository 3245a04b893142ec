/*
 * Maps each query string to one list holding LocalGeoCoder suggestions followed by YandexGeoCoder
 * suggestions. Both blocking lookups run in sequence on an io scheduler thread, so each emission
 * waits for both sources.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.GeoCoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.LocalGeoCoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.YandexGeoCoder;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LocalPlusYandexTransformer implements Observable.Transformer<String, List<SuggestItem>> {

    private Context mContext;

    public LocalPlusYandexTransformer(Context context) {
        mContext = context;
    }

    @Override
    public Observable<List<SuggestItem>> call(Observable<String> textObservable) {
        // observeOn keeps the blocking calls off the emitting thread, while map still processes
        // strings one at a time, in arrival order.
        return textObservable
                .observeOn(Schedulers.io())
                .map(new Func1<String, List<SuggestItem>>() {
                    @Override
                    public List<SuggestItem> call(String s) {
                        GeoCoder yandexGeoCoder = new YandexGeoCoder(mContext);
                        GeoCoder localGeoCoder = new LocalGeoCoder(mContext);

                        List<SuggestItem> combinedResult = new ArrayList<>();
                        List<SuggestItem> localResult = localGeoCoder.geoCode(s);
                        List<SuggestItem> yandexResults = yandexGeoCoder.geoCode(s);
                        // Local items come first and Yandex items after; nothing is sorted or
                        // deduplicated, so an address found by both sources may appear twice.
                        combinedResult.addAll(localResult);
                        combinedResult.addAll(yandexResults);
                        return combinedResult;
                    }
                });
    }
}
