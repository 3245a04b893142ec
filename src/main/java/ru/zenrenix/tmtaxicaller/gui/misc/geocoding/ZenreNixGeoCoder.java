/*
 * Geocoder that queries the TM server through ApiWrapper and blocks until each asynchronous answer
 * arrives, with one PublishSubject per request. Through the inherited geoCode, streets and POIs
 * are fetched with the street tokens joined by '%'. Each street's houses are then fetched and
 * narrowed by the house token prefix. geoCodeNew strips city tokens the same way but sends the raw
 * input in one request. It narrows that answer by the house token before applying the shared city
 * filter.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.geocoding;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.misc.InputTokenizer;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class ZenreNixGeoCoder extends LocalAndTMGeoCoder {
    public ZenreNixGeoCoder(Context context) {
        super(context);
    }

    public List<SuggestItem> geoCodeNew(final String inputString) {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
        boolean isCityTokenPresent = false;
        boolean isCityTokenCurrent = false;

        // Empty input returns a new empty list at once, before any tokenizing or server request.
        if (StringUtils.isEmpty(inputString)) {
            return new ArrayList<>();
        }

        List<String> allTokens = new ArrayList<>();

        allTokens.addAll(mInputTokenizer.tokenize(inputString));

        String currentCity = settingsProvider.getSelectedCity();

        //Проверяем наличие токена города среди токенов и вырезаем его если надо
        if (Customization.filterAddressesBySelectedCity()) {
            for (String cityName : ServiceListProvider.instance().getCityNames()) {
                Iterator<String> tokensIterator = allTokens.iterator();
                while (tokensIterator.hasNext()) {
                    String token = tokensIterator.next();
                    if (StringUtils.equalsIgnoreCase(cityName, token)) {
                        isCityTokenPresent = true;
                        tokensIterator.remove();
                        if (StringUtils.equalsIgnoreCase(currentCity, token)) {
                            isCityTokenCurrent = true;
                        }
                    }
                }
            }
        }

        // Only the house token is taken from the split; the street tokens are not used on this
        // path.
        InputTokenizer.SplitResult splitResult = mInputTokenizer.splitToStreetWithCityAndHouseTokens(allTokens);
        final String houseToken = splitResult.getHouseToken();
        // Final copies of the city flags, so the map function below can capture them.
        final boolean isCityTokenPresentFinal = isCityTokenPresent;
        final boolean isCityTokenCurrentFinal = isCityTokenCurrent;
        // The original inputString goes to the server, city names included; the tokens only serve
        // to filter the answer and to set the city flags.
        ApiWrapper.getStreetsAndPOIFromTM(mContext, inputString, new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> geoInfoList) {

                List<SuggestItem> result = new ArrayList<>();

                boolean completeMatch = false;
                // Keeps only items whose name starts with the house token. If none match, the full
                // server list is returned; a null answer gives an empty list. The list is emitted
                // once, with every match.
                if (!StringUtils.isEmpty(houseToken) && geoInfoList != null) {
                    for (DbAndTMAddresses.AddressItem item : geoInfoList) {

                        if (StringUtils.startsWithIgnoreCase(item.getName(), houseToken)) {
                            result.add(item);
                            completeMatch = true;
                        }
                    }
                }

                // Example: house token "12" with answer [12, 12а, 5] gives [12, 12а]; with answer
                // [5, 7] nothing matches, so both are kept.
                if (!completeMatch && geoInfoList != null) {
                    result.addAll(geoInfoList);
                }
                subject.onNext(result);
            }
        });
        // The list is copied before filtering because filterResultIfNeeded removes in place. As
        // PublishSubject does not replay, first() relies on the callback arriving after this
        // subscription.
        return subject.map(new Func1<List<SuggestItem>, List<SuggestItem>>() {
            @Override
            public List<SuggestItem> call(List<SuggestItem> suggestItems) {
                List<SuggestItem> items = new ArrayList<>();
                items.addAll(suggestItems);
                return filterResultIfNeeded(items, isCityTokenPresentFinal, isCityTokenCurrentFinal);
            }
        }).toBlocking().first();
    }

    @Override
    protected List<DbAndTMAddresses.AddressItem> internalGetHousesWithHeuristic(DbAndTMAddresses.Street street, final String houseToken) {
        final PublishSubject<List<DbAndTMAddresses.AddressItem>> subject = PublishSubject.create();

        // The server returns the street's full house list, which is narrowed locally to names
        // starting with houseToken, ignoring case.
        ApiWrapper.getHousesFromTM(mContext, street, new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> geoInfoList) {
                List<DbAndTMAddresses.AddressItem> result = new ArrayList<>();
                if (geoInfoList != null) {
                    for (DbAndTMAddresses.AddressItem house : geoInfoList) {

                        if (StringUtils.startsWithIgnoreCase(house.getName(), houseToken)) {
                            result.add(house);
                        }
                    }
                    subject.onNext(result);
                } else {
                    // Both branches emit, so the blocking wait below ends as soon as the callback
                    // runs; a null answer yields an empty list.
                    subject.onNext(result);
                }
            }
        });

        return subject.toBlocking().first();
    }

    @Override
    protected List<DbAndTMAddresses.AddressItem> internalGetStreetsAndPOIs(List<String> streetAndCityTokens)
            throws IOException {
        final PublishSubject<List<DbAndTMAddresses.AddressItem>> subject = PublishSubject.create();
        // The street tokens reach the server as one string built by StringUtils.joinWithWrap with
        // '%'; the house token is not sent here.
        ApiWrapper.getStreetsAndPOIFromTM(mContext, StringUtils.joinWithWrap(streetAndCityTokens, "%"), new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {

            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> geoInfoList) {
                if (geoInfoList != null) {
                    subject.onNext(geoInfoList);
                } else {
                    List<DbAndTMAddresses.AddressItem> result = new ArrayList<>();
                    subject.onNext(result);
                }
            }
        });
        // Blocks the calling thread until the callback emits. Despite the throws clause, a failure
        // surfaces as an empty list rather than an IOException.
        return subject.toBlocking().first();
    }
}
