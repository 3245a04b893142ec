/*
 * Geocoder backed by LocalDb. Streets and POIs come from its heuristic search, capped at
 * mMaxObjectsCount. Houses are those of the given street whose name starts with the house token,
 * ignoring case.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.geocoding;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

public class LocalGeoCoder extends LocalAndTMGeoCoder {
    public LocalGeoCoder(Context context) {
        super(context);
    }

    /**
     * Задает максимальное количество объектов для возврата через геокодер
     *
     * @param maxObjectsCount Задаваемое количество
     */
    @Override
    public void setMaxObjectsCount(int maxObjectsCount) {
        // Same assignment as the base class; the cap is read on each lookup, so a new value takes
        // effect from the next geoCode.
        mMaxObjectsCount = maxObjectsCount;
    }

    @Override
    protected List<DbAndTMAddresses.AddressItem> internalGetHousesWithHeuristic(DbAndTMAddresses.Street street, String houseToken) throws IOException {
        List<DbAndTMAddresses.AddressItem> result = new ArrayList<>();
        // All houses of the street are loaded and filtered in memory by prefix; for example, token
        // "12" keeps "12", "12а" and "120" but not "5".
        List<DbAndTMAddresses.AddressItem> houses = LocalDb.instance(mContext).getHouses(street);
        for (DbAndTMAddresses.AddressItem house : houses) {
            if (StringUtils.startsWithIgnoreCase(house.getName(), houseToken)) {
                result.add(house);
            }
        }
        return result;
    }

    @Override
    protected List<DbAndTMAddresses.AddressItem> internalGetStreetsAndPOIs(List<String> streetAndCityTokens)
            throws IOException {
        // Both the context and the current cap are handed to LocalDb, which does the token
        // matching.
        return LocalDb.instance(mContext).getStreetsAndPOIsWithHeuristic(mContext, streetAndCityTokens, mMaxObjectsCount);
    }

}
