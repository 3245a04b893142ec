package ru.zenrenix.tmtaxicaller.gui.misc;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import org.osmdroid.util.BoundingBoxE6;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.gui.forms.CrewsListFragment;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectCrewActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * The pages of the crew choice: the list of crews and, when the service has a map, the crews and
 * the pickup on the map. Both show the activity's current crews.
 */
public class SelectCrewFragmentPagerAdapter extends FragmentPagerAdapter {
    private final SelectCrewActivity mActivity;
    /**
     * The list page always exists. The map page exists only when the service has a map.
     */
    private final CrewsListFragment mListFragment = new CrewsListFragment();
    private MapFragment mMapFragment;
    private GeoUtils.CommonGeoPoint mFromPoint;

    public SelectCrewFragmentPagerAdapter(FragmentManager fragmentManager, SelectCrewActivity activity) {
        super(fragmentManager);
        mActivity = activity;
        // Without a map the adapter has one page and mMapFragment stays null, which every map step
        // checks.
        if (Customization.isMapEnabled())
            mMapFragment = TaxiCallerActivity.createMapFragment();
    }

    public void setFromMarkerGeoPoint(GeoUtils.CommonGeoPoint point) {
        // Kept even without a map, so a later zoom includes the pickup.
        mFromPoint = point;
        if (mMapFragment != null)
            mMapFragment.setFromMark(point);
    }

    /**
     * Shows the activity's crews; with adjustView the map is fitted to them and the pickup.
     */
    public void updateCrews(boolean adjustView) {
        mListFragment.updateCrews();
        if (mMapFragment != null) {
            List<CrewInfo> crews = mActivity.getCrews();
            mMapFragment.setCrews(crews);
            // Zooming needs the map's view. Before the view exists, only the crews are set.
            if (adjustView && mMapFragment.getView() != null)
                zoomToCrews(crews);
        }
    }

    /**
     * The box around the pickup and the crews, widened by a tenth of its size on every side.
     */
    private void zoomToCrews(List<CrewInfo> crews) {
        boolean hasFrom = mFromPoint != null && mFromPoint.isDefined();
        // With neither a pickup nor any crews there is no box to show.
        if (!hasFrom && crews.isEmpty())
            return;

        // The box starts at the pickup if there is one, otherwise at the first crew, and grows to
        // hold every crew.
        double north = hasFrom ? mFromPoint.getLatitude() : crews.get(0).getLatitude();
        double east = hasFrom ? mFromPoint.getLongitude() : crews.get(0).getLongitude();
        double south = north;
        double west = east;
        for (CrewInfo crew : crews) {
            north = Math.max(north, crew.getLatitude());
            south = Math.min(south, crew.getLatitude());
            east = Math.max(east, crew.getLongitude());
            west = Math.min(west, crew.getLongitude());
        }
        // For example, latitudes 55.70 to 55.80 give a margin of 0.01, so the box runs from 55.69
        // to 55.81. A single point gives a box of zero size.
        double latitudeMargin = (north - south) * 0.1;
        double longitudeMargin = (east - west) * 0.1;
        // BoundingBoxE6 takes north, east, south, west in that order.
        mMapFragment.zoomToBoundingBoxWithCardHeight(new BoundingBoxE6(north + latitudeMargin, east + longitudeMargin,
                south - latitudeMargin, west - longitudeMargin), 0);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 1 is only requested when getCount is 2, and then the map fragment is not null.
        return position == 0 ? mListFragment : mMapFragment;
    }

    @Override
    public int getCount() {
        return mMapFragment != null ? 2 : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mActivity.getString(position == 0 ? R.string.crewsListTab : R.string.crewsMapTab);
    }
}
