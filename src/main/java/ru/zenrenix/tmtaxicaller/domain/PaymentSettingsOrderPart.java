/*
 * Shows the order's payment settings: cash, or a card with its number and brand icon, plus
 * optional commission, bonus and cashless notes. setupView finds the child views and fills them
 * from SettingsProvider, Customization and BalanceCache. updateView refreshes the same views, so
 * it needs setupView to have bound them first. A click on the root view opens
 * PaymentSettingsActivity.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.PaymentSettingsActivity;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.BalanceCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class PaymentSettingsOrderPart extends OrderPart {

    /**
     * These view fields stay null until setupView binds them.
     */
    TextView currentPayment;
    TextView commissionText;
    TextView bonusText;
    TextView cashlessText;
    TextView cardNumber;
    ImageView cardIcon;
    SettingsProvider settingsProvider;
    View rootView;

    public PaymentSettingsOrderPart(Context context, Order order) {
        super(context, order);
        settingsProvider = new SettingsProvider(context);
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    protected int getImageResource() {
        return R.drawable.menu_cards;
    }

    @Override
    protected String getTitle() {
        return mContext.getString(R.string.paymentSettingsTitle);
    }

    @Override
    protected boolean hasSummary() {
        return false;
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_item_payment_settings;
    }

    @Override
    protected int getGroupLayoutId() {
        return R.layout.group_item_payment_settings;
    }

    @Override
    protected void setupView(View view) {
        // The root view is kept for the click listener set below; this part's own views are filled
        // before the base setup runs.
        rootView = view;
        setupPaymentSystem(view);

        setupCommissionString(view);

        setupUseBonus(view);

        setupUseCashless(view);

        setCardClickListener();

        super.setupView(view);
    }

    private void setCardClickListener() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YandexMetricaWrapper.orderDetailsPaymentMethodChangedEvent();
                // The cashless switch is offered only when balance info has loaded and its
                // cashless section allows the switch; the null check avoids calling getCashless on
                // missing info.
                PaymentSettingsActivity.show(mContext, true, ViewUtils.getBonusSwitchVisibility(),
                        BalanceCache.getBalanceInfo() != null && BalanceCache.getBalanceInfo().getCashless().showSwitch());
            }
        });
    }

    private void setupPaymentSystem(View view) {
        currentPayment = view.findViewById(R.id.currentPayment);
        cardIcon = view.findViewById(R.id.cardIcon);
        cardNumber = view.findViewById(R.id.cardNumber);
        updateCurrentPayment();
    }

    private void setupCommissionString(View view) {
        commissionText = view.findViewById(R.id.commissionText);
        updateCommissionString();
    }

    private void setupUseBonus(View view) {
        bonusText = view.findViewById(R.id.useBonuses);
        updateUseBonus();
    }
    
    private void setupUseCashless(View view) {
        cashlessText = view.findViewById(R.id.useCashless);
        updateUseCashless();
    }

    private void updateCurrentPayment() {
        // Any system name other than the cash name is shown as a card. The card number is made
        // INVISIBLE rather than GONE, so it keeps its layout space, while the icon is removed
        // entirely.
        switch (settingsProvider.getCurrentPaymentSystem()) {
            case "cashPaymentSystem":
                currentPayment.setText(R.string.cashPaymentMethod);
                cardIcon.setVisibility(View.GONE);
                cardNumber.setVisibility(View.INVISIBLE);
                currentPayment.setVisibility(View.VISIBLE);
                break;
            default:
                currentPayment.setText(R.string.cardPaymentMethod);
                currentPayment.setVisibility(View.GONE);
                cardIcon.setVisibility(View.VISIBLE);
                cardNumber.setVisibility(View.VISIBLE);
                cardNumber.setText(settingsProvider.getCurrentCardNumber());
                ViewUtils.setImageViewWithBrand(cardIcon, settingsProvider.getCurrentCardBrand());
                break;
        }
    }

    private void updateCommissionString() {
        double commission = Customization.getCommissionPercent();
        // The line is hidden for cash payment or a zero commission; otherwise the percent, for
        // example 2.5, is passed as the format argument of the commission string.
        if (settingsProvider.getCurrentPaymentSystem().equals("cashPaymentSystem") || commission == 0) {
            ViewUtils.setViewVisible(commissionText, false);
        } else {
            ViewUtils.setViewVisible(commissionText, true);
            commissionText.setText(mContext.getString(R.string.commissionText, commission));
        }
    }

    private void updateUseBonus() {
        // Needs both the balance cache's permission and the user's stored bonus setting.
        if (BalanceCache.canUseBonusForOrder() && settingsProvider.useBonus()) {
            bonusText.setVisibility(View.VISIBLE);
        } else {
            bonusText.setVisibility(View.GONE);
        }
    }

    private void updateUseCashless() {
        // Needs both the user's stored cashless setting and the balance cache's permission.
        if (settingsProvider.useCashless() && BalanceCache.canUseCashless()) {
            cashlessText.setVisibility(View.VISIBLE);
        } else {
            cashlessText.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateView() {
        // Runs the base update first, then refreshes every view bound in setupView.
        super.updateView();
        updateCurrentPayment();
        updateCommissionString();
        updateUseBonus();
        updateUseCashless();
    }
}
