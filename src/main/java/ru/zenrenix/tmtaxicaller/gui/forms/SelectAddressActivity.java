/*
 * Reads its state from the intent, builds the controls, and then starts AddressObservableFactory
 * on the address field and the suggestion list. The factory talks back through the
 * ILocationEditWatcher methods: onGetAddress and onSetAddress keep mAddress and the field in step,
 * and onLocationDefined stores the chosen suggestion and its coordinates. Icon taps reach the
 * factory through mSearchClicks. returnAddressToMap packs the field text, coordinates, suggestion
 * and detail fields into the result and finishes. The map path starts SelectFromMapActivity with
 * the same state, and a successful answer from it is returned straight away.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.misc.InstantAutoComplete;
import ru.zenrenix.tmtaxicaller.gui.misc.LocationEditWatcher;
import ru.zenrenix.tmtaxicaller.gui.misc.rx.AddressObservableFactory;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import rx.subjects.PublishSubject;

/**
 * Address search by typing, or by a point on the map. It gets and returns the extras source, latitude,
 * longitude and suggest_item_param (with title, request and stop_index as given); for the pickup
 * (request 1) it also takes entrance, apartment and comment.
 */
public class SelectAddressActivity extends TaxiCallerActivity implements LocationEditWatcher.ILocationEditWatcher {
    /**
     * Lets onActivityResult tell the map's answer apart from other results.
     */
    private static final int SELECT_FROM_MAP_REQUEST = 4;

    private InstantAutoComplete mAddressEdit;
    private ImageView mAddressIcon;
    private View mAddressProgress;
    private InstantAutoComplete mEntranceEdit;
    private InstantAutoComplete mApartmentEdit;
    private InstantAutoComplete mCommentEdit;

    /**
     * The last address given by the intent, the search or the map. It can differ from the field
     * text while the user types.
     */
    private String mAddress;
    private SuggestItem mSuggestItem;
    /**
     * 0.0 when no point is known, from a missing extra or a suggestion without a geo point.
     */
    private double mLatitude;
    private double mLongitude;
    private String mTitle;
    private int mRequest;
    private int mStopIndex;

    /**
     * Each icon tap pushes the field text into this subject. The factory gets it when it is built,
     * so only taps after it subscribes are delivered.
     */
    private final PublishSubject<String> mSearchClicks = PublishSubject.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_select_address);

        // Must run before setupControls, which reads mTitle, mAddress and mRequest.
        readData();
        setupControls();

        new AddressObservableFactory(this, mAddressEdit, (ListView) findViewById(R.id.suggestList), this, mSearchClicks)
                .startObserving();
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    private void readData() {
        final Intent intent = getIntent();
        mAddress = intent.getStringExtra("source");
        // A missing extra gives 0.0, the same value as a suggestion without a point.
        mLatitude = intent.getDoubleExtra("latitude", 0.0);
        mLongitude = intent.getDoubleExtra("longitude", 0.0);
        mSuggestItem = readSuggestItem(intent);
        mTitle = intent.getStringExtra("title");
        mRequest = intent.getIntExtra("request", 0);
        // Defaults to -1 and is returned unchanged, so the caller can match the result to its
        // stop.
        mStopIndex = intent.getIntExtra("stop_index", -1);
    }

    private SuggestItem readSuggestItem(Intent intent) {
        final String suggestItemJSONString = intent.getStringExtra("suggest_item_param");
        if (suggestItemJSONString != null) {
            try {
                // Bad JSON is printed and gives null, the same as a missing extra.
                return SuggestItemBuilder.getSuggestItemFromJSON(this, new JSONObject(suggestItemJSONString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void setupControls() {
        setCustomTitle(mTitle);

        // Set before the search observes the field, so the given address starts no search.
        mAddressEdit = (InstantAutoComplete) findViewById(R.id.addressEdit);
        mAddressEdit.setHint(mTitle);
        mAddressEdit.setText(mAddress);
        // Puts the cursor after the given text.
        mAddressEdit.setSelection(mAddressEdit.getText().length());

        mAddressProgress = findViewById(R.id.addressProgress);
        mAddressIcon = (ImageView) findViewById(R.id.addressIcon);
        mAddressIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchClicks.onNext(mAddressEdit.getText().toString());
            }
        });

        // Only the pickup shows the detail fields, and only those the service allows. Hidden
        // fields still hold their extras and are returned.
        final boolean isSource = mRequest == 1;
        mEntranceEdit = setupDetailEdit(R.id.entranceEdit, "entrance", isSource && Customization.canUseEntrance());
        mApartmentEdit = setupDetailEdit(R.id.apartmentEdit, "apartment", isSource && Customization.canUseApartment());
        mCommentEdit = setupDetailEdit(R.id.commentEdit, "comment", isSource && Customization.canUseOrderComment());

        final View selectFromMap = findViewById(R.id.selectFromMap);
        // The map button is hidden when the map is off; the listener is set in either case.
        ViewUtils.setViewVisible(selectFromMap, Customization.isMapEnabled());
        selectFromMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arguments follow getSelectAddressIntent's order, with the suggest item
                // between latitude and longitude.
                startActivityForResult(ActivityUtils.getSelectAddressIntent(SelectFromMapActivity.class, SelectAddressActivity.this,
                        mAddressEdit.getText().toString(), mLatitude, mSuggestItem, mLongitude, mTitle, mStopIndex, mRequest),
                        SELECT_FROM_MAP_REQUEST);
            }
        });

        findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnAddressToMap();
            }
        });
    }

    private InstantAutoComplete setupDetailEdit(int id, String extra, boolean visible) {
        final InstantAutoComplete edit = (InstantAutoComplete) findViewById(id);
        // A missing extra gives setText(null), which TextView shows as empty.
        edit.setText(getIntent().getStringExtra(extra));
        ViewUtils.setViewVisible(edit, visible);
        return edit;
    }

    /**
     * A point chosen on the map goes straight back to the caller; "enter the text" stays here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled map screen or one without success_param, goes to
        // the base class.
        if (requestCode == SELECT_FROM_MAP_REQUEST && resultCode == RESULT_OK && data.getBooleanExtra("success_param", false)) {
            // Needed before returning, because returnAddressToMap reads the field, not mAddress.
            // If the map sends no address, the field keeps its old text.
            onSetAddress(data.getStringExtra("source"));
            // With no suggestion in the map's answer, the old one is dropped.
            mSuggestItem = readSuggestItem(data);
            mLatitude = data.getDoubleExtra("latitude", 0.0);
            mLongitude = data.getDoubleExtra("longitude", 0.0);
            returnAddressToMap();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public BaseAdapter getStandardAdapter(List<SuggestItem> items) {
        // ArrayAdapter puts each item's toString into suggestText. getView then adds the icon and
        // the detail line.
        return new ArrayAdapter<SuggestItem>(this, R.layout.list_item_suggest, R.id.suggestText, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final SuggestItem item = getItem(position);
                ((ImageView) view.findViewById(R.id.suggestIcon)).setImageResource(getIcon(item));
                final TextView detailText = (TextView) view.findViewById(R.id.suggestDetail);
                detailText.setText(item.getDetailText());
                // Items with no detail text hide that line, so their rows stay one line high.
                ViewUtils.setViewVisible(detailText, !StringUtils.isEmpty(item.getDetailText()));
                return view;
            }
        };
    }

    private static int getIcon(SuggestItem item) {
        // An item with no type gets the search icon; House and POI get their own icons, and every
        // other type gets the street icon.
        if (item.getType() == null) {
            return R.drawable.ic_search;
        }
        switch (item.getType()) {
            case House:
                return R.drawable.ic_house2;
            case POI:
                return R.drawable.ic_poi;
            default:
                return R.drawable.ic_street;
        }
    }

    @Override
    public String onGetAddress() {
        return mAddress;
    }

    /**
     * The field follows only an address set by the search, so typing keeps its cursor.
     */
    @Override
    public void onSetAddress(String address) {
        mAddress = address;
        // A null address clears mAddress but leaves the field as it is. The same text is not set
        // again, so the cursor does not move.
        if (address != null && !address.equals(mAddressEdit.getText().toString())) {
            mAddressEdit.setText(address);
            mAddressEdit.setSelection(address.length());
        }
    }

    @Override
    public void onLocationDefined(SuggestItem suggestItem) {
        mSuggestItem = suggestItem;
        // A missing item or geo point resets both coordinates to 0.0. Stale ones from an earlier
        // suggestion are not kept.
        final boolean defined = suggestItem != null && suggestItem.getGeoPoint() != null;
        mLatitude = defined ? suggestItem.getGeoPoint().getLatitude() : 0.0;
        mLongitude = defined ? suggestItem.getGeoPoint().getLongitude() : 0.0;
    }

    @Override
    public void returnAddressToMap() {
        final Intent data = new Intent();
        // The source is the trimmed field text: "  Main 5 " gives "Main 5".
        data.putExtra("source", mAddressEdit.getText().toString().trim());
        data.putExtra("latitude", mLatitude);
        data.putExtra("longitude", mLongitude);
        // With no suggestion, the extra is left out, and the caller's getStringExtra gives null.
        if (mSuggestItem != null) {
            data.putExtra("suggest_item_param", mSuggestItem.toJSON().toString());
        }
        data.putExtra("entrance", mEntranceEdit.getText().toString());
        data.putExtra("apartment", mApartmentEdit.getText().toString());
        data.putExtra("comment", mCommentEdit.getText().toString());
        data.putExtra("stop_index", mStopIndex);
        // RESULT_OK is set even when the address is empty.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onFinishGeocoding() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mAddressEdit.getWindowToken(), 0);
    }

    @Override
    public ImageView onGetHiddingIcon() {
        // The search icon whose tap feeds mSearchClicks.
        return mAddressIcon;
    }

    @Override
    public View onGetAddressProgress() {
        return mAddressProgress;
    }
}
