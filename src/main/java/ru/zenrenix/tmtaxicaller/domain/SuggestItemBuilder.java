// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;

public class SuggestItemBuilder {
    public static List<SuggestItem> toSuggestItemList(List<? extends DbAndTMAddresses.AddressItem> items) {
        return null;
    }

    public static SuggestItem getSuggestItemFromJSON(Context context, JSONObject json) throws JSONException {
        return null;
    }
}
