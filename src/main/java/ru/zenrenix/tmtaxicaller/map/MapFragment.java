package ru.zenrenix.tmtaxicaller.map;

import android.app.Fragment;
import android.view.ViewGroup;

import org.osmdroid.util.BoundingBoxE6;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.CrewInfo;

import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

/**
 * A map with the order's pins. As a point picker (the screens of a new order) the pickup pin stays in
 * the centre and the map moves under it; as an order map the pickup, destination and car are markers.
 * Every change of the centre is reported to the PositionChangeListener; moves made by code report
 * isUserAction false.
 */
public abstract class MapFragment extends Fragment {

    /**
     * The implementation reports the centre after a move settles, and reports code moves only
     * where it says so itself.
     */
    public interface PositionChangeListener {
        /**
         * Returning false for a move by the user stops the device location from moving the pin.
         */
        boolean onPositionChange(GeoUtils.CommonGeoPoint geoPoint, boolean isUserAction);
    }

    public interface MapControlsListener {
        /**
         * Called after a zoom button changed the zoom.
         */
        void onZoomControlClicked();

        /**
         * The map does nothing itself on this click; the listener decides where to move.
         */
        void onPositionControlClicked();
    }

    /**
     * Must be implemented by the hosting activity: the map casts getActivity() to it without a
     * check.
     */
    public interface OnMapFragmentInteractionListener {
        void onCrewSelectedFromMap(int crewId);
    }

    /**
     * Puts the map view back into its container when the screen comes back.
     */
    public abstract void resetMap(ViewGroup container);

    public abstract void setLocationListener(PositionChangeListener listener);

    /**
     * Shows the zoom and position buttons and reports their clicks.
     */
    public abstract void setMapControlsListener(MapControlsListener listener);

    /**
     * Moves the centre onto a geocoded point without reporting it as a new position.
     */
    public abstract void correctMapTo(GeoUtils.CommonGeoPoint point);

    public abstract GeoUtils.CommonGeoPoint getMapCenter();

    /**
     * Metres spanned by the given number of screen pixels at the centre of the map.
     */
    public abstract double getMinSearchingDistanceFromMap(int pixels);

    /**
     * The device location; it moves the pickup pin once setAllowAutoChangeMyLocation was called.
     */
    public abstract void setAutoLocationPosition(GeoUtils.CommonGeoPoint point);

    /**
     * Stays on until removeMyLocation is called or the listener returns false for a reported
     * position.
     */
    public abstract void setAllowAutoChangeMyLocation();

    /**
     * The pickup pin: the centre of a point picker (the map moves there), a marker on an order map.
     * Null is ignored.
     */
    public abstract void setMyLocationPosition(GeoUtils.CommonGeoPoint point, boolean animate);

    /**
     * 0 until the map has been laid out.
     */
    public abstract int getMapWidth();

    public abstract void removeMyLocation();

    public abstract void setCarPoint(GeoUtils.CommonGeoPoint point);

    public abstract void removeCarPoint();

    public abstract void setFromMark(GeoUtils.CommonGeoPoint point);

    public abstract void setSecondPin(GeoUtils.CommonGeoPoint point);

    /**
     * The crews offered for an order, drawn as cars; a tap on one is reported to the activity, an
     * OnMapFragmentInteractionListener.
     */
    public abstract void setCrews(List<CrewInfo> crews);

    /**
     * Animates by default.
     */
    public void scrollWithKoeff(GeoUtils.CommonGeoPoint point, double koeff) {
        scrollWithKoeff(point, koeff, true);
    }

    /**
     * Centres the point in the part of the map below a card that covers the given share of its height.
     */
    public abstract void scrollWithKoeff(GeoUtils.CommonGeoPoint point, double koeff, boolean animate);

    /**
     * Fits the box into the part of the map below a card whose bottom is at cardBottom pixels.
     */
    public abstract void zoomToBoundingBoxWithCardHeight(BoundingBoxE6 boundingBox, int cardBottom);
}
