/*
 * Screen for choosing how to pay: cash or one of the saved cards, with switches for using bonus
 * and cashless payment. The current choices and the controls to show come from newInstance
 * arguments, which onCreate reads. onCreate also subscribes to the shared cached card request on
 * the main thread: a success fills the card list, and an error result or a stream failure shows a
 * message instead. onCreateView binds the views and sends each user change to the host activity,
 * which must implement the listener interface; onDestroy ends the subscription. The host also sets
 * the screen title on resume and whenever the fragment becomes visible again.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResult;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultError;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultSuccess;
import ru.zenrenix.tmtaxicaller.api.payment.CardsRequestCache;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.gui.misc.CardListAdapter;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonFragmentListener;
import ru.zenrenix.tmtaxicaller.gui.misc.DividerItemDecoration;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class PaymentSettingsFragment extends TaxoPhoneFragment
{
    /**
     * Beyond the common fragment callbacks, the host receives every payment choice made on this
     * screen: cash, a card, the switches, adding a card and opening card details.
     */
    public interface PaymentSettingsFragmentListener extends CommonFragmentListener
    {
        public void onCashSelected();
        public void onUseBonusSwitchChecked(boolean checked);
        public void onUseCashlessSwitchChecked(boolean checked);
        public void onAddCardButtonPressed();
        public void onCardSelected(Card card);
        public void onCardDetailsShow(Card card);
    }

    /**
     * Initial states of the switches and the current payment system id, read from the arguments;
     * the switches keep their own state after that.
     */
    private boolean currentUseBonus;
    private boolean currentUseCashless;
    private String currentPaymentSystem;
    /**
     * Visibility flags for the bonus switch, the cashless switch and the add-card button, also
     * read from the arguments.
     */
    private boolean showBonus;
    private boolean showCashless;
    private boolean showAddButton;
    private PaymentSettingsFragmentListener presenter;
    private AppCompatRadioButton cashRadioButton;
    private SwitchCompat bonusSwitch;
    private SwitchCompat cashlessSwitch;
    private CardView bonusSwitchCard;
    private LinearLayout addCardButton;
    private View addButtonDivider;
    private LinearLayout cashSettingLayout;
    private CardListAdapter cardListAdapter;
    private RecyclerView cardList;
    private ProgressBarCircularIndeterminate progress;
    private TextView errorMessage;
    /**
     * Held from onCreate until onDestroy, where it is unsubscribed.
     */
    private Subscription requestSubscription;

    private static final String USE_BONUS_ARGUMENT = "use_bonus_argument";
    private static final String USE_CASHLESS_ARGUMENT = "use_cashless_argument";
    private static final String CURRENT_PAYMENT_SYSTEM_ARGUMENT = "current_payment_system_argument";
    private static final String SHOW_BONUS_SWITCH_ARGUMENT = "show_bonus_switch";
    private static final String SHOW_ADD_CARD_BUTTON_ARGUMENT = "show_add_card";
    private static final String SHOW_CASHLESS_SWITCH_ARGUMENT = "show_cashless_switch";


    /**
     * Packs the six values into the arguments bundle, so they come back in onCreate after the
     * framework recreates the fragment.
     */
    public static PaymentSettingsFragment newInstance(boolean useBonus, boolean useCashless,
                                                      String currentPaymentSystem, boolean showBonusSwitch,
                                                      boolean showAddCardButton, boolean showCashlessSwitch)
    {
        PaymentSettingsFragment fragment = new PaymentSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean(USE_BONUS_ARGUMENT, useBonus);
        args.putBoolean(USE_CASHLESS_ARGUMENT, useCashless);
        args.putString(CURRENT_PAYMENT_SYSTEM_ARGUMENT, currentPaymentSystem);
        args.putBoolean(SHOW_BONUS_SWITCH_ARGUMENT, showBonusSwitch);
        args.putBoolean(SHOW_ADD_CARD_BUTTON_ARGUMENT, showAddCardButton);
        args.putBoolean(SHOW_CASHLESS_SWITCH_ARGUMENT, showCashlessSwitch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no arguments, every flag stays false and currentPaymentSystem stays null.
        if (getArguments() != null)
        {
            currentUseBonus = getArguments().getBoolean(USE_BONUS_ARGUMENT);
            currentUseCashless = getArguments().getBoolean(USE_CASHLESS_ARGUMENT);
            currentPaymentSystem = getArguments().getString(CURRENT_PAYMENT_SYSTEM_ARGUMENT);
            showBonus = getArguments().getBoolean(SHOW_BONUS_SWITCH_ARGUMENT);
            showAddButton = getArguments().getBoolean(SHOW_ADD_CARD_BUTTON_ARGUMENT);
            showCashless = getArguments().getBoolean(SHOW_CASHLESS_SWITCH_ARGUMENT);
        }

        // The subscription starts before any view exists, but its handlers touch errorMessage,
        // progress and cardListAdapter, which are only bound in onCreateView. They therefore rely
        // on observeOn posting the result to the main thread rather than delivering it inline.
        requestSubscription = CardsRequestCache.getCachedRequest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<List<Card>>>()
                {
                    @Override
                    public void onCompleted()
                    {
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        showNetworkError();
                    }

                    @Override
                    public void onNext(ApiResult<List<Card>> listApiResult)
                    {
                        // Any result that is not an ApiResultError is cast to ApiResultSuccess, so
                        // these are the two result kinds expected.
                        if (listApiResult instanceof ApiResultError)
                            showRequestError((ApiResultError<List<Card>>) listApiResult);
                        else
                            updateAdapterWithSuccessfullRequest((ApiResultSuccess<List<Card>>) listApiResult);
                    }
                });
    }

    /**
     * A failed stream is shown with the generic network text; a server error result, below, shows
     * its own detail string instead.
     */
    private void showNetworkError()
    {
        hideProgress();
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(R.string.errorNetwork);
    }

    private void showRequestError(ApiResultError<List<Card>> errorResult)
    {
        hideProgress();
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(errorResult.getDetailString());
    }

    /**
     * The chosen id is the payment system from the arguments, so the matching card is marked once
     * the list arrives. Only this path makes the list visible.
     */
    private void updateAdapterWithSuccessfullRequest(ApiResultSuccess<List<Card>> successResult)
    {
        List<Card> cards = successResult.getResult();
        cardListAdapter.setData(cards);
        cardListAdapter.setChosenId(currentPaymentSystem);
        hideProgress();
        showCards();
    }

    @Override
    public void onStop()
    {
        // Hides the spinner when the screen stops; the request itself is not cancelled until
        // onDestroy.
        hideProgress();
        super.onStop();
    }

    /**
     * The subscription is created only in onCreate, so it is kept while the screen is stopped and
     * a result that comes meanwhile still fills the list; it ends with the fragment.
     */
    @Override
    public void onDestroy()
    {
        requestSubscription.unsubscribe();
        super.onDestroy();
    }

    private void hideProgress()
    {
        progress.setVisibility(View.GONE);
    }

    private void showCards()
    {
        cardList.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each switch gets its stored value through setChecked before its listener is attached, so
        // the initial state does not send a callback to the host.
        View view = inflater.inflate(R.layout.fragment_payment_settings, container, false);
        bonusSwitchCard = (CardView) view.findViewById(R.id.bonusSwitchCard);
        bonusSwitch = (SwitchCompat) view.findViewById(R.id.bonusSwitch);
        cashlessSwitch = (SwitchCompat) view.findViewById(R.id.cashlessSwitch);
        setupCashlessSwitchVisibility();
        setupCashlessSwitchState();
        bonusSwitch.setText(getString(R.string.useBonus));
        bonusSwitch.invalidate();
        bonusSwitch.setChecked(currentUseBonus);
        bonusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                presenter.onUseBonusSwitchChecked(isChecked);
            }
        });

        cashSettingLayout = (LinearLayout) view.findViewById(R.id.cashSettingLayout);
        cashRadioButton = (AppCompatRadioButton) view.findViewById(R.id.cashRadioButton);
        // The cash radio starts checked when SettingsProvider reports the current payment system
        // as cash. Made non-clickable so taps go to the row's click handler below, which also
        // notifies the host.
        cashRadioButton.setChecked(SettingsProvider.isCurrentPaymentInCash(currentPaymentSystem));
        cashRadioButton.setClickable(false);

        cashSettingLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Choosing cash checks the radio, tells the host, and moves the adapter's chosen
                // id to the string cashPaymentSystem.
                cashRadioButton.setChecked(true);
                presenter.onCashSelected();
                if (cardListAdapter != null)
                    cardListAdapter.setChosenId("cashPaymentSystem");
            }
        });

        addCardButton = (LinearLayout) view.findViewById(R.id.addCardButton);
        addCardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.onAddCardButtonPressed();
            }
        });

        cardList = (RecyclerView) view.findViewById(R.id.cardList);
        progress = (ProgressBarCircularIndeterminate) view.findViewById(R.id.progressBar);
        errorMessage = (TextView) view.findViewById(R.id.errorMessage);
        addButtonDivider = view.findViewById(R.id.addButtonDivider);

        // These calls run after every view above is bound, because they use cardList,
        // addCardButton, addButtonDivider and the switch card.
        setupCardList();
        setupBonusSwitchVisibility();
        setupAddButtonVisibility();
        setupSwitchCardVisibility();

        return view;
    }

    /**
     * The listener is attached after setChecked, for the same reason as the bonus switch.
     */
    private void setupCashlessSwitchState()
    {
        cashlessSwitch.setChecked(currentUseCashless);
        cashlessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                presenter.onUseCashlessSwitchChecked(isChecked);
            }
        });
    }

    private void setupCashlessSwitchVisibility()
    {
        cashlessSwitch.setVisibility(showCashless ? View.VISIBLE : View.GONE);
    }

    /**
     * The card holding both switches is shown if at least one of them is shown. For example, with
     * showBonus false and showCashless true, the card stays visible and only the bonus switch is
     * gone.
     */
    private void setupSwitchCardVisibility()
    {
        bonusSwitchCard.setVisibility(showCashless || showBonus ? View.VISIBLE : View.GONE);
    }

    private void setupBonusSwitchVisibility()
    {
        bonusSwitch.setVisibility(showBonus ? View.VISIBLE : View.GONE);
    }

    /**
     * The divider follows the button's visibility, so no divider is left behind when the button is
     * hidden.
     */
    private void setupAddButtonVisibility()
    {
        ViewUtils.setViewVisible(addCardButton, showAddButton);
        addButtonDivider.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume()
    {
        // The title is sent on every resume, as well as in onHiddenChanged, because the host
        // shares its title bar with other fragments.
        super.onResume();

        bonusSwitch.setText(getString(R.string.useBonus));
        bonusSwitch.invalidate();

        presenter.onSetTitle(getString(R.string.paymentSettingsTitle));
    }

    private void setupCardList()
    {
        // The layout manager is built with the application context rather than the activity.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(TaxiCallerApplication.getContext());
        cardList.setLayoutManager(layoutManager);

        cardListAdapter = new CardListAdapter();
        cardList.setAdapter(cardListAdapter);

        cardList.addItemDecoration(new DividerItemDecoration(getActivity()));

        cardListAdapter.setCardSelectListener(new CardListAdapter.CardSelectListener()
        {
            @Override
            public void onCardInfoClicked(Card card)
            {
                presenter.onCardDetailsShow(card);
            }

            // Picking a card unchecks the cash radio, so cash and a card are never both shown as
            // chosen.
            @Override
            public void onCardSelected(Card card)
            {
                cashRadioButton.setChecked(false);
                presenter.onCardSelected(card);
            }
        });
    }

    /**
     * Both onAttach overloads do the same check and cast, so the presenter is set whichever one
     * the platform calls.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof PaymentSettingsFragmentListener)
            presenter = (PaymentSettingsFragmentListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement PaymentSettingsFragmentListener");
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof PaymentSettingsFragmentListener)
            presenter = (PaymentSettingsFragmentListener) activity;
        else
            throw new RuntimeException(activity.toString() + " must implement PaymentSettingsFragmentListener");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // The host is dropped on detach; only onHiddenChanged checks for null, while the other
        // handlers expect to run while the fragment is attached.
        presenter = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // When the fragment becomes visible again, the title is reset and the soft keyboard left
        // open by the previous screen is closed.
        if (!hidden && presenter != null)
        {
            presenter.onSetTitle(getString(R.string.paymentSettingsTitle));
            hideKeyboard();
        }
    }

    private void hideKeyboard()
    {
        // The keyboard is closed through the window token of the view that has focus; if no view
        // has focus, nothing happens.
        InputMethodManager inputManager = (InputMethodManager) TaxiCallerApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();
        if (v != null)
            inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }
}
