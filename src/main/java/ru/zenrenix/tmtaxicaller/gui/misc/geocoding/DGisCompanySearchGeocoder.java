/*
 * Turns the asynchronous 2GIS company search in ApiWrapper into a blocking GeoCoder call. geoCode
 * starts the request, and its callback pushes the answer into a PublishSubject. The calling thread
 * then waits for the first value.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.geocoding;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

import rx.subjects.PublishSubject;

public class DGisCompanySearchGeocoder implements GeoCoder {

    private Context mContext;

    @Override
    public List<SuggestItem> geoCode(String inputString) {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();

        ApiWrapper.geocodeWith2GisCompanySearch(mContext, inputString, new GeoUtils.SuggestItemListener<SuggestItem>() {
            @Override
            public void onResult(List<SuggestItem> geoInfoList) {
                // A null answer is replaced by an empty list, so geoCode returns a list rather
                // than null.
                if (geoInfoList != null) {
                    subject.onNext(geoInfoList);
                } else {
                    List<SuggestItem> result = new ArrayList<>();
                    subject.onNext(result);
                }
            }
        });
        // A PublishSubject does not replay values, so this wait relies on onResult firing after
        // this subscription. It blocks the calling thread until the callback delivers its list.
        return subject.toBlocking().first();
    }

    public DGisCompanySearchGeocoder(Context context) {
        this.mContext = context;
    }

}
