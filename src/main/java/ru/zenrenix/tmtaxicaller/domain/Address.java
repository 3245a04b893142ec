/*
 * Abstract order part that stores one address as free text, plus an optional suggest item that
 * carries its city and geo point. The source text drives hasValue, toString and the history
 * string, while coordinates come only from the suggest item. setSuggestItem keeps the two in step
 * by copying the item's text into the source. In card mode, setupView attaches click handlers to
 * the group icon, header and summary, and these call the selectAddressFromList hook that
 * subclasses override. A group-mode handler forwards to the part's click listener instead.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.ClearableAutoCompleteTextView;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public abstract class Address extends OrderPart {

    protected TextView mDetailText;
    protected ClearableAutoCompleteTextView mSourceEdit;
    protected ProgressBar mAddressProgress;

    private String mCityString;

    private SuggestItem mSuggestItem;
    private String mSource;

    protected boolean mMapEnabled = Customization.isMapEnabled();
    private boolean isFromMap;
    private String mDescription;

    /**
     * Wraps the bare text in a GeoInfo with point (0,0) and unknown geocoder type, then takes
     * whatever city that item reports as the initial detail text.
     */
    protected Address(final Context context, final String source, final Order order) {
        this(context, order);
        mSource = source;
        mSuggestItem = new ApiWrapper.GeoInfo(context, null, null, null, source,
                null, new GeoUtils.CommonGeoPoint(0.0, 0.0), false,
                GeoUtils.GeocoderType.Unknown);
        mCityString = mSuggestItem.getCity();
    }

    public Address(final Context context, final Order order) {
        super(context, order);
    }

    /**
     * City wins over description, and with neither set the result is an empty string, never null.
     */
    public String getDetailText() {
        if (mCityString != null) {
            return mCityString;
        }
        else if (mDescription != null){
            return mDescription;
        }
            return "";
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(final String source) {
        this.mSource = source;
    }

    public SuggestItem getSuggestItem() {
        return mSuggestItem;
    }

    /**
     * A null item clears the suggest item but keeps the old source text, so hasValue can stay true
     * while getGeoPoint returns null.
     */
    public void setSuggestItem(final SuggestItem item) {
        mSuggestItem = item;
        if (mSuggestItem != null)
            mSource = item.toString();
    }

    @Override
    public String toString() {
        // A null or empty source shows the valueNotSpecified resource text instead.
        return hasValue() ? mSource : mContext.getString(R.string.valueNotSpecified);
    }

    @Override
    public boolean hasValue() {
        return !StringUtils.isEmpty(mSource);
    }

    public String getHistoryString() {
        // Unlike toString, an empty but non-null source is returned as is; only null falls back to
        // the placeholder.
        return mSource != null ? mSource : mContext.getString(R.string.valueNotSpecified);
    }

    public boolean isRequired() {
        return false;
    }

    public boolean isEmpty() {
        // isNull is checked first so trim is never called on null; a source of only spaces counts
        // as empty here.
        return isNull() || mSource.trim().length() == 0;
    }

    public boolean isNull() {
        return mSource == null;
    }

    protected void showSource() {
        mSourceEdit.setText(mSource);
    }

    public void setupControlsListeners() {
        setupSelectAddressAction();
    }

    protected void setupSelectAddressAction() {

        // Only card mode gets these listeners; in other modes the views are left untouched.
        if (mMode != Mode.Card) return;

        // In card mode mContext must be an Activity, or this cast throws ClassCastException.
        final Activity activty = (Activity) mContext;
        View.OnClickListener selectFromListHandler = getSelectFromListHandler(activty);

        getGroupIcon().setOnClickListener(selectFromListHandler);
        getGroupHeader().setOnClickListener(selectFromListHandler);

        TextView summary = getGroupSummary();
        if (summary != null) {
            // The summary view is optional, and when present it gets the details handler.
            summary.setOnClickListener(getSelectAddressDetailsHandler(activty));
        }
    }

    protected View.OnClickListener getSelectFromListHandler(final Activity activty) {
        View.OnClickListener listener = null;
        switch (mMode) {
            case Card:
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        selectAddressFromList(activty);
                    }
                };
                break;

            case Group:
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // The part's click listener is optional; with none set, the click does
                        // nothing.
                        if (getClickListener() != null) getClickListener().onClick();
                    }
                };
                break;
        }

        // Modes other than Card and Group return null.
        return listener;
    }

    /**
     * Hook for subclasses; by default the summary behaves like the header.
     */
    protected View.OnClickListener getSelectAddressDetailsHandler(final Activity activty) {
        return getSelectFromListHandler(activty);
    }

    /**
     * Empty by default; card-mode header and icon clicks end here unless a subclass overrides it.
     */
    protected void selectAddressFromList(final Activity activty) {
    }

    public GeoUtils.CommonGeoPoint getGeoPoint() {
        return mSuggestItem != null ? mSuggestItem.getGeoPoint() : null;
    }

    /**
     * Without a suggest item, an EmptyGeoInfo is created around the point; the source text is not
     * changed.
     */
    public void setGeoPoint(final GeoUtils.CommonGeoPoint geoPoint) {
        if (mSuggestItem != null)
            mSuggestItem.setGeoPoint(geoPoint);
        else
            mSuggestItem = new EmptyGeoInfo(mContext, geoPoint);
    }

    public boolean isLocationDefined() {
        // True only when the item and its point both exist and the point reports itself as
        // defined.
        return mSuggestItem != null && mSuggestItem.getGeoPoint() != null ? mSuggestItem.getGeoPoint().isDefined() : false;
    }

    public double getLatitude() {
        // Falls back to 0 when no point is known, so use isLocationDefined to tell that apart from
        // a real zero coordinate.
        double latitude = 0;
        final GeoUtils.CommonGeoPoint geoPoint = getGeoPoint();
        if (geoPoint != null)
            latitude = geoPoint.getLatitude();
        return latitude;
    }

    public double getLongitude() {
        double longitude = 0;
        final GeoUtils.CommonGeoPoint geoPoint = getGeoPoint();
        if (geoPoint != null)
            longitude = geoPoint.getLongitude();
        return longitude;
    }

    public abstract String getCaption();

    @Override
    public abstract String getTitle();

    @Override
    protected void setupView(final View view) {
        super.setupView(view);
        // Runs after the superclass setup, so listeners are attached to the views it has prepared.
        setupControlsListeners();
    }

    public void setCardView(final View cardView) {
        this.mCardView = cardView;
    }

    public void setGroupView(final View groupView) {
        mGroupView = groupView;
    }

    public void setDetailTextView(TextView detailText) {
        this.mDetailText = detailText;
    }

    public TextView getDetailTextView() {
        return mDetailText;
    }

    public String getCity() {
        return mCityString;
    }

    public void setCity(String city) {
        this.mCityString = city;
    }

    public boolean isFromMap() {
        return isFromMap;
    }

    public void setIsFromMap(boolean isFromMap) {
        this.isFromMap = isFromMap;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }
}
