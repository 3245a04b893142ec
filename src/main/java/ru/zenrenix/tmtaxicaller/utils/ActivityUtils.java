/*
 * Builds the intents that open the address picker and the start-address details screen, and copies
 * their results back into address objects. Values travel as extras under string keys, and
 * fillFromIntent and fillFromAddressDetailsFromIntent read back the same keys, so a key renamed on
 * one side must be renamed on the other. A suggestion travels as the JSON text of
 * SuggestItem.toJSON and is rebuilt by SuggestItemBuilder.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.forms.FromAddressDetailsActivity;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

/**
 * Intents between the address screens, with the extras they read and return.
 */
public class ActivityUtils {

    /**
     * The address picker for a stop: request 3, with the index of the stop.
     */
    public static Intent getSelectAddressIntent(Class<?> cls, Activity activity, String source, double latitude,
                                                SuggestItem suggestItem, double longitude, String title,
                                                int stopIndex, int request) {
        // Note that suggestItem sits between latitude and longitude in this signature. A null
        // suggestion is left out, so the reader falls back to the coordinates.
        Intent intent = new Intent(activity, cls);
        intent.putExtra("source", source);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        if (suggestItem != null) intent.putExtra("suggest_item_param", suggestItem.toJSON().toString());
        intent.putExtra("title", title);
        intent.putExtra("request", request);
        intent.putExtra("stop_index", stopIndex);
        return intent;
    }

    /**
     * The same intent with the parameters in the usual order; it only reorders them for
     * getSelectAddressIntent.
     */
    public static Intent getSelectAddressFromNewOrderMapIntent(Class<?> cls, Activity activity, String source,
                                                               double latitude, double longitude, String title,
                                                               SuggestItem suggestItem, int stopIndex, int request) {
        return getSelectAddressIntent(cls, activity, source, latitude, suggestItem, longitude, title, stopIndex, request);
    }

    /**
     * The address picker for the start address: request 1, with its entrance, apartment and comment.
     */
    public static Intent getSelectFromAddressIntent(Class<?> cls, Activity activity, FromAddress from) {
        // Stop index -1 and request 1 mark the start address. putExtra returns the same intent, so
        // the chain adds the details to it.
        return getSelectAddressIntent(cls, activity, from.getSource(), from.getLatitude(), from.getSuggestItem(),
                from.getLongitude(), activity.getString(R.string.fromAddressTitle), -1, 1)
                .putExtra("entrance", from.getEntrance()).putExtra("apartment", from.getApartment())
                .putExtra("comment", from.getComment());
    }

    /**
     * Details of the start address of an order being edited: the screen returns them.
     */
    public static Intent getFromAddressDetailsIntent(Activity activity, FromAddress from) {
        return getFromAddressDetailsIntent(activity, from.getSource(), from.getSuggestItem(), from.getEntrance(),
                from.getApartment(), from.getComment(), true);
    }

    /**
     * Details of the start address picked on the map: the screen goes on to the new order.
     */
    public static Intent getFromAddressDetailsIntent(Activity activity, String source, SuggestItem suggestItem,
                                                     String entrance, String apartment, String comment) {
        return getFromAddressDetailsIntent(activity, source, suggestItem, entrance, apartment, comment, false);
    }

    /**
     * needReturnResult tells the details screen whether to return the details or go on to the new
     * order.
     */
    private static Intent getFromAddressDetailsIntent(Activity activity, String source, SuggestItem suggestItem,
                                                      String entrance, String apartment, String comment,
                                                      boolean needReturnResult) {
        Intent intent = new Intent(activity, FromAddressDetailsActivity.class);
        intent.putExtra("source", source);
        if (suggestItem != null) intent.putExtra("suggest_item_param", suggestItem.toJSON().toString());
        intent.putExtra("entrance", entrance);
        intent.putExtra("apartment", apartment);
        intent.putExtra("comment", comment);
        intent.putExtra("needReturnResult", needReturnResult);
        return intent;
    }

    /**
     * A missing extra becomes null in the address.
     */
    public static void fillFromAddressDetailsFromIntent(FromAddress from, Intent data) {
        from.setEntrance(data.getStringExtra("entrance"));
        from.setApartment(data.getStringExtra("apartment"));
        from.setComment(data.getStringExtra("comment"));
    }

    /**
     * Applies the result of the address picker: its suggestion, or else its text and point.
     */
    public static void fillFromIntent(Context context, Address address, Intent data) {
        // A suggestion that fails to parse is logged and handled like a missing one.
        String source = data.getStringExtra("source");
        String suggestItemJSONString = data.getStringExtra("suggest_item_param");
        SuggestItem suggestItem = null;
        if (suggestItemJSONString != null) {
            try {
                suggestItem = SuggestItemBuilder.getSuggestItemFromJSON(context, new JSONObject(suggestItemJSONString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The fallback item carries only the source text and the point; missing coordinates become
        // 0, 0.
        if (suggestItem == null) {
            suggestItem = new ApiWrapper.GeoInfo(context, null, null, null, source, null,
                    new GeoUtils.CommonGeoPoint(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0)),
                    false, GeoUtils.GeocoderType.Unknown);
        }
        address.setSuggestItem(suggestItem);
        // An absent source keeps the address's current one.
        if (source != null) address.setSource(source);
        address.setCity(suggestItem.getCity());
        address.setDescription(suggestItem.getDescription());
    }

    public static void call(Context context, String phone) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /**
     * Shows the app's picture on the start screen while it loads.
     */
    public static void loadSplashImage(Activity activity) {
        // The instanceof test also covers a layout without this view, where findViewById gives
        // null.
        View splash = activity.findViewById(R.id.splashImage);
        if (splash instanceof ImageView) ((ImageView) splash).setImageResource(R.drawable.app_icon);
    }
}
