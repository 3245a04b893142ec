/*
 * Lets the user set the order time as "now", or as a day and a time. Building the dialog also asks
 * for the server's time for WrongTimeZoneCheck, without waiting for the answer. The controls are
 * preset from the order's current time, with the day chosen by rounding midnight differences and
 * the result clamped to the spinner's rows. On OK, saveData writes either "now" or today's
 * midnight plus the chosen days and the picked hour and minute. It then refreshes the host's order
 * cards, scrolls to the time and notifies the order. The host has to be a NewOrderInfoActivity for
 * saving, while either button needs only a TaxiCallerActivity.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.gui.misc.WrongTimeZoneCheck;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Chooses when the car is wanted: now, or a day from today up to the service's limit of days ahead
 * and a time of that day. The order's time changes only when OK is pressed.
 */
public class SelectTimeDialog extends DialogFragment {
    /**
     * Milliseconds in a 24-hour day, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    /**
     * The order whose time is edited; it changes only in saveData.
     */
    private final Order mOrder;

    private CheckBox mNowCheck;
    private Spinner mDaySpinner;
    private TimePicker mTimePicker;

    public SelectTimeDialog(Order order) {
        mOrder = order;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The service's clock tells whether the phone is in the service's time zone.
        ApiWrapper.getServerTime(getActivity(), new ApiWrapper.ServerTimeListener() {
            @Override
            public void onResult(Date serverTime) {
                // A null answer is ignored, so a failed request leaves WrongTimeZoneCheck as it
                // was.
                if (serverTime != null)
                    WrongTimeZoneCheck.setServerTime(serverTime);
            }
        }, false);

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.selectTimeTitle)
                .customView(getCustomView(), false)
                .accentColorRes(R.color.accent)
                .positiveText(R.string.buttonOK)
                .negativeText(R.string.buttonCancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Saves first, then dismisses through the host activity.
                        saveData();
                        ((TaxiCallerActivity) getActivity()).dismissDialog();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((TaxiCallerActivity) getActivity()).dismissDialog();
                    }
                })
                .build();
    }

    private View getCustomView() {
        View view = View.inflate(getActivity(), R.layout.dialog_select_time, null);
        mNowCheck = (CheckBox) view.findViewById(R.id.nowCheck);
        mDaySpinner = (Spinner) view.findViewById(R.id.daySpinner);
        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);

        mDaySpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getDayNames()));
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

        // The stored value presets the day and time even when "now" is set, so unticking it shows
        // the last chosen time.
        OrderTime time = mOrder.getTime();
        Calendar value = Calendar.getInstance();
        value.setTime(time.getValue());
        // The half day added before dividing absorbs 23- and 25-hour days. For tomorrow,
        // 86,400,000 + 43,200,000 gives 1, and on a short day 82,800,000 + 43,200,000 also gives
        // 1.
        int day = (int) ((startOfDay(value.getTime()) - startOfDay(new Date()) + DAY / 2) / DAY);
        // Clamps to the rows: a past day goes to today (two days back gives -1, then 0), and a day
        // past the limit goes to the last row.
        mDaySpinner.setSelection(Math.max(0, Math.min(day, mDaySpinner.getCount() - 1)));
        mTimePicker.setCurrentHour(value.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(value.get(Calendar.MINUTE));

        CompoundButton.OnCheckedChangeListener nowListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDaySpinner.setEnabled(!isChecked);
                mTimePicker.setEnabled(!isChecked);
            }
        };
        mNowCheck.setChecked(time.isNow());
        // setChecked ran before any listener was attached, so the listener is called by hand once
        // to set the controls' enabled state. It is attached only afterwards.
        nowListener.onCheckedChanged(mNowCheck, time.isNow());
        mNowCheck.setOnCheckedChangeListener(nowListener);
        return view;
    }

    /**
     * Today, tomorrow, then the dates up to the limit of days ahead.
     */
    private List<String> getDayNames() {
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.today));
        Calendar day = Calendar.getInstance();
        // Gives limit + 1 rows: a limit of 3 gives today, tomorrow and two dates; a limit of 0
        // gives today only.
        for (int i = 1; i <= Customization.getPreliminaryOrderDaysBeforeLimit(); i++) {
            day.add(Calendar.DAY_OF_YEAR, 1);
            // Dates after tomorrow use the device's short date format.
            names.add(i == 1 ? getString(R.string.tomorrow) : DateFormat.getDateFormat(getActivity()).format(day.getTime()));
        }
        return names;
    }

    /**
     * Local midnight of the given date's day, in the default time zone.
     */
    private static long startOfDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private void saveData() {
        OrderTime time = mOrder.getTime();
        if (mNowCheck.isChecked()) {
            // With "now" ticked, the picked day and time are not saved.
            time.setNow(true);
        } else {
            Calendar value = Calendar.getInstance();
            // Days are added with Calendar, not by DAY milliseconds, so a daylight-saving change
            // does not shift the hour: row 2 at 14:30 gives the day after tomorrow at 14:30.
            value.setTimeInMillis(startOfDay(new Date()));
            value.add(Calendar.DAY_OF_YEAR, mDaySpinner.getSelectedItemPosition());
            value.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
            value.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
            time.set(value.getTime());
        }

        // The cast ties saving to a NewOrderInfoActivity host.
        NewOrderInfoActivity activity = (NewOrderInfoActivity) getActivity();
        // The cards are refreshed and scrolled to the time before the order notifies its
        // listeners.
        activity.getOrderFragment().refreshView();
        activity.scrollTo(time);
        mOrder.notifyChange();
    }
}
