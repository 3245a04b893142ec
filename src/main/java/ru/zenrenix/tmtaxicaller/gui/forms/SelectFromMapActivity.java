/*
 * Lets the user choose one address on a map and returns it to the caller with its coordinates, an
 * optional suggestion as JSON, and the stop index. setupMap reads the intent extras through
 * readData and then centres the map on the given point. When both coordinates are 0.0,
 * setupLocation moves the map to the last known location instead. createNewOrder returns with
 * "success_param" true, and tapping the address text returns with false. onCheckAddress decides
 * validity from the request code and customization settings.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.gc.materialdesign.views.ButtonRectangle;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class SelectFromMapActivity extends CustomMapActivity {
    private String mTitle;
    private int mRequest;
    private boolean mNeedMoveToAutoPos;
    /**
     * -1 means "not a stop". It is set only for request 3 and put into the result only when it is
     * 0 or greater.
     */
    private int mStopIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void readData() {
        Intent intent = getIntent();
        mOrderAddress = intent.getStringExtra("source");
        mOrderLatitude = intent.getDoubleExtra("latitude", 0.0);
        mOrderLongitude = intent.getDoubleExtra("longitude", 0.0);

        String suggestItemJSONString = intent.getStringExtra("suggest_item_param");
        if (suggestItemJSONString != null) {
            try {
                JSONObject suggestItemJSONObject = new JSONObject(suggestItemJSONString);
                // If parsing fails, the trace is printed and mSuggestItem keeps its previous
                // value.
                mSuggestItem = SuggestItemBuilder.getSuggestItemFromJSON(this, suggestItemJSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mSuggestItem = null;
        }
        // Coordinates of exactly 0.0, 0.0 are treated as "no position given" throughout this
        // class.
        mNeedMoveToAutoPos = (mOrderLatitude == 0.0) && (mOrderLongitude == 0.0);

        mTitle = intent.getStringExtra("title");
        mRequest = intent.getIntExtra("request", 0);

        // 3 - selecting an intermediate stop
        if (mRequest == 3) {
            mStopIndex = intent.getIntExtra("stop_index", -1);
        }

        String detailText;
        // The detail line uses the suggestion's detail text, or the city taken from the address.
        // An empty result hides the view.
        if (mSuggestItem != null) {
            detailText = mSuggestItem.getDetailText();
        } else {
            detailText = StringUtils.getCityFromAddress(mOrderAddress);
        }
        if (StringUtils.isEmpty(detailText)) {
            mAddressDetailText.setVisibility(View.GONE);
        } else {
            mAddressDetailText.setVisibility(View.VISIBLE);
            mAddressDetailText.setText(detailText);
        }
    }

    private void setPosition(final GeoUtils.CommonGeoPoint geoPoint) {
        final Handler handler = new Handler();
        // Wait until the map has been laid out before moving it
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A map width of 0 means the map is not laid out yet, so the runnable reposts
                // itself until the width is positive. The geoPoint may be null.
                if (mMapFragment.getMapWidth() > 0) {
                    mMapFragment.setMyLocationPosition(geoPoint, false);
                } else {
                    handler.post(this);
                }
            }
        });
        // The address text is set straight away and does not wait for the map.
        if (mOrderAddress != null) {
            ViewUtils.setViewText(this, mOrderAddressText, mOrderAddress);
        }
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        ButtonRectangle makeOrderButton = (ButtonRectangle) findViewById(R.id.makeOrderButton);
        makeOrderButton.setText(getString(R.string.continueMenuItem));

        mOrderAddressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult(false);
            }
        });
    }

    @Override
    protected String getAddressHint() {
        return mTitle;
    }

    @Override
    protected int getConfirmUnknownAddressMessageResource() {
        return R.string.confirmUnknownAddressMessageSimple;
    }

    @Override
    protected void setupMap() {
        super.setupMap();

        mMapFragment.removeMyLocation();

        // Runs after the base map setup, so the title and coordinates used by the following lines
        // come from the intent.
        readData();

        getSupportActionBar().setTitle(mTitle);
        mOrderAddressText.setHint(mTitle);

        setMapLocationListenerToThis();

        if ((mOrderLatitude == 0.0) && (mOrderLongitude == 0.0)) {
            setPosition(null);
        } else {
            setPosition(new GeoUtils.CommonGeoPoint(mOrderLatitude, mOrderLongitude));
        }
    }

    @Override
    protected void createNewOrder() {
        returnResult(true);
    }

    private void returnResult(boolean isAddressSelected) {
        Intent resultIntent = new Intent();
        // The flag tells the caller whether the address was confirmed (true) or whether the user
        // only tapped the address field (false).
        resultIntent.putExtra("success_param", isAddressSelected);
        resultIntent.putExtra("source", mOrderAddress);
        resultIntent.putExtra("latitude", mOrderLatitude);
        resultIntent.putExtra("longitude", mOrderLongitude);
        if (mSuggestItem != null) {
            resultIntent.putExtra("suggest_item_param", mSuggestItem.toJSON().toString());
        }
        if (mStopIndex >= 0) {
            resultIntent.putExtra("stop_index", mStopIndex);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuCreateNewOrder;
    }

    private boolean isAddressRequired() {
        boolean addressRequired;
        // Request 2 takes its requirement from customization, and request 3 (a stop) is optional.
        // Every other code makes the address required.
        switch (mRequest) {
            case 2:
                addressRequired = Customization.isDestinationRequired();
                break;
            case 3:
                addressRequired = false;
                break;
            default:
                addressRequired = true;
                break;
        }
        return addressRequired;
    }

    @Override
    protected boolean onCheckAddress() {
        boolean addressValid;
        if (!isAddressValid(isAddressRequired())) {
            showDialog(new WarningDialog(this, R.string.EmptyAddressAlert, getAddressHint()));
            addressValid = false;
        } else {
            addressValid = true;
        }
        return addressValid;
    }

    private boolean isAddressNotRecognized() {
        // An address counts as unrecognized when text has been entered but no coordinates were
        // found.
        return (mOrderLatitude == 0.0) && (mOrderLongitude == 0.0) && !StringUtils.isTextViewEmpty(mOrderAddressText);
    }

    private boolean isAddressValid(boolean addressRequired) {
        boolean addressValid = false;
        // A stop with empty text is always invalid, whatever the settings say. For example,
        // request 1 with text at 0.0, 0.0 and unrecognized required addresses not allowed gives
        // false. With that setting allowed, it gives true.
        if ((mRequest == 3) && (StringUtils.isTextViewEmpty(mOrderAddressText))) {
            addressValid = false;
        } else {
            boolean allowEmptyRequiredAddresses = Customization.getAllowEmptyRequiredAddressesSetting();
            boolean allowUnrecognizedRequiredAddresses = Customization.getAllowUnrecognizedRequiredAddressesSetting();
            boolean allowUnrecognizedOptionalAddresses = Customization.getAllowUnrecognizedOptionalAddressesSetting();

            if (addressRequired) {
                if (!allowEmptyRequiredAddresses && StringUtils.isTextViewEmpty(mOrderAddressText)) {
                    addressValid = false;
                } else {
                    if (!allowUnrecognizedRequiredAddresses && isAddressNotRecognized()) {
                        addressValid = false;
                    } else {
                        addressValid = true;
                    }
                }
            } else {
                if (!allowUnrecognizedOptionalAddresses && isAddressNotRecognized()) {
                    addressValid = false;
                } else {
                    addressValid = true;
                }
            }
        }
        return addressValid;
    }

    @Override
    protected void setupLocation() {
        super.setupLocation();
        // The move happens only when the intent gave no coordinates. It uses the inherited last
        // location and passes true, where setPosition passes false.
        if (mNeedMoveToAutoPos) {
            GeoUtils.CommonGeoPoint location = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            mMapFragment.setMyLocationPosition(location, true);
        }
    }
}
