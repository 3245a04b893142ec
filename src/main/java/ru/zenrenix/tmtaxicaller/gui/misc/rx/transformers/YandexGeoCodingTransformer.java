/*
 * Maps each query string to YandexGeoCoder suggestions on an io scheduler thread, since that
 * geocoder blocks its caller until the network result arrives.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers;

import android.content.Context;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.GeoCoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.YandexGeoCoder;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class YandexGeoCodingTransformer implements Observable.Transformer<String, List<SuggestItem>> {

    private Context mContext;

    public YandexGeoCodingTransformer(Context context) {
        mContext = context;
    }

    @Override
    public Observable<List<SuggestItem>> call(Observable<String> textObservable) {
        return textObservable
                .observeOn(Schedulers.io())
                .map(new Func1<String, List<SuggestItem>>() {
                    @Override
                    public List<SuggestItem> call(String s) {
                        // Because YandexGeoCoder turns a null response into an empty list, each
                        // emission is a list, possibly empty; one geocoder is created per string.
                        GeoCoder geoCoder = new YandexGeoCoder(mContext);
                        return geoCoder.geoCode(s);
                    }
                });
    }
}
