/*
 * Synchronous GeoCoder over the 2GIS transport search in ApiWrapper. The asynchronous callback
 * publishes its list into a PublishSubject, and geoCode waits on the calling thread for the first
 * one.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.geocoding;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

import rx.subjects.PublishSubject;

public class DGisTransportSearchGeocoder implements GeoCoder {

    private Context mContext;

    @Override
    public List<SuggestItem> geoCode(String inputString) {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();

        ApiWrapper.geocodeWith2GisTransportSearch(mContext, inputString, new GeoUtils.SuggestItemListener<SuggestItem>() {
            @Override
            public void onResult(List<SuggestItem> geoInfoList) {
                // A missing answer is turned into an empty list, so geoCode's result is a list
                // even when the service returns null.
                if (geoInfoList != null) {
                    subject.onNext(geoInfoList);
                } else {
                    List<SuggestItem> result = new ArrayList<>();
                    subject.onNext(result);
                }
            }
        });
        // The caller's thread is held until onResult emits. PublishSubject drops values sent
        // before subscription, so the callback must arrive after this line.
        return subject.toBlocking().first();
    }

    public DGisTransportSearchGeocoder(Context context) {
        this.mContext = context;
    }

}
