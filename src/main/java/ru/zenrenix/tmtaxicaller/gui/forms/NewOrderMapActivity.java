/*
 * Shows the new-order map screen, where the user picks a pickup point and starts an order. The
 * address card opens SelectAddressActivity with request code 1, and onActivityResult copies the
 * chosen address, coordinates, suggest item, entrance, apartment and comment into fields. When an
 * order is requested, createNewOrder checks authorization and existing orders, then
 * internalCreateNewOrder picks one of three flows based on Customization. A direct commit builds
 * an Order from the stored fields and sends it through one shared CreateOrderListener. If the user
 * is not authorized, it calls checkAuth and sets a flag, and onResume reads that flag to carry on
 * once the user comes back.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class NewOrderMapActivity extends CustomMapActivity {
    /**
     * Delay in milliseconds before the map moves to a newly chosen suggest item's point.
     */
    public static final int MOVE_MAP_DELAY = 50;

    private Order mOrder;
    /**
     * Blocks a second commit while an earlier one is still running. The commit's callbacks clear
     * it, and so does onResume.
     */
    private boolean mIsOrderInProcess = false;
    /**
     * Set when a commit found the user not authorized. onResume reads it once and clears it, then
     * repeats the checks after checkAuth.
     */
    private boolean mNeedCreateOrderIfAuthorized = false;
    /**
     * Shared by every createNewOrder call on this screen. Its two fallback callbacks set the crew
     * id to 0 and send the same mOrder again with this listener, so they depend on mOrder already
     * being built.
     */
    private ApiWrapper.CreateOrderListener mCreateNewOrderListener;

    private String mFromEntrance;
    private String mFromApartment;
    private String mOrderComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);
        setupFindAddress();

        mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
            @Override
            public void onResult(int orderId) {
                final Intent intent = new Intent(NewOrderMapActivity.this, OrderInfoActivity.class);
                final Bundle args = new Bundle();
                args.putString("order_id", Integer.valueOf(orderId).toString());
                intent.putExtras(args);
                startActivityForResult(intent, 6);
                finish();
            }

            @Override
            public void onCannotAssignCrewForPreliminaryOrder() {
                mOrder.getCrewInfo().setId(0);
                ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener);
            }

            @Override
            public void onCrewUnavailable() {
                mOrder.getCrewInfo().setId(0);
                ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener);
            }
        };
    }

    private void setupFindAddress() {
        findViewById(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YandexMetricaWrapper.addressSearchOpenFromMapEvent();
                findAddress();
            }
        });
        findViewById(R.id.expandAddress).setVisibility(View.VISIBLE);
    }

    /**
     * Passes the current pickup address, coordinates, suggest item and the fromAddressTitle string
     * to the address picker. The result comes back in onActivityResult under request code 1.
     */
    protected void findAddress() {
        startActivityForResult(ActivityUtils.getSelectAddressFromNewOrderMapIntent(SelectAddressActivity.class, this,
                mOrderAddress, mOrderLatitude, mOrderLongitude, getString(R.string.fromAddressTitle), mSuggestItem, -1, 1),
                1);
    }

    @Override
    protected void setupMap() {
        // Once the map is set up, and after one second, the map centre is reported once through
        // onPositionChange before this screen registers as the map location listener.
        super.setupMap();
        mMapFragment.setAllowAutoChangeMyLocation();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onPositionChange(mMapFragment.getMapCenter(), true);
                setMapLocationListenerToThis();
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TimeUtils.checkCacheRefreshByTime(this);

        // When the existing-orders screen asks to go to the order list, this screen closes.
        if (ExistingOrdersActivity.needGoToOrderList()) {
            finish();
        }
        // Clears the in-progress guard, so a commit that was interrupted, for example by leaving
        // for authorization, can start again.
        mIsOrderInProcess = false;

        if (mNeedCreateOrderIfAuthorized) {
            mNeedCreateOrderIfAuthorized = false;
            // Picks up the commit that stopped for authorization. It reuses the mOrder built
            // before leaving, which is rebuilt only on the crew-selection branch. If the user is
            // still not authorized, the screen closes.
            ApiWrapper.isAuthorized(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        ApiWrapper.checkExistingOrders(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
                            public void onResult(boolean result) {
                                if (result) {
                                    startExistingOrdersActivity();
                                } else if (!mOrder.getTime().isInCurrentTimeLimit()) {
                                    mCreateNewOrderListener.onCannotAssignCrewForPreliminaryOrder();
                                } else if (Customization.canSelectCrew()) {
                                    createOrderObject();
                                    setCurrentOrder(mOrder);
                                    selectCrew(false);
                                } else {
                                    ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener);
                                }
                            }
                        });
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    public void onBackPressed() {
        // Back closes the open drawer. Otherwise it exits the whole application instead of only
        // this screen.
        if (isNavigationDrawerOpened()) {
            super.onBackPressed();
        } else {
            ExitActivity.exitApplication(this);
        }
    }

    @Override
    protected boolean onCheckAddress() {
        // Two settings relax the pickup check. Empty text is refused unless empty addresses are
        // allowed. Text with both coordinates at 0 counts as unrecognized and is refused unless
        // that setting allows it. For example, "Main st" at 0, 0 with the setting off shows a
        // warning and returns false. Empty text with empty addresses allowed passes, because the
        // second test needs non-empty text.
        boolean result = false;
        final boolean allowEmptyRequiredAddressSetting = Customization.getAllowEmptyRequiredAddressesSetting();
        final boolean allowUnrecognizedRequiredAddressSetting = Customization.getAllowUnrecognizedRequiredAddressesSetting();

        if (!allowEmptyRequiredAddressSetting && (mOrderAddressText == null || mOrderAddressText.getText().toString().trim().length() == 0)) {
            showDialog(new WarningDialog(this, R.string.notRecognizedOrEmptyAddressesAlert, getString(R.string.fromAddressTitle)));
        } else if (!allowUnrecognizedRequiredAddressSetting && mOrderLatitude == 0 && mOrderLongitude == 0 && !StringUtils.isTextViewEmpty(mOrderAddressText)) {
            showDialog(new WarningDialog(this, R.string.notRecognizedOrEmptyAddressesAlert, getString(R.string.fromAddressTitle)));
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuCreateNewOrder;
    }

    @Override
    protected void createNewOrder() {
        // An authorized user who already has orders goes to that list. A user who is not
        // authorized still continues, and the commit path checks authorization again later.
        showProgressDialog(false);
        ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
            @Override
            public void onResult(boolean authorized) {
                if (authorized) {
                    ApiWrapper.checkExistingOrders(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
                        @Override
                        public void onResult(boolean hasExistingOrders) {
                            if (hasExistingOrders) {
                                startExistingOrdersActivity();
                            } else {
                                internalCreateNewOrder();
                            }
                        }
                    });
                } else {
                    internalCreateNewOrder();
                }
            }
        });
    }

    private void internalCreateNewOrder() {
        // The three flows: if all wishes are hidden, commit now; if the clarification screen is
        // on, open address details with the stored entrance, apartment and comment; otherwise open
        // the full order form.
        if (Customization.areAllOrderWishesHidden(this)) {
            immediatelyCommitNewOrder();
        } else if (Customization.needShowAddressClarificationScreen()) {
            startActivity(ActivityUtils.getFromAddressDetailsIntent(this, mOrderAddress, mSuggestItem,
                    mFromEntrance, mFromApartment, mOrderComment));
        } else {
            NewOrderInfoActivity.createOrder(NewOrderMapActivity.this, mOrderAddress, mSuggestItem, mFromEntrance, mFromApartment, mOrderComment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request codes 1 and 13 is handled here. Every other result goes to
        // the base class.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1: {
                        mOrderAddress = data.getStringExtra("source");
                        // Missing coordinates default to 0.0, which onCheckAddress treats as an
                        // unrecognized address.
                        mOrderLatitude = data.getDoubleExtra("latitude", 0.0);
                        mOrderLongitude = data.getDoubleExtra("longitude", 0.0);

                        String suggestItemJSONString = data.getStringExtra("suggest_item_param");
                        // A parsed suggest item moves the map to its point after MOVE_MAP_DELAY.
                        // If parsing fails, the error is logged and the previous mSuggestItem
                        // stays. An empty string clears it.
                        if (!StringUtils.isEmpty(suggestItemJSONString)) {
                            JSONObject suggestItemJSONObject;
                            try {
                                suggestItemJSONObject = new JSONObject(suggestItemJSONString);
                                mSuggestItem = SuggestItemBuilder.getSuggestItemFromJSON(this, suggestItemJSONObject);

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        mMapFragment.setMyLocationPosition(mSuggestItem.getGeoPoint(), false);
                                    }
                                }, MOVE_MAP_DELAY);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mSuggestItem = null;
                        }

                        mFromEntrance = data.getStringExtra("entrance");
                        mFromApartment = data.getStringExtra("apartment");
                        mOrderComment = data.getStringExtra("comment");

                        // The main line shows the address without its city. The detail line comes
                        // from the suggest item if there is one, otherwise from the city in the
                        // address, and it is hidden when empty.
                        mOrderAddressText.setText(StringUtils.stripOfCity(mOrderAddress));
                        final String detailText;
                        if (mSuggestItem != null) {
                            detailText = mSuggestItem.getDetailText();
                        } else {
                            detailText = StringUtils.getCityFromAddress(mOrderAddress);
                        }
                        if (StringUtils.isEmpty(detailText)) {
                            mAddressDetailText.setVisibility(View.GONE);
                        } else {
                            mAddressDetailText.setVisibility(View.VISIBLE);
                            mAddressDetailText.setText(detailText);
                        }
                        break;
                    }
                    case 13: {
                        // The crew choice comes back as crew_id, with 0 if the extra is missing.
                        // The order is sent with that crew and the window is hidden while the
                        // request runs.
                        mOrder.getCrewInfo().setId(data.getIntExtra("crew_id", 0));
                        ApiWrapper.createNewOrder(this, mOrder, mCreateNewOrderListener);
                        setVisible(false);
                        break;
                    }
                    default: {
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    /**
     * Builds the Order first, then checks authorization. The branches that follow are the same
     * ones onResume takes after authorization, so a change to one set should be made in the other
     * as well.
     */
    private void immediatelyCommitNewOrder() {
        if (!mIsOrderInProcess) {
            mIsOrderInProcess = true;
            createOrderObject();
            ApiWrapper.isAuthorized(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        ApiWrapper.checkExistingOrders(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
                            public void onResult(boolean result) {
                                if (result) {
                                    startExistingOrdersActivity();
                                } else if (!mOrder.getTime().isInCurrentTimeLimit()) {
                                    mCreateNewOrderListener.onCannotAssignCrewForPreliminaryOrder();
                                } else if (Customization.canSelectCrew()) {
                                    createOrderObject();
                                    setCurrentOrder(mOrder);
                                    selectCrew(false);
                                } else {
                                    ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener);
                                }
                                // The guard is cleared once a branch has been started, not when
                                // the server answers.
                                mIsOrderInProcess = false;
                            }
                        });
                    } else {
                        // Clear the guard and set the resume flag before checkAuth, so the retry
                        // in onResume can run the commit again.
                        mIsOrderInProcess = false;
                        mNeedCreateOrderIfAuthorized = true;
                        ApiWrapper.checkAuth(NewOrderMapActivity.this);
                    }
                }
            });
        }
    }

    private void createOrderObject() {
        // Creates a new Order on each call from the stored pickup fields. A null suggest item is
        // not passed on, so the Order keeps its own default for that value.
        mOrder = new Order(this);
        mOrder.getFrom().setSource(mOrderAddress);
        if (mSuggestItem != null) {
            mOrder.getFrom().setSuggestItem(mSuggestItem);
        }

        mOrder.getFrom().setEntrance(mFromEntrance);
        mOrder.getFrom().setApartment(mFromApartment);
        mOrder.getFrom().setComment(mOrderComment);
    }

    @Override
    protected void setupLocation() {
        // After the base setup, the map's my-location marker moves to the last known location,
        // with true passed as the second argument.
        super.setupLocation();
        final GeoUtils.CommonGeoPoint location = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        mMapFragment.setMyLocationPosition(location, true);
    }
}
