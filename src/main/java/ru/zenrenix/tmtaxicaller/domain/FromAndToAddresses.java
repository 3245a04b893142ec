/*
 * Shows the pickup and destination addresses together in one card or group layout and draws a
 * dotted vertical line between their icons. setupView copies its mode into both FromAddress and
 * ToAddress and binds their icon, header, summary and detail views from the shared root. In Group
 * mode it also routes clicks to an optional ExternalClickListener. It then refreshes the view and
 * lets each address install its own control listeners. updateView fills the texts at once and
 * positions the dotted line later through a Handler, once the icons have real coordinates.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

/**
 * Описание двух адресов - отправления и назначения
 */
public class FromAndToAddresses extends OrderPart {

    private FromAddress mFromAddress;

    private ToAddress mToAddress;

    /**
     * Pixel width of the dot bitmap; it sets both the width of the dotted column and its
     * horizontal centering under the icons.
     */
    private int mDotWidth;

    /**
     * Drawable that repeats the dot bitmap vertically; it becomes the background of mTiledDot.
     */
    private BitmapDrawable mTiledBitmap;

    private Bitmap mDot;

    /**
     * Icon views cached from the two addresses; their positions define the ends of the dotted
     * line.
     */
    private ImageView mFromControl;

    private ImageView mToControl;

    private View mTiledDot;

    private TextView mFromHeader;

    private ExternalClickListener mExternalClickListener;

    /**
     * Конструктор класса
     *
     * @param context     Родительский контекст
     * @param order       Ссылка на заказ
     * @param fromAddress ссылка на адрес подачи
     * @param toAddress   ссылка на адрес назначения
     */
    public FromAndToAddresses(Context context, Order order, FromAddress fromAddress, ToAddress toAddress) {
        super(context, order);
        mFromAddress = fromAddress;
        mToAddress = toAddress;
    }

    @Override
    public String getTitle() {
        // This combined part has no title of its own; each address supplies its own header text.
        return null;
    }

    @Override
    public boolean hasSummary() {
        return false;
    }

    @Override
    public int getCardLayoutId() {
        return R.layout.card_from_and_to_addresses;
    }

    @Override
    public int getGroupLayoutId() {
        return R.layout.group_from_and_to_addresses;
    }

    @Override
    public boolean isVisible() {
        // Card mode always shows both addresses. Group mode hides them once the order state is
        // calc_completed or finished.
        boolean result = false;
        String orderStateCode = mOrder.getState().getCode();
        if (mMode == Mode.Card) {
            result = true;
        } else if (!(orderStateCode.equals("calc_completed") ||
                orderStateCode.equals("finished"))) {
            result = true;
        }
        return result;
    }

    @Override
    public int getImageResource() {
        // 0 means this part has no icon of its own.
        return 0;
    }

    /**
     * This relies on the group header, detail text and summary views set in setupView, so it must
     * not run before setupView.
     */
    private void updatePartView(Address orderPart) {
        TextView headerView = orderPart.getGroupHeader();

        headerView.setText(orderPart.getTitle());
        int textColorId = R.color.secondary_text;
        // An address with a value gets the primary text color; an unset one stays in the secondary
        // color, which makes the placeholder title look muted.
        if (orderPart.hasValue()) {
            textColorId = R.color.primary_text;
        }
        headerView.setTextColor(mContext.getResources().getColor(textColorId));

        TextView detailTextView = orderPart.getDetailTextView();
        if (StringUtils.isEmpty(orderPart.getDetailText())) {
            detailTextView.setVisibility(View.GONE);
        } else {
            detailTextView.setVisibility(View.VISIBLE);
            detailTextView.setText(orderPart.getDetailText());
        }

        // The summary text comes from toString; for FromAddress that is "" when no details are
        // used, and the view is hidden in that case too.
        String summaryValue = orderPart.toString();
        TextView summaryView = orderPart.getGroupSummary();
        summaryView.setText(summaryValue);
        ViewUtils.setViewVisible(summaryView, orderPart.hasSummary());
    }

    @Override
    protected void setupView(View rootView) {
        // The address's mode is set before its views are attached, because FromAddress picks its
        // title, summary and listeners by mode.
        mFromAddress.mMode = mMode;
        switch (mMode) {
            case Card:
                mFromAddress.setCardView(rootView);
                mToAddress.setCardView(rootView);
                break;
            case Group:
                mFromAddress.setGroupView(rootView);
                mToAddress.setGroupView(rootView);
                break;

            default:
                // TODO: замутить проверку этого в юнит-тесте
                break;
        }

        // Both addresses bind to views of the same root, so one layout has to contain both sets of
        // ids.
        mFromHeader = (TextView) rootView.findViewById(R.id.fromHeader);
        mFromAddress.setGroupIcon((ImageView) rootView.findViewById(R.id.fromIcon));
        mFromAddress.setGroupHeader(mFromHeader);
        mFromAddress.setGroupSummary((TextView) rootView.findViewById(R.id.fromSummary));
        mFromAddress.setExpandSummary(rootView.findViewById(R.id.expandSummary));
        mFromAddress.setDetailTextView((TextView) rootView.findViewById(R.id.addressCityFrom));

        mToAddress.mMode = mMode;
        mToAddress.setGroupIcon((ImageView) rootView.findViewById(R.id.toIcon));
        mToAddress.setGroupHeader((TextView) rootView.findViewById(R.id.toHeader));
        mToAddress.setGroupSummary((TextView) rootView.findViewById(R.id.toSummary));
        mToAddress.setDetailTextView((TextView) rootView.findViewById(R.id.addressCityTo));

        // This must run after setGroupIcon, because it caches both icons for updateTiledDot.
        setupTiledDot(rootView);

        // Header, icon and summary clicks are forwarded only in Group mode; in Card mode the
        // addresses' own listeners handle input.
        if (mMode == Mode.Group) {
            setupFromClickListener(mFromAddress.getGroupIcon(), mFromAddress.getGroupHeader(),
                    mFromAddress.getGroupSummary());
            setupToClickListener(mToAddress.getGroupIcon(), mToAddress.getGroupHeader(), mToAddress.getGroupSummary());
        }

        // Texts are filled before the addresses install their control listeners.
        updateView();

        mFromAddress.setupControlsListeners();
        mToAddress.setupControlsListeners();
    }

    private void setupFromClickListener(View... views) {
        // Устанавливаем обработчики кликов на кнопки отдельно для адреса подачи и назначения
        for (View view : views) {
            // Views missing from the layout come back as null and are skipped. The listener field
            // is read at click time, so it can be set after setupView.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mExternalClickListener != null) {
                            mExternalClickListener.onFromClick();
                        }
                    }
                });
            }
        }
    }

    private void setupToClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mExternalClickListener != null) {
                            mExternalClickListener.onToClick();
                        }
                    }
                });
            }
        }
    }

    private void setupTiledDot(View convertView) {
        mTiledDot = convertView.findViewById(R.id.tiledDot);
        mDot = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.dot_m);
        mTiledBitmap = new BitmapDrawable(mContext.getResources(), mDot);
        // CLAMP horizontally and REPEAT vertically turn the single dot into one column of dots
        // stretched along the view's height.
        mTiledBitmap.setTileModeX(Shader.TileMode.CLAMP);
        mTiledBitmap.setTileModeY(Shader.TileMode.REPEAT);
        mDotWidth = mDot.getWidth();
        mFromControl = mFromAddress.getGroupIcon();
        mToControl = mToAddress.getGroupIcon();
    }

    @Override
    public void updateView() {
        updatePartView(mFromAddress);
        updatePartView(mToAddress);

        // Posted instead of run directly, so the line is computed after the current layout pass
        // has placed the icons.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateTiledDot();
            }
        });
    }

    private void updateTiledDot() {
        // Пока разметка не построена, откладываем расчёт
        if (mToAddress.getGroupIcon().getTop() == 0) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateTiledDot();
                }
            });
        } else {
            // The icons must have drawables here, because their bounds give the visible icon
            // height used in the line ends.
            Drawable fromIconDrawable = mFromControl.getDrawable();
            Rect fromIconBounds = fromIconDrawable.getBounds();
            Drawable toIconDrawable = mToControl.getDrawable();
            Rect toIconBounds = toIconDrawable.getBounds();

            // Example: from-icon top 20, height 48, drawable height 24 and half padding 8 give
            // 20+48-12+8=64. A to-icon top 120, height 48, drawable 24 gives lineBottom
            // 120+12-8=124, so the line is 60 pixels tall.
            int lineTop = mFromControl.getTop() + mFromControl.getHeight() - fromIconBounds.height() / 2 +
                    (int) mContext.getResources().getDimension(R.dimen.card_vertical_half_padding);
            int lineBottom = mToControl.getTop() + (mToControl.getHeight() - toIconBounds.height()) / 2 -
                    (int) mContext.getResources().getDimension(R.dimen.card_vertical_half_padding);
            // Centers the dot column under the from-icon: left 16, width 48 and dot width 4 give
            // 16+22=38.
            int marginLeft = mFromControl.getLeft() + (mFromControl.getWidth() - mDotWidth) / 2;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mDotWidth, lineBottom - lineTop);
            params.setMargins(marginLeft, lineTop, 0, 0);

            mTiledDot.setLayoutParams(params);
            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the older
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTiledDot.setBackground(mTiledBitmap);
            } else {
                mTiledDot.setBackgroundDrawable(mTiledBitmap);
            }
        }
    }

    @Override
    public boolean hasValue() {
        // The combined part always counts as having a value.
        return true;
    }

    public void setExternalClickListener(ExternalClickListener externalClickListener) {
        // Passing null disables forwarding, because each click handler checks the field before
        // calling it.
        mExternalClickListener = externalClickListener;
    }

    /**
     * Внешний интерфейс слушателя кликов
     */
    public interface ExternalClickListener {
        /**
         * Обрабатывает клик по полю отправления
         */
        public void onFromClick();

        /**
         * Обрабатывает клик по полю назначения
         */
        public void onToClick();
    }
}
