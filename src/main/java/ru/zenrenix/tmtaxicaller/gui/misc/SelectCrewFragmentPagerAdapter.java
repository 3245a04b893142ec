// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import ru.zenrenix.tmtaxicaller.gui.forms.SelectCrewActivity;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

public class SelectCrewFragmentPagerAdapter extends FragmentPagerAdapter {
    public SelectCrewFragmentPagerAdapter(FragmentManager fragmentManager, SelectCrewActivity activity) {
        super(fragmentManager);
    }

    public void setFromMarkerGeoPoint(GeoUtils.CommonGeoPoint point) {
    }

    public void updateCrews(boolean adjustView) {
    }

    @Override
    public Fragment getItem(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }
}
