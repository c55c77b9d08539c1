package com.valvavan.skydroid.ui.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.DatePicker;

import com.valvavan.skydroid.R;
import com.valvavan.util.UpLog;

import java.util.Calendar;
import java.util.Date;

/**
 * The DatePickerFragment a class for selecting a date.
 * <p/>
 * It utilizes the DateSetterInterface to report the selected date via the onDateSet() call.
 *
 * @see DateTimeController
 * @see TimePickerFragment for the TimePickerDialog
 * @see DatePickerDialog for the DatePickerDialog
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String TAG = "DatePickerFragment";
    private static final String ARG_DATE = "date";
    private DateTimeController.DateSetterInterface callback;
    private Calendar calendar;

    /**
     * Create a new date picker dialog.
     *
     * @param dateToUse GMT date to show initially.
     * @param callback  callback to notify of changed date, if null selection
     *                  action is ignored.
     */
    public static DialogFragment newInstance(
            final Date dateToUse,
            @Nullable final DateTimeController.DateSetterInterface callback
    ) {
        final DatePickerFragment datePicker = new DatePickerFragment();
        final Bundle args = new Bundle();
        args.putLong(ARG_DATE, dateToUse.getTime());
        datePicker.setArguments(args);
        // The calendar is in GMT, so the year, month and day below are read in GMT.
        datePicker.calendar = DateTimeUtility.getGmtCalendar(dateToUse);
        datePicker.callback = callback;
        return datePicker;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (this.calendar == null) {
            this.calendar = DateTimeUtility.getGmtCalendar(new Date(getArguments().getLong(ARG_DATE)));
        }
        final Calendar calendar = this.calendar;
        // Calendar.MONTH is zero based, which is what DatePickerDialog expects.
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month, day);
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Of the buttons, only the negative one reports a cancel to the callback.
                if (which == DialogInterface.BUTTON_NEGATIVE && callback != null) {
                    callback.onCancel();
                }
            }
        };
        // Replacing the negative button routes its click to onCancel.
        dpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), onClickListener);
        return dpd;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
        UpLog.debug(TAG, "onDateSet, year [" + year + "], month [" + monthOfYear + "], day [" + dayOfMonth + "]");

        // Only year, month and day change, and the time of day keeps the initial value. Example: 1
        // March 14:30 GMT, picking 5 May, gives 5 May 14:30 GMT.
        if (callback != null) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            final Date date = calendar.getTime();

            callback.onDateSet(date);
        }
    }
}
