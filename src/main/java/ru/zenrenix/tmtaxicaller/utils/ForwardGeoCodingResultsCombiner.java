/*
 * Both inputs must arrive before anything is reported. Arrival is marked by flags rather than by
 * null values, because either input may itself be null. The object's monitor guards all state, the
 * listener is called outside it, and a report happens at most once.
 */
package ru.zenrenix.tmtaxicaller.utils;

import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

/**
 * Waits for the nearest-addresses list and the single geocoder item for one point (they may arrive
 * on different threads, in any order), then reports once the one that lies closer to the point.
 */
public class ForwardGeoCodingResultsCombiner {

    public interface FinishCombineListener {
        void onResult(SuggestItem suggestItem);
    }

    private final GeoUtils.CommonGeoPoint mPoint;
    private final FinishCombineListener mListener;

    private boolean mHasItems;
    private SuggestItem mNearestItem;
    private SuggestItem mSingleItem;
    private boolean mHasSingleItem;
    private boolean mReported;

    public ForwardGeoCodingResultsCombiner(GeoUtils.CommonGeoPoint point, FinishCombineListener listener) {
        mPoint = point;
        mListener = listener;
    }

    /**
     * Keeps the item closest to the point; items without a point rank last, and ties keep the
     * earlier one. A null list still counts as arrived.
     */
    public void addAddressItems(List<DbAndTMAddresses.AddressItem> items) {
        synchronized (this) {
            mHasItems = true;
            if (items != null) {
                for (SuggestItem item : items) {
                    if (mNearestItem == null || distance(item) < distance(mNearestItem)) mNearestItem = item;
                }
            }
        }
        reportIfComplete();
    }

    public void addSingleItem(SuggestItem item) {
        synchronized (this) {
            mHasSingleItem = true;
            mSingleItem = item;
        }
        reportIfComplete();
    }

    /**
     * Items with an empty point get Double.MAX_VALUE so that any located item beats them.
     */
    private double distance(SuggestItem item) {
        return GeoUtils.isEmpty(item.getGeoPoint()) ? Double.MAX_VALUE : GeoUtils.getDistanceInKm(item.getGeoPoint(), mPoint);
    }

    private void reportIfComplete() {
        SuggestItem result;
        synchronized (this) {
            // mReported stops a second report when an input arrives again after both have come.
            if (mReported || !mHasItems || !mHasSingleItem) return;
            mReported = true;
            // For example, a single item 0.2 km away beats a nearest item 0.5 km away. On an equal
            // distance the nearest-list item wins.
            if (mNearestItem == null) result = mSingleItem;
            else if (mSingleItem == null) result = mNearestItem;
            else result = distance(mSingleItem) < distance(mNearestItem) ? mSingleItem : mNearestItem;
        }
        // When both inputs are empty nothing is reported at all, though the combiner is still
        // finished.
        if (result != null) mListener.onResult(result);
    }
}
