// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.map;

import android.app.Fragment;
import android.view.ViewGroup;

import org.osmdroid.util.BoundingBoxE6;

import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

public abstract class MapFragment extends Fragment {

    public interface PositionChangeListener {
        boolean onPositionChange(GeoUtils.CommonGeoPoint geoPoint, boolean isUserAction);
    }

    public interface MapControlsListener {
        void onZoomControlClicked();

        void onPositionControlClicked();
    }

    public interface OnMapFragmentInteractionListener {
        void onCrewSelectedFromMap(int crewId);
    }

    public void resetMap(ViewGroup container) {
    }

    public void setLocationListener(PositionChangeListener listener) {
    }

    public void setMapControlsListener(MapControlsListener listener) {
    }

    public void correctMapTo(GeoUtils.CommonGeoPoint point) {
    }

    public GeoUtils.CommonGeoPoint getMapCenter() {
        return null;
    }

    public double getMinSearchingDistanceFromMap(int pixels) {
        return 0;
    }

    public void setAutoLocationPosition(GeoUtils.CommonGeoPoint point) {
    }

    public void setAllowAutoChangeMyLocation() {
    }

    public void setMyLocationPosition(GeoUtils.CommonGeoPoint point, boolean animate) {
    }

    public int getMapWidth() {
        return 0;
    }

    public void removeMyLocation() {
    }

    public void setCarPoint(GeoUtils.CommonGeoPoint point) {
    }

    public void removeCarPoint() {
    }

    public void setFromMark(GeoUtils.CommonGeoPoint point) {
    }

    public void setSecondPin(GeoUtils.CommonGeoPoint point) {
    }

    public void scrollWithKoeff(GeoUtils.CommonGeoPoint point, double koeff) {
    }

    public void scrollWithKoeff(GeoUtils.CommonGeoPoint point, double koeff, boolean animate) {
    }

    public void zoomToBoundingBoxWithCardHeight(BoundingBoxE6 boundingBox, int cardBottom) {
    }
}
