/*
 * Drives the screen for composing and submitting a new taxi order. It seeds the Order held by the
 * embedded NewOrderFragment from launch extras and runs a chain of pre-submit checks. It then asks
 * ApiWrapper, in turn, whether the user is authorized, whether orders already exist, whether
 * bonuses should be spent and which crew to use, and finally creates the order. Each server step
 * answers through a listener, so control moves from callback to callback rather than returning.
 * When authorization is missing, mNeedCreateOrderIfAuthorized carries the pending submit across
 * the auth screen and onResume resumes it. The static createOrder helpers build the Bundle whose
 * keys onCreate reads back, and onActivityResult folds results of child screens into the same
 * order.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.misc.AddressRequirementsCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.ChangeDataCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.NonStrictOrderCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.OrderCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.StrictOrderCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.TimeBeforeNowCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.UnrecognizedAddressesCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.UseCashlessCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.WrongTimeZoneCheck;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.BalanceProvider;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Implements ConfirmUnknownAddressListener, so a confirmation raised elsewhere can call
 * confirmUnknownAddress, which submits without rerunning the order checks.
 */
public class NewOrderInfoActivity extends TaxiCallerActivity implements ConfirmUnknownAddressListener {

    /**
     * Tag under which the cost estimation fragment is added, and by which
     * getCostEstimationFragment finds it again.
     */
    private static final String COST_ESTIMATION_FRAGMENT_TAG = "COST_ESTIMATION_FRAGMENT_TAG";
    private ScrollView mInfoScroll;
    /**
     * True from onCreate until the first onResume has called setupView on the order fragment, so
     * that setup happens once per activity instance and not on every resume.
     */
    private boolean mFirstCall;
    /**
     * Auth token as of the last pause or resume check; onResume compares against it and refreshes
     * the cost estimate only when the token differs.
     */
    private String mOldAuthToken;
    /**
     * One listener shared by every create call, including the crew-cleared retry and the
     * crew-choice result, so all creation paths end in the same navigation.
     */
    private ApiWrapper.CreateOrderListener mCreateNewOrderListener;
    private Order mOrder;
    /**
     * Set when a submit finds the user unauthorized and starts the auth flow; onResume clears it
     * and repeats the authorization, existing-order and creation steps.
     */
    private boolean mNeedCreateOrderIfAuthorized = false;
    private boolean mMapEnabled;
    /**
     * Guards internalCommitNewOrder against starting a second chain; it is cleared when the
     * existing-order answer arrives, when the user turns out unauthorized, and on every onResume.
     */
    private volatile boolean mIsOrderInProcess = false;
    /**
     * Flipped by the order's change listener; onBackPressed and the exit check use it to decide
     * whether leaving needs confirmation or the clarification screen.
     */
    private boolean mIsOrderChanged = false;

    /**
     * Gathers the pickup, destination and every stop-over address, then keeps those that are
     * required but blank, or filled in but without a resolved location. For example, a required
     * empty pickup and a typed destination without coordinates both land in the result, while an
     * optional empty destination does not. The result is empty when all addresses are usable.
     */
    public List<Address> getUnrecognizedAddresses() {
        List<Address> emptyOrUnrecognizedAddresses = new ArrayList<Address>();

        emptyOrUnrecognizedAddresses.add(mOrder.getFrom());
        emptyOrUnrecognizedAddresses.add(mOrder.getTo());

        emptyOrUnrecognizedAddresses.addAll(mOrder.getStopOver().getStops());

        List<Address> result = new ArrayList<Address>();
        for (Address address : emptyOrUnrecognizedAddresses)
            if ((address.isEmpty() && address.isRequired()) || (!address.isEmpty() && !address.isLocationDefined())) {
                result.add(address);
            }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is already finishing after super.onCreate, all setup is skipped and
        // the fields keep their defaults.
        if (!this.isFinishing()) {
            setContentView(getActivityLayout());
            CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);

            mMapEnabled = Customization.isMapEnabled();

            // The Order lives in the fragment declared in the layout, so setContentView must come
            // first; activity and fragment then work on the same Order object.
            mOrder = getOrderFragment().getOrder();
            setCurrentOrder(mOrder);

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // address_type is stored as an enum ordinal by prepareData and the createOrder
                // helpers, so 0 means From and 1 means To; a missing key reads as 0, which is
                // From.
                StartingAddressType addressType = StartingAddressType.values()[bundle.getInt("address_type")];

                Address address;
                if (addressType == StartingAddressType.To)
                    address = mOrder.getTo();
                else
                    address = mOrder.getFrom();

                // The caller's raw address text becomes the source of whichever address was chosen
                // above.
                address.setSource(bundle.getString("source"));

                // Optional serialized SuggestItem: when present it is rebuilt from JSON and
                // attached to the chosen address, and its city and description are copied onto the
                // pickup. A malformed string is only printed, and the address keeps just its
                // source.
                String geoInfoJSONString = bundle.getString("suggest_item_param");
                if (geoInfoJSONString != null) {
                    try {
                        JSONObject json = new JSONObject(geoInfoJSONString);
                        SuggestItem suggestItem = SuggestItemBuilder.getSuggestItemFromJSON(this, json);
                        address.setSuggestItem(suggestItem);

                        mOrder.getFrom().setCity(suggestItem.getCity());
                        mOrder.getFrom().setDescription(suggestItem.getDescription());
                    } catch (JSONException e) {
                        e.printStackTrace(); // todo вывести в лог
                    }
                }

                // Entrance, apartment and comment are applied only when the screen starts from the
                // pickup; absent keys become empty strings instead of null.
                if (addressType == StartingAddressType.From) {
                    mOrder.getFrom().setEntrance(bundle.getString("entrance", ""));
                    mOrder.getFrom().setApartment(bundle.getString("apartment", ""));
                    mOrder.getFrom().setComment(bundle.getString("comment", ""));
                }
            }

            // Callbacks of createNewOrder: success opens OrderInfoActivity with the new id as a
            // string extra and closes this screen.
            mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
                @Override
                public void onResult(int orderId) {
                    Intent intent = new Intent(NewOrderInfoActivity.this, OrderInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", Integer.toString(orderId));
                    intent.putExtras(bundle);

                    startActivityForResult(intent, 6);
                    // This screen finishes right after starting the order view, so going back from
                    // there does not return to the draft.
                    finish();
                }

                @Override
                public void onCrewUnavailable() {
                    // The chosen crew was unavailable, so crew selection is opened again, here
                    // with the flag true; after listing crews it is opened with false.
                    selectCrew(true);
                }

                @Override
                public void onCannotAssignCrewForPreliminaryOrder() {
                    // Crew id 0 clears the crew choice and the same order is resubmitted with this
                    // listener; onResume and internalCommitNewOrder also route orders outside the
                    // current time limit here.
                    mOrder.getCrewInfo().setId(0);
                    ApiWrapper.createNewOrder(NewOrderInfoActivity.this, mOrder, mCreateNewOrderListener);
                }
            };

            // Snapshot for isAuthCodeChanged, taken before the first onResume.
            mOldAuthToken = new SettingsProvider(this).getAuthToken();
            mFirstCall = true;

            mInfoScroll = (ScrollView) findViewById(R.id.infoScroll);
            // Runs after setContentView, since it looks up the cost estimation group and container
            // in this layout.
            insertCostEstimationFragment();

            // Because the listener is registered after the setup above, those edits do not set
            // mIsOrderChanged; only later changes do.
            mOrder.addChangeListener(getChangeListener());
        }
    }

    private Order.ChangeListener getChangeListener() {
        return new Order.ChangeListener() {
            @Override
            public void onChange() {
                // отмечаем, что заказ был изменён
                mIsOrderChanged = true;
            }
        };
    }

    /**
     * Returns true as soon as any order part reports itself visible, and false for an order
     * without parts or with all parts hidden.
     */
    private boolean hasContentToShow() {
        for (int i = 0; i < mOrder.getPartCount(); i++) {
            OrderPart orderPart = mOrder.getPart(i);
            if (orderPart.isVisible())
                return true;
        }

        return false;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        // Reports the create-new-order menu entry as the one to ignore on this screen.
        return R.string.menuCreateNewOrder;
    }

    private int getActivityLayout() {
        return R.layout.activity_new_order_info;
    }

    /**
     * Adds the cost estimation fragment only when customization enables it and no view with the
     * group's id is present yet. executePendingTransactions then commits the add at once, so the
     * fragment is findable by tag when onResume calls updateEstmatedCost.
     */
    private void insertCostEstimationFragment() {
        if (Customization.needUseCostEstimation()) {
            View groupView = findViewById(R.id.costEstimationGroup);
            if (groupView == null) {
                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.costEstimationContainer, new CostEstimationFragment(), COST_ESTIMATION_FRAGMENT_TAG)
                        .commit();
            }

            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A changed token means a login or logout happened while the screen was away, so the cost
        // estimate is recomputed.
        if (isAuthCodeChanged())
            updateEstmatedCost();
        // Reset on every resume, so a chain abandoned behind another screen cannot block the next
        // submit.
        mIsOrderInProcess = false;

        // если ранее происходил процесс авторизации и check+create order
        if (mNeedCreateOrderIfAuthorized) {

            // Cleared before the asynchronous chain starts, so another resume does not start it
            // twice.
            mNeedCreateOrderIfAuthorized = false;

            showProgressDialog(false);

            // Resumes the interrupted submit: if now authorized, existing orders open that screen,
            // a past time shows an error, a time outside the current limit goes through the
            // crew-cleared path, and otherwise the bonus step follows. This path checks the past
            // time itself because the order checks are not rerun here.
            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean value) {
                    if (value)
                        ApiWrapper.checkExistingOrders(NewOrderInfoActivity.this, new ApiWrapper.BooleanListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result)
                                    startExistingOrdersActivity();
                                else if (isOrderTimeBeforeNow(mOrder)) {
                                    WarningDialog.showAlertDialog(NewOrderInfoActivity.this, R.string.errorInvalidDate);
                                        hideProgressDialog();
                                }
                                else if (!mOrder.getTime().isInCurrentTimeLimit()) {
                                    mCreateNewOrderListener.onCannotAssignCrewForPreliminaryOrder();
                                } else
                                    checkBonusAndCreateOrder();
                            }
                        });
                    else if (Customization.areAllOrderWishesHidden(NewOrderInfoActivity.this)) {
                        // Still unauthorized: when all order wishes are hidden the screen closes;
                        // otherwise only the progress dialog is hidden.
                        finish();
                    } else
                        hideProgressDialog();
                }
            });
        }
        else if (Customization.areAllOrderWishesHidden(this)) {
                // With no pending submit and all wishes hidden, each resume submits straight away
                // through the order checks.
                onCommitNewOrder();
        }

        if (mFirstCall) {
            // Runs on the first resume only, after the fragment from the layout is attached.
            getOrderFragment().setupView();

            mFirstCall = false;
        }
    }

    /**
     * Reads balance info, then chooses how to proceed before creation. When the bonus reports
     * use() and the hint is enabled: if the bonus can pay and is off in CrewCache, a dialog offers
     * to turn it on; if it can pay, is on, and the bonus switch was never clicked, a dialog
     * confirms keeping it. Yes and No both go on to creation with the bonus set accordingly,
     * Cancel stops the submit. Every other case, including null balance info, creates the order
     * directly.
     */
    private void checkBonusAndCreateOrder() {
        final SettingsProvider settingsProvider = new SettingsProvider(this);

        BalanceProvider.instance().getInfo(this, false, new ApiWrapper.BalanceInfoListener() {
            @Override
            public void onResult(final BalanceProvider.BalanceInfo balanceInfo) {
                if(balanceInfo != null && balanceInfo.getBonus().use() && Customization.needShowUseBonusHint()) {

                    if (balanceInfo != null && balanceInfo.getBonus().canUseForOrder() && !CrewCache.instance(NewOrderInfoActivity.this).useBonus()) {

                        showDialog(new ThreeWayConfirmationDialog() {
                            @Override
                            protected String getMessage() {
                                return getString(
                                        R.string.confirmUseBonus,
                                        String.format(Customization.getFloatFormat(), balanceInfo.getBonus().getValue())
                                );
                            }

                            @Override
                            protected int getNeutralButtonResource() {
                                return R.string.cancelButton;
                            }

                            @Override
                            protected int getPositiveButtonResource() {
                                return R.string.yes;
                            }

                            @Override
                            protected int getNegativeButtonResource() {
                                return R.string.no;
                            }

                            @Override
                            protected void onContinue() {
                                // Yes turns the bonus on in CrewCache before
                                // createOrderAfterBonusCheck reads it.
                                CrewCache.instance(NewOrderInfoActivity.this).setUseBonus(true);
                                createOrderAfterBonusCheck();
                                dismiss();
                            }

                            @Override
                            protected void onCancel() {
                                // No leaves the bonus off and still creates the order.
                                createOrderAfterBonusCheck();
                                dismiss();
                            }

                            @Override
                            protected void onNeutral() {
                                // Cancel aborts the submit: only the progress dialog closes and
                                // nothing is sent.
                                hideProgressDialog();
                                dismiss();
                            }
                        });

                    }
                    // Используем бонусы по умолчанию, когда указан чекбокс "Использовать Бонус" (не нажимался его)
                    else if(balanceInfo != null && balanceInfo.getBonus().canUseForOrder() && CrewCache.instance(NewOrderInfoActivity.this).useBonus() && !settingsProvider.getBonusSwitchClickedFlag()) {
                        showDialog(new ThreeWayConfirmationDialog() {

                            @Override
                            protected String getMessage() {
                                return getString(
                                        R.string.confirmUseBonus,
                                        String.format(Customization.getFloatFormat(), balanceInfo.getBonus().getValue())
                                );
                            }

                            @Override
                            protected int getNeutralButtonResource() {
                                return R.string.cancelButton;
                            }

                            @Override
                            protected int getPositiveButtonResource() {
                                return R.string.yes;
                            }

                            @Override
                            protected int getNegativeButtonResource() {
                                return R.string.no;
                            }

                            @Override
                            protected void onContinue() {
                                // Yes keeps the bonus that was on by default.
                                createOrderAfterBonusCheck();
                                dismiss();
                            }

                            @Override
                            protected void onCancel() {
                                // No switches the default-on bonus off in CrewCache, which
                                // createOrderAfterBonusCheck reads next.
                                CrewCache.instance(NewOrderInfoActivity.this).setUseBonus(false);
                                createOrderAfterBonusCheck();
                                dismiss();
                            }

                            @Override
                            protected void onNeutral() {
                                hideProgressDialog();
                                dismiss();
                            }
                        });
                    }
                    else {
                        // The bonus cannot pay for this order or needs no confirmation, so
                        // creation goes ahead unchanged.
                        createOrderAfterBonusCheck();
                    }
                }
                else {
                    createOrderAfterBonusCheck();
                }
            }
        });

    }

    /**
     * Copies the bonus choice and the stored cashless preference onto the order, then creates it
     * directly or, when crew selection is allowed, first asks for available crews. An empty crew
     * list submits with crew id 0; a non-empty list opens crew selection instead of submitting
     * here.
     */
    private void createOrderAfterBonusCheck() {
        if (CrewCache.instance(this).useBonus()) {
            // Only the true case touches the order; a false cache value makes no call on it.
            mOrder.setUseBonus();
        }

        SettingsProvider settingsProvider = new SettingsProvider(this);
        mOrder.setUseCashless(settingsProvider.useCashless());

        if (Customization.canSelectCrew()) {
            ApiWrapper.getAvailableCrews(this, mOrder, new ApiWrapper.AvailableCrewsListener() {
                @Override
                public void onResult(List<CrewInfo> crews) {

                    if (crews.size() == 0) {
                        mOrder.getCrewInfo().setId(0);
                        ApiWrapper.createNewOrder(NewOrderInfoActivity.this, mOrder, mCreateNewOrderListener);
                    } else {
                        selectCrew(false);
                        // When all wishes are hidden, this screen closes once crew selection has
                        // been opened.
                        if (Customization.areAllOrderWishesHidden(NewOrderInfoActivity.this)) {
                            finish();
                        }
                    }
                }

                // A failed crew request (ApiWrapper shows its error) creates nothing and closes
                // the progress dialog, so the order can be sent again.
                @Override
                public void onError(int code) {
                    hideProgressDialog();
                }

            }, false);
        } else {
            ApiWrapper.createNewOrder(this, mOrder, mCreateNewOrderListener);
        }

    }

    public void handleCommitNewOrder(View view) {
        // Public with a single View parameter, the shape of a handler named by an onClick
        // attribute in layout XML.
        onCommitNewOrder();
    }

    /**
     * Runs the order checks in sequence; submission starts only when every active check passes or
     * the user confirms past it.
     */
    private void onCommitNewOrder() {
        ChecksManager orderChecksManager = new OrderChecksManager(new OrderChecksManagerCallback() {
            @Override
            public void onResult(boolean passed) {
                if (passed)
                    internalCommitNewOrder();
            }
        });
        orderChecksManager.run();
    }

    public boolean isOrderTimeBeforeNow(Order order){
        Date now = new Date();
        // A null order time counts as not before now.
        return order.getTime() != null ? order.getTime().getValue().before(now) : false;
    }

    private void internalCommitNewOrder() {
        // Repeated taps while a chain is running do nothing, because the flag is set before the
        // first server call.
        if (!mIsOrderInProcess) {
            showProgressDialog(false);
            mIsOrderInProcess = true;

            ApiWrapper.isAuthorized(NewOrderInfoActivity.this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean value) {
                    if (value)
                        ApiWrapper.checkExistingOrders(NewOrderInfoActivity.this, new ApiWrapper.BooleanListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result)
                                    startExistingOrdersActivity();
                                else if (!mOrder.getTime().isInCurrentTimeLimit()) {
                                    mCreateNewOrderListener.onCannotAssignCrewForPreliminaryOrder();
                                } else
                                    checkBonusAndCreateOrder();
                                mIsOrderInProcess = false;
                            }
                        });
                    else {
                        mIsOrderInProcess = false;
                        // Remember the pending submit and start authorization; onResume picks it
                        // up when the user comes back.
                        mNeedCreateOrderIfAuthorized = true;
                        ApiWrapper.checkAuth(NewOrderInfoActivity.this);
                    }
                }
            });
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_new_order_info;
    }

    public NewOrderFragment getOrderFragment() {
        // Looks up the fragment that the layout declares under newOrderFragment.
        return (NewOrderFragment) getFragmentManager().findFragmentById(R.id.newOrderFragment);
    }

    /**
     * Starts this screen from a pickup given as a SuggestItem plus optional entrance, apartment
     * and comment; null extras are left out, so onCreate reads them as empty strings.
     */
    public static void createOrder(
            Activity context, String orderAddress, SuggestItem suggestItem,
            String entrance, String apartment, String comment) {
        Intent intent = new Intent(context, NewOrderInfoActivity.class);

        Bundle bundle = prepareData(orderAddress, suggestItem, StartingAddressType.From);

        addIfNotNull(bundle, entrance, "entrance");
        addIfNotNull(bundle, apartment, "apartment");
        addIfNotNull(bundle, comment, "comment");

        intent.putExtras(bundle);

        context.startActivityForResult(intent, 5);
    }

    /**
     * Same launch, but the SuggestItem arrives already serialized; a string StringUtils.isEmpty
     * accepts is not stored, so onCreate attaches no suggest item.
     */
    public static void createOrder(
            Activity context, String orderAddress, String geoInfoJSONString,
            String entrance, String apartment, String comment) {
        Intent intent = new Intent(context, NewOrderInfoActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("source", orderAddress);
        bundle.putInt("address_type", StartingAddressType.From.ordinal());

        if (!StringUtils.isEmpty(geoInfoJSONString))
            bundle.putString("suggest_item_param", geoInfoJSONString);

        addIfNotNull(bundle, entrance, "entrance");
        addIfNotNull(bundle, apartment, "apartment");
        addIfNotNull(bundle, comment, "comment");

        intent.putExtras(bundle);

        context.startActivityForResult(intent, 5);
    }

    /**
     * Shorthand that starts from the pickup address.
     */
    public static void createOrder(Activity context, String orderAddress, SuggestItem suggestItem) {
        createOrder(context, orderAddress, suggestItem, StartingAddressType.From);
    }

    public static void createOrder(Activity context, String orderAddress, SuggestItem suggestItem, StartingAddressType startingAddressType) {
        Intent intent = new Intent(context, NewOrderInfoActivity.class);
        intent.putExtras(prepareData(orderAddress, suggestItem, startingAddressType));
        context.startActivityForResult(intent, 5);
    }

    /**
     * Builds the keys onCreate reads: the source text, the start type as its ordinal, and the
     * SuggestItem as JSON text when one is given.
     */
    public static Bundle prepareData(String orderAddress, SuggestItem suggestItem, StartingAddressType startingAddressType) {
        Bundle bundle = new Bundle();
        bundle.putString("source", orderAddress);
        bundle.putInt("address_type", startingAddressType.ordinal());

        if (suggestItem != null) {
            bundle.putString("suggest_item_param", suggestItem.toJSON().toString());
        }
        return bundle;
    }

    private static void addIfNotNull(Bundle bundle, String data, String name) {
        if (data != null)
            bundle.putString(name, data);
    }

    /**
     * On RESULT_OK, requests 1, 2 and 3 pick the pickup, destination or the stop at stop_index,
     * fill it from the returned intent, refresh the form, notify the order and scroll to its card;
     * request 1 also fills pickup details first. Request 11 fills only pickup details and returns
     * early; 13 submits with the returned crew id, 0 when absent.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK: {
                Address targetAddress = null;
                switch (requestCode) {
                    case 1:
                        targetAddress = mOrder.getFrom();
                        ActivityUtils.fillFromAddressDetailsFromIntent(mOrder.getFrom(), data);
                        break;

                    case 2:
                        targetAddress = mOrder.getTo();
                        break;

                    case 3:
                        // A missing stop_index reads as -1, so no target is set and nothing is
                        // filled.
                        int index = data.getIntExtra("stop_index", -1);
                        if (index >= 0)
                            targetAddress = mOrder.getStopOver().getStops().get(index);
                        break;

                    case 11:
                        ActivityUtils.fillFromAddressDetailsFromIntent(getOrderFragment().getOrder().getFrom(), data);
                        getOrderFragment().refreshView();
                        scrollTo(getOrderFragment().getOrder().getFrom());
                        // notifyChange is called so the order's listeners learn of the new pickup
                        // details.
                        mOrder.notifyChange();
                        return;

                    case 13:
                        mOrder.getCrewInfo().setId(data.getIntExtra("crew_id", 0));
                        ApiWrapper.createNewOrder(this, mOrder, mCreateNewOrderListener);
                        return;

                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                }

                if (targetAddress != null) {
                    ActivityUtils.fillFromIntent(this, targetAddress, data);

                    getOrderFragment().refreshView();
                    mOrder.notifyChange();

                    scrollTo(targetAddress);
                }
                break;
            }

            // Result code 9, whatever the request, recomputes the estimate before the normal
            // handling.
            case 9: // при возврате пересчитаем стоимость
                updateEstmatedCost();
                super.onActivityResult(requestCode, resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The measurement is posted to the current thread's message queue, so it runs after the caller
     * and any refresh it just made. If the card's bottom exceeds the scroll view's height, or its
     * top lies above the scroll view's top on screen, the view scrolls to the card's top;
     * otherwise nothing moves. Example: a card with bottom 1200 in a scroll view 900 high is
     * scrolled to its top.
     */
    public void scrollTo(final OrderPart orderPart) {
        final Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                View partView = orderPart.getCardView();

                int partViewCorner[] = new int[2];
                int scrollViewCorner[] = new int[2];

                partView.getLocationOnScreen(partViewCorner);
                mInfoScroll.getLocationOnScreen(scrollViewCorner);

                int partBottom = partView.getBottom();

                if (partBottom > mInfoScroll.getHeight()) {
                    internalScrollTo(partView.getTop());
                } else {
                    int scrollTop = scrollViewCorner[1];

                    if (partViewCorner[1] < scrollTop) {
                        internalScrollTo(partView.getTop());
                    }
                }
            }
        });
    }

    /**
     * Posted once more, so the scroll happens on a later turn of the message queue than the
     * measurement.
     */
    private void internalScrollTo(final int y) {
        final Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                mInfoScroll.scrollTo(0, y);
            }
        });
    }

    /**
     * Does nothing when no cost estimation fragment was added.
     */
    private void updateEstmatedCost() {
        CostEstimationFragment fragment = getCostEstimationFragment();
        if (fragment != null)
            fragment.updateCostValueAndVisibility();

    }

    /**
     * Compares the current token with the stored one and then stores the current one, so each
     * change is reported once. Example: stored "A", current "B" gives true; an immediate second
     * call gives false.
     */
    private boolean isAuthCodeChanged() {
        String newAuthToken = new SettingsProvider(this).getAuthToken();

        boolean result = false;
        if (newAuthToken.equals(mOldAuthToken) == false)
            result = true;

        mOldAuthToken = newAuthToken;
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Snapshot on pause, so onResume detects token changes made on other screens.
        mOldAuthToken = new SettingsProvider(this).getAuthToken();
    }

    private CostEstimationFragment getCostEstimationFragment() {
        return (CostEstimationFragment) (this.getFragmentManager()
                .findFragmentByTag(COST_ESTIMATION_FRAGMENT_TAG));
    }

    @Override
    public void confirmUnknownAddress() {
        // Skips the order checks and goes straight to submission.
        internalCommitNewOrder();
    }

    /**
     * Back first runs the exit check. If it passes, the order changed and the clarification screen
     * is enabled, the existing-orders screen opens without a dialog. Otherwise, with the drawer
     * closed and the map disabled, the whole app finishes, else normal back handling runs. A
     * failed check keeps the user here.
     */
    @Override
    public void onBackPressed() {

        ChecksManager exitChecksManager = new ExitChecksManager(new OrderChecksManagerCallback() {
            @Override
            public void onResult(boolean passed) {

                if (mIsOrderChanged && passed && Customization.needShowAddressClarificationScreen())
                    startExistingOrdersActivityWithoutDialog();
                else if (passed) {
                    if (!isNavigationDrawerOpened() && !mMapEnabled)
                        finishApp();
                    else {
                        NewOrderInfoActivity.super.onBackPressed();
                    }
                }
            }
        });
        exitChecksManager.run();
    }

    private interface OrderChecksManagerCallback {
        void onResult(boolean passed);
    }

    /**
     * Runs its checks one at a time, continuing at the next index or ending with onResult(false);
     * reaching the end calls onResult(true). Dialogs make the chain asynchronous, since the next
     * check runs from a dialog callback, and inactive checks are skipped. A check reporting strict
     * must be a StrictOrderCheck, any other failing one a NonStrictOrderCheck, or the casts fail.
     * Example: with five checks where the third fails strictly, its dialog shows, the callback
     * gets false, and the last two never run.
     */
    private class ChecksManager {
        protected OrderChecksManagerCallback mOrderCheckManagerCallback;
        protected List<OrderCheck> mOrderChecks = new ArrayList<OrderCheck>();

        public ChecksManager(OrderChecksManagerCallback callback) {
            mOrderCheckManagerCallback = callback;
        }

        public void run() {
            runCheck(0);
        }

        public void runCheck(final int position) {
            if (position == mOrderChecks.size()) {
                mOrderCheckManagerCallback.onResult(true);
            } else {
                final OrderCheck orderCheck = mOrderChecks.get(position);

                final int newPosition = position + 1;

                if (!orderCheck.isActive()) {
                    runCheck(newPosition);
                } else if (orderCheck.check()) {
                    runCheck(newPosition);
                } else if (orderCheck.isStrict()) {
                    ((StrictOrderCheck) orderCheck).showDialog();
                    // A strict failure shows its dialog and ends the chain at once; the user
                    // cannot continue past it.
                    mOrderCheckManagerCallback.onResult(false);
                } else if (!((NonStrictOrderCheck) orderCheck).isThreeWayDialog()) {
                    ((NonStrictOrderCheck) orderCheck)
                            .showConfirmDialog(new SimpleConfirmationDialog.OnConfirmDialogWithCancel() {
                                @Override
                                public void onConfirm(DialogFragment dialog) {
                                    // Confirming a two-way dialog continues with the next check;
                                    // cancelling ends the chain with false.
                                    runCheck(newPosition);
                                    dialog.dismiss();
                                }

                                @Override
                                public void onCancel(DialogFragment dialog) {
                                    mOrderCheckManagerCallback.onResult(false);
                                }
                            });

                } else {
                    ((NonStrictOrderCheck) orderCheck)
                            .showThreeWayConfirmationDialog(new ThreeWayConfirmationDialog.ThreeWayConfirmationDialogListener() {

                                @Override
                                public void onConfirm(DialogFragment dialog) {
                                    // In the three-way dialog, Yes turns cashless on and No turns
                                    // it off, both in the order and in stored settings, then the
                                    // chain continues; Neutral stops it.
                                    mOrder.setUseCashless(true);
                                    SettingsProvider settingsProvider = new SettingsProvider(NewOrderInfoActivity.this);
                                    settingsProvider.setUseCashless(true);
                                    getOrderFragment().refreshView();
                                    runCheck(newPosition);
                                }

                                @Override
                                public void onCancel(DialogFragment dialog) {
                                    mOrder.setUseCashless(false);
                                    SettingsProvider settingsProvider = new SettingsProvider(NewOrderInfoActivity.this);
                                    settingsProvider.setUseCashless(false);
                                    getOrderFragment().refreshView();
                                    runCheck(newPosition);
                                }

                                @Override
                                public void onNeutral(DialogFragment dialog) {
                                    mOrderCheckManagerCallback.onResult(false);
                                }
                            });
                }
            }
        }
    }

    private class OrderChecksManager extends ChecksManager {

        public OrderChecksManager(OrderChecksManagerCallback callback) {
            super(callback);

            // Submit checks run in this order: required addresses, unrecognized addresses, time
            // before now, time zone, then cashless; an earlier failure stops the later ones.
            mOrderChecks.add(new AddressRequirementsCheck(NewOrderInfoActivity.this));
            mOrderChecks.add(new UnrecognizedAddressesCheck(NewOrderInfoActivity.this));
            mOrderChecks.add(new TimeBeforeNowCheck(NewOrderInfoActivity.this));
            mOrderChecks.add(new WrongTimeZoneCheck(NewOrderInfoActivity.this));
            mOrderChecks.add(new UseCashlessCheck(NewOrderInfoActivity.this));
        }
    }

    private class ExitChecksManager extends ChecksManager {

        public ExitChecksManager(OrderChecksManagerCallback callback) {
            super(callback);

            // The check receives mIsOrderChanged as it is when the manager is built, not a live
            // view of the flag.
            mOrderChecks.add(new ChangeDataCheck(NewOrderInfoActivity.this, mIsOrderChanged));
        }
    }

    /**
     * Ordinals of these constants are stored in launch extras, so reordering them would change
     * what stored numbers mean.
     */
    public enum StartingAddressType {From, To}
}
