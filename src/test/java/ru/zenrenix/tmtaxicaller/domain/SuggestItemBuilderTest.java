/*
 * Checks that a suggest item written with toJSON comes back from
 * SuggestItemBuilder.getSuggestItemFromJSON as an equal item, for a geocoder result and for a
 * house on a street. It also checks that a type code the builder does not know makes it throw
 * JSONException.
 */
package ru.zenrenix.tmtaxicaller.domain;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

@RunWith(RobolectricTestRunner.class)
public class SuggestItemBuilderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * An item counts as equal when its text, city and both coordinates match. The coordinates may
     * differ by up to 1e-9 degrees.
     */
    private void roundTrip(SuggestItem item) throws JSONException {
        SuggestItem back = SuggestItemBuilder.getSuggestItemFromJSON(mContext, item.toJSON());
        assertEquals(item.toString(), back.toString());
        assertEquals(item.getCity(), back.getCity());
        assertEquals(item.getGeoPoint().getLatitude(), back.getGeoPoint().getLatitude(), 1e-9);
        assertEquals(item.getGeoPoint().getLongitude(), back.getGeoPoint().getLongitude(), 1e-9);
    }

    @Test
    public void geoInfoAndAddressItemComeBackWithTheirAddressAndPoint() throws JSONException {
        roundTrip(new ApiWrapper.GeoInfo(mContext, "Тула", "проспект Ленина", "12", null, null,
                new GeoUtils.CommonGeoPoint(54.19, 37.61), true, GeoUtils.GeocoderType.Unknown));

        DbAndTMAddresses.Street street = new DbAndTMAddresses.Street("Советская улица", "Тула", 54.2, 37.6, "tm",
                GeoUtils.GeocoderType.TM);
        // The house's point differs from its street's point by 0.001 and 0.002 degrees, far more
        // than the 1e-9 tolerance.
        roundTrip(new DbAndTMAddresses.House(street, "5", 54.201, 37.602));
    }

    @Test(expected = JSONException.class)
    public void unknownKindIsRefused() throws JSONException {
        SuggestItem item = new DbAndTMAddresses.Street("Советская улица", "Тула", 54.2, 37.6, "tm", GeoUtils.GeocoderType.TM);
        // JSONObject.put returns the same object, so the builder gets the street's JSON with its
        // type field changed to 7.
        SuggestItemBuilder.getSuggestItemFromJSON(mContext, item.toJSON().put(SuggestItem.SUGGEST_ITEM_TYPE_FIELD, 7));
    }
}
