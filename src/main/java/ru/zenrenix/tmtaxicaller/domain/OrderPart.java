// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class OrderPart {

    public enum Mode {
        Card,
        Group
    }

    public interface ExternalClickListener {
        void onClick();
    }

    protected Context mContext;
    protected Order mOrder;
    protected Mode mMode;
    protected View mCardView;
    protected View mGroupView;

    public OrderPart(Context context, Order order) {
    }

    public void setMode(Mode mode) {
    }

    public void setOrder(Order order) {
    }

    public View getCardView() {
        return null;
    }

    public View getGroupView() {
        return null;
    }

    public abstract boolean isVisible();

    public void updateView() {
    }

    protected void setupView(View view) {
    }

    protected abstract String getTitle();

    protected int getImageResource() {
        return 0;
    }

    protected boolean hasSummary() {
        return false;
    }

    public boolean hasValue() {
        return false;
    }

    protected int getCardLayoutId() {
        return 0;
    }

    protected int getGroupLayoutId() {
        return 0;
    }

    public ImageView getGroupIcon() {
        return null;
    }

    public void setGroupIcon(ImageView icon) {
    }

    public TextView getGroupHeader() {
        return null;
    }

    public void setGroupHeader(TextView header) {
    }

    public TextView getGroupSummary() {
        return null;
    }

    public void setGroupSummary(TextView summary) {
    }

    public ExternalClickListener getClickListener() {
        return null;
    }

    public void setClickListener(ExternalClickListener listener) {
    }
}
