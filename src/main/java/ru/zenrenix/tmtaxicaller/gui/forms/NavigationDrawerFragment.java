package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler.CommonMenuItem;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The side menu: the profile on top, then the visible items of the screen's menu handler (main
 * items, city or service choice, exit). The list is rebuilt whenever the drawer opens, since the
 * order mode and the balance answer change what is visible.
 */
public class NavigationDrawerFragment extends Fragment {
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private CommonMenuHandler mMenuHandler;
    private TextView mProfileView;
    private ListView mDrawerListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mProfileView = (TextView) view.findViewById(R.id.profileItem);
        mProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(mMenuHandler.getProfileItem());
            }
        });

        mDrawerListView = (ListView) view.findViewById(R.id.drawerList);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                selectItem((CommonMenuItem) parent.getItemAtPosition(position));
            }
        });

        return view;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, CommonMenuHandler menuHandler) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mMenuHandler = menuHandler;

        updateItems();

        // The balance item shows once the server has said whether bonus or cashless is used; the
        // answer comes on a worker thread.
        mMenuHandler.checkBalanceItem(new CommonMenuHandler.ResultListener() {
            @Override
            public void onResult(CommonMenuItem item) {
                Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateItems();
                        }
                    });
            }
        });
    }

    private void updateItems() {
        SettingsProvider settings = new SettingsProvider(getActivity());
        String profile = (settings.getUserName() + " " + settings.getPhoneNumber()).trim();
        String title = getString(mMenuHandler.getProfileItem().getTitle());
        mProfileView.setText(profile.length() == 0 ? title : title + "\n" + profile);

        List<CommonMenuItem> items = new ArrayList<CommonMenuItem>();
        addVisible(items, mMenuHandler.getMainItems());
        addVisible(items, mMenuHandler.getSelectServiceItems());
        addVisible(items, mMenuHandler.getExitItems());

        mDrawerListView.setAdapter(new ArrayAdapter<CommonMenuItem>(getActivity(), R.layout.list_item_menu, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                CommonMenuItem item = getItem(position);
                view.setText(item.getTitle());
                view.setCompoundDrawablesWithIntrinsicBounds(item.getIconId(), 0, 0, 0);
                return view;
            }
        });
    }

    private void addVisible(List<CommonMenuItem> items, List<CommonMenuItem> group) {
        for (CommonMenuItem item : group)
            if (item.isVisible())
                items.add(item);
    }

    private void selectItem(CommonMenuItem item) {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        mMenuHandler.handle(item);
    }

    public void toggleDrawer() {
        if (isDrawerOpen())
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        else {
            updateItems();
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
}
