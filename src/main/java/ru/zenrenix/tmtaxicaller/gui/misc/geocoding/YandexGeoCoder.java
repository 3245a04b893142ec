/*
 * Turns a callback-based geocoding request into a blocking GeoCoder call: geoCode starts the
 * request through ApiWrapper, the listener pushes the list into a PublishSubject, and the calling
 * thread waits for that first item.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.geocoding;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

import rx.subjects.PublishSubject;

public class YandexGeoCoder implements GeoCoder {

    private Context mContext;

    @Override
    public List<SuggestItem> geoCode(String inputString) {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
        ApiWrapper.geoCodeWithYandexProxyMethod(mContext, inputString, new GeoUtils.SuggestItemListener<SuggestItem>() {

            @Override
            public void onResult(List<SuggestItem> geoInfoList) {
                // A null result becomes an empty list, so callers can pass it to addAll or check
                // its size without a null test.
                if (geoInfoList != null) {
                    subject.onNext(geoInfoList);
                } else {
                    List<SuggestItem> result = new ArrayList<>();
                    subject.onNext(result);
                }
            }
        });
        // Blocks until the asynchronous request delivers its result
        return subject.toBlocking().first();
    }

    public YandexGeoCoder(Context context) {
        mContext = context;
    }
}
