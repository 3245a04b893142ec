/*
 * Holds the order's pickup time, which is either "now" (the default) or a specific moment stored
 * by set or setAsString. The summary uses the "now" text only in Card mode and shows the formatted
 * date otherwise. Visibility depends on the mode: Card follows a customization switch, Group shows
 * the time only for prior orders in early states, and every other mode shows it. Clicking the view
 * opens SelectTimeDialog for the owning order.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectTimeDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class OrderTime extends OrderPart {
    private GregorianCalendar mSpecifiedDate;
    /**
     * Starts as true; set and a successful setAsString clear it, and setNow sets it directly.
     */
    private Boolean mIsNow = true;

    public OrderTime(Context context, Order order) {
        super(context, order);
    }

    public String getSummary() {
        // Outside Card mode the specified date is formatted even when mIsNow is true, so that path
        // expects a date to have been set.
        if (mIsNow && mMode == Mode.Card)
            return mContext.getString(R.string.timeNow);
        else
            return getSpecifiedDateFormat();
    }

    private String getSpecifiedDateFormat() {
        // Adds 25 seconds before formatting. If the time format shows minutes only, 12:00:40
        // becomes 12:01:05 and shows as 12:01, while 12:00:30 stays at 12:00.
        Date orderTime = new Date(mSpecifiedDate.getTime().getTime() + 25 * 1000);
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(mContext);
        return dateFormat.format(orderTime) + " " +
                DateFormat.getTimeFormat(mContext).format(orderTime);
    }

    @Override
    public String getTitle() {
        return getSummary();
    }

    public Date getValue() {
        // For "now" a new calendar is created on each call, so the value is the moment of the
        // call.
        return (mIsNow ? (new GregorianCalendar()).getTime() : mSpecifiedDate.getTime());
    }

    public boolean isNow() {
        return this.mIsNow;
    }

    /**
     * Expects 14 digits, year through seconds. If parsing fails, the stored date has already been
     * replaced with the current moment and mIsNow keeps its old value.
     */
    public void setAsString(String newValue) {
        try {
            mSpecifiedDate = new GregorianCalendar();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            mSpecifiedDate.setTime(format.parse(newValue));
            mIsNow = false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasSummary() {
        return false;
    }

    public void set(Date value) {
        mSpecifiedDate = new GregorianCalendar();
        mSpecifiedDate.setTime(value);
        mIsNow = false;
    }

    @Override
    public boolean isVisible() {
        switch (mMode) {
            case Card:
                return Customization.canUsePreliminaryOrders();
            case Group: {
                    String stateCode = this.mOrder.getState().getCode();

                    // Shown only for prior orders in one of these four early states.
                    return mOrder.getState().isPrior() &&
                            ((stateCode.equals("new"))
                            || (stateCode.equals("new_started"))
                            || (stateCode.equals("crew_assigned"))
                            || (stateCode.equals("crew_at_place")));

                }
            default:
                return true;
        }
    }

    @Override
    public String toString() {
        return getSummary();
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_clock;
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);
        setupEditorOpen(view);
    }

    private void setupEditorOpen(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YandexMetricaWrapper.orderDetailsTimeChangedEvent();
                ((TaxiCallerActivity)mContext).showDialog(new SelectTimeDialog(mOrder));
            }
        });
    }

    public GregorianCalendar getSpecifiedDate() {
        return mSpecifiedDate;
    }

    public void setNow(boolean now) {
        mIsNow = now;
    }

    /**
     * True for "now", or when the specified date falls before now plus the configured minutes.
     * With 30 minutes configured, an order 20 minutes ahead is inside the limit and one 45 minutes
     * ahead is not.
     */
    public boolean isInCurrentTimeLimit(){
        Date currentTime = new Date();
        currentTime.setTime(currentTime.getTime() + Customization.getPriorToCurrentBeforeMinutes() * 60 * 1000);

        return isNow() || mSpecifiedDate.getTime().before(currentTime);
    }
}
