/*
 * Bill card shown once the order's state code is "calc_completed". It shows trip distance, time
 * and full fare, the bonus that can be spent, and the current payment method with any card
 * commission. setupView finds the views and wires the buttons before calling super.setupView.
 * updateView then refreshes the values from the order statistics and the crew and balance caches,
 * and repositions zero-size anchor views to line up with the fare text. Checkout goes to the
 * CheckoutListener. Changing the cash/bonus split opens ChangeBillActivity for a result, and
 * tapping the payment block opens PaymentSettingsActivity when at least one card is saved.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.ChangeBillActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.PaymentSettingsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.BalanceCache;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class Bill extends TaxDetails {

    private ButtonRectangle mCheckoutButton;
    /**
     * Called directly on each checkout button tap.
     */
    private final CheckoutListener mCheckoutListener;

    private TextView mDistanceValue;
    private TextView mTimeValue;
    private TextView mFullTax;

    private View mBonusBlockDivider;
    private View mBonusAvailableBlock;
    private TextView mBonusAvailableMessage;
    private TextView mBonusAvailableValue;
    private View mChangeBillButtonContainer;
    private View mChangeBillView;
    private View mExpandButton1;
    private View mExpandButton2;
    /**
     * Zero-size views whose right margins setupAnchorMargins sets at runtime, based on the fare
     * text and bonus message widths.
     */
    private View mAnchor;
    private View mAnchor1;
    private View mAnchor2;
    private View mAnchor4;
    private View mPaymentSettingsAnchor;
    private TextView mCommissionValue;
    private TextView mCommissionMessage;

    private ImageView mExpandPaymentSummary;
    private TextView mCurrentPaymentString;
    private TextView mCardNumberString;
    private ImageView mCardIcon;
    private RelativeLayout mPaymentSettingsBlock;
    /**
     * Built from the constructor context; checkCurrentPayment creates its own provider from the
     * application context.
     */
    private SettingsProvider settingsProvider;

    public Bill(final Context context, final Order order, final CheckoutListener checkoutListener) {
        super(context, order);
        mCheckoutListener = checkoutListener;
        settingsProvider = new SettingsProvider(context);
    }

    @Override
    protected String getTitle() {
        return mContext.getString(R.string.billTitle);
    }

    @Override
    public boolean isVisible() {
        return mOrder.getState().getCode().equals("calc_completed");
    }

    @Override
    protected int getGroupLayoutId() {
        return R.layout.group_item_bill;
    }

    @Override
    protected void setupView(final View view) {
        mFullTax = (TextView) view.findViewById(R.id.fullTax);
        mBonusBlockDivider = view.findViewById(R.id.divider);
        mBonusAvailableBlock = view.findViewById(R.id.bonusAvailableBlock);
        mBonusAvailableMessage = (TextView) view.findViewById(R.id.bonusAvailableMessage);
        mBonusAvailableValue = (TextView) view.findViewById(R.id.bonusAvailableValue);
        mTimeValue = (TextView) view.findViewById(R.id.timeValue);
        mDistanceValue = (TextView) view.findViewById(R.id.distanceValue);
        mExpandButton1 = view.findViewById(R.id.expandSummary1);
        mExpandButton2 = view.findViewById(R.id.expandSummary2);
        // Button 1 needs the bonus hint off and bonus in use, and button 2 needs the hint on, so
        // at most one of them is visible.
        ViewUtils.setViewVisible(mExpandButton1, !Customization.needShowUseBonusHint() && mOrder.useBonus());
        ViewUtils.setViewVisible(mExpandButton2, Customization.needShowUseBonusHint());
        mAnchor = view.findViewById(R.id.anchor);
        mAnchor1 = view.findViewById(R.id.anchor1);
        mAnchor2 = view.findViewById(R.id.anchor2);
        mAnchor4 = view.findViewById(R.id.anchor4);
        mPaymentSettingsAnchor = view.findViewById(R.id.paymentSettingsAnchor);

        mPaymentSettingsBlock = (RelativeLayout) view.findViewById(R.id.paymentSettings);
        mCommissionMessage = (TextView) view.findViewById(R.id.commissionText);
        mCommissionValue = (TextView) view.findViewById(R.id.commissionValue);
        mCurrentPaymentString = (TextView) view.findViewById(R.id.currentPayment);
        mCardNumberString = (TextView) view.findViewById(R.id.cardNumber);
        mCardIcon = (ImageView) view.findViewById(R.id.cardIcon);
        mExpandPaymentSummary = (ImageView) view.findViewById(R.id.expandPaymentSummary);
        // The expand arrow is shown only with at least one saved card, which matches the guard on
        // the payment block's click.
        if (settingsProvider.getNumberOfCards() > 0) {
            mExpandPaymentSummary.setVisibility(View.VISIBLE);
        } else {
            mExpandPaymentSummary.setVisibility(View.GONE);
        }
        // Both calls use the views found above, so they must run after the lookups.
        setupButtons(view);
        checkCurrentPayment();
        super.setupView(view);
    }

    /**
     * For cash, the card number is made INVISIBLE, which keeps its space, while the icon and
     * commission are hidden. For a card, the number and brand icon are shown, and the commission
     * only when the order reports a non-empty one.
     */
    public void checkCurrentPayment(){
        SettingsProvider settingsProvider = new SettingsProvider(TaxiCallerApplication.getContext());
        if (settingsProvider.isCurrentPaymentInCash()) {
            mCardNumberString.setVisibility(View.INVISIBLE);
            mCardIcon.setVisibility(View.GONE);
            mCurrentPaymentString.setVisibility(View.VISIBLE);
            ViewUtils.setViewVisible(mCommissionMessage, false);
            ViewUtils.setViewVisible(mCommissionValue, false);
            ViewUtils.setViewVisibleInHorizontalLayout(mCurrentPaymentString, true);
        } else {
            mCardNumberString.setVisibility(View.VISIBLE);
            mCardIcon.setVisibility(View.VISIBLE);
            mCurrentPaymentString.setVisibility(View.GONE);
            mCardNumberString.setText(settingsProvider.getCurrentCardNumber());
            ViewUtils.setImageViewWithBrand(mCardIcon, settingsProvider.getCurrentCardBrand());
            final String commissionString = mOrder.getCommissionForCurrentCard();
            if (StringUtils.isEmpty(commissionString)) {
                ViewUtils.setViewVisible(mCommissionMessage, false);
                ViewUtils.setViewVisible(mCommissionValue, false);
            } else {
                ViewUtils.setViewVisible(mCommissionMessage, true);
                ViewUtils.setViewVisible(mCommissionValue, true);
                // The commission text must parse as a double or this throws NumberFormatException;
                // "12.5", for example, is printed through the currency format.
                mCommissionValue.setText(String.format(Customization.getCurrencyFormat(), Double.parseDouble(commissionString)));
            }
        }
    }

    private void setupButtons(final View view) {

        mChangeBillButtonContainer = view.findViewById(R.id.changeBillButtonContainer);
        mChangeBillView = view.findViewById(R.id.headerLayout);
        // The header opens the bill split only when the order uses bonus or the hint is shown;
        // otherwise it gets no listener.
        if (mOrder.useBonus() || Customization.needShowUseBonusHint()) {
            mChangeBillView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    changeBill();
                }
            });
        }

        mCheckoutButton = (ButtonRectangle) view.findViewById(R.id.checkoutButton);
        mCheckoutButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        mCheckoutListener.onCheckout();
                    }
                });
        mPaymentSettingsBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With no saved card the tap is ignored; otherwise mContext must be a
                // TaxiCallerActivity for the cast below.
                if (settingsProvider.getNumberOfCards() > 0) {
                    YandexMetricaWrapper.paymentMethodShowFromBillEvent();
                    PaymentSettingsActivity.showForResult(((TaxiCallerActivity) mContext), false, false, false);
                }
            }
        });
    }

    private void changeBill() {
        YandexMetricaWrapper.paymentDistributionShowEvent();
        final OrderStatistics statistics = mOrder.getStatistics();
        final OrderStatistics.TaxDetailsInfo taxDetails = statistics.getTaxDetails();

        // The result comes back to the activity's onActivityResult with request code 15. orderTax
        // is cash plus bonus, so cash 300 and bonus 50 send 350. maxBonus is the crew cache's
        // bonus value.
        final Intent intent = new Intent(mContext, ChangeBillActivity.class);
        intent.putExtra("orderTax", taxDetails.getCash() + taxDetails.getBonus());
        intent.putExtra("currentBonus", taxDetails.getBonus());
        intent.putExtra("currentCash", taxDetails.getCash());
        intent.putExtra("maxBonus", CrewCache.instance(mContext).getBonusValue());
        ((TaxiCallerActivity) mContext).startActivityForResult(intent, 15);
    }

    @Override
    public void updateView() {
        // Does nothing until the group view exists.
        if (mGroupView != null) {
            super.updateView();

            final CrewCache crewCache = CrewCache.instance(mContext);
            final boolean hasBonus = crewCache.hasBonus();

            // The block and its divider show only when the hint is enabled and BalanceCache
            // reports bonus use.
            ViewUtils.setViewVisible(mBonusAvailableBlock, Customization.needShowUseBonusHint() &&
                    BalanceCache.useBonus());
            ViewUtils.setViewVisible(mBonusBlockDivider, Customization.needShowUseBonusHint() &&
                    BalanceCache.useBonus());

            final double fullTax = mOrder.getStatistics().getFullTax();

            // The spendable bonus is capped at the full fare: a bonus of 500 on a fare of 320
            // shows 320.
            mBonusAvailableValue.setText(String.format(Customization.getFloatFormat(),
                    Math.min(crewCache.getBonusValue(), fullTax)));

            // The change-bill container is shown only when the crew cache has a bonus.
            ViewUtils.setViewVisible(mChangeBillButtonContainer, hasBonus);

            mDistanceValue.setText(mContext.getString(R.string.tripDistanceValueFormat,
                    mOrder.getStatistics().getDistance()));

            mTimeValue.setText(mContext.getString(R.string.tripTimeValueFormat,
                    mOrder.getStatistics().getTimeAsString()));

            final String currencyFormat = Customization.getCurrencyFormat();

            mFullTax.setText(mContext.getString(R.string.tripTaxValueFormat,
                    String.format(currencyFormat, fullTax)));

            if (settingsProvider.getNumberOfCards() > 0) {
                mExpandPaymentSummary.setVisibility(View.VISIBLE);
            } else {
                mExpandPaymentSummary.setVisibility(View.GONE);
            }
            checkCurrentPayment();
            setupAnchorMargins();
        }
    }

    private void setupAnchorMargins() {
        // A width of 0 means the fare text is not laid out yet. The method reposts itself to the
        // current thread's looper until the text has a width.
        if (mFullTax.getWidth() == 0) {
            final Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    setupAnchorMargins();
                }
            });
        } else {
            // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth gives the view's natural
            // width.
            mExpandButton1.measure(0, 0);
            // Expand button width plus an 8dp gap, subtracted so expandButtonAnchorParams anchors
            // sit left of the button.
            final int expandBtnWidth = mExpandButton1.getMeasuredWidth() +
                    ViewUtils.dpToPixels(mContext, 8);

            mFullTax.measure(0, 0);

            // Zero-size params aligned to the parent's right edge. Their right margin equals the
            // fare text width, so the anchor sits at the fare text's left edge.
            final RelativeLayout.LayoutParams fullTaxAnchorParams = new RelativeLayout.LayoutParams(
                    0, 0);
            fullTaxAnchorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            fullTaxAnchorParams.setMargins(0, 0, mFullTax.getMeasuredWidth(), 0);

            final RelativeLayout.LayoutParams expandButtonAnchorParams = new RelativeLayout.LayoutParams(
                    0, 0);
            expandButtonAnchorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The width of expand button 1 plus 8dp is subtracted, shifting this anchor right. For
            // example, a fare width of 200 and a button of 40 plus 16 gives a margin of 144.
            expandButtonAnchorParams.setMargins(0, 0, mFullTax.getMeasuredWidth() - expandBtnWidth, 0);

            // bonus value not fit to one line
            mBonusAvailableMessage.measure(0, 0);

            final int bonusWidth = mBonusAvailableMessage.getMeasuredWidth();

            // Checks whether the message, the fare and 16dp exceed the block's inner width. With a
            // block of 600 and padding 16 on each side, the limit is 568; a message of 400 plus a
            // fare of 200 plus 32 is 632, so the margins are measured from the message width
            // instead (600 − 400 = 200).
            if ((bonusWidth + mFullTax.getMeasuredWidth() + ViewUtils.dpToPixels(mContext, 16)) >
                    mBonusAvailableBlock.getWidth() - mBonusAvailableBlock.getPaddingRight() -
                            mBonusAvailableBlock.getPaddingLeft()) {
                fullTaxAnchorParams.setMargins(0, 0, mBonusAvailableBlock.getWidth() - bonusWidth, 0);
                expandButtonAnchorParams.setMargins(0, 0, mBonusAvailableBlock.getWidth() - bonusWidth -
                        expandBtnWidth, 0);
                mAnchor.setLayoutParams(expandButtonAnchorParams);
                mAnchor1.setLayoutParams(expandButtonAnchorParams);
                mAnchor2.setLayoutParams(fullTaxAnchorParams);
                mAnchor4.setLayoutParams(fullTaxAnchorParams);
                mPaymentSettingsAnchor.setLayoutParams(fullTaxAnchorParams);

            } else { // Bonus value fits to one line
                // Both branches give the same anchors the same params objects; only the margin
                // values differ.
                mAnchor.setLayoutParams(expandButtonAnchorParams);
                mAnchor1.setLayoutParams(expandButtonAnchorParams);
                mAnchor2.setLayoutParams(fullTaxAnchorParams);
                mAnchor4.setLayoutParams(fullTaxAnchorParams);
                mPaymentSettingsAnchor.setLayoutParams(fullTaxAnchorParams);
            }
            // Each anchor asks for a new layout pass so its new margins take effect.
            mAnchor.requestLayout();
            mAnchor1.requestLayout();
            mAnchor2.requestLayout();
            mAnchor4.requestLayout();
            mPaymentSettingsAnchor.requestLayout();
        }
    }

    /**
     * Implemented by the screen hosting the bill; onCheckout runs when the checkout button is
     * tapped.
     */
    public interface CheckoutListener {

        void onCheckout();
    }
}
