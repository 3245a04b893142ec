/*
 * Builds the side menu from a CommonMenuHandler and hands each tap back to it. setUp has to run
 * after onCreateView, because updateItems writes into the profile and item views found there, and
 * the profile tap uses the handler that setUp stores. The item list is rebuilt at setUp, each time
 * toggleDrawer opens the drawer, and once more when the balance check answers. A tap closes the
 * drawer first and only then passes the item to the handler, so a handler that opens another
 * screen does so with the drawer already closing.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
    /**
     * Stays null until setUp, so isDrawerOpen reports false before then instead of failing.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private CommonMenuHandler mMenuHandler;
    private ViewGroup mItemsView;
    private TextView mProfileView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mItemsView = (ViewGroup) view.findViewById(R.id.drawerItems);
        mProfileView = (TextView) view.findViewById(R.id.profileItem);
        mProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile row is handled like any other item, through the item the handler
                // gives for it.
                selectItem(mMenuHandler.getProfileItem());
            }
        });

        return view;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, CommonMenuHandler menuHandler) {
        // The drawer's own view, looked up in the activity by id; opening, closing and the open
        // test all use it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mMenuHandler = menuHandler;

        updateItems();

        // The balance item shows once the server has said whether bonus or cashless is used; the
        // answer comes on a worker thread.
        mMenuHandler.checkBalanceItem(new CommonMenuHandler.ResultListener() {
            @Override
            public void onResult(CommonMenuItem item) {
                // The fragment may be detached before the worker thread answers; getActivity is
                // then null and the rebuild is skipped.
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
        // Name and phone joined by a space and trimmed, so one missing part leaves no stray space:
        // name "" and phone "123" give "123". When both are empty, only the title is shown.
        String profile = (settings.getUserName() + " " + settings.getPhoneNumber()).trim();
        String title = getString(mMenuHandler.getProfileItem().getTitle());
        mProfileView.setText(profile.length() == 0 ? title : title + "\n" + profile);

        // Everything below the profile is made again.
        mItemsView.removeViews(1, mItemsView.getChildCount() - 1);
        // The groups go in a fixed order: main items, then service choice, then exit. Hidden items
        // in each group are skipped.
        addVisible(mMenuHandler.getMainItems());
        addVisible(mMenuHandler.getSelectServiceItems());
        addVisible(mMenuHandler.getExitItems());
    }

    private void addVisible(List<CommonMenuItem> group) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final CommonMenuItem item : group)
            if (item.isVisible()) {
                // The layout is inflated against the container for its layout parameters but not
                // attached; it is added only after its text, icon and listener are set.
                TextView view = (TextView) inflater.inflate(R.layout.list_item_menu, mItemsView, false);
                view.setText(item.getTitle());
                view.setCompoundDrawablesWithIntrinsicBounds(item.getIconId(), 0, 0, 0);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectItem(item);
                    }
                });
                mItemsView.addView(view);
            }
    }

    private void selectItem(CommonMenuItem item) {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        mMenuHandler.handle(item);
    }

    public void toggleDrawer() {
        if (isDrawerOpen())
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        else {
            // The list is rebuilt just before opening, so visibility matches the current state
            // rather than the state of the last opening.
            updateItems();
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
}
