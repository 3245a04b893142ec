/*
 * Shows the crews available for the current order in a tabbed pager, refreshes them on a timer,
 * and lets the user either pick a crew or let the server choose one. Picking a crew assigns it to
 * the current order and opens ConfirmCrewActivity under request 14. A confirmed result is passed
 * back to the caller as "crew_id", and the screen finishes. updateCrews shares mHandler,
 * mReadyToUpdate and the refresh button with onResume and onStop. Each call clears pending
 * callbacks, requests crews, schedules the next refresh and unlocks manual refresh after ten
 * seconds. If there is no current order, the activity opens the existing orders screen instead of
 * building its UI.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.ButtonRectangle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.SelectCrewFragmentPagerAdapter;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class SelectCrewActivity extends TaxiCallerActivity
        implements CrewsListFragment.OnListFragmentInteractionListener, MapFragment.OnMapFragmentInteractionListener {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    private ButtonRectangle mMakeOrderButton;

    SelectCrewFragmentPagerAdapter mPagerAdapter;

    private List<CrewInfo> mCrews = new ArrayList<CrewInfo>();

    /**
     * mIsFirstTime limits the driver-refused warning to one showing. mIsFirstUpdate makes only the
     * first onResume run an update that adjusts the view.
     */
    private boolean mIsFirstTime = true;
    private boolean mIsFirstUpdate = true;

    /**
     * Read from the "is_driver_refused" extra. When it is true, an empty crew list does not return
     * automatically, and Back exits the app instead of going back.
     */
    private boolean mIsDriverRefused;

    private Handler mHandler;

    private ApiWrapper.CreateOrderListener mCreateNewOrderListener;

    /**
     * Set to false by updateCrews and back to true by its ten-second unlock or by onStop. A
     * non-first onResume only refreshes while it is true.
     */
    private boolean mReadyToUpdate;

    private ButtonFloat mRejectButton;
    /**
     * True when the current order already has an id. It controls the reject button and which menu
     * item is ignored.
     */
    private boolean mIsOrderCreated;

    private ImageView mRefreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate may already have finished the activity, so nothing is set up in that
        // case.
        if (!isFinishing()) {
            if (getCurrentOrder() == null) {
                startExistingOrdersActivityWithoutDialog();
                finish();
            } else {
                setContentView(R.layout.activity_select_crew);
                setupUI();

                mIsFirstTime = true;
                mIsFirstUpdate = true;

                mReadyToUpdate = true;

                // On success, opens OrderInfoActivity with the new id as a string "order_id" under
                // request 6 and finishes. If no crew can be assigned to a preliminary order, the
                // crew id is reset to 0 and creation is retried with this same listener.
                mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
                    @Override
                    public void onResult(int orderId) {
                        Intent orderIntent = new Intent(SelectCrewActivity.this, OrderInfoActivity.class);
                        Bundle orderBundle = new Bundle();
                        orderBundle.putString("order_id", Integer.valueOf(orderId).toString());
                        orderIntent.putExtras(orderBundle);
                        startActivityForResult(orderIntent, 6);
                        finish();
                    }

                    @Override
                    public void onCrewUnavailable() {

                    }

                    @Override
                    public void onCannotAssignCrewForPreliminaryOrder() {
                        getCurrentOrder().getCrewInfo().setId(0);
                        ApiWrapper.createNewOrder(SelectCrewActivity.this, SelectCrewActivity.this.getCurrentOrder(), SelectCrewActivity.this.mCreateNewOrderListener);
                    }
                };
            }
        }
    }

    private void setupUI() {
        mIsDriverRefused = getIntent().getBooleanExtra("is_driver_refused", false);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);

        if (!Customization.isMapEnabled()) {
            mTabLayout.setVisibility(View.GONE);
        }

        mMakeOrderButton = (ButtonRectangle) findViewById(R.id.makeOrderButton);

        // The adapter needs the pickup point, so it is built only after onCreate has confirmed
        // that a current order exists.
        mPagerAdapter = new SelectCrewFragmentPagerAdapter(getFragmentManager(), this);
        mPagerAdapter.setFromMarkerGeoPoint(getCurrentOrder().getFrom().getGeoPoint());

        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        mRejectButton = (ButtonFloat) findViewById(R.id.rejectButton);

        mIsOrderCreated = getCurrentOrder().getId() != null;

        // The reject button is shown and enabled only for an order that already exists.
        setButtonVisible(mRejectButton, mIsOrderCreated);

        if (mIsOrderCreated) {
            CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.ExistingOrder);
        } else {
            CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The make-order button is visible only on page 0, and only when the map is
                // enabled. Otherwise it stays hidden on every page.
                if (Customization.isMapEnabled()) {
                    if (position == 0) {
                        mMakeOrderButton.setVisibility(View.VISIBLE);
                    } else {
                        mMakeOrderButton.setVisibility(View.GONE);
                    }
                } else {
                    mMakeOrderButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mRefreshButton = (ImageView) findViewById(R.id.refreshButton);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual refresh passes true so the pager adjusts its view to the new crews.
                updateCrews(true);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new Handler is made on each resume. updateCrews posts to mHandler, so the Handler must
        // exist before the calls below.
        mHandler = new Handler();
        if (mIsFirstUpdate) {
            updateCrews(true);
            mIsFirstUpdate = false;
        } else if (mReadyToUpdate) {
            updateCrews();
        }
        // The warning appears on the first resume only, even though onResume runs again after
        // returning from other screens.
        if (mIsDriverRefused && mIsFirstTime) {
            showDialog(new WarningDialog(this, getString(R.string.driverRefusedDialogText)));
            mIsFirstTime = false;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 14:
                switch(resultCode) {
                    case RESULT_OK:
                        // A confirmed crew is returned without a network round trip. A missing
                        // extra yields crew 0.
                        int crewId = data.getIntExtra("crew_id", 0);
                        returnCrew(crewId, false);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return true;
    }

    @Override
    public void onCrewSelectedFromList(int crewId) {
        showCrew(findCrewById(crewId));
    }

    @Override
    public void onCrewSelectedFromMap(int crewId) {
        showCrew(findCrewById(crewId));
    }

    /**
     * With checkNetworkConnection true, the result goes through a server-time request first. With
     * false, it is set and the activity finishes at once.
     */
    private void returnCrew(int crewId, boolean checkNetworkConnection) {
        if (checkNetworkConnection) {
            returnCrew(crewId);
        } else {
            Intent data = new Intent();
            data.putExtra("crew_id", crewId);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * The result is set and the activity finished only from the server-time onResult callback. The
     * true argument is passed through to getServerTime.
     */
    private void returnCrew(final int crewId) {
        ApiWrapper.getServerTime(this, new ApiWrapper.ServerTimeListener() {
            @Override
            public void onResult(Date date) {
                Intent data = new Intent();
                data.putExtra("crew_id", crewId);
                setResult(RESULT_OK, data);
                finish();
            }
        }, true);
    }

    private void showCrew(CrewInfo crewInfo) {
        Intent data = new Intent(this, ConfirmCrewActivity.class);
        // The crew is assigned to the current order before the confirmation screen opens.
        // findCrewById returns null when no crew in mCrews has the id.
        getCurrentOrder().assignCrew(crewInfo);
        startActivityForResult(data, 14);
    }

    private CrewInfo findCrewById(int crewId) {
        CrewInfo crewInfo = null;
        for (CrewInfo info : mCrews) {
            if (info.getId() == crewId) {
                crewInfo = info;
                break;
            }
        }
        return crewInfo;
    }

    public void handleAutoSelectCrew(View view) {
        showProgressDialog(false);

        // An order already created in TM returns crew 0 through the server-time check. Otherwise a
        // new order is created with whatever crew is currently assigned.
        if (getCurrentOrder().isCreatedInTM()) {
            returnCrew(0);
        } else {
            ApiWrapper.createNewOrder(this, getCurrentOrder(), mCreateNewOrderListener);
        }
    }

    @Override
    public List<CrewInfo> getCrews() {
        return mCrews;
    }

    public void updateCrews(final boolean adjustView) {
        mReadyToUpdate = false;

        mRefreshButton.setEnabled(false);

        // Clears the pending refresh and unlock callbacks, so at most one of each stays scheduled
        // at a time.
        mHandler.removeCallbacksAndMessages(null);

        ApiWrapper.AvailableCrewsListener availableCrewsListener = new ApiWrapper.AvailableCrewsListener() {
            @Override
            public void onResult(final List<CrewInfo> crews) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SelectCrewActivity.this.mCrews = crews;

                        // An empty list returns crew 0 to the caller unless the driver refused.
                        // After a refusal, the empty list is shown instead.
                        if ((SelectCrewActivity.this.mCrews.size() == 0) && !mIsDriverRefused) {
                            returnCrew(0);
                        } else {
                            SelectCrewActivity.this.mPagerAdapter.updateCrews(adjustView);
                        }
                    }
                });
            }

            @Override
            public void onError(int code) {
                // Only ORDER_NOT_FOUND is handled. Other error codes are ignored, and the
                // scheduled refresh below still runs.
                if (code == ApiConst.ORDER_NOT_FOUND) {
                    startExistingOrdersActivityWithoutDialog();
                }
            }
        };
        ApiWrapper.getAvailableCrews(this, getCurrentOrder(), availableCrewsListener);

        // Each scheduled refresh calls updateCrews(false), which schedules the next one, so
        // refreshing repeats at the customized delay until onStop clears the handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCrews();
                    }
                });
            }
        }, Customization.getCrewUpdateDelay());

        // Данный timer предназначен только для того, чтобы закрыть возможность нажатия
        // на refreshButton (оно будет запрещено до тех пор, пока не истечет 10 секунд).
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshButton.setEnabled(true);
                        mReadyToUpdate = true;
                    }
                });
            }
        }, 10 * 1000);
    }

    public void  updateCrews() {
        updateCrews(false);
    }

    @Override
    public void onBackPressed() {
        // After a driver refusal, Back closes the app rather than returning to the previous
        // screen.
        if (!mIsDriverRefused) {
            super.onBackPressed();
        } else {
            finishApp();
        }
    }

    public void handleRejectOrder(View view) {
        showDialog(new ConfirmOrderRejectDialog());
    }

    @Override
    public void rejectOrder() {
        // The id is captured here so the success callback can mark that same order as cancelled in
        // OrderList.
        final String orderId = getCurrentOrder().getId();

        if (orderId != null) {
            ApiWrapper.rejectOrder(this, getCurrentOrder().getId(),
                    new ApiWrapper.SimpleListener() {
                        @Override
                        public void onResult() {
                            // The local order list is updated before switching screens on the UI
                            // thread.
                            OrderList.cancelByUser(orderId);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startExistingOrdersActivityWithoutDialog();
                                    finish();
                                }
                            });
                        }
                    }, getCurrentOrder().getState().getCode());
        }
    }

    private void setButtonVisible(ButtonFloat button, boolean value) {
        button.setEnabled(value);
        // INVISIBLE keeps the button's layout space, unlike GONE.
        button.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onStop() {
        // Stops the refresh loop and the unlock timer. mReadyToUpdate is reset because the unlock
        // callback that would set it has just been removed.
        mHandler.removeCallbacksAndMessages(null);
        mReadyToUpdate = true;
        super.onStop();
    }

    @Override
    public int getIgnoredMenuItemId() {
        // An existing order hides the existing-order menu item, and a new order hides the
        // create-order item.
        return mIsOrderCreated ? R.string.menuExistingOrder : R.string.menuCreateNewOrder;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_select_crew;
    }
}
