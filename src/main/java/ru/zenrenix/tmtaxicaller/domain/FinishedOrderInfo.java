/*
 * Shows the statistics of a completed trip (distance, duration, full fare and commission) as a
 * group item that is visible only when the order state code is "finished". setupView binds the
 * child views and then passes the root to TaxDetails. updateView fills those views from the order
 * statistics and then aligns three anchor views to the width of the fare text. That alignment
 * needs real measured widths, so it keeps re-posting itself to a Handler until the fare view has
 * been laid out.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Описание информационного блока данных о выполненном заказе
 * Используется только в режиме Группы, выводимой когда заказ закончен
 */
public class FinishedOrderInfo extends TaxDetails {
    private TextView mTimeValue;

    private TextView mDistanceValue;

    private TextView mDistancePrompt;

    private TextView mTimePrompt;

    private TextView mFullTax;

    private TextView mCommissionValue;

    private TextView mCommissionPrompt;

    /**
     * Zero-sized anchors pinned to the parent's right edge; setupAnchorMargins sets their right
     * margin from the measured text widths.
     */
    private View mAnchor1;

    private View mAnchor2;

    private View mAnchor3;

    private View mHeaderBlock;

    private View mDataBlock;

    /**
     * Placeholder bound to the expandSummary view; depending on the order state, updateView either
     * removes it from its row or keeps its slot while hiding it.
     */
    protected View mDummyImage;

    /**
     * Конструктор класса
     *
     * @param context Родительский контекст
     * @param order   Родительский заказ
     */
    public FinishedOrderInfo(Context context, Order order) {
        super(context, order);
        // The block is shown in Group mode, so its layout comes from getGroupLayoutId.
        mMode = Mode.Group;
    }

    @Override
    protected String getTitle() {
        return mContext.getString(R.string.orderStateFinished);
    }

    @Override
    public boolean isVisible() {
        return mOrder.getState().getCode().equals("finished");
    }

    @Override
    protected int getImageResource() {
        return R.drawable.ic_big_car;
    }

    @Override
    protected void setupView(View rootView) {
        mHeaderBlock = rootView.findViewById(R.id.headerBlock);
        mDataBlock = rootView.findViewById(R.id.dataBlock);
        mDummyImage = rootView.findViewById(R.id.expandSummary);
        mDistanceValue = (TextView) rootView.findViewById(R.id.distanceValue);
        mDistancePrompt = (TextView) rootView.findViewById(R.id.distancePrompt);
        mTimeValue = (TextView) rootView.findViewById(R.id.timeValue);
        mFullTax = (TextView) rootView.findViewById(R.id.fullTax);
        mAnchor1 = rootView.findViewById(R.id.anchor1);
        mAnchor2 = rootView.findViewById(R.id.anchor2);
        mAnchor3 = rootView.findViewById(R.id.anchor3);
        mTimePrompt = (TextView) rootView.findViewById(R.id.timePrompt);

        mCommissionPrompt = (TextView) rootView.findViewById(R.id.commissionPrompt);
        mCommissionValue = (TextView) rootView.findViewById(R.id.commissionValue);

        // All fields are bound before delegating to the parent, because updateView dereferences
        // every one of them.
        super.setupView(rootView);
    }

    @Override
    public void updateView() {
        super.updateView();
        // In "finished" the placeholder is removed from the horizontal row. In "calc_completed" it
        // keeps its slot but is drawn INVISIBLE, so the row keeps the same spacing. Any other
        // state leaves it as it was.
        if (mOrder.getState().getCode().equals("finished")) {
            ViewUtils.setViewVisibleInHorizontalLayout(mDummyImage, false);
        } else if (mOrder.getState().getCode().equals("calc_completed")) {
            ViewUtils.setViewVisibleInHorizontalLayout(mDummyImage, true);
            mDummyImage.setVisibility(View.INVISIBLE);
        }
        // The header block is shown only for the "finished" state and hidden otherwise.
        ViewUtils.setViewVisible(mHeaderBlock, mOrder.getState().getCode().equals("finished"));
        mDistanceValue.setText(mContext.getString(R.string.tripDistanceValueFormat,
                mOrder.getStatistics().getDistance()));
        mTimeValue.setText(mContext.getString(R.string.tripTimeValueFormat,
                mOrder.getStatistics().getTimeAsString()));
        // The currency pattern from Customization formats the raw full fare, and the result is
        // inserted into the trip fare string.
        String valueFormat = Customization.getCurrencyFormat();
        mFullTax.setText(mContext.getString(R.string.tripTaxValueFormat,
                String.format(valueFormat, mOrder.getStatistics().getFullTax())));

        // The commission is added on top of the card value held by TaxDetails before the
        // commission row is filled and shown or hidden by setTextAndVisibility.
        setCardValue(getCardValue() + getCommission());

        setTextAndVisibility(mCommissionValue, mCommissionPrompt, getCommission());

        setupAnchorMargins();
    }

    @Override
    protected int getGroupLayoutId() {
        return R.layout.group_item_finished_info;
    }

    private void setupAnchorMargins() {
        // A width of 0 means the fare view has not been laid out yet. The method re-posts itself
        // to the current thread's looper and tries again on a later pass.
        if (mFullTax.getWidth() == 0) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupAnchorMargins();
                }
            });
        } else {
            // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth gives the text's natural
            // width rather than its current laid-out width.
            mFullTax.measure(0, 0);
            RelativeLayout.LayoutParams anchor1LayoutParams = new RelativeLayout.LayoutParams(0, 0);
            anchor1LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            anchor1LayoutParams.setMargins(0, 0, mFullTax.getMeasuredWidth(), 0);

            RelativeLayout.LayoutParams anchor23LayoutParam = new RelativeLayout.LayoutParams(0, 0);
            anchor23LayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            anchor23LayoutParam.setMargins(0, 0, mFullTax.getMeasuredWidth(), 0);

            mTimePrompt.measure(0, 0);
            int timePromptWidth = mTimePrompt.getMeasuredWidth();
            // Checks whether the time prompt and fare fit side by side in the data block's content
            // width. Example: block 600 with padding 16+16 gives 568; prompt 300 plus fare 320 is
            // 620, which exceeds it, so the margin becomes 600-300=300 instead of the fare width
            // 320.
            if (timePromptWidth + mFullTax.getMeasuredWidth() > mDataBlock.getWidth() - mDataBlock.getPaddingRight()
                    - mDataBlock.getPaddingLeft()) {
                anchor1LayoutParams.setMargins(0, 0, mDataBlock.getWidth() - timePromptWidth, 0);
                anchor23LayoutParam.setMargins(0, 0, mDataBlock.getWidth() - timePromptWidth, 0);
                mAnchor1.setLayoutParams(anchor1LayoutParams);
                mAnchor2.setLayoutParams(anchor23LayoutParam);
                // mAnchor2 and mAnchor3 receive the same LayoutParams instance, so they always end
                // up with identical margins.
                mAnchor3.setLayoutParams(anchor23LayoutParam);
            } else {
                mAnchor1.setLayoutParams(anchor1LayoutParams);
                mAnchor2.setLayoutParams(anchor23LayoutParam);
                mAnchor3.setLayoutParams(anchor23LayoutParam);
            }
            // Explicit relayout requests make the new margins take effect on the anchors and on
            // the views positioned relative to them.
            mAnchor1.requestLayout();
            mAnchor2.requestLayout();
            mAnchor3.requestLayout();
        }
    }
}
