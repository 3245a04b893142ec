/*
 * Implements the map on an osmdroid MapView. One PinsOverlay draws every marker from the
 * fragment's fields, and a delayed map listener reports the centre after scrolls and zooms. A
 * touch sets mUserAction and each move made by code clears it, so only a settled move that follows
 * a touch reaches the PositionChangeListener as the user's; code reports its own moves with
 * isUserAction false, or not at all. mCenter outlives the view, so onCreateView starts from it,
 * and setters called before the view exists only store their point for the next draw.
 */
package ru.zenrenix.tmtaxicaller.map.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * The map on osmdroid's MapView with OpenStreetMap tiles; the other map types only change the tiles.
 */
public class OsmMapFragment extends MapFragment {
    /**
     * Used when the customised zoom is not positive.
     */
    private static final int DEFAULT_ZOOM = 15;
    /**
     * Pixel size of a tile, shared by the MapView and every tile source built here or in
     * subclasses.
     */
    protected static final int TILE_SIZE = 256;
    // The centre is reported once the map has stood still this long.
    private static final long POSITION_REPORT_DELAY = 300;

    /**
     * Fixed at construction; decides whether the pickup point is the map centre or a drawn marker.
     */
    private final boolean mIsOrderMap;

    /**
     * Null until onCreateView; methods that check it may run before then, while scrollWithKoeff,
     * zoomToBoundingBoxWithCardHeight, resetMap and zoomBy need the view.
     */
    protected MapView mMapView;
    private View mCenterPin;
    private View mMapControls;

    private PositionChangeListener mLocationListener;
    private MapControlsListener mMapControlsListener;
    /**
     * Turned on only by setAllowAutoChangeMyLocation; turned off by removeMyLocation or by the
     * listener answering false to any report.
     */
    private boolean mAllowAutoChangeMyLocation = false;
    // Set by a touch, cleared by every move made by code.
    private boolean mUserAction = false;

    /**
     * The last known centre, kept across view recreation and returned by getMapCenter.
     */
    private GeoUtils.CommonGeoPoint mCenter;
    /**
     * Drawn only on an order map; on a point picker the centre pin view stands for it.
     */
    private GeoUtils.CommonGeoPoint mMyLocation;
    private GeoUtils.CommonGeoPoint mCarPoint;
    /**
     * Starts empty so the overlay's loops work before setCrews is called.
     */
    private List<CrewInfo> mCrews = new ArrayList<>();
    private GeoUtils.CommonGeoPoint mFromMark;
    private GeoUtils.CommonGeoPoint mSecondPin;

    /**
     * A point picker.
     */
    public OsmMapFragment() {
        this(false);
    }

    /**
     * @param isOrderMap true for the map of an order: the pickup pin is a marker, not the centre.
     */
    public OsmMapFragment(boolean isOrderMap) {
        mIsOrderMap = isOrderMap;
    }

    /**
     * OpenStreetMap Mapnik tiles; subclasses override this to change only the tiles.
     */
    protected ITileSource getTileSource() {
        return TileSourceFactory.MAPNIK;
    }

    /**
     * A tile source whose tile address is urlFormat with x, y and zoom as arguments 1, 2 and 3.
     */
    protected static ITileSource createTileSource(String name, final String urlFormat) {
        // The base URL is treated as a format string instead of a prefix. For x=3, y=5, zoom 4,
        // arguments 1, 2 and 3 become 3, 5 and 4 wherever the format places them; Locale.US keeps
        // the digits ASCII.
        return new OnlineTileSourceBase(name, ResourceProxy.string.unknown, 0, 18, TILE_SIZE, ".png", new String[]{urlFormat}) {
            @Override
            public String getTileURLString(MapTile tile) {
                return String.format(Locale.US, getBaseUrl(), tile.getX(), tile.getY(), tile.getZoomLevel());
            }
        };
    }

    /**
     * Builds the view, restores the centre and wires the listeners. Listeners set earlier only
     * take effect through updateControls at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_map, container, false);

        // The MapView is created in code, not in the layout, so the tile size and source can be
        // chosen here.
        mMapView = new MapView(getActivity(), TILE_SIZE);
        mMapView.setTileSource(getTileSource());
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        mMapView.getOverlays().add(new PinsOverlay(getActivity()));

        // For example, a customised zoom of 0 gives 15, and 12 gives 12.
        final int zoom = (int) Customization.getMapZoom();
        mMapView.getController().setZoom(zoom > 0 ? zoom : DEFAULT_ZOOM);
        // A centre left from an earlier view, or set by moveTo before the view existed, wins over
        // the customised start point.
        if (mCenter == null) {
            mCenter = new GeoUtils.CommonGeoPoint(Customization.getMapLatitude(), Customization.getMapLongitude());
        }
        mMapView.getController().setCenter(toGeoPoint(mCenter));

        // A burst of scroll or zoom events collapses into one onMapMoved call after the map has
        // been still for POSITION_REPORT_DELAY ms.
        mMapView.setMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                onMapMoved();
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                onMapMoved();
                return true;
            }
        }, POSITION_REPORT_DELAY));
        // Index 0 puts the map under the centre pin and the controls from the layout.
        view.addView(mMapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mCenterPin = view.findViewById(R.id.centerPin);
        mMapControls = view.findViewById(R.id.mapControls);
        view.findViewById(R.id.zoomInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(1);
            }
        });
        view.findViewById(R.id.zoomOutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(-1);
            }
        });
        view.findViewById(R.id.positionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment does not move the map itself; the listener decides where to go.
                mMapControlsListener.onPositionControlClicked();
            }
        });
        // Needed because listeners may have been set before the view existed.
        updateControls();

        // The order screen waits for this before it draws the order on the map.
        if (getActivity() instanceof OrderInfoActivity) {
            ((OrderInfoActivity) getActivity()).mIsFragmentAttached = true;
        }
        // The caller's container attaches the view, since inflate was told not to.
        return view;
    }

    /**
     * The centre pin shows only on a point picker that has a location listener; the controls show
     * only when someone listens to them. Before the view exists this does nothing.
     */
    private void updateControls() {
        if (mMapView != null) {
            mCenterPin.setVisibility(!mIsOrderMap && mLocationListener != null ? View.VISIBLE : View.GONE);
            mMapControls.setVisibility(mMapControlsListener != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clearing mUserAction keeps the delayed zoom event from being reported as a user move. For
     * example, at zoom 15 the plus button gives 16.
     */
    private void zoomBy(int levels) {
        mUserAction = false;
        mMapView.getController().setZoom(mMapView.getZoomLevel() + levels);
        mMapControlsListener.onZoomControlClicked();
    }

    /**
     * Called after the map settles; moves made by code are skipped because they cleared
     * mUserAction.
     */
    private void onMapMoved() {
        if (mUserAction) {
            IGeoPoint center = mMapView.getMapCenter();
            reportPosition(new GeoUtils.CommonGeoPoint(center.getLatitude(), center.getLongitude()), true);
        }
    }

    /**
     * mCenter is stored before the listener runs, so getMapCenter already returns the new point
     * inside the callback. Any false answer stops the device location from moving the pin.
     */
    private void reportPosition(GeoUtils.CommonGeoPoint point, boolean isUserAction) {
        mCenter = point;
        if (mLocationListener != null && !mLocationListener.onPositionChange(point, isUserAction)) {
            mAllowAutoChangeMyLocation = false;
        }
    }

    /**
     * Clears mUserAction so the scroll this causes is not reported as the user's. Without a view
     * it only stores the centre, which onCreateView then uses.
     */
    private void moveTo(GeoUtils.CommonGeoPoint point, boolean animate) {
        mUserAction = false;
        mCenter = point;
        if (mMapView != null) {
            if (animate) {
                mMapView.getController().animateTo(toGeoPoint(point));
            } else {
                mMapView.getController().setCenter(toGeoPoint(point));
            }
        }
    }

    private static GeoPoint toGeoPoint(GeoUtils.CommonGeoPoint point) {
        return new GeoPoint(point.getLatitude(), point.getLongitude());
    }

    /**
     * Moves the map view into the given container at index 0 if it currently sits elsewhere, then
     * redraws it.
     */
    @Override
    public void resetMap(ViewGroup container) {
        if (mMapView.getParent() != container) {
            ((ViewGroup) mMapView.getParent()).removeView(mMapView);
            container.addView(mMapView, 0);
        }
        mMapView.invalidate();
    }

    @Override
    public void setLocationListener(PositionChangeListener listener) {
        mLocationListener = listener;
        updateControls();
    }

    @Override
    public void setMapControlsListener(MapControlsListener listener) {
        mMapControlsListener = listener;
        updateControls();
    }

    @Override
    public void correctMapTo(GeoUtils.CommonGeoPoint point) {
        moveTo(point, false);
    }

    @Override
    public GeoUtils.CommonGeoPoint getMapCenter() {
        return mCenter;
    }

    /**
     * Ground resolution is metres per pixel at the centre's latitude and the current zoom. At the
     * equator and zoom 15 it is about 4.78 m, so 10 pixels give about 48 m.
     */
    @Override
    public double getMinSearchingDistanceFromMap(int pixels) {
        return TileSystem.GroundResolution(mCenter.getLatitude(), mMapView.getZoomLevel()) * pixels;
    }

    /**
     * Animated, and only after setAllowAutoChangeMyLocation. A removeMyLocation call or a false
     * listener answer turns it off again.
     */
    @Override
    public void setAutoLocationPosition(GeoUtils.CommonGeoPoint point) {
        if (mAllowAutoChangeMyLocation) {
            setMyLocationPosition(point, true);
        }
    }

    @Override
    public void setAllowAutoChangeMyLocation() {
        mAllowAutoChangeMyLocation = true;
    }

    /**
     * On an order map this only redraws the marker. On a point picker it moves the map and reports
     * the move as not the user's, unless the point already equals the centre, so the same point is
     * not reported twice.
     */
    @Override
    public void setMyLocationPosition(GeoUtils.CommonGeoPoint point, boolean animate) {
        if (point == null) {
            return;
        }
        mMyLocation = point;
        if (mIsOrderMap) {
            invalidate();
        } else if (mCenter == null || point.getLatitude() != mCenter.getLatitude() || point.getLongitude() != mCenter.getLongitude()) {
            moveTo(point, animate);
            reportPosition(point, false);
        }
    }

    @Override
    public int getMapWidth() {
        return mMapView == null ? 0 : mMapView.getWidth();
    }

    /**
     * Also stops automatic moves until setAllowAutoChangeMyLocation is called again.
     */
    @Override
    public void removeMyLocation() {
        mMyLocation = null;
        mAllowAutoChangeMyLocation = false;
        invalidate();
    }

    @Override
    public void setCarPoint(GeoUtils.CommonGeoPoint point) {
        mCarPoint = point;
        invalidate();
    }

    @Override
    public void removeCarPoint() {
        // A null point is skipped by drawPin, so the car disappears on the next draw.
        setCarPoint(null);
    }

    @Override
    public void setFromMark(GeoUtils.CommonGeoPoint point) {
        mFromMark = point;
        invalidate();
    }

    @Override
    public void setSecondPin(GeoUtils.CommonGeoPoint point) {
        mSecondPin = point;
        invalidate();
    }

    @Override
    public void setCrews(List<CrewInfo> crews) {
        mCrews = crews;
        invalidate();
    }

    /**
     * Crews carry plain coordinates; this wraps them for drawPin and the tap test.
     */
    private static GeoUtils.CommonGeoPoint getCrewPoint(CrewInfo crew) {
        return new GeoUtils.CommonGeoPoint(crew.getLatitude(), crew.getLongitude());
    }

    /**
     * Safe before the view exists; the stored points are drawn once it does.
     */
    private void invalidate() {
        if (mMapView != null) {
            mMapView.invalidate();
        }
    }

    /**
     * Finds the point's pixel, takes the pixel koeff·height/2 above it and centres the map there,
     * so the point ends up koeff·height/2 below the centre. For a height of 1000 and koeff 0.4,
     * the card covers 0–400, the free part is 400–1000, and the point lands at 500+200=700, its
     * middle.
     */
    @Override
    public void scrollWithKoeff(GeoUtils.CommonGeoPoint point, double koeff, boolean animate) {
        final Projection projection = mMapView.getProjection();
        final Point pixel = projection.toPixels(toGeoPoint(point), null);
        final IGeoPoint center = projection.fromPixels(pixel.x, pixel.y - (int) (mMapView.getHeight() * koeff / 2));
        moveTo(new GeoUtils.CommonGeoPoint(center.getLatitude(), center.getLongitude()), animate);
    }

    @Override
    public void zoomToBoundingBoxWithCardHeight(BoundingBoxE6 boundingBox, int cardBottom) {
        // The box grows to the north by the card's share, so the original box lands below the card.
        final int height = mMapView.getHeight();
        // For example, with height 1000, cardBottom 250 and a span of 3,000,000 E6, extra is
        // 3,000,000·250/750 = 1,000,000. In the grown span of 4,000,000 the card covers the top
        // quarter and the original box fills the rest. The long cast keeps the product from
        // overflowing int; a card that reaches the bottom adds nothing.
        final int extra = height > cardBottom ? (int) ((long) boundingBox.getLatitudeSpanE6() * cardBottom / (height - cardBottom)) : 0;
        final BoundingBoxE6 box = new BoundingBoxE6(boundingBox.getLatNorthE6() + extra, boundingBox.getLonEastE6(),
                boundingBox.getLatSouthE6(), boundingBox.getLonWestE6());
        // The zoom below is made by code and must not be reported as the user's.
        mUserAction = false;
        mMapView.zoomToBoundingBox(box);
        // The new centre is stored without telling the listener.
        mCenter = new GeoUtils.CommonGeoPoint(box.getCenter().getLatitude(), box.getCenter().getLongitude());
    }

    /**
     * Draws the markers and notes the touches that make a move the user's.
     */
    private class PinsOverlay extends Overlay {
        /**
         * Draws the markers and turns touches and taps into user moves and crew selections.
         */
        PinsOverlay(Context context) {
            super(context);
        }

        @Override
        protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // osmdroid calls draw once for shadows and once normally; skipping the shadow pass
            // draws each pin once.
            if (shadow) {
                return;
            }
            // Only an order map draws the pickup marker; a point picker shows the centre pin view
            // instead.
            if (mIsOrderMap) {
                drawPin(canvas, mapView, mMyLocation, R.drawable.ic_from);
            }
            drawPin(canvas, mapView, mFromMark, R.drawable.ic_from);
            drawPin(canvas, mapView, mSecondPin, R.drawable.ic_to);
            drawPin(canvas, mapView, mCarPoint, R.drawable.car_gray);
            for (CrewInfo crew : mCrews) {
                drawPin(canvas, mapView, getCrewPoint(crew), R.drawable.car_gray);
            }
        }

        /**
         * Anchors the drawable's bottom centre on the point. For a 40×60 pin at pixel (100, 200)
         * the bounds are 80, 140, 120, 200. A null point draws nothing.
         */
        private void drawPin(Canvas canvas, MapView mapView, GeoUtils.CommonGeoPoint point, int drawableId) {
            if (point != null) {
                final Point pixel = mapView.getProjection().toPixels(toGeoPoint(point), null);
                final Drawable pin = ResourceUtils.getDrawable(mapView.getContext(), drawableId);
                final int halfWidth = pin.getIntrinsicWidth() / 2;
                pin.setBounds(pixel.x - halfWidth, pixel.y - pin.getIntrinsicHeight(), pixel.x + halfWidth, pixel.y);
                pin.draw(canvas);
            }
        }

        /**
         * A tap on a crew's car, as drawn by drawPin, selects the crew.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
            // The tap is projected to a geographic point and back so it uses the same pixel
            // coordinates as the crews' points. The hit area matches drawPin's bounds for the car
            // image, and the first matching crew in list order wins.
            final Projection projection = mapView.getProjection();
            final Point tap = projection.toPixels(projection.fromPixels((int) event.getX(), (int) event.getY()), null);
            final Drawable car = ResourceUtils.getDrawable(mapView.getContext(), R.drawable.car_gray);
            for (CrewInfo crew : mCrews) {
                final Point pixel = projection.toPixels(toGeoPoint(getCrewPoint(crew)), null);
                // Inside the car's width, at or above its anchor and no higher than the car's
                // height.
                if (Math.abs(tap.x - pixel.x) <= car.getIntrinsicWidth() / 2 && tap.y <= pixel.y
                        && pixel.y - tap.y <= car.getIntrinsicHeight()) {
                    ((OnMapFragmentInteractionListener) getActivity()).onCrewSelectedFromMap(crew.getId());
                    return true;
                }
            }
            // False lets the MapView handle taps that miss every car.
            return false;
        }

        /**
         * Only ACTION_DOWN marks the next settled move as the user's. Returning false leaves the
         * gesture to the MapView.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mUserAction = true;
            }
            return false;
        }
    }
}
