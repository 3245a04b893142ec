/*
 * Runs a ZenreNixGeoCoder lookup for every query string on an io scheduler thread and emits
 * whatever list it returns, one list per string in arrival order.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers;

import android.content.Context;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.GeoCoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.ZenreNixGeoCoder;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Transformer that maps each query string to the suggestions of a ZenreNixGeoCoder.
 */
public class ZenreNixGeoCodingTransformer implements Observable.Transformer<String, List<SuggestItem>> {

    private Context mContext;

    public ZenreNixGeoCodingTransformer(Context context) {
        mContext = context;
    }

    @Override
    public Observable<List<SuggestItem>> call(Observable<String> textObservable) {
        // Switching to Schedulers.io before map keeps a blocking geocode call off the thread that
        // emits the text.
        return textObservable
                .observeOn(Schedulers.io())
                .map(new Func1<String, List<SuggestItem>>() {
                    @Override
                    public List<SuggestItem> call(String s) {
                        // A new geocoder per string means no state is shared between queries.
                        GeoCoder geoCoder = new ZenreNixGeoCoder(mContext);
                        return geoCoder.geoCode(s);
                    }
                });
    }
}
