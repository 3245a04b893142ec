/*
 * Turns each query string into one sorted suggestion list drawn from three geocoders: a geo
 * search, a company search and a transport search. For every string, the three blocking geoCode
 * calls run one after another on an io scheduler thread, and their lists are concatenated before
 * sorting.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.DGisCompanySearchGeocoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.DGisGeoSearchGeocoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.DGisTransportSearchGeocoder;
import ru.zenrenix.tmtaxicaller.gui.misc.geocoding.GeoCoder;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DGisgeocodingTransformer implements Observable.Transformer<String, List<SuggestItem>> {

    private Context mContext;

    public DGisgeocodingTransformer(Context context) {
        mContext = context;
    }

    @Override
    public Observable<List<SuggestItem>> call(Observable<String> textObservable) {
        // observeOn moves the map step off the emitting thread, so the blocking calls never run
        // there; strings are still handled one at a time, in order.
        return textObservable
                .observeOn(Schedulers.io())
                .map(new Func1<String, List<SuggestItem>>() {
                    @Override
                    public List<SuggestItem> call(String s) {
                        // New geocoder instances are built for every query, so no state carries
                        // over between strings.
                        GeoCoder geocode2GisGeoSearch = new DGisGeoSearchGeocoder(mContext);
                        GeoCoder geocoder2GisCompanySearch = new DGisCompanySearchGeocoder(mContext);
                        GeoCoder geocoder2GisTransportSearch = new DGisTransportSearchGeocoder(mContext);

                        List<SuggestItem> combinedResult = new ArrayList<>();
                        List<SuggestItem> geoSearchResult = geocode2GisGeoSearch.geoCode(s);
                        List<SuggestItem> companySearchResults = geocoder2GisCompanySearch.geoCode(s);
                        List<SuggestItem> transportSearchResults = geocoder2GisTransportSearch.geoCode(s);
                        combinedResult.addAll(geoSearchResult);
                        combinedResult.addAll(companySearchResults);
                        combinedResult.addAll(transportSearchResults);
                        // Sorting runs after all three lists are joined, so the source order used
                        // above does not survive into the result.
                        GeoUtils.sortGeoInfoList(combinedResult);
                        return combinedResult;
                    }
                });
    }
}
