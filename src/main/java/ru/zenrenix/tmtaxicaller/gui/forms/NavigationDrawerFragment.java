// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;

public class NavigationDrawerFragment extends Fragment {
    public void setUp(int fragmentId, DrawerLayout drawerLayout, CommonMenuHandler menuHandler) {
    }

    public void toggleDrawer() {
    }

    public boolean isDrawerOpen() {
        return false;
    }
}
