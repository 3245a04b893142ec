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
 * toJSON wrote, of the kind that JSON names.
 */
public class SuggestItemBuilder {
    public static List<SuggestItem> toSuggestItemList(List<? extends DbAndTMAddresses.AddressItem> items) {
        return new ArrayList<SuggestItem>(items);
    }

    public static SuggestItem getSuggestItemFromJSON(Context context, JSONObject json) throws JSONException {
        SuggestItem.SuggestItemType type = SuggestItem.SuggestItemType.fromInt(json.getInt(SuggestItem.SUGGEST_ITEM_TYPE_FIELD));
        if (type == SuggestItem.SuggestItemType.ADDRESS_ITEM_TYPE) {
            return DbAndTMAddresses.getAddressItemFromJSON(json);
        }
        if (type == SuggestItem.SuggestItemType.GEO_INFO_TYPE) {
            return ApiWrapper.GeoInfo.getGeoInfoFromJSON(context, json);
        }
        throw new JSONException("Unknown suggest item type: " + json.get(SuggestItem.SUGGEST_ITEM_TYPE_FIELD));
    }
}
