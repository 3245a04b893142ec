/*
 * Pickup address of an order. It adds entrance, apartment and comment details to Address and
 * chooses its layout, title and visibility from the display mode (Card or Group) and the order
 * state. Details are used only in Card mode when Customization allows address details. A click on
 * the expand view then starts the details screen with request code 11, while choosing the address
 * itself uses request code 1. toString builds the capitalized display text of the details, and
 * detailsInternalString builds the same data in internal formats.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Описание адреса подачи
 */
public class FromAddress extends Address {
    /**
     * View that opens details editing; it is bound in setupView or injected by FromAndToAddresses
     * through setExpandSummary, and may be null.
     */
    private View mExpandSummary;

    /**
     * Entrance, apartment and comment are null until set, and each empty one is skipped when the
     * detail text is built.
     */
    private String mEntrance;

    private String mApartment;

    private String mComment;

    /**
     * Конструктор класса
     *
     * @param context Родительский контекст
     * @param order   Родительский заказ
     */
    public FromAddress(Context context, Order order) {
        super(context, order);
    }

    /**
     * Конструктор класса
     *
     * @param context      Родительский контекст
     * @param defaultValue Значение адреса подачи, используемое по умолчанию
     * @param order        Родительский заказ
     */
    public FromAddress(Context context, String defaultValue, Order order) {
        super(context, defaultValue, order);
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_item_from_with_summary;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_from;
    }

    @Override
    protected int getGroupLayoutId() {
        // Because hasSummary requires Card mode, this returns the without-summary layout whenever
        // mMode is Group.
        return hasSummary() ? R.layout.group_item_from_with_summary : R.layout.group_item_from_without_summary;
    }

    @Override
    public String getTitle() {
        String result = null;
        if (hasValue()) {
            // Если указан значение - подставляем его
            result = StringUtils.stripOfCity(getSource());
        } else {
            // Without a value, Card mode shows the field caption and Group mode shows the "not
            // specified" text; any other mode returns null.
            switch (mMode) {
                case Card:
                    result = getCaption();
                    break;
                case Group:
                    result = mContext.getString(R.string.valueNotSpecified);
                    break;
                default:
                    // TODO: замутить проверку этого в юнит-тесте
                    break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Example: with entrance and apartment set and no comment, the result is the entrance
        // line, then a comma, a space and the apartment text, with no comment line, and then
        // capitalized. If all three are empty, the no-details text is returned instead.
        if (!hasSummary()) {
            return "";
        } else {
            if (StringUtils.isEmpty(mEntrance) && StringUtils.isEmpty(mApartment) && StringUtils.isEmpty(mComment)) {
                return withoutDetailString();
            } else {
                StringUtils.Builder builder = new StringUtils.Builder();
                return builder.addLineIfNotEmpty(mContext, R.string.entranceFormat, mEntrance)
                        .addWithCommaAndSpaceIfNotEmpty(mContext, R.string.apartmentFormat, mApartment)
                        .addLineIfNotEmpty(mComment).capitalize().build();
            }
        }
    }

    /**
     * Возвращает строку с информацией об адресе подачи, аналог toString(), но без Capitalize
     *
     * @return Возвращает строку с информацией об адресе подачи, аналог toString(), но без Capitalize
     */
    public String detailsInternalString() {
        if (!hasSummary()) {
            return "";
        } else {
            // Same branching as toString, but it uses the internal format strings, appends the
            // comment after a semicolon and does not capitalize.
            if (StringUtils.isEmpty(mEntrance) && StringUtils.isEmpty(mApartment) && StringUtils.isEmpty(mComment)) {
                return withoutDetailString();
            } else {
                StringUtils.Builder builder = new StringUtils.Builder();
                return builder.addLineIfNotEmpty(mContext, R.string.entranceInternalFormat, mEntrance)
                        .addWithCommaAndSpaceIfNotEmpty(mContext, R.string.apartmentInternalFormat, mApartment)
                        .addSemicolonIfNotEmpty(mComment).build();
            }
        }
    }

    public String withoutDetailString() {
        String result = null;
        // Returns null outside Card mode. Both callers reach this method only after hasSummary,
        // which requires Card mode, so in practice they get the withoutDetails text.
        switch (mMode) {
            case Card:
                result = mContext.getString(R.string.withoutDetails);
                break;
            default:
                // TODO: замутить проверку этого в юнит-тесте
                break;
        }
        return result;
    }

    @Override
    protected void selectAddressFromList(Activity activity) {
        // Request code 1 lets the calling activity's onActivityResult tell the address picker
        // result apart from the details result (code 11).
        activity.startActivityForResult(ActivityUtils.getSelectFromAddressIntent(SelectAddressActivity.class, activity,
                this), 1);
    }

    private void selectAddressDetails(Activity activity) {
        activity.startActivityForResult(ActivityUtils.getFromAddressDetailsIntent(activity, this), 11);
    }

    @Override
    protected View.OnClickListener getSelectAddressDetailsHandler(final Activity activty) {
        // Only Card mode gets a handler; other modes return null, so nothing is attached.
        View.OnClickListener result = null;
        switch (mMode) {
            case Card:
                result = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectAddressDetails(activty);
                    }
                };
                break;
            default:
                // TODO: замутить проверку этого в юнит-тесте
                break;
        }
        return result;
    }

    @Override
    public boolean isVisible() {
        boolean result = true;
        // Card mode hides the pickup when the customization setting hides all order wishes. Group
        // mode hides it once the order is in calc_completed or finished. Any other mode stays
        // visible.
        switch (mMode) {
            case Card:
                // Если включена настройка скрытия всех пожеланий по заказу - прячемся
                result = !Customization.areAllOrderWishesHidden(mContext);
                break;
            case Group:
                // Если мы в выполненном заказе - скрываем
                String orderStateCode = mOrder.getState().getCode();
                result = !(orderStateCode.equals("calc_completed") ||
                        orderStateCode.equals("finished"));
                break;
            default:
                // TODO: замутить проверку этого в юнит-тесте
                break;
        }
        return result;
    }

    public String getEntrance() {
        return mEntrance;
    }

    public String getApartment() {
        return mApartment;
    }

    public String getComment() {
        return mComment;
    }

    @Override
    public boolean hasSummary() {
        // Показываем блок данных, только если включена соответствующая настройка и мы рисуем карточку
        return mMode == Mode.Card && Customization.canUseAddressDetails();
    }

    @Override
    public boolean isRequired() {
        // The pickup address is mandatory for an order.
        return true;
    }

    @Override
    protected void setupSelectAddressAction() {
        super.setupSelectAddressAction();
        if (hasSummary()) {
            // Клик по блоку данных открывает ввод деталей адреса
            mExpandSummary.setOnClickListener(getSelectAddressDetailsHandler((Activity) mContext));
        }
    }

    public void setEntrance(String entrance) {
        mEntrance = entrance;
    }

    public void setApartment(String apartment) {
        mApartment = apartment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public void setExpandSummary(View expandSummary) {
        mExpandSummary = expandSummary;
    }

    @Override
    protected void setupView(View view) {
        mExpandSummary = view.findViewById(R.id.expandSummary);
        mDetailText = (TextView) view.findViewById(R.id.addressCityFrom);
        super.setupView(view);
    }

    @Override
    public String getCaption() {
        return mContext.getString(R.string.fromAddressTitle);
    }

    @Override
    public void updateView() {
        super.updateView();

        // The city line is collapsed with GONE when there is no detail text, so it takes no space.
        if (StringUtils.isEmpty(getDetailText())) {
            mDetailText.setVisibility(View.GONE);
        } else {
            mDetailText.setVisibility(View.VISIBLE);
            mDetailText.setText(getDetailText());
        }

        if (!hasSummary()) {
            // Скрываем строку Данные, если детали адреса не используются
            if (mExpandSummary != null) {
                ViewUtils.setViewVisibleInHorizontalLayout(mExpandSummary, false);
            }
            if (getGroupSummary() != null) {
                ViewUtils.setViewVisible(getGroupSummary(), false);
            }
        }
    }
}
