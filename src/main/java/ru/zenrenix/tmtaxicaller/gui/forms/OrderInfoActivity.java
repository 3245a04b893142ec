/*
 * Shows one taxi order, chosen by the "order_id" extra, and keeps the screen in step with that
 * order's state. Once customization is loaded, it can attach a map fragment. It then either starts
 * OrderInfoService polling for an active order or renders a finished or aborted order once from
 * OrderList. Poll results and a one-second UI loop call updateOrderInfo. That method rebuilds or
 * refreshes the OrderPart list, moves map pins and the camera, toggles buttons, and on
 * calc_completed runs checkout. Card checkout is an Rx chain: create a payment, poll its status,
 * maybe ask for a confirmation code, then restart order polling. mOrder, mPrevOrderState and
 * mPaymentInProcess carry state between these steps.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gc.materialdesign.views.ButtonFloat;

import java.util.concurrent.TimeUnit;

import org.osmdroid.util.BoundingBoxE6;

import ru.zenrenix.tmtaxicaller.OrderInfoService;
import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResult;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultError;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultSuccess;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.domain.AbortReason;
import ru.zenrenix.tmtaxicaller.domain.Bill;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.FinishedActions;
import ru.zenrenix.tmtaxicaller.domain.FinishedOrderInfo;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.FromAndToAddresses;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.domain.OrderStatistics;
import ru.zenrenix.tmtaxicaller.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.domain.OrderedCrewInfo;
import ru.zenrenix.tmtaxicaller.domain.StopOver;
import ru.zenrenix.tmtaxicaller.domain.TaxDetails;
import ru.zenrenix.tmtaxicaller.domain.TickingTimer;
import ru.zenrenix.tmtaxicaller.domain.ToAddress;
import ru.zenrenix.tmtaxicaller.domain.payment.OrderPaymentsCache;
import ru.zenrenix.tmtaxicaller.domain.payment.PaymentResult;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.ExpandablePanel;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.map._2gis.Osm2GisMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.CustomSourcedOsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexPeopleMapFragment;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.BalanceCache;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class OrderInfoActivity extends TaxiCallerActivity
        implements MapFragment.PositionChangeListener, Bill.CheckoutListener,
        PaymentAuthorizationDialog.PaymentAuthorizationDialogFragmentListener {
    /**
     * Milliseconds that moveAtFromWithDelay, moveAtCrewWithDelay and the bounding-box zoom wait
     * before moving the camera.
     */
    public static final int MOVE_MAP_DELAY = 500;
    /**
     * When the order state is finished, updateParts caps the expandable panel at this many visible
     * items.
     */
    public static final int VISIBLE_PARTS_AT_FINISH = 3;
    /**
     * Milliseconds before the first payment status check. This applies after a payment is created
     * or confirmed, or when a cached payment id is found.
     */
    private static final long INITIAL_PAYMENT_CHECK_DELAY = 3000;
    /**
     * Milliseconds between status checks while the gateway still reports the payment as pending.
     */
    private static final long NEXT_PAYMENT_CHECK_DELAY = 10000;
    /**
     * Sets which point the zoom and position map controls re-center on. Free is set after the
     * bounding-box zoom and matches no case in those handlers, so in Free mode the controls leave
     * the camera alone.
     */
    private enum PositioningMode { From, To, Car, Free }
    /**
     * Set on each render for client_inside, crew_assigned and crew_at_place. Together with Car
     * mode, it keeps the camera following the car on each refresh.
     */
    private boolean mIsMapReadyToCarShowing = false;
    /**
     * True between onResume and onPause. The one-second loop in setupTimers stops re-posting
     * itself once this is false.
     */
    private boolean mIsRunning = false;
    /**
     * Null until the first checkOrderParts call. The array order is the display order, and it is
     * rebuilt whenever the order state code changes.
     */
    private OrderPart[] mOrderParts = null;
    private boolean mMapEnabled;
    /**
     * Stops a second one-second loop from being posted. onPause clears it so the next resume can
     * start a fresh loop.
     */
    private boolean mIsTimersSetted = false;
    private PositioningMode mPositioningMode = PositioningMode.From;
    /**
     * Becomes true once the balance refresh for calc_completed has finished. After that,
     * checkForBillAvailable renders straight away instead of refreshing again.
     */
    private boolean mBillAvailabilityChecked = false;
    /**
     * Guards onCalcCompleted so an automatic card payment is started once, not on every refresh
     * while the order stays calc_completed.
     */
    boolean mPaymentInProcess = false;
    private View mContentArea;

    /**
     * While the map is enabled and this is false, intrenalUpdateOrderInfo re-runs the start
     * sequence after 100 ms instead of rendering.
     */
    public boolean mIsFragmentAttached = false;

    /**
     * Created in onCreate on the main thread. It runs the one-second loop and the posted balance
     * callback.
     */
    private Handler mUiHandler;

    private String mOrderId;
    private MapFragment mMapFragment;
    private ExpandablePanel mExpandablePanel;
    private TickingTimer mTimer;
    private ListView mOrderInfo;
    private LinearLayout checkoutButtonFooter;
    private ImageView expandButton;
    private Order mOrder;
    /**
     * State code seen at the end of the previous render, or null before the first one.
     * orderStateChanged compares against it to decide on rebuilding parts, the title, analytics
     * and the driver_refused dialog.
     */
    private String mPrevOrderState;
    private OrderInfoService mOrderChecker;
    private Bill mBill;
    private ViewGroup mMapContainer;
    /**
     * The first onResume follows onCreate, which already starts showing the order. This flag lets
     * that resume skip the map reset and the polling restart.
     */
    private boolean mFirstCall;
    private ButtonFloat mCallButton;
    private ButtonFloat mRejectButton;
    /**
     * Created by showWaitDialog and null until then. onPaymentError and the payment dialog
     * callbacks use it without a null check.
     */
    private WaitForOrdersDialog mWaitCheckoutDialog;
    private SettingsProvider settingsProvider;

    @Override
    protected boolean needCustomizationForStart() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsProvider = new SettingsProvider(this);

        // Reset on each creation so the first render goes through the re-start path in
        // intrenalUpdateOrderInfo when the map is enabled.
        mIsFragmentAttached = false;

        mUiHandler = new Handler();

        CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.ExistingOrder);
        ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());
        setContentView(R.layout.activity_order_info);
        mContentArea = findViewById(R.id.content);
        mOrderId = getIntent().getExtras().getString("order_id");
        //In some cases mOrderId is integer. So try and convert this manually.
        if(mOrderId == null) {
            // getInt returns 0 when the extra is missing too, so a missing id becomes the string
            // "0".
            mOrderId = Integer.valueOf(getIntent().getExtras().getInt("order_id")).toString();
        }

        checkoutButtonFooter = (LinearLayout) findViewById(R.id.checkoutButtonFooter);
        expandButton = (ImageView) findViewById(R.id.expandButton);

        mFirstCall = true;

        mOrderChecker = new OrderInfoService();

        // Loaded customization lets the order show at once. Otherwise all systems are loaded
        // first, and each callback is moved to the UI thread. A disabled service or a load error
        // ends the app, and a deprecated version shows its dialog.
        if(Customization.isLoaded()) {
            startShowOrderInfo();
        }
        else {
            ServiceListProvider.initializeTaxiService(getApplicationContext());
            ToolsLoader.loadAllSystems(this, true, new ToolsLoader.LoadListener() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startShowOrderInfo();
                        }
                    });
                }

                @Override
                public void onServiceDisabled(Customization.ServiceStatus serviceStatus) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishApp();
                        }
                    });
                }

                @Override
                public void onDeprecatedVersion() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDeprecatedVersionDialog();
                        }
                    });
                }

                @Override
                public void onError(ServiceListProvider.ErrorType errorType) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishApp();
                        }
                    });
                }
            });
        }

        // Runs synchronously, whichever branch was taken above, so the float buttons exist before
        // the deferred start can call updateButtons.
        setupButtons();
    }

    private void startShowOrderInfo() {
        // Posting defers the start to a later turn of the main loop. The isFinishing check skips
        // it if the activity was closed in the meantime.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                internalStartShowOrderInfo();
            }
        });
    }

    private void internalStartShowOrderInfo() {
        mMapEnabled = Customization.isMapEnabled();

        //Строим новую карту, либо берем существующую, если приложение разворачивают из памяти
        if (mMapEnabled) {
            mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapContainer);

            // The fragment type follows the configured map type. After add,
            // executePendingTransactions attaches the fragment at once, so setupMap can use it in
            // this same call.
            if (mMapFragment == null) {
                switch (Customization.getMapType()) {
                    case Yandex: {
                        mMapFragment = new OsmYandexMapFragment(true);
                        break;
                    }
                    case Peoples: {
                        mMapFragment = new OsmYandexPeopleMapFragment(true);
                        break;
                    }
                    case OSM: {
                        mMapFragment = new OsmMapFragment(true);
                        break;
                    }
                    case Custom: {
                        mMapFragment = new CustomSourcedOsmMapFragment(true);
                        break;
                    }
                    case _2Gis: {
                        mMapFragment = new Osm2GisMapFragment(true);
                        break;
                    }
                    default:
                        break;
                }



                getFragmentManager().beginTransaction()
                        .add(R.id.content, mMapFragment)
                        .commit();

                getFragmentManager().executePendingTransactions();
            }

            setupMap();
        }

        // isOrderActive also refreshes mOrder from OrderList. Unknown or in-progress orders get
        // polled. Finished and aborted orders are drawn once from the cached data.
        if (isOrderActive()) {
            startOrderCheck();
        } else {
            updateOrderInfo();
        }
    }

    private ViewGroup getMapContainer() {
        // Looked up once and cached for later resets in onResume.
        if (mMapContainer == null) {
            mMapContainer = (ViewGroup) findViewById(R.id.mapContainer);
        }

        return mMapContainer;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private boolean isOrderActive() {
        // Returns true when the order is missing from OrderList, or when its code is neither
        // "finished" nor "aborted". As a side effect, it assigns mOrder.
        mOrder = OrderList.get(mOrderId);

        return mOrder == null || !(mOrder.getState().getCode().equals("finished") || mOrder.getState().getCode().equals("aborted"));
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishApp instead of the default single-activity finish.
        finishApp();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing mIsRunning ends the one-second loop at its next tick. Clearing mIsTimersSetted
        // lets the next resume start it again. The background order check is stopped as well.
        mIsRunning = false;
        mIsTimersSetted = false;
        mOrderChecker.stopCheck();
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsRunning = true;
        ExistingOrdersActivity.setNeedGoToOrderList(false);

        if(mFirstCall) {
            mFirstCall = false;
        }
        else {
            // On resumes after the first, the map fragment is reset against its container. While
            // the order is unknown or still in process, polling restarts and the one-second loop
            // is posted again.
            if (mMapEnabled) {
                mMapFragment.resetMap(getMapContainer());
            }

            if (mOrder == null || mOrder.getState().isInProcess()) {
                mOrderChecker.restartCheck();

                checkSetupTimers();
            }
        }
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuExistingOrder;
    }

    private void checkSetupTimers() {
        if(!mIsTimersSetted) {
            setupTimers();
            mIsTimersSetted = true;
        }
    }

    protected void setupTimers() {
        // A self-re-posting runnable calls updateOrderInfo every 1000 ms while mIsRunning stays
        // true. Pausing ends the chain, because the runnable does not re-post once the flag is
        // false.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning) {
                    updateOrderInfo();

                    mUiHandler.postDelayed(this, 1000);
                }
            }
        });
    }

    private void startOrderCheck() {
        // Results for an order not yet in OrderList are ignored. Otherwise the fresh order is read
        // and rendered inside runOnUiThread, so mOrder and the views change on the main thread.
        mOrderChecker.startCheck(this, mOrderId, new OrderInfoService.ChangeOrderListener() {
            @Override
            public void onResult() {
                if (OrderList.get(mOrderId) != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOrder = OrderList.get(mOrderId);
                            updateOrderInfo();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch is on the result code first. RESULT_OK is then split by request code: 13
        // selects a crew, 15 applies a changed bill and 16 refreshes the commission. Result code 7
        // sends the user to authorization, and 9 finishes only when it answers request 8.
        switch (resultCode) {
            case RESULT_OK: {
                switch (requestCode) {
                    case 13: {
                        // A missing crew_id extra gives crew id 0, which is passed on unchanged.
                        int crewId = data.getIntExtra("crew_id", 0);
                        setCrew(crewId);

                        break;
                    }
                    case 15: {
                        handleBillChanged(data);

                        break;
                    }
                    case 16: {
                        updateCommission();

                        break;
                    }
                }

                break;
            }
            case 7: {
                requestAuth(data.getExtras().getString("order_id"));

                break;
            }
            case 9: {
                if (requestCode == 8) {
                    finish();
                }
                break;
            }
        }
    }

    private void updateCommission() {
        // A cash payment makes no commission request. For card payment, the commission is fetched
        // with a progress dialog. On success it is stored on the order and the bill re-checks the
        // current payment.
        final boolean paymentInCash = settingsProvider.isCurrentPaymentInCash();
        // For cash payment no request is made, so no progress dialog is shown.
        if (!paymentInCash) {
            showProgressDialog(false);
            PaymentGateServiceWrapper.instance()
                    .getCommissionForCard(settingsProvider.getCurrentPaymentSystem(), mOrder)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            hideProgressDialog();
                        }
                    })
                    .doOnNext(new Action1<String>() {
                        @Override
                        public void call(String commission) {
                            hideProgressDialog();
                            mOrder.setCommission(commission);
                            mBill.checkCurrentPayment();
                        }
                    })
                    .onErrorResumeNext(Observable.<String>empty())
                    .subscribe();
        }
    }

    private void handleBillChanged(Intent data) {
        // Missing extras keep the current bonus and cash amounts as defaults. The updated split is
        // then sent to the server.
        final OrderStatistics.TaxDetailsInfo taxDetails = mOrder.getStatistics().getTaxDetails();
        taxDetails.setBonus(data.getDoubleExtra("currentBonus", taxDetails.getBonus()));
        taxDetails.setCash(data.getDoubleExtra("currentCash", taxDetails.getCash()));

        ApiWrapper.setOrderPayment(this, mOrder, new ApiWrapper.CheckForSuccessListener()  {
            @Override
            public void onSuccess() {
                // Restarting the poll brings in the order's new state after the payment split is
                // accepted.
                mOrderChecker.restartCheck();
            }

            @Override
            public void onError(int error) {
                // On failure, the crew balance is refreshed and the screen re-rendered on the UI
                // thread, so the bill shows current figures.
                final CrewCache crewCache = CrewCache.instance(OrderInfoActivity.this);
                crewCache.updateBalance(new ApiWrapper.SimpleListener() {
                    @Override
                    public void onResult() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateOrderInfo();
                            }
                        });
                    }
                });
            }
        });
    }

    private void setCrew(int crewId) {
        // A busy or missing crew reopens crew selection through selectCrew(true). An
        // already-assigned order shows a warning. ORDER_NOT_FOUND leaves for the orders list, and
        // other error codes are ignored here.
        ApiWrapper.selectCrew(this, mOrderId, crewId, new ApiWrapper.SelectCrewListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateOrderInfo();
                    }
                });
            }

            @Override
            public void onCrewBusy() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectCrew(true);
                    }
                });
            }

            @Override
            public void onCrewNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectCrew(true);
                    }
                });
            }

            @Override
            public void onOrderIsAlreadyAssigned() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(new WarningDialog(OrderInfoActivity.this,
                                getString(R.string.driverAssignedDialogText)));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                if (errorCode == ApiConst.ORDER_NOT_FOUND) {
                    startExistingOrdersActivityWithoutDialog();
                }
            }
        });
    }

    private void requestAuth(String orderId) {
        // The activity closes first, then EditProfileActivity opens with the same order_id so that
        // screen knows which order to return to.
        finish();

        Intent intent = new Intent(this, EditProfileActivity.class);
        intent.putExtra("order_id", orderId);
        startActivity(intent);
    }

    private void setupMap() {
        // Map listeners are set in a posted runnable, so they are attached after the current
        // message has finished. The zoom control re-centers without animation and the position
        // control with animation, both on the target named by mPositioningMode.
        buildGoogleApiClient();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mMapFragment.setLocationListener(OrderInfoActivity.this);

                mMapFragment.setMapControlsListener(new MapFragment.MapControlsListener() {
                    @Override
                    public void onZoomControlClicked() {
                        switch (mPositioningMode) {
                            case From: {
                                moveAtFrom(false);

                                break;
                            }
                            case To: {
                                moveAtTo(false);

                                break;
                            }
                            case Car: {
                                moveAtCrew(false);

                                break;
                            }
                        }
                    }

                    @Override
                    public void onPositionControlClicked() {
                        switch (mPositioningMode) {
                            case From: {
                                moveAtFrom();

                                break;
                            }
                            case To: {
                                moveAtTo();

                                break;
                            }
                            case Car: {
                                moveAtCrew();

                                break;
                            }
                        }
                    }
                });
            }
        });
    }

    private void checkOrderParts() {

        // The parts are rebuilt on the first call and on each state change. Otherwise the existing
        // parts just get the new Order object. During a render this check still sees a change,
        // because mPrevOrderState is only updated at the end of intrenalUpdateOrderInfo.
        if (mOrderParts == null || orderStateChanged()) {
            AbortReason abortReason = new AbortReason(this, mOrder);
            abortReason.setMode(OrderPart.Mode.Group);

            FromAddress from = mOrder.getFrom();
            from.setMode(OrderPart.Mode.Group);

            ToAddress to = mOrder.getTo();
            to.setMode(OrderPart.Mode.Group);

            CrewInfo crewInfo = mOrder.getCrewInfo();
            crewInfo.setMode(OrderPart.Mode.Group);

            StopOver stops = mOrder.getStopOver();
            stops.setMode(OrderPart.Mode.Group);

            OrderedCrewInfo orderedCrewInfo = mOrder.getOrderedCrewInfo();
            orderedCrewInfo.setMode(OrderPart.Mode.Group);

            mTimer = new TickingTimer(this, mOrder);
            mTimer.setMode(OrderPart.Mode.Group);

            OrderTime priorOrderTime = mOrder.getTime();
            priorOrderTime.setMode(OrderPart.Mode.Group);

            FinishedOrderInfo finishedOrderInfo = new FinishedOrderInfo(this, mOrder);

            mBill = new Bill(this, mOrder, this);

            TaxDetails taxDetails = new TaxDetails(this, mOrder);

            FinishedActions finishedActions = new FinishedActions(this, mOrder);

            // When the destination has a value, one combined FromAndToAddresses part takes the
            // place of separate from and to rows. Its click listener reports which half was
            // tapped.
            if (to.hasValue()) {
                FromAndToAddresses fromAndTo = new FromAndToAddresses(this, mOrder, from, to);
                fromAndTo.setMode(OrderPart.Mode.Group);

                mOrderParts = new OrderPart[]{abortReason, crewInfo, mTimer, priorOrderTime, fromAndTo, stops, orderedCrewInfo,
                        mBill, finishedOrderInfo, taxDetails, finishedActions};

                fromAndTo.setExternalClickListener(getFromAndToClickListener());
            }

            else {
                mOrderParts = new OrderPart[]{abortReason, crewInfo, mTimer, priorOrderTime, from, to, stops, orderedCrewInfo,
                        mBill, finishedOrderInfo, taxDetails, finishedActions};

                from.setClickListener(getFromClickListener());
                to.setClickListener(getToClickListener());
            }

            crewInfo.setClickListener(getCrewClickListener());

            // The rebuild restarts timer ticks through updateParts, then resets the pins and
            // camera for the new state.
            updateParts();

            checkPins();
            checkPositions();
        } else {
            for (OrderPart part : mOrderParts) {
                part.setOrder(mOrder);
            }
        }

        // The car marker is refreshed on every call, rebuilt or not, so it follows the polled crew
        // coordinates.
        if (Customization.isMapEnabled()) {
            updateCarPosition();
        }
    }

    private void checkPins() {
        // For an order in process, the pickup is shown as the user's own pin and the car is
        // placed. The drop-off pin appears only for client_inside, calc_completed and finished,
        // and only when getTo() is not null.
        if (Customization.isMapEnabled()) {
            String orderStateCode = mOrder.getState().getCode();

            if (mOrder.getState().isInProcess()) {
                //Задаем позицию своего пина
                mMapFragment.setMyLocationPosition(new GeoUtils.CommonGeoPoint(mOrder.getFrom().getLatitude(), mOrder.getFrom().getLongitude()), false);
                updateCarPosition();
            }

            //Устанавливаем пин с конечной точкой
            if ((orderStateCode.equals("client_inside") || orderStateCode.equals("calc_completed") || orderStateCode.equals("finished")) && mOrder.getTo() != null) {
                mMapFragment.setSecondPin(new GeoUtils.CommonGeoPoint(mOrder.getTo().getLatitude(), mOrder.getTo().getLongitude()));
            }
        }
    }

    private void updateCarPosition() {
        // The car marker is shown for waiting_confirm, crew_assigned, crew_at_place and
        // client_inside, using crew coordinates. Every other state removes it.
        String orderStateCode = mOrder.getState().getCode();

        if (orderStateCode.equals("waiting_confirm") || orderStateCode.equals("crew_assigned") || orderStateCode.equals("crew_at_place") || orderStateCode.equals("client_inside")) {
            mMapFragment.setCarPoint(new GeoUtils.CommonGeoPoint(mOrder.getCrewInfo().getLatitude(), mOrder.getCrewInfo().getLongitude()));
        } else {
            mMapFragment.removeCarPoint();
        }
    }

    private void checkPositions() {
        // Called only after a rebuild, so the camera moves once per state change. waiting_confirm
        // fits car and pickup, the three crew states follow the car, and new and new_started
        // center on the pickup.
        if (Customization.isMapEnabled()) {
            String orderStateCode = mOrder.getState().getCode();

            if (orderStateCode.equals("waiting_confirm")) {
                zoomToCarAndFrom();
            }

            if (orderStateCode.equals("crew_assigned") || orderStateCode.equals("crew_at_place") || orderStateCode.equals("client_inside")) {
                moveAtCrewWithDelay();
            }

            if (orderStateCode.equals("new") || orderStateCode.equals("new_started")) {
                moveAtFromWithDelay();
            }
        }
    }

    private void moveAtFromWithDelay() {
        // The Handler is built on the main thread here, so the move runs there after
        // MOVE_MAP_DELAY, 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                moveAtFrom();
            }
        }, MOVE_MAP_DELAY);
    }

    private void moveAtCrewWithDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                moveAtCrew();
            }
        }, MOVE_MAP_DELAY);
    }

    private OrderPart.ExternalClickListener getFromClickListener() {
        // The map setting is checked on each click, so taps do nothing while the map is disabled.
        return new OrderPart.ExternalClickListener() {
            @Override
            public void onClick() {
                if (Customization.isMapEnabled()) {
                    moveAtFrom();
                }
            }
        };
    }

    private OrderPart.ExternalClickListener getToClickListener() {
        return new OrderPart.ExternalClickListener() {
            @Override
            public void onClick() {
                if (Customization.isMapEnabled()) {
                    moveAtTo();
                }
            }
        };
    }

    private FromAndToAddresses.ExternalClickListener getFromAndToClickListener() {
        return new FromAndToAddresses.ExternalClickListener() {
            @Override
            public void onFromClick() {
                if (Customization.isMapEnabled()) {
                    moveAtFrom();
                }
            }

            @Override
            public void onToClick() {
                if (Customization.isMapEnabled()) {
                    moveAtTo();
                }
            }
        };
    }

    private OrderPart.ExternalClickListener getCrewClickListener() {
        return new OrderPart.ExternalClickListener() {
            @Override
            public void onClick() {
                if (Customization.isMapEnabled()) {
                    moveAtCrew();
                }
            }
        };
    }

    private void moveAt(double latitude, double longitude, boolean animate) {
        // Coordinates of exactly (0, 0) count as missing and leave the camera where it is. The
        // ratio from getMapCorrectKoeff is passed along so scrolling can allow for the panel
        // covering the map.
        if (!(latitude == 0 && longitude == 0)) {
            mMapFragment.scrollWithKoeff(new GeoUtils.CommonGeoPoint(latitude, longitude), getMapCorrectKoeff(), animate);
        }
    }

    private void moveAtFrom(boolean animate) {
        // The mode is set before moving, so the map controls keep pointing at this target even
        // when the coordinates are (0, 0) and nothing moves.
        mPositioningMode = PositioningMode.From;

        moveAt(mOrder.getFrom().getLatitude(), mOrder.getFrom().getLongitude(), animate);
    }

    private void moveAtFrom() {
        moveAtFrom(true);
    }

    private void moveAtTo(boolean animate) {
        mPositioningMode = PositioningMode.To;

        moveAt(mOrder.getTo().getLatitude(), mOrder.getTo().getLongitude(), animate);
    }

    private void moveAtTo() {
        moveAtTo(true);
    }

    private void moveAtCrew(boolean animate) {
        mPositioningMode = PositioningMode.Car;

        moveAt(mOrder.getCrewInfo().getLatitude(), mOrder.getCrewInfo().getLongitude(), animate);
    }

    private void moveAtCrew() {
        moveAtCrew(true);
    }

    private boolean orderStateChanged() {
        // Also true on the first render, when mPrevOrderState is null, because equals(null)
        // returns false.
        return !mOrder.getState().getCode().equals(mPrevOrderState);
    }

    private void updateParts() {
        // Views are looked up lazily. A new adapter is set on each call so the list picks up the
        // freshly built parts.
        if (mExpandablePanel == null) {
            mExpandablePanel = (ExpandablePanel) findViewById(R.id.expandablePanel);
        }

        if (mOrderInfo == null) {
            mOrderInfo = (ListView)findViewById(R.id.orderInfo);
        }

        mOrderInfo.setAdapter(getAdapter());

        // A finished order caps the panel at VISIBLE_PARTS_AT_FINISH items before the height is
        // adjusted.
        if (mOrder.getState().getCode().equals("finished")) {
            mExpandablePanel.setAtMostVisibleItems(VISIBLE_PARTS_AT_FINISH);
        }

        mExpandablePanel.adjustHeight();

        mTimer.startTicks();
    }

    private ListAdapter getAdapter() {
        // Count and lookup scan visibility on every call. A part that changes its visibility
        // therefore changes the list without rebuilding the array. Example: visibility [false,
        // true, false, true] gives a count of 2, and position 1 maps to array index 3.
        return new BaseAdapter() {
            @Override
            public int getCount() {
                int count = 0;

                for (int i = 0; i < mOrderParts.length; i++) {
                    if (mOrderParts[i].isVisible()) {
                        count++;
                    }
                }

                return count;
            }

            @Override
            public Object getItem(int position) {
                return getVisibleOrderPartByIndex(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getVisibleOrderPartByIndex(position).getGroupView();
            }
        };
    }

    private OrderPart getVisibleOrderPartByIndex(int index) {
        int visibleIndex = 0;

        for (int i = 0; i < mOrderParts.length; i++) {
            if (mOrderParts[i].isVisible()) {
                if (index == visibleIndex) {
                    return mOrderParts[i];
                } else {
                    visibleIndex++;
                }
            }
        }

        // Reached only when the index is at or beyond the number of visible parts.
        return null;
    }

    private void updateOrderInfo() {
        // Does nothing while mOrder is null, for example before the first poll result arrives. An
        // order with an auth error sends the user to authorization, and this activity finishes.
        if (mOrder != null) {
            if (mOrder.hasAuthError()) {
                requestAuth(mOrderId);
            } else {
                checkForBillAvailable(new ApiWrapper.SimpleListener() {
                    @Override
                    public void onResult() {
                        intrenalUpdateOrderInfo();
                    }
                });
            }
        }
    }

    private void checkForBillAvailable(final ApiWrapper.SimpleListener listener) {
        // On the first render in calc_completed, the crew balance is refreshed before drawing. The
        // callback is posted to mUiHandler so rendering happens on the main thread. In all other
        // cases the listener runs synchronously.
        if (mOrder.getState().getCode().equals("calc_completed") && !mBillAvailabilityChecked) {
            CrewCache crewCache = CrewCache.instance(this);

            //При появлении всех данных выставим флаг, затем обновим экран
            crewCache.updateBalance(new ApiWrapper.SimpleListener() {
                @Override
                public void onResult() {
                    mBillAvailabilityChecked = true;

                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult();
                        }
                    });
                }
            });
        } else {
            listener.onResult();
        }
    }

    private void intrenalUpdateOrderInfo() {

        // While the map fragment is not marked attached, the whole start sequence is re-run on the
        // main looper after 100 ms instead of rendering now.
        if(Customization.isMapEnabled() && !mIsFragmentAttached){

            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    internalStartShowOrderInfo();
                }
            }, 100);
        }
        else {
            // Each step below that calls orderStateChanged must run before mPrevOrderState is
            // updated at the end of this branch.
            checkOrderParts();

            if (orderStateChanged()) {
                YandexMetricaWrapper.orderStateChangedEvent(mOrder.getState().getCode());
            }

            updateTitle();

            // Once the order is no longer in process, the menu switches back to new-order mode and
            // the bonus switch flag may be cleared.
            if (!mOrder.getState().isInProcess()) {
                CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);
                settingsProvider.clearBonusSwitchClickedFlagIfNeeded();
            }

            boolean isAborted = mOrder.getState().getCode().equals("aborted");

            if (isAborted) {
                YandexMetricaWrapper.orderAbortedEvent();
            }

            //Проверим, если водитель отказался, то сразу покажем ему диалог выбора нового
            String orderStateCode = mOrder.getState().getCode();

            hideExpandButtonHandle(orderStateCode);

            setCurrentOrder(mOrder);

            // In calc_completed, the checkout footer is shown and the list scrollbar stays
            // visible. Other states hide the footer.
            if (orderStateCode.equals("calc_completed")) {
                checkoutButtonFooter.setVisibility(View.VISIBLE);
                mOrderInfo.setScrollbarFadingEnabled(false);
            } else {
                checkoutButtonFooter.setVisibility(View.GONE);
                mOrderInfo.setScrollbarFadingEnabled(true);
            }

            // The crew selection dialog opens only on the transition into driver_refused. Repeated
            // polls in that state do not reopen it.
            if (orderStateCode.equals("driver_refused") && (mPrevOrderState == null || !mPrevOrderState.equals("driver_refused"))) {
                selectCrew(true);
            } else if (orderStateCode.equals("calc_completed")) {
                onCalcCompleted();
            }

            if (mMapEnabled) {
                // With the map on, the camera follows the car on each refresh while the car is
                // relevant and the user last chose Car mode. waiting_confirm re-fits car and
                // pickup each time.
                mIsMapReadyToCarShowing = orderStateCode.equals("client_inside") || orderStateCode.equals("crew_assigned") || orderStateCode.equals("crew_at_place");

                if (mIsMapReadyToCarShowing && mPositioningMode == PositioningMode.Car) {
                    moveAtCrewWithDelay();
                }

                if (orderStateCode.equals("waiting_confirm")) {
                    zoomToCarAndFrom();
                }
            }

            updateButtons();

            // Stored last, after every comparison against the previous state has run.
            mPrevOrderState = mOrder.getState().getCode();

            checkForChekoutDialogClose();
        }
    }

    private void onCalcCompleted() {
        // The bill is shown for user action when card payment needs confirmation, when paying
        // cash, or when bonuses can be used and either a hint is needed or the order already uses
        // them. Otherwise a card payment starts automatically, once.
        if (Customization.isCardPaymentRequiresConfirmation() || settingsProvider.isCurrentPaymentInCash() ||
            (BalanceCache.canUseBonusForOrder() && (Customization.needShowUseBonusHint() || mOrder.useBonus()))) {
            mBill.updateView();
            mExpandablePanel.adjustHeight();
        } else if (!mPaymentInProcess) { // send payment request
            showWaitDialog();
            tryPayWithCard();
            mPaymentInProcess = true;
        }
    }

    private void tryPayWithCard() {
        // A zero cash amount creates no payment. A payment id cached for this order avoids
        // creating a second payment, for example after the screen is recreated, and polling
        // resumes instead.
        if (mOrder.getStatistics().getTaxDetails().getCash() != 0.0) { // amount to pay is not zero
            String currentPaymentId = OrderPaymentsCache.getOrderPaymentId(mOrderId);

            if (currentPaymentId != null) { // we already have payment for that order
                schedulePaymentCheck(currentPaymentId, INITIAL_PAYMENT_CHECK_DELAY);
            } else { // create new payment
                // The amount is sent as Double.toString, so 350 becomes "350.0". The new payment
                // id is cached before its status is polled.
                PaymentGateServiceWrapper
                        .instance()
                        .payForOrder(
                                settingsProvider.getCurrentPaymentSystem(),
                                Double.toString(mOrder.getStatistics().getTaxDetails().getCash()),
                                Customization.getCurrencyString(),
                                "",
                                mOrder.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ApiResult<PaymentResult>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                onPaymentError();
                            }

                            @Override
                            public void onNext(ApiResult<PaymentResult> paymentResultApiResult) {
                                if (paymentResultApiResult instanceof ApiResultError) {
                                    onPaymentError();
                                } else {
                                    PaymentResult paymentResult = ((ApiResultSuccess<PaymentResult>) paymentResultApiResult).getResult();
                                    OrderPaymentsCache.setOrderPaymentId(mOrderId, paymentResult.getId());
                                    schedulePaymentCheck(paymentResult.getId(), INITIAL_PAYMENT_CHECK_DELAY);
                                }
                            }
                        });
            }
         }
    }

    private void onPaymentError() {
        // Shows a network error, rebuilds the list, re-renders the bill and closes the wait
        // dialog. This requires showWaitDialog to have created mWaitCheckoutDialog.
        MessageProvider.showMessage(this, R.string.errorNetwork);
        mOrderInfo.setAdapter(getAdapter());
        mExpandablePanel.adjustHeight();
        mBill.updateView();
        mWaitCheckoutDialog.dismiss();
    }

    private void schedulePaymentCheck(final String paymentId, final long delay) {
        // delaySubscription holds back the status request by the given delay.
        // Waiting-for-confirmation opens the code dialog, pending checks again after 10 s, success
        // finishes, and failure warns and forgets the cached id. Example: pending twice then
        // success means checks at 3, 13 and 23 s.
        PaymentGateServiceWrapper
            .instance()
            .checkPayment(paymentId)
            .delaySubscription(delay, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<ApiResult<PaymentResult>>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    onPaymentError();
                }

                @Override
                public void onNext(ApiResult<PaymentResult> paymentResultApiResult) {
                    if (paymentResultApiResult instanceof ApiResultError) {
                        onPaymentError();
                    } else {
                        PaymentResult paymentResult = ((ApiResultSuccess<PaymentResult>) paymentResultApiResult).getResult();

                        if (paymentResult.isWaitingConfirmation()) {
                            showCodeConfirmationDialog(paymentResult.getId());
                        } else if (paymentResult.isPending()) {
                            schedulePaymentCheck(paymentId, NEXT_PAYMENT_CHECK_DELAY);
                        } else if (paymentResult.isSuccessful()) {
                            showFinishedOrderState();
                        } else if (paymentResult.isFailed()) {
                            showPaymentFailedMessage();
                            // Removing the cached id makes the next attempt create a fresh payment
                            // instead of polling the failed one.
                            OrderPaymentsCache.deletePaymentForOrder(mOrderId);
                        }
                    }
                }
            });
    }

    private void showPaymentFailedMessage() {
        // The open dialog is closed before the failure alert, which names the current card number.
        // The bill is then re-rendered so checkout can be tried again.
        dismissDialog();
        WarningDialog.showAlertDialog(this,
                getString(R.string.paymentFailedMessage,
                        settingsProvider.getCurrentCardNumber()));
        mExpandablePanel.adjustHeight();
        mBill.updateView();
    }

    private void showFinishedOrderState() {
        // Marks the order as finished locally and sets the payment-complete flag. The poll
        // restarts so the server state can replace calc_completed, and that change lets
        // checkForChekoutDialogClose close the wait dialog.
        mOrder.addToFinishedList();

        settingsProvider.setPaymentCompleteFlag(true);
        mOrderChecker.restartCheck();
    }

    private void showCodeConfirmationDialog(String paymentId) {
        // dismissDialog runs first so the code-entry dialog does not open over the wait dialog.
        dismissDialog();

        PaymentAuthorizationDialog dialog = PaymentAuthorizationDialog.newInstance(paymentId);
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void onPaymentAuthorizationDialogOk(String paymentId, String data) {
        // The wait dialog reappears while the code is sent. A result that is not yet successful
        // resumes status polling after 3 s. A successful one leads to no further step in this
        // callback.
        showDialog(mWaitCheckoutDialog);

        PaymentGateServiceWrapper.instance()
                .confirmPayment(paymentId, data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<PaymentResult>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        onPaymentError();
                    }

                    @Override
                    public void onNext(ApiResult<PaymentResult> paymentResultApiResult) {
                        if (paymentResultApiResult instanceof ApiResultError) {
                            onPaymentError();
                        } else {
                            PaymentResult paymentResult = ((ApiResultSuccess<PaymentResult>) paymentResultApiResult).getResult();

                            if (!paymentResult.isSuccessful()) {
                                schedulePaymentCheck(paymentResult.getId(), INITIAL_PAYMENT_CHECK_DELAY);
                            }
                        }
                    }
                });

    }

    @Override
    public void onPaymentAuthorizationDialogCancel(String paymentId) {
        // The wait dialog stays up while the payment is discarded. No observeOn is applied here,
        // so these callbacks run on whatever thread the discard stream emits on.
        mWaitCheckoutDialog.show(getFragmentManager(), null);

        // cancel payment processing
        PaymentGateServiceWrapper.instance()
                .discardPayment(paymentId)
                .subscribe(new Subscriber<ApiResult<Void>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        onPaymentError();
                    }

                    @Override
                    public void onNext(ApiResult<Void> voidApiResult) {
                        if (voidApiResult instanceof ApiResultError) {
                            onPaymentError();
                        } else {
                            mWaitCheckoutDialog.dismiss();
                        }
                    }
                });
    }

    private void checkForChekoutDialogClose() {
        //Если вышли за пределы состояния вывода суммы чека, то закроем диалог ожидания, если он есть
        if (!mOrder.getState().getCode().equals("calc_completed") && (mWaitCheckoutDialog != null)) {
            dismissDialog();
        }
    }

    private void updateTitle() {
        // The title is set on the first render and on each state change, from the state's
        // description.
        if (orderStateChanged()) {
            mActionBar.setTitle(mOrder.getState().getDesription());
        }
    }

    private void updateButtons() {
        String orderStateCode = mOrder.getState().getCode();
        // Reject and call buttons are shown only for new, waiting_confirm, new_started,
        // crew_assigned and crew_at_place. The call button also needs a driver phone.
        boolean menuVisible = orderStateCode.equals("new") || orderStateCode.equals("waiting_confirm") || orderStateCode.equals("new_started") || orderStateCode.equals("crew_assigned") || orderStateCode.equals("crew_at_place");

        setButtonVisible(mRejectButton, menuVisible);
        setButtonVisible(mCallButton, menuVisible && mOrder.getDriverPhone() != null);
    }

    private void setButtonVisible(ButtonFloat button, boolean value) {
        // INVISIBLE keeps the button's space in the layout, and disabling it also blocks clicks.
        button.setEnabled(value);
        button.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    public void handleCall(View view) {
        // Click handler that dials the driver phone of the current order.
        ActivityUtils.call(this, mOrder.getDriverPhone());
    }

    public void handleRejectOrder(View view) {
        // Opens the confirmation dialog. Confirming it leads to rejectOrder.
        showDialog(new ConfirmOrderRejectDialog());
    }

    @Override
    public void rejectOrder() {
        // The last rendered state is sent with the rejection. On the result, the bonus flag is
        // cleared and the order marked cancelled. The orders list then opens on the UI thread and
        // this screen finishes.
        ApiWrapper.rejectOrder(this, mOrder.getId(), new ApiWrapper.SimpleListener() {
            @Override
            public void onResult() {
                settingsProvider.clearBonusSwitchClickedFlagIfNeeded();
                OrderList.cancelByUser(mOrderId);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startExistingOrdersActivityWithoutDialog();

                        finish();
                    }
                });
            }
        }, mPrevOrderState);
    }

    public void handleSendFeedback(View view) {
        int rating = 0;

        // The three smile views map to ratings 5, 3 and 1. Any other view leaves 0, so nothing is
        // sent and the order is not marked rated.
        switch (view.getId()) {
            case R.id.smilePlus: {
                rating = 5;

                break;
            }
            case R.id.smileNeutral: {
                rating = 3;

                break;
            }
            case R.id.smileMinus: {
                rating = 1;

                break;
            }
        }

        if (rating != 0) {
            ApiWrapper.sendFeedback(this, mOrder.getId(), rating);

            mOrder.setRated(true);
        }
    }

    private void setupButtons() {
        // Looked up right after setContentView so updateButtons can use them on any later render.
        mCallButton = (ButtonFloat)findViewById(R.id.callButton);
        mRejectButton = (ButtonFloat)findViewById(R.id.rejectButton);
    }

    @Override
    public boolean onPositionChange(GeoUtils.CommonGeoPoint location, boolean fromUser) {
        // Returns false for every position change and does nothing with it.
        return false;
    }

    @Override
    protected void setupLocation() {
        // Passes the last known location to the map. Both mLastLocation and mMapFragment must
        // already be set.
        GeoUtils.CommonGeoPoint location = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());

        mMapFragment.setAutoLocationPosition(location);
    }

    private double getMapCorrectKoeff() {
        // The cast avoids integer division. Example: a panel bottom of 600 in a 1200-pixel content
        // area gives 0.5 instead of 0.
        return (double)mExpandablePanel.getContentBottom() / mContentArea.getHeight();
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_order_info;
    }

    @Override
    public void onCheckout() {
        // Reports the payment split before acting on it.
        YandexMetricaWrapper.paymentPayTappedEvent(mOrder.useCashless(), mOrder.useBonus(), mOrder.getStatistics().getTaxDetails().getCash(), mOrder.getStatistics().getTaxDetails().getCashless(), mOrder.getStatistics().getTaxDetails().getBonus(), mOrder.getStatistics().getTaxDetails().getBankCard());

        // A card payment with a positive cash amount waits and pays by card. A cash payment, or
        // nothing left to pay, finishes the order directly.
        if (!settingsProvider.isCurrentPaymentInCash() && mOrder.getStatistics().getTaxDetails().getCash() > 0) {
            showWaitDialog();
            tryPayWithCard();
        } else {
            showFinishedOrderState();
        }
    }

    private void showWaitDialog() {
        // A fresh dialog is created on each call and replaces any earlier reference.
        mWaitCheckoutDialog = new WaitForOrdersDialog();

        //Block touches on the activity while waiting
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        mWaitCheckoutDialog.setDismissListener(new WaitForOrdersDialog.DismissListener() {
            @Override
            public void onDismiss() {
                //Restore touches after dialog is dismissed
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });

        // The user can cancel the dialog only when paying in cash. During card processing it stays
        // up until the flow closes it.
        mWaitCheckoutDialog.setCancelable(settingsProvider.isCurrentPaymentInCash());
        showDialog(mWaitCheckoutDialog);
    }

    private void zoomToCarAndFrom() {
        double fromLat = mOrder.getFrom().getLatitude();
        double fromLon = mOrder.getFrom().getLongitude();

        double carLat = mOrder.getCrewInfo().getLatitude();
        double carLon = mOrder.getCrewInfo().getLongitude();

        // A point at exactly (0, 0) counts as unknown. With both unknown nothing moves. With one
        // unknown the camera centers on the other point, and with both known it fits a box around
        // them.
        boolean defaultFrom = (fromLat == 0D && fromLon == 0D);
        boolean defaultCar = (carLat == 0D && carLon == 0D);

        if (!defaultFrom || !defaultCar) {
            if (defaultFrom) {
                moveAtCrewWithDelay();
            } else if (defaultCar) {
                moveAtFromWithDelay();
            } else {
                // The box below takes north/east first, so the larger values go in first. Each
                // side is then widened by 10% of the span. Example:
                // latitudes 55.0 and 55.2 give a span of 0.2 and an offset of 0.02, so the box
                // runs from 55.22 down to 54.98.
                double maxLat = Math.max(carLat, fromLat);
                double minLat = Math.min(carLat, fromLat);
                double maxLon = Math.max(carLon, fromLon);
                double minLon = Math.min(carLon, fromLon);

                double offset = 0.1;

                double offLat = Math.abs(maxLat - minLat) * offset;
                double offLon = Math.abs(maxLon - minLon) * offset;

                final BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLat + offLat, maxLon + offLon, minLat - offLat, minLon - offLon);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The zoom runs after MOVE_MAP_DELAY and passes the panel's bottom edge so
                        // the fit can leave room for the card.
                        mMapFragment.zoomToBoundingBoxWithCardHeight(boundingBox, mExpandablePanel.getContentBottom());
                    }
                }, MOVE_MAP_DELAY);

                // Free mode stops the map controls from pulling the camera back to a single point
                // after this fit.
                mPositioningMode = PositioningMode.Free;
            }
        }
    }

    public void handleCheckoutClicked(View view) {
        // Layout click handler for the footer button, taking the same path as the bill's checkout
        // callback.
        onCheckout();
    }

    private void hideExpandButtonHandle(String orderStateCode) {
        // The expand handle is hidden for calc_completed and finished and shown for every other
        // state.
        if(orderStateCode.equals("calc_completed") || orderStateCode.equals("finished")) {
            ViewUtils.setViewVisible(expandButton, false);
        }
        else {
            ViewUtils.setViewVisible(expandButton, true);
        }
    }
}
