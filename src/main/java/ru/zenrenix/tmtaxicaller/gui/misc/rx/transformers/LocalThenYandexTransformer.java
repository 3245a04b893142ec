/*
 * Maps each query string to LocalGeoCoder suggestions, falling back to YandexGeoCoder only when
 * the local lookup finds nothing, with both blocking calls running on an io scheduler thread.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers;

import android.content.Context;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.GeoCoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.LocalGeoCoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.YandexGeoCoder;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LocalThenYandexTransformer implements Observable.Transformer<String, List<SuggestItem>> {

    private Context mContext;

    public LocalThenYandexTransformer(Context context) {
        mContext = context;
    }

    @Override
    public Observable<List<SuggestItem>> call(Observable<String> textObservable) {
        return textObservable
                .observeOn(Schedulers.io())
                .map(new Func1<String, List<SuggestItem>>() {
                    @Override
                    public List<SuggestItem> call(String s) {
                        // Both geocoders are created per string, even when Yandex is not needed.
                        GeoCoder yandexGeoCoder = new YandexGeoCoder(mContext);
                        GeoCoder localGeoCoder = new LocalGeoCoder(mContext);
                        List<SuggestItem> localResult = localGeoCoder.geoCode(s);
                        // For example, two local matches are returned unchanged and Yandex is
                        // never asked; zero local matches return the Yandex list instead.
                        return localResult.size() == 0 ? yandexGeoCoder.geoCode(s) : localResult;
                    }
                });
    }
}
