/*
 * Lets the user choose how rides are paid: cash or a saved card, plus optional bonus and cashless
 * switches. It also adds cards through a payment gateway and deletes them. One container holds the
 * settings fragment, and the add-card, card-info and web-authorization fragments are added over it
 * on the back stack; returnToSettings clears that stack and rebuilds the settings fragment from
 * the in-memory choices. Those choices are loaded from SettingsProvider in onCreate and written
 * back only when Continue is pressed on the settings fragment. After a card authorization the card
 * list is polled every ten seconds until the new card appears or fifteen minutes pass, and
 * onDestroy stops the latest poll.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResult;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultError;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultSuccess;
import ru.zenrenix.tmtaxicaller.api.payment.AuthorizationResult;
import ru.zenrenix.tmtaxicaller.api.payment.CardsRequestCache;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Implements the listener interface of each fragment and dialog it shows, so their button presses
 * and load events come back into this activity.
 */
public class PaymentSettingsActivity extends TaxiCallerActivity implements PaymentSettingsFragment.PaymentSettingsFragmentListener, AddCardFragment.AddCardFragmentInteractionListener, CardAuthorizationDialog.CardAuthorizationDialogFragmentListener, CommonWebFragment.CommonWebFragmentListener, CardInfoFragment.CardInfoFragmentListener, PaymentAgreementDialogFragment.PaymentAgreementDialogFragmentListener {

    /**
     * Intent extra keys, written by show and showForResult and read in onCreate with their own
     * defaults.
     */
    private static final String SHOW_ADD_CARD_BUTTON_PARAM = "show_add_card";
    private static final String SHOW_BONUS_SWITCH_PARAM = "show_bonus_switch";
    private static final String SHOW_CASHLESS_SWITCH_PARAM = "show_cashless_switch";

    /**
     * Fragment tags, used to find the hidden settings fragment and to tell in handleBackButton and
     * onBackPressed which fragment is on top.
     */
    private static final String SETTINGS_FRAGMENT_TAG = "settings";
    private static final String NEW_CARD_FRAGMENT_TAG = "new_card";
    private static final String WEB_AUTHORIZATION_FRAGMENT_TAG = "web_authorization";
    private static final String CARD_INFO_FRAGMENT_TAG = "card_info";

    /**
     * 15 * 60 * 1000 = 900000 ms, the window for polling the card list, counted from the first
     * poll in tryRefreshCardsAfterAuthorization.
     */
    private final static long TIME_MARGIN_MILLISECONDS = 15 * 60 * 1000;

    private SettingsProvider settingsProvider;

    private FragmentManager fragmentManager;
    private LinearLayout continueButtonFooter;
    private ButtonRectangle continueButton;
    private TextView commissionNotice;

    /**
     * Either the "cashPaymentSystem" marker or the id of a card from onCardSelected; it must be
     * non-null, since equals is called on it throughout.
     */
    private String currentPaymentSystem;
    private boolean useBonus;
    private boolean useCashless;
    private boolean showAddButton;
    private boolean showBonus;
    private boolean showCashless;

    /**
     * Last chosen card, loaded from storage and replaced by onCardSelected; handleContinue writes
     * it back only for a card choice.
     */
    private String selectedCardNumber;
    private String selectedCardBrand;

    /**
     * Number typed in the add-card form, set by onAddCard so the polls can look for it; while it
     * is null (the bisys flow), a poll accepts any bisys card instead.
     */
    private String currentCardNumber = null;
    /**
     * Gateway name from Customization. internalAddCard switches on it to choose the add-card flow,
     * and when it is empty the add button is hidden.
     */
    private String cardPaymentService;
    // The running card-list poll after an authorization; it ends with the screen
    private Subscription cardsPolling;

    /**
     * Which fragment is on top. updateTitle reads it, and updateTitle runs only in onCreate.
     */
    private enum CurrentFragment {
        PAYMENT_SETTINGS_FRAGMENT, NEW_CARD_FRAGMENT, CARD_INFO_FRAGMENT, WEB_AUTHORIZATION_FRAGMENT;
    }

    private CurrentFragment currentFragment = CurrentFragment.PAYMENT_SETTINGS_FRAGMENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRestoreActivity(true);
        super.onCreate(savedInstanceState);

        // When the base onCreate has already finished the activity, the views and fragments are
        // not set up.
        if (isFinishing()) return;

        showBonus = getIntent().getBooleanExtra(SHOW_BONUS_SWITCH_PARAM, true);
        showCashless = getIntent().getBooleanExtra(SHOW_CASHLESS_SWITCH_PARAM, false);
        cardPaymentService = Customization.getCardPaymentService();
        // The add button shows only if the extra allows it (default true) and a gateway is
        // configured. Example: no extra and an empty service name give false.
        showAddButton = getIntent().getBooleanExtra(SHOW_ADD_CARD_BUTTON_PARAM, true) && !StringUtils.isEmpty(cardPaymentService);

        settingsProvider = new SettingsProvider(this);
        useBonus = settingsProvider.useBonus();
        useCashless = settingsProvider.useCashless();
        currentPaymentSystem = settingsProvider.getCurrentPaymentSystem();
        selectedCardNumber = settingsProvider.getCurrentCardNumber();
        selectedCardBrand = settingsProvider.getCurrentCardBrand();

        setContentView(R.layout.activity_payment_settings);

        // Both views must be found before setupCommissionNotice, because its visibility call goes
        // through checkFooterVisibility, which reads continueButton and the footer.
        continueButtonFooter = (LinearLayout) findViewById(R.id.continueButtonFooter);
        continueButton = (ButtonRectangle) findViewById(R.id.continueButton);
        setupCommissionNotice();

        fragmentManager = getFragmentManager();

        // On a fresh start the container is still empty, so updateCurrentFragment falls to its
        // last branch and updateTitle picks the card-info title. The setTitle below then puts back
        // the settings title.
        updateCurrentFragment();
        updateTitle();

        // Only on a fresh start; after recreation the fragment manager restores the fragments, so
        // adding the settings fragment again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer,
                            PaymentSettingsFragment.newInstance(useBonus, useCashless, currentPaymentSystem, showBonus, showAddButton, showCashless),
                            SETTINGS_FRAGMENT_TAG)
                    .commit();
            setTitle(R.string.paymentSettingsTitle);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the latest card poll so its callbacks do not touch this finished activity.
        if (cardsPolling != null)
            cardsPolling.unsubscribe();
        super.onDestroy();
    }

    /**
     * Maps the fragment found in the container to the enum. The last branch covers
     * CardInfoFragment and also an empty container.
     */
    private void updateCurrentFragment() {
        final Fragment foundFragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (foundFragment instanceof PaymentSettingsFragment) {
            currentFragment = CurrentFragment.PAYMENT_SETTINGS_FRAGMENT;
        } else if (foundFragment instanceof AddCardFragment) {
            currentFragment = CurrentFragment.NEW_CARD_FRAGMENT;
        } else if (foundFragment instanceof CommonWebFragment) {
            currentFragment = CurrentFragment.WEB_AUTHORIZATION_FRAGMENT;
        } else {
            currentFragment = CurrentFragment.CARD_INFO_FRAGMENT;
        }
    }

    /**
     * WEB_AUTHORIZATION_FRAGMENT has no case of its own and gets the settings title through
     * default.
     */
    private void updateTitle() {
        final int titleResId;
        switch (currentFragment) {
            case PAYMENT_SETTINGS_FRAGMENT:
                titleResId = R.string.paymentSettingsTitle;
                break;
            case NEW_CARD_FRAGMENT:
                titleResId = R.string.newCardTitle;
                break;
            case CARD_INFO_FRAGMENT:
                titleResId = R.string.cardInfoTitle;
                break;
            default:
                titleResId = R.string.paymentSettingsTitle;
                break;
        }
        setTitle(titleResId);
    }

    /**
     * The form is added over the hidden settings fragment, not swapped in, so popping the back
     * stack shows the settings fragment again with its state intact. addNewCardStripe takes the
     * same steps.
     */
    private void addNewCardPaymaster() {
        currentFragment = CurrentFragment.NEW_CARD_FRAGMENT;
        final AddCardFragment fragment = new AddCardFragment();
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.fragmentContainer, fragment, NEW_CARD_FRAGMENT_TAG);
        transaction.hide(getFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG));
        transaction.addToBackStack(null);
        transaction.commit();
        setCommissionNoticeVisibility(true);
    }

    private void addNewCardStripe() {
        currentFragment = CurrentFragment.NEW_CARD_FRAGMENT;
        final AddCardFragment fragment = new AddCardFragment();
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.fragmentContainer, fragment, NEW_CARD_FRAGMENT_TAG);
        transaction.hide(getFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG));
        transaction.addToBackStack(null);
        transaction.commit();
        setCommissionNoticeVisibility(true);
    }

    /**
     * Before starting a bisys authorization, looks in the cached card list for a bisys card. If
     * one is there, only a warning with its number is shown.
     */
    private void addNewCardBisys() {
        CardsRequestCache
                .getCachedRequest()
                .subscribe(new Subscriber<ApiResult<List<Card>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // When the cached list can't be read, authorization goes ahead anyway.
                        internalBisysRequest();
                    }

                    @Override
                    public void onNext(ApiResult<List<Card>> listApiResult) {
                        // An error result also falls through to authorization. Only a successful
                        // list holding a card whose payment system is "bisys" stops it, and the
                        // first such card's number is shown.
                        if(!(listApiResult instanceof ApiResultError)) {
                            ApiResultSuccess<List<Card>> resultSuccess = (ApiResultSuccess<List<Card>>) listApiResult;

                            String bisysCardNumber = null;
                            for (Card card : resultSuccess.getResult()) {
                                if (card.getPaymentSystem().equals("bisys")) {
                                    bisysCardNumber = card.getNumber();
                                    break;
                                }
                            }

                            if (bisysCardNumber != null) {
                                showBisysCardExistsAlert(bisysCardNumber);
                                return;
                            }
                        }

                        internalBisysRequest();
                    }
                });
    }

    private void showBisysCardExistsAlert(final String number) {
        showDialog(
                new WarningDialog(
                        this,
                        R.string.bisysCardDialogMessage,
                        number));
    }

    /**
     * Asks the gateway to authorize a bisys card and handles the reply on the main thread, the
     * same way onAddCard handles its reply.
     */
    private void internalBisysRequest() {
        showProgressDialog(false);

        PaymentGateServiceWrapper.instance().authorizeBisys("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<AuthorizationResult>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<AuthorizationResult> authorizationResultApiResult) {
                        if (authorizationResultApiResult instanceof ApiResultError) {
                            showAuthorizationFailedMessage();
                            hideProgressDialog();
                        } else {
                            final ApiResultSuccess<AuthorizationResult> resultSuccess = (ApiResultSuccess<AuthorizationResult>) authorizationResultApiResult;
                            // A finished authorization refreshes the cached card request and
                            // returns to settings. One that needs more steps either opens the
                            // gateway page or asks for a confirmation amount; both can be flagged
                            // at once.
                            if (resultSuccess.getResult().isFinished()) {
                                CardsRequestCache.cacheRequest(PaymentGateServiceWrapper.instance().getCards());
                                returnToSettings();
                                MessageProvider.showMessage(PaymentSettingsActivity.this, R.string.cardAuthorizationSuccessMessage);
                            } else if (resultSuccess.getResult().isAuthorizationRequired()) {
                                if (resultSuccess.getResult().isWebAuthorization()) {
                                    // The progress dialog stays open here; onLoadFinished or
                                    // onLoadError closes it.
                                    startBrowser(resultSuccess.getResult().getAuthorizationPath());
                                }
                                if (resultSuccess.getResult().isAmountAuthorization()) {
                                    showConfirmationDialog(resultSuccess.getResult().getId());
                                    hideProgressDialog();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onAddCardButtonPressed() {
        // With an agreement required, the dialog comes first, and its OK button reaches
        // internalAddCard through onPaymentAgreementDialogOk.
        if(Customization.isUsingAgreement()) {
            PaymentAgreementDialogFragment dialog = new PaymentAgreementDialogFragment();
            showDialog(dialog);
        } else {
            internalAddCard();
        }
    }

    private void internalAddCard() {
        // A gateway name other than these three does nothing.
        switch (cardPaymentService) {
            case "paymaster":
                addNewCardPaymaster();
                break;
            case "bisys":
                addNewCardBisys();
                break;
            case "stripe_pg":
                addNewCardStripe();
                break;
        }
    }

    @Override
    public void onUseBonusSwitchChecked(boolean isChecked) {
        // The clicked flag is stored at once, but the bonus value itself is saved only by
        // handleContinue.
        settingsProvider.setBonusSwitchClickedFlagIfNeeded();
        useBonus = isChecked;
    }

    @Override
    public void onUseCashlessSwitchChecked(boolean isChecked) {
        // Kept in memory only; handleContinue saves it.
        useCashless = isChecked;
    }

    @Override
    public void onCardDetailsShow(Card card) {
        showCardDetails(card);
    }

    @Override
    public void onCardSelected(Card card) {
        // The card id is used as the payment-system id. deleteCard compares against it and
        // handleContinue stores it.
        currentPaymentSystem = card.getId();
        selectedCardNumber = card.getNumber();
        selectedCardBrand = card.getBrand();
        // The commission notice follows the choice: shown for a card, hidden for cash
        // (onCashSelected), and in both cases only when a commission is configured.
        setCommissionNoticeVisibility(true);
    }

    @Override
    public void onCashSelected() {
        setCommissionNoticeVisibility(false);
        // Marker value that the rest of the class compares against to tell cash from a card.
        currentPaymentSystem = "cashPaymentSystem";
    }

    public void handleContinue(View view) {
        // Continue works on whichever fragment is in the container. On the add-card form it asks
        // the form for its card data; on the settings fragment it saves and closes. On any other
        // fragment it does nothing, and startBrowser and showCardDetails hide the button there.
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment instanceof AddCardFragment) {
            ((AddCardFragment) fragment).returnCardParameters();
        } else if (fragment instanceof PaymentSettingsFragment) {
            // Bonus choice goes to CrewCache as well as SettingsProvider, so both hold the same
            // value.
            CrewCache.instance(this).setUseBonus(useBonus);
            settingsProvider.setUseBonus(useBonus);
            settingsProvider.setUseCashless(useCashless);
            settingsProvider.setCurrentPaymentSystem(currentPaymentSystem);

            // Card number and brand are saved only for a card choice. They are the stored ones
            // unless onCardSelected picked another card in this session.
            if(!currentPaymentSystem.equals("cashPaymentSystem")) {
                settingsProvider.setCurrentCardNumber(selectedCardNumber);
                settingsProvider.setCurrentCardBrand(selectedCardBrand);
            }

            // Finishing here sets no result, unlike leaving with Back from the settings screen.
            finish();
        }
    }

    @Override
    public void onAddCard(String number, String owner, String expDate, String cvv) {
        showProgressDialog(false);
        // Stored before the request so that the later card polls know which number to look for.
        currentCardNumber = number;
        // The typed card goes to the gateway's PayMaster authorization, and the reply is handled
        // on the main thread with the same three outcomes as in internalBisysRequest.
        PaymentGateServiceWrapper.instance().authorizePayMaster(number, owner, expDate, cvv, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<AuthorizationResult>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<AuthorizationResult> authorizationResultApiResult) {
                        if (authorizationResultApiResult instanceof ApiResultError) {
                            showAuthorizationFailedMessage();
                            hideProgressDialog();
                        } else {
                            final ApiResultSuccess<AuthorizationResult> resultSuccess = (ApiResultSuccess<AuthorizationResult>) authorizationResultApiResult;
                            if (resultSuccess.getResult().isFinished()) {
                                CardsRequestCache.cacheRequest(PaymentGateServiceWrapper.instance().getCards());
                                returnToSettings();
                                MessageProvider.showMessage(PaymentSettingsActivity.this, R.string.cardAuthorizationSuccessMessage);
                            } else if (resultSuccess.getResult().isAuthorizationRequired()) {
                                if (resultSuccess.getResult().isWebAuthorization()) {
                                    startBrowser(resultSuccess.getResult().getAuthorizationPath());
                                }
                                if (resultSuccess.getResult().isAmountAuthorization()) {
                                    showConfirmationDialog(resultSuccess.getResult().getId());
                                    hideProgressDialog();
                                }
                            }
                        }
                    }
                });
    }

    private void showNetworkError() {
        MessageProvider.showMessage(this, R.string.errorNetwork);
    }

    /**
     * Hides whatever fragment is on top and adds the gateway page over it on the back stack.
     * Continue is hidden while the page is open.
     */
    private void startBrowser(String url) {
        currentFragment = CurrentFragment.WEB_AUTHORIZATION_FRAGMENT;
        final Fragment fragment = CommonWebFragment.newInstance(url);
        final Fragment oldFragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        setContinueButtonVisibility(false);
        setCommissionNoticeVisibility(true);
        fragmentManager.beginTransaction()
                .hide(oldFragment)
                .add(R.id.fragmentContainer, fragment, WEB_AUTHORIZATION_FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
    }

    private void showConfirmationDialog(String id) {
        // The dialog gets the authorization id, which comes back in onCardAuthorizationDialogOk
        // together with the value the user entered.
        final CardAuthorizationDialog dialog = CardAuthorizationDialog.newInstance(id);
        dialog.show(fragmentManager, null);
    }

    @Override
    public void onCardAuthorizationDialogOk(String authorizationId, String value) {
        showProgressDialog(false);
        PaymentGateServiceWrapper.instance().finishAuthorizationAmount(authorizationId, value)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<AuthorizationResult>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<AuthorizationResult> authorizationResultApiResult) {
                        if (authorizationResultApiResult instanceof ApiResultError) {
                            showAuthorizationFailedMessage();
                            hideProgressDialog();
                        } else {
                            tryRefreshCardsAfterAuthorization();
                        }
                    }
                });
    }

    @Override
    public void onCardAuthorizationDialogCancel() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackButton();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Each check reads the tag of the fragment in the container. Leaving the gateway page starts a
     * card poll, because the page does not report how authorization ended; the progress dialog
     * stays until that poll ends.
     */
    private void handleBackButton() {
        if (fragmentManager.findFragmentById(R.id.fragmentContainer).getTag().equals(WEB_AUTHORIZATION_FRAGMENT_TAG)) {
            showProgressDialog(false);
            tryRefreshCardsAfterAuthorization();
            setContinueButtonVisibility(true);
            setCommissionNoticeVisibility(!currentPaymentSystem.equals("cashPaymentSystem"));
        }

        if (fragmentManager.findFragmentById(R.id.fragmentContainer).getTag().equals(CARD_INFO_FRAGMENT_TAG)) {
            setContinueButtonVisibility(true);
        }

        // If the add-card form holds typed data, the user must confirm losing it; onConfirm
        // performs the back step itself.
        if (fragmentManager.findFragmentById(R.id.fragmentContainer).getTag().equals(NEW_CARD_FRAGMENT_TAG)) {
            AddCardFragment fragment = (AddCardFragment) fragmentManager.findFragmentById(R.id.fragmentContainer);
            if (fragment.isDataAvailable()) {
                SimpleConfirmationDialog.show(this, new SimpleConfirmationDialog.OnConfirmDialogWithCancel() {
                    @Override
                    public void onCancel(DialogFragment fragment) {
                        fragment.dismiss();
                    }

                    @Override
                    public void onConfirm(DialogFragment fragment) {
                        onBackPressed();
                        fragment.dismiss();
                        setCommissionNoticeVisibility(!currentPaymentSystem.equals("cashPaymentSystem"));
                    }
                }, R.string.cardDataLoseConfirmation);

                // Returns here so the back step happens only after confirmation, not at once.
                return;
            } else {
                setCommissionNoticeVisibility(!currentPaymentSystem.equals("cashPaymentSystem"));
            }
        }

        // Reached for every other case, including the settings fragment, where an empty back stack
        // finishes the activity.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack the activity itself finishes. RESULT_OK is set before
        // super.onBackPressed finishes it, so callers from showForResult (request code 16) get it.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RESULT_OK);
            super.onBackPressed();
        } else {
            // The tag is read before popping, because popBackStack changes which fragment is on
            // top.
            final String currentTag = fragmentManager.findFragmentById(R.id.fragmentContainer).getTag();
            fragmentManager.popBackStack();

            // The web authorization case falls through to default when the service is neither
            // "paymaster" nor "stripe". Leaving the web page then returns to settings. For those two
            // services it goes back to the add-card form instead. The check is against "stripe",
            // while internalAddCard switches on "stripe_pg".
            switch (currentTag) {
                case WEB_AUTHORIZATION_FRAGMENT_TAG:
                    if (cardPaymentService.equals("paymaster") || cardPaymentService.equals("stripe")) {
                        currentFragment = CurrentFragment.NEW_CARD_FRAGMENT;
                        break;
                    }
                default:
                    currentFragment = CurrentFragment.PAYMENT_SETTINGS_FRAGMENT;
            }
        }
    }

    @Override
    public void onSetTitle(String title) {
        setCustomTitle(title);
    }

    private void tryRefreshCardsAfterAuthorization() {
        // startDate is taken once and passed to every delayed retry, so the fifteen-minute window
        // covers the whole chain of polls.
        final Date startDate = new Date();
        // Kept in cardsPolling so onDestroy can stop it; each retry overwrites this with the
        // newest subscription.
        cardsPolling = PaymentGateServiceWrapper.instance().getCards()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<List<Card>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<List<Card>> listApiResult) {
                        if (listApiResult instanceof ApiResultError) {
                            showUnableToAddCardError();
                            hideProgressDialog();
                        } else {
                            final ApiResultSuccess<List<Card>> resultSuccess = (ApiResultSuccess<List<Card>>) listApiResult;
                            // The fetched list is wrapped in a new success result and cached as an
                            // observable that emits just that list, so later readers of the cache
                            // get this list without another request.
                            ApiResult<List<Card>> result = new ApiResultSuccess<>(resultSuccess.getResult());
                            CardsRequestCache.cacheRequest(Observable.just(result));
                            // The typed number is compared with StringUtils.matchCardNumbers, not
                            // equals.
                            if (currentCardNumber != null && containsCard(resultSuccess.getResult(), currentCardNumber)) {
                                MessageProvider.showMessage(PaymentSettingsActivity.this, R.string.cardAuthorizationSuccessMessage);
                                returnToSettings();
                            } else {
                                // In the bisys flow no number was typed, so any bisys card in the
                                // list counts as the new one.
                                if (currentCardNumber == null && "bisys".equals(cardPaymentService) && containsBisysCard(resultSuccess.getResult())) {
                                    MessageProvider.showMessage(PaymentSettingsActivity.this, R.string.cardAuthorizationSuccessMessage);
                                    returnToSettings();
                                } else {
                                    // Card not found yet: the next poll waits 10 * 1000 = 10000 ms
                                    // after its reply arrives. The return keeps the progress
                                    // dialog open across retries.
                                    tryRefreshCardsAfterAuthorizationWithDelay(startDate, 10 * 1000);
                                    return;
                                }
                            }

                            // Reached only after a success path; returnToSettings has already
                            // hidden the dialog, so this call repeats that.
                            hideProgressDialog();
                        }
                    }
                });
    }

    // Keeps polling the card list until the new card shows up or the time margin has passed
    private void tryRefreshCardsAfterAuthorizationWithDelay(Date startDate, long delayMillis) {
        // A retry is scheduled only while start + 900000 ms is still ahead of now. Example:
        // started at t = 0, a check at t = 890000 schedules one more poll, while a check at t =
        // 905000 ends with a network error.
        if (new Date(startDate.getTime() + TIME_MARGIN_MILLISECONDS).after(new Date())) {
            cardsPolling = PaymentGateServiceWrapper.instance().getCards()
                    .delay(delayMillis, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ApiResult<List<Card>>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            showNetworkError();
                            hideProgressDialog();
                        }

                        @Override
                        public void onNext(ApiResult<List<Card>> listApiResult) {
                            if (listApiResult instanceof ApiResultError) {
                                showUnableToAddCardError();
                                hideProgressDialog();
                            } else {
                                final ApiResultSuccess<List<Card>> resultSuccess = (ApiResultSuccess<List<Card>>) listApiResult;
                                // Same caching and matching as in
                                // tryRefreshCardsAfterAuthorization, so both polls leave the cache
                                // holding the latest list.
                                ApiResult<List<Card>> result = new ApiResultSuccess<>(resultSuccess.getResult());
                                CardsRequestCache.cacheRequest(Observable.just(result));

                                if (currentCardNumber != null && containsCard(resultSuccess.getResult(), currentCardNumber)) {
                                    MessageProvider.showMessage(PaymentSettingsActivity.this, R.string.cardAuthorizationSuccessMessage);
                                    returnToSettings();
                                } else {
                                    if (currentCardNumber == null && cardPaymentService.equals("bisys") && containsBisysCard(resultSuccess.getResult())) {
                                        MessageProvider.showMessage(PaymentSettingsActivity.this, R.string.cardAuthorizationSuccessMessage);
                                        returnToSettings();
                                    } else {
                                        // Recurses with the same startDate, so each retry is
                                        // checked against the original window.
                                        tryRefreshCardsAfterAuthorizationWithDelay(startDate, 10 * 1000);
                                        return;
                                    }
                                }

                                hideProgressDialog();
                            }
                        }
                    });
        } else {
            hideProgressDialog();
            showNetworkError();
        }
    }

    private void showUnableToAddCardError() {
        MessageProvider.showMessage(this, R.string.unableToAddCard);
    }

    /**
     * True once any card's number matches by StringUtils.matchCardNumbers; an empty list gives
     * false.
     */
    private boolean containsCard(List<Card> cards, String cardNumber) {
        for (Card card : cards) {
            if (StringUtils.matchCardNumbers(card.getNumber(), cardNumber))
                return true;
        }
        return false;
    }

    /**
     * True when any card's payment system is exactly "bisys"; an empty list gives false.
     */
    private boolean containsBisysCard(List<Card> cards) {
        for (Card card : cards) {
            if (card.getPaymentSystem().equals("bisys"))
                return true;
        }
        return false;
    }

    private void returnToSettings() {
        hideProgressDialog();
        // Pops every entry, so the add-card, web and card-info fragments all go, and the back
        // stack is empty afterwards.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // A new settings fragment is built from the current fields, so it shows in-session
        // choices, such as a payment system reset by deleteCard, rather than the stored ones.
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer,
                        PaymentSettingsFragment.newInstance(useBonus, useCashless, currentPaymentSystem, showBonus, showAddButton, showCashless),
                        SETTINGS_FRAGMENT_TAG)
                .commit();
        setContinueButtonVisibility(true);
        // The notice is shown for a card choice and hidden for cash.
        setCommissionNoticeVisibility(!currentPaymentSystem.equals("cashPaymentSystem"));
    }

    /**
     * GONE rather than INVISIBLE, so the button takes no space; the footer is then rechecked.
     */
    private void setContinueButtonVisibility(boolean isVisible) {
        if (isVisible) {
            continueButton.setVisibility(View.VISIBLE);
        } else {
            continueButton.setVisibility(View.GONE);
        }
        checkFooterVisibility();
    }

    private void checkFooterVisibility() {
        // The footer shows while either the button or the commission notice is visible, and
        // collapses when both are gone.
        if ((continueButton.getVisibility() == View.VISIBLE) || (commissionNotice.getVisibility() == View.VISIBLE)) {
            continueButtonFooter.setVisibility(View.VISIBLE);
        } else {
            continueButtonFooter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished() {
        hideProgressDialog();
    }

    @Override
    public void onLoadError() {
        hideProgressDialog();
        showNetworkError();
    }

    @Override
    public void onCardDeleteButtonClicked(final String paymentSystemId) {
        showConfirmDeleteCardDialog(paymentSystemId);
    }

    private void showCardDetails(Card card) {
        // The settings fragment is hidden under the card details and comes back on Back; Continue
        // is hidden meanwhile and restored in handleBackButton.
        currentFragment = CurrentFragment.CARD_INFO_FRAGMENT;
        Fragment infoFragment = CardInfoFragment.newInstance(card);
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.hide(getFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG));
        transaction.add(R.id.fragmentContainer, infoFragment, CARD_INFO_FRAGMENT_TAG);
        transaction.addToBackStack(null);
        transaction.commit();
        setContinueButtonVisibility(false);
    }

    private void showConfirmDeleteCardDialog(final String paymentSystemId) {
        SimpleConfirmationDialog.show(this, new SimpleConfirmationDialog.OnConfirmDialogWithCancel() {
            @Override
            public void onCancel(DialogFragment fragment) {

            }

            @Override
            public void onConfirm(DialogFragment fragment) {
                // The card is deleted only after confirmation; cancelling leaves the dialog for
                // its own handling.
                deleteCard(paymentSystemId);
                fragment.dismiss();
            }
        }, R.string.confirmDeleteCard);
    }

    /**
     * On success the cached card request is refreshed before returning to settings, so the rebuilt
     * settings fragment can read the updated list.
     */
    private void deleteCard(final String paymentSystemId) {
        showProgressDialog(false);
        PaymentGateServiceWrapper.instance().deleteCard(paymentSystemId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<Void>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<Void> deleteApiResult) {
                        if (deleteApiResult instanceof ApiResultError) {
                            showUnableToDeleteCardError();
                            hideProgressDialog();
                        } else {
                            CardsRequestCache.cacheRequest(PaymentGateServiceWrapper.instance().getCards());
                            // When the deleted card was the saved payment system, payment falls
                            // back to cash both in storage and in this screen; when it was only
                            // chosen on this screen, the choice falls back. That way Continue
                            // cannot save a deleted card.
                            if (settingsProvider.getCurrentPaymentSystem().equals(paymentSystemId)) {
                                settingsProvider.setCurrentPaymentSystem("cashPaymentSystem");
                                currentPaymentSystem = "cashPaymentSystem";
                            }
                            if (currentPaymentSystem.equals(paymentSystemId)) {
                                currentPaymentSystem = "cashPaymentSystem";
                            }
                            returnToSettings();
                        }
                    }
                });
    }

    private void showUnableToDeleteCardError() {
        MessageProvider.showMessage(this, R.string.cardDeleteError);
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.paymentSettings;
    }

    public void setCommissionNoticeVisibility(boolean isVisible) {
        // The notice needs both the request and a non-zero commission. Example: a commission
        // percent of 0 keeps it hidden even for a card choice.
        if (isVisible && (Customization.getCommissionPercent() != 0)) {
            commissionNotice.setVisibility(View.VISIBLE);
        } else {
            commissionNotice.setVisibility(View.GONE);
        }
        checkFooterVisibility();
    }

    /**
     * Must run after currentPaymentSystem is loaded and the footer views are found, since it calls
     * equals on the former and checkFooterVisibility reads the latter.
     */
    private void setupCommissionNotice() {
        commissionNotice = (TextView) findViewById(R.id.commissionMessage);
        commissionNotice.setText(getString(R.string.fullCommissionAlert, StringUtils.formatCommission(Customization.getCommissionPercent())));
        setCommissionNoticeVisibility(!currentPaymentSystem.equals("cashPaymentSystem"));
    }

    /**
     * Without extras onCreate uses its defaults: bonus switch shown, cashless switch hidden, add
     * button shown when a gateway is configured.
     */
    public static void show(Context context) {
        final Intent intent = new Intent(context, PaymentSettingsActivity.class);
        context.startActivity(intent);
    }

    public static void show(Context context, boolean showAddButton, boolean showBonusSwitch, boolean showCashlessSwitch) {
        final Intent intent = new Intent(context, PaymentSettingsActivity.class);
        intent.putExtra(SHOW_ADD_CARD_BUTTON_PARAM, showAddButton);
        intent.putExtra(SHOW_BONUS_SWITCH_PARAM, showBonusSwitch);
        intent.putExtra(SHOW_CASHLESS_SWITCH_PARAM, showCashlessSwitch);
        context.startActivity(intent);
    }

    /**
     * Starts with request code 16; onBackPressed sets RESULT_OK when the last screen is left with
     * Back.
     */
    public static void showForResult(Activity context, boolean showAddButton, boolean showBonusSwitch, boolean showCashlessSwitch) {
        final Intent intent = new Intent(context, PaymentSettingsActivity.class);
        intent.putExtra(SHOW_ADD_CARD_BUTTON_PARAM, showAddButton);
        intent.putExtra(SHOW_BONUS_SWITCH_PARAM, showBonusSwitch);
        intent.putExtra(SHOW_CASHLESS_SWITCH_PARAM, showCashlessSwitch);
        context.startActivityForResult(intent, 16);
    }

    @Override
    public void onPaymentAgreementDialogOk() {
        internalAddCard();
    }

    @Override
    public void onPaymentAgreementDialogShowAgreement() {
        AgreementActivity.showAgreement(this);
    }

    /**
     * Shown for an error result from any authorization request, while network failures show
     * errorNetwork instead.
     */
    private void showAuthorizationFailedMessage() {
        MessageProvider.showMessage(this, R.string.authorizationErrorMessage);
    }
}
