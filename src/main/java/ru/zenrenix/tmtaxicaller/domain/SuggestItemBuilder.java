package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

/**
 * Builds suggestion items: lists of them from address items, and an item back from the JSON its
 * toJSON wrote.
 */
public class SuggestItemBuilder {
    public static List<SuggestItem> toSuggestItemList(List<? extends DbAndTMAddresses.AddressItem> items) {
        // A new list of the same items, so adding to or removing from either list leaves the other
        // alone.
        return new ArrayList<SuggestItem>(items);
    }

    /**
     * Both kinds write the same address fields, so an address item of the local base or the
     * server comes back as a GeoInfo with its address, city and point.
     */
    public static SuggestItem getSuggestItemFromJSON(Context context, JSONObject json) throws JSONException {
        // The type is checked first so an unknown type fails with JSONException instead of being
        // read as an address. A missing type field throws from getInt as well.
        if (SuggestItem.SuggestItemType.fromInt(json.getInt(SuggestItem.SUGGEST_ITEM_TYPE_FIELD)) == null) {
            throw new JSONException("Unknown suggest item type: " + json.get(SuggestItem.SUGGEST_ITEM_TYPE_FIELD));
        }
        return ApiWrapper.GeoInfo.getGeoInfoFromJSON(context, json);
    }
}
