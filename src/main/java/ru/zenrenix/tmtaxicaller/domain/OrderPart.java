package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

/**
 * One part of an order, shown either as a card of the new-order form (Mode.Card) or as a row of
 * the order screen's list (Mode.Group). The base view has an icon, a header (getTitle) and a
 * summary (toString, shown when hasSummary).
 */
public abstract class OrderPart {

    public enum Mode {
        Card,
        Group
    }

    /**
     * Receives the clicks of a group row.
     */
    public interface ExternalClickListener {
        void onClick();
    }

    protected Context mContext;
    protected Order mOrder;
    /**
     * Card unless setMode is called before the first getCardView or getGroupView, since setupView
     * reads it to decide on the row click.
     */
    protected Mode mMode = Mode.Card;
    protected View mCardView;
    protected View mGroupView;

    private ImageView mGroupIcon;
    private TextView mGroupHeader;
    private TextView mGroupSummary;
    private ExternalClickListener mClickListener;

    public OrderPart(Context context, Order order) {
        mContext = context;
        mOrder = order;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * Only replaces the order that is read; the views change on the next updateView.
     */
    public void setOrder(Order order) {
        mOrder = order;
    }

    /**
     * The view is built once and kept, so the form can find the card again (to scroll to it).
     */
    public View getCardView() {
        if (mCardView == null) {
            mCardView = inflate(getCardLayoutId());
            setupView(mCardView);
        }
        return mCardView;
    }

    /**
     * Built once and kept like the card; built again when the kept row still belongs to a screen
     * that has gone.
     */
    public View getGroupView() {
        // A row with a parent but no window is still held by the list of a screen that has gone.
        // Adding it to a new parent would throw, so a fresh one is built.
        if (mGroupView == null || (mGroupView.getParent() != null && !mGroupView.isAttachedToWindow())) {
            mGroupView = inflate(getGroupLayoutId());
            setupView(mGroupView);
        }
        return mGroupView;
    }

    private View inflate(int layoutId) {
        // With no parent given, the layout params of the layout's root are not applied.
        return LayoutInflater.from(mContext).inflate(layoutId, null);
    }

    public abstract boolean isVisible();

    /**
     * A view field is null when the layout has no view with that id, so each is checked on its
     * own.
     */
    public void updateView() {
        if (mGroupHeader != null) {
            mGroupHeader.setText(getTitle());
            mGroupHeader.setTextColor(mContext.getResources().getColor(hasValue() ? R.color.primary_text : R.color.secondary_text));
        }
        if (mGroupSummary != null) {
            mGroupSummary.setText(toString());
            ViewUtils.setViewVisible(mGroupSummary, hasSummary());
        }
        if (mGroupIcon != null) {
            // 0 means no icon, and the icon view is hidden then.
            if (getImageResource() != 0) {
                mGroupIcon.setImageResource(getImageResource());
            }
            ViewUtils.setViewVisible(mGroupIcon, getImageResource() != 0);
        }
    }

    /**
     * Binds the icon, header and summary of the view, sends the clicks of a group row to the
     * external listener, then fills the view.
     */
    protected void setupView(View view) {
        // The fields point to the view set up last, card or row, and updateView writes only to
        // that one.
        mGroupIcon = (ImageView) view.findViewById(R.id.partIcon);
        mGroupHeader = (TextView) view.findViewById(R.id.partHeader);
        mGroupSummary = (TextView) view.findViewById(R.id.partSummary);
        if (mMode == Mode.Group) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be set after the row is built.
                    if (mClickListener != null) mClickListener.onClick();
                }
            });
        }
        updateView();
    }

    protected abstract String getTitle();

    protected int getImageResource() {
        return 0;
    }

    protected boolean hasSummary() {
        return false;
    }

    /**
     * When false, the group header is drawn in the secondary text colour.
     */
    public boolean hasValue() {
        return true;
    }

    protected int getCardLayoutId() {
        return R.layout.card_item_part;
    }

    protected int getGroupLayoutId() {
        return R.layout.group_item_part;
    }

    public ImageView getGroupIcon() {
        return mGroupIcon;
    }

    public void setGroupIcon(ImageView icon) {
        mGroupIcon = icon;
    }

    public TextView getGroupHeader() {
        return mGroupHeader;
    }

    public void setGroupHeader(TextView header) {
        mGroupHeader = header;
    }

    public TextView getGroupSummary() {
        return mGroupSummary;
    }

    public void setGroupSummary(TextView summary) {
        mGroupSummary = summary;
    }

    public ExternalClickListener getClickListener() {
        return mClickListener;
    }

    public void setClickListener(ExternalClickListener listener) {
        mClickListener = listener;
    }
}
