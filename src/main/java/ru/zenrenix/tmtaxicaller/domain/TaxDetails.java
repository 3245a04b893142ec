/*
 * Shows how an order's fare splits across cash, cashless, bonus and bank card payments, in a group
 * layout. setupView binds a value view and a prompt view for each method and then calls
 * updateView, which fills them from the order statistics. updateView writes to those bound fields,
 * so it relies on setupView having run first. Each row is hidden when its amount is zero. The
 * bonus row is the exception: it stays as it was when the bonus hint is enabled and bonuses are in
 * use. isVisible here returns false.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.BalanceCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class TaxDetails extends OrderPart {
    private TextView mCashValue;
    private TextView mCashPrompt;

    private TextView mCashlessValue;
    private TextView mCashlessPrompt;

    private TextView mBonusValue;
    private TextView mBonusPrompt;

    private TextView mCardValue;
    private TextView mCardPrompt;

    private TextView mFullTax;

    public TaxDetails(Context context, Order order) { super(context, order); }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    protected int getImageResource() {
        return 0;
    }

    @Override
    protected void setupView(View view) {
        // Each id must exist in the group layout; findViewById would return null for a missing
        // one, and updateView would then throw.
        mCashValue = (TextView)view.findViewById(R.id.cashValue);
        mCashPrompt = (TextView)view.findViewById(R.id.cashPrompt);

        mCashlessValue = (TextView)view.findViewById(R.id.cashlessValue);
        mCashlessPrompt = (TextView)view.findViewById(R.id.cashlessPrompt);

        mBonusValue = (TextView)view.findViewById(R.id.bonusValue);
        mBonusPrompt = (TextView)view.findViewById(R.id.bonusPrompt);

        mCardValue = (TextView)view.findViewById(R.id.cardValue);
        mCardPrompt = (TextView)view.findViewById(R.id.cardPrompt);

        updateView();
    }

    @Override
    public void updateView() {
        OrderStatistics.TaxDetailsInfo taxDetailsInfo = mOrder.getStatistics().getTaxDetails();
        // When the statistics have no tax details yet, the views keep whatever text and visibility
        // they had.
        if (taxDetailsInfo != null) {
            setTextAndVisibility(mCashValue, mCashPrompt, taxDetailsInfo.getCash());
            setTextAndVisibility(mCashlessValue, mCashlessPrompt, taxDetailsInfo.getCashless());
            // The bonus uses the float format instead of the currency format. When both flags are
            // true, visibility is left untouched, so a zero bonus can still show.
            setTextAndVisibility(mBonusValue, mBonusPrompt, Customization.getFloatFormat(), taxDetailsInfo.getBonus(), Customization.needShowUseBonusHint() && BalanceCache.useBonus());
            setTextAndVisibility(mCardValue, mCardPrompt, taxDetailsInfo.getBankCard());
        }
    }

    protected double getCommission() {
        String commission = mOrder.getCommissionForCurrentCard();
        // A null or empty commission gives 0. A non-numeric string makes parseDouble throw
        // NumberFormatException.
        return !StringUtils.isEmpty(commission) ? Double.parseDouble(commission) : 0;
    }

    protected void setTextAndVisibility(TextView valueText, TextView promptText, double value) {
        String valueFormat = Customization.getCurrencyFormat();
        setTextAndVisibility(valueText, promptText, valueFormat, value);
    }

    private void setTextAndVisibility(TextView valueText, TextView promptText, String valueFormat, double value, boolean needShowFakeBonus) {
        // The amount is first formatted with valueFormat and then wrapped in the
        // tripTaxValueFormat resource string.
        valueText.setText(mContext.getString(R.string.tripTaxValueFormat, String.format(valueFormat, value)));
        // Both views are shown together or hidden together, and they are hidden only when the
        // amount is exactly 0.
        if (!needShowFakeBonus) {
            ViewUtils.setViewVisible(valueText, value != 0);
            ViewUtils.setViewVisible(promptText, value != 0);
        }
    }

    private void setTextAndVisibility(TextView valueText, TextView promptText, String valueFormat, double value) {
        setTextAndVisibility(valueText, promptText, valueFormat, value, false);
    }


    @Override
    protected int getGroupLayoutId() {
        return R.layout.group_item_tax_details;
    }

    protected double getCardValue() {
        OrderStatistics.TaxDetailsInfo taxDetailsInfo = mOrder.getStatistics().getTaxDetails();
        // There is no null check here, unlike updateView, so tax details must be present before
        // this is called.
        return taxDetailsInfo.getBankCard();
    }

    protected void setCardValue(double cardValue) {
        // Goes through the currency-format path, so a card value of 0 hides both card views.
        setTextAndVisibility(mCardValue, mCardPrompt, cardValue);
    }

}
