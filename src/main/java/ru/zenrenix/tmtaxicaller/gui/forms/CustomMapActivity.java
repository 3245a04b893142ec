/*
 * Base activity that turns the map position into an order address and then commits the order. The
 * map fragment reports each position change to onPositionChange, which queues the point in
 * mGeoCodingRequests and sends it to the geocoding source set in Customization: a local database
 * on a one-thread executor, remote services delayed by a Handler, a fallback chain or a merge of
 * two sources. Every answer passes through processGeoCodingResult, which stores the address and
 * coordinates in shared volatile fields, fills the text views and moves the map once no request is
 * pending. Views are found in the first onResume, after onCreate has attached the map fragment,
 * and geocoding uses them from then on. Subclasses supply the map fragment and createNewOrder,
 * which handleCommitNewOrder calls after checking the stored address.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarIndeterminate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.ForwardGeoCodingResultsCombiner;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public abstract class CustomMapActivity extends TaxiCallerActivity implements MapFragment.PositionChangeListener, ConfirmUnknownAddressListener {

    /**
     * Tolerance in degrees under which a reported position counts as the one already geocoded, so
     * onPositionChange starts no new lookup.
     */
    private final double POINT_ACCURACY = 0.000000001;
    private final double DISTANCES_ACCURACY = 0.1;
    /**
     * Touch size in dp; getMinSearchingDistance converts it to pixels and lets the map turn it
     * into the smallest search radius.
     */
    private final int MIN_SEARCH_RADIUS_IN_DP = 4;
    /**
     * getMaxSearchingDistance multiplies the minimum radius by this value and caps the result at
     * the settings maximum.
     */
    private final int SEARCH_MULTIPLER = 10;

    protected MapFragment mMapFragment;
    protected TextView mOrderAddressText;
    protected TextView mAddressDetailText;
    protected ProgressBarIndeterminate mAddressProgress;

    protected SuggestItem mSuggestItem;

    private ViewGroup mMapContainer;
    private ExecutorService mExecutorService;

    /**
     * Milliseconds a remote request waits in mGeoCodeTimer; a newer request cancels it in that
     * time, so a drag only asks about the point where the map came to rest.
     */
    private final int REMOTE_GEOCODE_DELAY = 300;

    private Handler mGeoCodeTimer;
    /**
     * When set, a remote request for a point closer than 5 m to it is not scheduled at all.
     */
    private GeoUtils.CommonGeoPoint mPreviousGeoCodedGeoPoint;

    /**
     * Written by processGeoCodingResult, which can run on the executor thread or a callback
     * thread, and read on the UI thread by onPositionChange and handleCommitNewOrder. Coordinates
     * of 0, 0 count as "no coordinates" in handleCommitNewOrder.
     */
    protected volatile String mOrderAddress = null;
    protected volatile double mOrderLatitude = 0;
    protected volatile double mOrderLongitude = 0;

    /**
     * Set in onCreate and cleared by the first onResume, so controls and map are set up once and
     * later resumes only reset the map.
     */
    protected boolean mFirstCall = false;

    // Pending geocoding requests; the map is corrected only once all of them are answered
    private List<GeoUtils.CommonGeoPoint> mGeoCodingRequests = new ArrayList<>();
    // The points of those whose remote request still waits in mGeoCodeTimer
    private List<GeoUtils.CommonGeoPoint> mDelayedGeoCodingRequests = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing once the base setup has run, the layout and the map
        // fragment are not built.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_new_order_map);

        // Created on the UI thread, so delayed remote requests run their first steps on the main
        // looper.
        mGeoCodeTimer = new Handler();

        findViewById(R.id.main);

        mFirstCall = true;
        // A map fragment already held by the fragment manager is reused; otherwise the subclass
        // creates one, which is added to the content view.
        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapContainer);
        if (mMapFragment == null) {
            mMapFragment = createMapFragment();
            getFragmentManager().beginTransaction().add(R.id.content, mMapFragment).commit();
        }
        // Runs the commit at once, so the fragment is attached before onResume calls setupMap or
        // resetMap.
        getFragmentManager().executePendingTransactions();

        buildGoogleApiClient();
    }

    @Override
    protected void onDestroy() {
        // The executor exists only after a local lookup ran; shutdown lets queued lookups finish
        // but accepts no new ones.
        if (mExecutorService != null)
            mExecutorService.shutdown();
        super.onDestroy();
    }

    private ViewGroup getMapContainer() {
        if (mMapContainer == null) {
            mMapContainer = (ViewGroup) findViewById(R.id.mapContainer);
        }

        return mMapContainer;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mFirstCall) {
            setupControls();
            setupMap();
            mFirstCall = false;
        } else {
            mMapFragment.resetMap(getMapContainer());
        }

        mAddressProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Subclasses that override this must still let these views be found, as onResume and every
     * geocoding path use them.
     */
    protected void setupControls() {
        mOrderAddressText = (TextView) findViewById(R.id.fromAddressText);
        mAddressDetailText = (TextView) findViewById(R.id.addressDetailText);
        mAddressDetailText.setVisibility(View.VISIBLE);
        mAddressProgress = (ProgressBarIndeterminate) findViewById(R.id.progressBar);
        mAddressProgress.setBackgroundColor(getResources().getColor(R.color.accent));
    }

    /**
     * Routes the map fragment's position changes to onPositionChange.
     */
    protected void setMapLocationListenerToThis() {
        mMapFragment.setLocationListener(this);
    }

    /**
     * Hook run once, on the first onResume, after setupControls.
     */
    protected void setupMap() {
    }

    /**
     * A null point, or one within POINT_ACCURACY of the stored coordinates in both axes, returns
     * true at once. Otherwise the point is queued and dispatched, and the result is true when the
     * move was not made by the user or no address is shown yet.
     */
    @Override
    public boolean onPositionChange(final GeoUtils.CommonGeoPoint geoPoint, boolean isUserAction) {
        if (geoPoint == null) {
            return true;
        }

        if (Math.abs(geoPoint.getLatitude() - mOrderLatitude) < POINT_ACCURACY && Math.abs(geoPoint.getLongitude() - mOrderLongitude) < POINT_ACCURACY) {
            return true;
        } else {
            // Taken from the text as it stands, before any answer for this point can change it.
            boolean result = !isUserAction || mOrderAddressText.getText().length() == 0;

            // Locked because answers remove entries from this list on other threads.
            synchronized (this) {
                mGeoCodingRequests.add(geoPoint);
            }

            switch (Customization.GeoCoding.getSource()) {
                case Yandex:
                    geoCodeWithYandex(geoPoint);
                    break;
                case Local:
                    geoCodeLocal(geoPoint);
                    break;
                case ZenreNix:
                    geoCodeWithZenreNix(geoPoint);
                    break;
                case LocalThanYandex:
                    geoCodeLocalThanYandex(geoPoint);
                    break;
                case ZenreNixThanYandex:
                    geoCodeZenreNixThanYandex(geoPoint);
                    break;
                case LocalAndYandex:
                    geoCodeLocalAndYandex(geoPoint);
                    break;
                case ZenreNixAndYandex:
                    geoCodeWithZenreNixAndYandex(geoPoint);
                    break;
                case DGis:
                    geocodeWith2Gis(geoPoint);
                    break;
            }

            return result;
        }
    }

    private void geoCodeWithZenreNixAndYandex(final GeoUtils.CommonGeoPoint geoPoint) {
        // The combiner collects the ZenreNix list and the Yandex item and reports one combined
        // item for this point.
        final ForwardGeoCodingResultsCombiner combiner = new ForwardGeoCodingResultsCombiner(geoPoint, new ForwardGeoCodingResultsCombiner.FinishCombineListener() {
            @Override
            public void onResult(SuggestItem suggestItem) {
                processGeoCodingResult(suggestItem);
            }
        });

        // Drops remote requests still waiting from earlier moves, so only this point's requests
        // are sent.
        cancelDelayedGeoCoding();

        internalGeoCodeWithZenreNix(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addressItems) {
                combiner.addAddressItems(addressItems);
            }
        });

        internalGeoCodeWithYandex(geoPoint, new GeoCodingResultListener() {
            @Override
            public void onResult(SuggestItem suggestItem) {
                combiner.addSingleItem(suggestItem);
            }
        });
    }

    private void geoCodeLocalAndYandex(GeoUtils.CommonGeoPoint geoPoint) {
        // Same as the ZenreNix and Yandex mode, with the local database as the list source.
        final ForwardGeoCodingResultsCombiner combiner = new ForwardGeoCodingResultsCombiner(geoPoint, new ForwardGeoCodingResultsCombiner.FinishCombineListener() {
            @Override
            public void onResult(SuggestItem suggestItem) {
                processGeoCodingResult(suggestItem);
            }
        });

        cancelDelayedGeoCoding();

        internalGeoCodeLocal(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addressItems) {
                combiner.addAddressItems(addressItems);
            }
        });

        internalGeoCodeWithYandex(geoPoint, new GeoCodingResultListener() {
            @Override
            public void onResult(SuggestItem suggestItem) {
                combiner.addSingleItem(suggestItem);
            }
        });
    }

    /**
     * Both steps are remote: the ZenreNix request waits REMOTE_GEOCODE_DELAY, and the Yandex
     * fallback is delayed again.
     */
    private void geoCodeZenreNixThanYandex(final GeoUtils.CommonGeoPoint geoPoint) {
        internalGeoCodeWithZenreNix(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addressItems) {
                // An empty ZenreNix answer hands the same point to Yandex. geoCodeWithYandex
                // cancels any other delayed remote request first.
                if (addressItems.size() != 0) {
                    processGeoCodingResults(addressItems);
                } else {
                    geoCodeWithYandex(geoPoint);
                }
            }
        });
    }

    /**
     * An empty local result becomes a not-found item at the point's own coordinates, so the view
     * shows the not-found text and the pending entry is still answered.
     */
    protected void geoCodeLocal(final GeoUtils.CommonGeoPoint geoPoint) {
        internalGeoCodeLocal(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addressItems) {
                if (addressItems.size() == 0) {
                    addressItems.add(0,
                            new DbAndTMAddresses.POI(getString(R.string.addressNotFoundString), null, geoPoint.getLatitude(), geoPoint.getLongitude(), true, "local_db", GeoUtils.GeocoderType.LocalDB));
                }
                processGeoCodingResults(addressItems);
            }
        });
    }

    /**
     * Local lookup first; only an empty result goes on to the delayed Yandex request for the same
     * point.
     */
    private void geoCodeLocalThanYandex(final GeoUtils.CommonGeoPoint geoPoint) {
        internalGeoCodeLocal(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addressItems) {
                if (addressItems.size() != 0) {
                    processGeoCodingResults(addressItems);
                } else {
                    geoCodeWithYandex(geoPoint);
                }
            }
        });
    }

    /**
     * One thread runs local lookups one at a time, in the order the map moves arrive. The executor
     * is made on first use, with a second null check under the class lock.
     */
    private void internalGeoCodeLocal(final GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultsListener geoCodingListener) {
        if (mExecutorService == null) {
            synchronized (getClass()) {
                if (mExecutorService == null) {
                    mExecutorService = Executors.newFixedThreadPool(1);
                }
            }
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    forwardGeoCodeWithSuggestions(geoPoint, new AddressesSource() {
                        @Override
                        public void get(GeoUtils.CommonGeoPoint geoPoint, double distance, AddressesListener resultListener) throws IOException {
                            // Nearest database entries within the search radius, limited to the
                            // configured item count.
                            resultListener.onResult(LocalDb.instance(CustomMapActivity.this).getNearest(geoPoint.getLatitude(), geoPoint.getLongitude(), distance, Customization.getMaxSearchedItemsCount()));
                        }
                    }, geoCodingListener);
                } catch (Exception e) {
                    // Any failure delivers an empty list, so the caller's empty branch
                    // (placeholder or fallback) still runs.
                    e.printStackTrace();
                    geoCodingListener.onResult(new ArrayList<DbAndTMAddresses.AddressItem>());
                }
            }
        });
    }

    /**
     * Shows the progress bar, computes the search radius, asks the source for addresses, sorts
     * them nearest first and hands them to the listener. It runs on the calling thread: the
     * executor for local lookups, the UI thread for ZenreNix.
     */
    private void forwardGeoCodeWithSuggestions(final GeoUtils.CommonGeoPoint geoPoint,
                                               AddressesSource addressesSource,
                                               final GeoCodingResultsListener geoCodingListener) throws IOException {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAddressProgress.setVisibility(View.VISIBLE);
            }
        });

        final double minSearchingDistance = getMinSearchingDistance();

        addressesSource.get(geoPoint, minSearchingDistance, new AddressesListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addresses) throws IOException {
                try {
                    if (addresses.size() > 0) {
                        // Sorting by distance from the queried point makes index 0 the closest
                        // address, which processGeoCodingResults takes.
                        GeoUtils.sortByDistances(addresses, geoPoint);
                    }
                    geoCodingListener.onResult(addresses);
                } finally {
                    // Runs in finally, so the progress bar is hidden even when the listener
                    // throws.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAddressProgress.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Only the nearest address is used; an empty list changes nothing.
     */
    private void processGeoCodingResults(List<DbAndTMAddresses.AddressItem> addressItems) {
        if (addressItems.size() != 0) {
            DbAndTMAddresses.AddressItem firstAddress = addressItems.get(0);
            processGeoCodingResult(firstAddress);
        }
    }

    /**
     * Stores the answer as the current order address and coordinates, shows it without the city
     * part, and releases one pending request.
     */
    private void processGeoCodingResult(final SuggestItem suggestItem){
        final String addressString = suggestItem.toString();

        mOrderAddress = addressString;
        mOrderLatitude = suggestItem.getGeoPoint().getLatitude();
        mOrderLongitude = suggestItem.getGeoPoint().getLongitude();
        mSuggestItem = suggestItem;

        final String detailText;
        if (suggestItem.getDetailText() == null) {
            detailText = "";
        } else {
            detailText = suggestItem.getDetailText();
        }

        ViewUtils.setViewText(this, mOrderAddressText, StringUtils.stripOfCity(addressString));
        ViewUtils.setViewText(this, mAddressDetailText, detailText);

        // Posted to the UI thread because this method can run on the executor or a network
        // callback thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isEmpty(detailText)) {
                    mAddressDetailText.setVisibility(View.GONE);
                } else {
                    mAddressDetailText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each answer removes the oldest pending entry, whichever point it answers. The map is
        // moved only when nothing is pending, so an old answer does not pull the map back while
        // the user keeps moving it.
        synchronized (this) {
            if (mGeoCodingRequests.size() > 0) {
                mGeoCodingRequests.remove(0);
            }

            if (mGeoCodingRequests.size() == 0) {
                // With Yandex in use, the map is moved only when the result lies within the
                // minimum search distance of the map center. For example, with 100 m (0.1 km) and
                // a result 0.25 km away, the map stays where it is; without Yandex it is always
                // moved.
                if (!Customization.GeoCoding.useYandex() || !(GeoUtils.getDistanceInKm(suggestItem.getGeoPoint(), mMapFragment.getMapCenter()) > Customization.getMinSearchingMeters() / 1000.0)) {
                    mMapFragment.correctMapTo(suggestItem.getGeoPoint());
                }
            }
        }
    }

    /**
     * Cancels the remote requests that still wait for their delay. Their points get no answer, so
     * they leave the pending list too; requests already sent stay in it.
     */
    private synchronized void cancelDelayedGeoCoding() {
        mGeoCodeTimer.removeCallbacksAndMessages(null);
        mGeoCodingRequests.removeAll(mDelayedGeoCodingRequests);
        mDelayedGeoCodingRequests.clear();
    }

    /**
     * 0.005 km is 5 m. The point is listed as delayed, so a later cancelDelayedGeoCoding can drop
     * it from the pending list too.
     */
    private void internalGeoCodeWithYandex(final GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultListener listener) {
        if (mPreviousGeoCodedGeoPoint == null || !(GeoUtils.getDistanceInKm(geoPoint, mPreviousGeoCodedGeoPoint) < 0.005)) {
            synchronized (this) {
                mDelayedGeoCodingRequests.add(geoPoint);
            }
            mGeoCodeTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Removed from the delayed list before sending, so a later cancel leaves this
                    // request pending until its answer arrives.
                    synchronized (CustomMapActivity.this) {
                        mDelayedGeoCodingRequests.remove(geoPoint);
                    }
                    immediatelyGeoCodeWithYandex(geoPoint, listener);
                }
            }, REMOTE_GEOCODE_DELAY);
        }
    }

    /**
     * Only this point's delayed Yandex request remains; its single answer goes straight to
     * processGeoCodingResult.
     */
    private void geoCodeWithYandex(final GeoUtils.CommonGeoPoint geoPoint) {
        cancelDelayedGeoCoding();

        internalGeoCodeWithYandex(geoPoint, new GeoCodingResultListener() {
            @Override
            public void onResult(SuggestItem suggestItem) {
                processGeoCodingResult(suggestItem);
            }
        });
    }

    /**
     * Same debounce as internalGeoCodeWithYandex, for the 2GIS request.
     */
    private void internalGeocodeWith2Gis(final GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultListener listener) {
        if (mPreviousGeoCodedGeoPoint == null || !(GeoUtils.getDistanceInKm(geoPoint, mPreviousGeoCodedGeoPoint) < 0.005)) {
            synchronized (this) {
                mDelayedGeoCodingRequests.add(geoPoint);
            }
            mGeoCodeTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (CustomMapActivity.this) {
                        mDelayedGeoCodingRequests.remove(geoPoint);
                    }
                    immediatelyGeoCodeWith2Gis(geoPoint, listener);
                }
            }, REMOTE_GEOCODE_DELAY);
        }
    }

    private void geocodeWith2Gis(final GeoUtils.CommonGeoPoint geoPoint) {
        cancelDelayedGeoCoding();

        internalGeocodeWith2Gis(geoPoint, new GeoCodingResultListener() {
            @Override
            public void onResult(SuggestItem suggestItem) {
                processGeoCodingResult(suggestItem);
            }
        });
    }

    /**
     * Runs on the UI thread from mGeoCodeTimer, so the progress bar can be shown directly.
     */
    private void immediatelyGeoCodeWith2Gis(GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultListener listener) {
        mAddressProgress.setVisibility(View.VISIBLE);

        // The search radius is the settings minimum in meters, not the map-derived distance.
        ApiWrapper.reverseGeocodeWith2GisGeoSearch(this, geoPoint, Customization.getMinSearchingMeters(), new ApiWrapper.AddressListener() {
            @Override
            public void onResult(ApiWrapper.GeoInfo address) {
                // A null answer does not reach the listener, but the progress bar is still hidden.
                // mSuggestItem is set before the listener runs.
                if (address != null) {
                    mSuggestItem = address;
                    listener.onResult(address);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddressProgress.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Same flow as the 2GIS call, with the Yandex service and no radius.
     */
    private void immediatelyGeoCodeWithYandex(GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultListener listener) {
        mAddressProgress.setVisibility(View.VISIBLE);

        ApiWrapper.forwardGeoCodeWithYandex(this, geoPoint, new ApiWrapper.AddressListener() {
            @Override
            public void onResult(ApiWrapper.GeoInfo address) {
                if (address != null) {
                    mSuggestItem = address;
                    listener.onResult(address);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddressProgress.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    private void geoCodeWithZenreNix(final GeoUtils.CommonGeoPoint geoPoint) {
        cancelDelayedGeoCoding();

        internalGeoCodeWithZenreNix(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addressItems) {
                if (addressItems.size() == 0) {
                    // Same not-found placeholder as in geoCodeLocal, tagged as coming from the
                    // ZenreNix source.
                    addressItems.add(0,
                            new DbAndTMAddresses.POI(getString(R.string.addressNotFoundString), null, geoPoint.getLatitude(), geoPoint.getLongitude(), true, "tm", GeoUtils.GeocoderType.TM));
                }
                processGeoCodingResults(addressItems);
            }
        });
    }

    /**
     * Same debounce as internalGeoCodeWithYandex, for the ZenreNix address list.
     */
    private void internalGeoCodeWithZenreNix(final GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultsListener geoCodingListener) {
        if (mPreviousGeoCodedGeoPoint == null || !(GeoUtils.getDistanceInKm(geoPoint, mPreviousGeoCodedGeoPoint) < 0.005)) {
            synchronized (this) {
                mDelayedGeoCodingRequests.add(geoPoint);
            }
            mGeoCodeTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (CustomMapActivity.this) {
                        mDelayedGeoCodingRequests.remove(geoPoint);
                    }
                    immediatelyGeoCodeWithZenreNix(geoPoint, geoCodingListener);
                }
            }, REMOTE_GEOCODE_DELAY);
        }

    }

    /**
     * Runs on the UI thread from mGeoCodeTimer; an IOException from the source or listener is only
     * printed.
     */
    private void immediatelyGeoCodeWithZenreNix(final GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultsListener geoCodingListener) {
        try {
            forwardGeoCodeWithSuggestions(geoPoint, new AddressesSource() {
                @Override
                public void get(GeoUtils.CommonGeoPoint geoPoint, double distance, final AddressesListener resultListener) throws IOException {
                    ApiWrapper.forwardGeoCodeWithZenreNix(CustomMapActivity.this, geoPoint, distance, new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
                        @Override
                        public void onResult(List<DbAndTMAddresses.AddressItem> addresses) {
                            // Adapts the ApiWrapper callback to AddressesListener, whose onResult
                            // may throw IOException.
                            try {
                                resultListener.onResult(addresses);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, geoCodingListener);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming the dialog commits the order even without a recognized address.
     */
    @Override
    public void confirmUnknownAddress() {
        createNewOrder();
    }

    abstract protected void createNewOrder();

    /**
     * Title used in the unknown-address message; subclasses can supply their own.
     */
    protected String getAddressHint() {
        return getString(R.string.fromAddressTitle);
    }

    protected int getConfirmUnknownAddressMessageResource() {
        return R.string.confirmUnknownSourceAddressMessage;
    }

    /**
     * Hook that can veto the commit; returning false stops handleCommitNewOrder before any check
     * or dialog.
     */
    protected boolean onCheckAddress(){
        return true;
    }

    /**
     * Takes a View, as used by a layout click handler. An empty or blank address always asks for
     * confirmation. An address with coordinates 0, 0 asks only when Customization requires it, and
     * otherwise the order is created. Any other address creates the order at once.
     */
    public void handleCommitNewOrder(View view) {
        if (onCheckAddress()) {
            if (mOrderAddress == null || mOrderAddress.trim().length() == 0) {
                showDialog(new ConfirmUnknownAddressDialog(getString(getConfirmUnknownAddressMessageResource(), getAddressHint())));
            } else if (mOrderLatitude == 0 && mOrderLongitude == 0) {
                if (Customization.needNotifySourceAddressNotRecognized()) {
                    showDialog(new ConfirmUnknownAddressDialog(this, R.string.confirmUnknownAddressMessage));
                }
                else {
                    createNewOrder();
                }
            }
            else {
                createNewOrder();
            }
        }
    }

    /**
     * Clamps the map-derived radius to the settings range. With a minimum of 50 and a maximum of
     * 500: a map value of 30 gives 50, 120 stays 120, and 800 gives 500.
     */
    private double getMinSearchingDistance() {
        final int touchSizeInPixels = ViewUtils.dpToPixels(this, MIN_SEARCH_RADIUS_IN_DP);
        final double minSearchingDistanceFromMap = mMapFragment.getMinSearchingDistanceFromMap(touchSizeInPixels);
        final double minSearchingDistancFromSettings = Customization.getMinSearchingMeters();
        final double maxSearchingDistancFromSettings = Customization.getMaxSearchingMeters();

        double minSearchingDistance = minSearchingDistanceFromMap;
        if (minSearchingDistance >= minSearchingDistancFromSettings) {
            if (!(minSearchingDistance <= maxSearchingDistancFromSettings)) {
                minSearchingDistance = maxSearchingDistancFromSettings;
            }
        }
        else {
            minSearchingDistance = minSearchingDistancFromSettings;
        }

        return minSearchingDistance;
    }

    /**
     * For example, 50 times 10 gives 500, which a settings maximum of 300 caps to 300.
     */
    private double getMaxSearchingDistance(final double minSearchingDistance) {
        final double maxSearchingDistancFromSettings = Customization.getMaxSearchingMeters();

        double result = minSearchingDistance * SEARCH_MULTIPLER;
        if (!(result <= maxSearchingDistancFromSettings)) {
            result = maxSearchingDistancFromSettings;
        }
        return result;
    }

    /**
     * Hands the last known device location, held by the base activity, to the map as its automatic
     * position.
     */
    @Override
    protected void setupLocation() {
        final GeoUtils.CommonGeoPoint location = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        mMapFragment.setAutoLocationPosition(location);
    }

    /**
     * Single-item answer from a remote service.
     */
    private interface GeoCodingResultListener {
        void onResult(SuggestItem suggestItem);
    }

    /**
     * Address list from the local database or ZenreNix, nearest first.
     */
    private interface GeoCodingResultsListener {
        void onResult(List<DbAndTMAddresses.AddressItem> addressItems);
    }

    /**
     * Lets forwardGeoCodeWithSuggestions query the local database and ZenreNix the same way, given
     * a point and a radius.
     */
    private interface AddressesSource {
        void get(GeoUtils.CommonGeoPoint geoPoint, double distance, AddressesListener resultListener) throws IOException;
    }

    /**
     * May throw IOException, which then leaves the source's get call.
     */
    private interface AddressesListener {
        void onResult(List<DbAndTMAddresses.AddressItem> addresses) throws IOException;
    }

}
