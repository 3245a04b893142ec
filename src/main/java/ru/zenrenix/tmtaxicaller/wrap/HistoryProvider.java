/*
 * Loads the saved history array once into a list of HistoryItem wrappers, each holding one JSON
 * object, and skips any array slot that is not an object. Callers read and prune that list in
 * memory, then applyUpdates writes the whole list back. add(Order) changes the list and saves at
 * once. Entries are matched by their address string, so each address appears at most once.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * The addresses of the orders made, newest first, kept in the settings. Changes are kept in
 * memory until applyUpdates.
 */
public class HistoryProvider {
    /**
     * After an insert the oldest entries are dropped from the end. For example, a 31st item
     * removes the last one, so 30 remain.
     */
    private static final int MAX_ITEMS = 30;

    private static final String ADDRESS_FIELD = "address";
    private static final String SUGGEST_ITEM_FIELD = "suggest_item";
    private static final String ENTRANCE_FIELD = "entrance";
    private static final String APARTMENT_FIELD = "apartment";
    private static final String COMMENT_FIELD = "comment";

    private final Context mContext;
    /**
     * getItems returns this same list, so removals made through it are also saved by the next
     * applyUpdates.
     */
    private final List<HistoryItem> mItems = new ArrayList<>();

    public static class HistoryItem {
        private final Context mContext;
        private final JSONObject mData;

        HistoryItem(Context context, JSONObject data) {
            mContext = context;
            mData = data;
        }

        @Override
        public String toString() {
            // The address string doubles as the key that add uses to find duplicates. A missing
            // field gives an empty string.
            return mData.optString(ADDRESS_FIELD);
        }

        /**
         * Null when the address was typed without a suggestion.
         */
        public SuggestItem getSuggestItem() {
            JSONObject json = mData.optJSONObject(SUGGEST_ITEM_FIELD);
            try {
                return json != null ? SuggestItemBuilder.getSuggestItemFromJSON(mContext, json) : null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getEntrance() {
            return mData.optString(ENTRANCE_FIELD);
        }

        public String getApartment() {
            return mData.optString(APARTMENT_FIELD);
        }

        public String getComment() {
            return mData.optString(COMMENT_FIELD);
        }
    }

    public HistoryProvider(Context context) {
        mContext = context;
        JSONArray history = new SettingsProvider(context).getHistory();
        for (int i = 0; i < history.length(); i++) {
            if (history.optJSONObject(i) != null)
                mItems.add(new HistoryItem(context, history.optJSONObject(i)));
        }
    }

    public List<HistoryItem> getItems() {
        return mItems;
    }

    /**
     * Removes the entry at position.
     */
    public void delete(int position) {
        mItems.remove(position);
    }

    public void applyUpdates() {
        JSONArray history = new JSONArray();
        for (HistoryItem item : mItems)
            history.put(item.mData);
        new SettingsProvider(mContext).setHistory(history);
    }

    /**
     * Entrance and apartment on one line, the comment on the next; empty when there is none.
     */
    public static String detailsString(Context context, HistoryItem item) {
        return new StringUtils.Builder()
                .addLineIfNotEmpty(context, R.string.entranceFormat, item.getEntrance())
                .addWithCommaAndSpaceIfNotEmpty(context, R.string.apartmentFormat, item.getApartment())
                .addLineIfNotEmpty(item.getComment()).build();
    }

    /**
     * Puts the pickup (with its details) and then the destination of a new order first and
     * saves; an address already there moves up.
     */
    void add(Order order) {
        FromAddress from = order.getFrom();
        // The destination goes in first and the pickup second, so the pickup ends at index 0 and
        // the destination at 1. If both have the same address string, the pickup entry replaces
        // the destination one.
        add(order.getTo(), null, null, null);
        add(from, from.getEntrance(), from.getApartment(), from.getComment());
        applyUpdates();
    }

    private void add(Address address, String entrance, String apartment, String comment) {
        // Addresses without a value leave the history untouched.
        if (!address.hasValue())
            return;
        JSONObject data = new JSONObject();
        try {
            data.put(ADDRESS_FIELD, address.getHistoryString());
            // Putting null removes the key, so getSuggestItem later sees no object and returns
            // null.
            data.put(SUGGEST_ITEM_FIELD, address.getSuggestItem() != null ? address.getSuggestItem().toJSON() : null);
            data.put(ENTRANCE_FIELD, entrance);
            data.put(APARTMENT_FIELD, apartment);
            data.put(COMMENT_FIELD, comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Walking backwards keeps the indexes of unvisited entries valid while matches are
        // removed, and every earlier entry with this address is dropped.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).toString().equals(address.getHistoryString()))
                mItems.remove(i);
        }
        mItems.add(0, new HistoryItem(mContext, data));
        while (mItems.size() > MAX_ITEMS)
            mItems.remove(mItems.size() - 1);
    }
}
