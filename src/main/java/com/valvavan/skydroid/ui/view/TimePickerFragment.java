/*
 * Shows a TimePickerDialog set from a date and reports the picked time or a cancel to an optional
 * DateSetterInterface listener. newInstance keeps the calendar and listener in fields and the
 * date's milliseconds in the arguments. onCreateDialog rebuilds the calendar from the arguments
 * when the field is null. The listener exists only in the field, so a fragment created without
 * newInstance reports nothing.
 */
package com.valvavan.skydroid.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.valvavan.skydroid.R;
import com.valvavan.util.UpLog;

import java.util.Calendar;
import java.util.Date;

/**
 * Fragment showing a time picker dialog
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
  private static final String TAG = "TimePickerFragment";
  private static final String ARG_DEFAULT_DATE = "defaultDate";

  private DateTimeController.DateSetterInterface listener;
  private Calendar calendar;

  public static DialogFragment newInstance(Date defaultDate, @Nullable DateTimeController.DateSetterInterface listener) {
    DialogFragment fragment = new TimePickerFragment();
    ((TimePickerFragment) fragment).calendar = DateTimeUtility.getGmtCalendar(defaultDate);
    ((TimePickerFragment) fragment).listener = listener;
    Bundle args = new Bundle();
    // The milliseconds let onCreateDialog rebuild the calendar when the field is empty.
    args.putLong(ARG_DEFAULT_DATE, defaultDate.getTime());
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The fallback uses the same DateTimeUtility.getGmtCalendar conversion as newInstance, so both
    // paths read hour and minute alike.
    if (calendar == null) {
      calendar = DateTimeUtility.getGmtCalendar(new Date(getArguments().getLong(ARG_DEFAULT_DATE)));
    }
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    // The 12- or 24-hour clock follows the device setting.
    TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute,
        DateFormat.is24HourFormat(getActivity()));
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
          if (listener != null) {
            listener.onCancel();
          }
        }
      }
    });

    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    if (listener != null) {
      listener.onCancel();
    }
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    UpLog.debug(TAG, "onTimeSet, hourOfDay [" + hourOfDay + "], minute [" + minute + "]");
    if (listener != null) {
      // Only hour and minute change; the date and smaller fields keep the default date's values.
      calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
      calendar.set(Calendar.MINUTE, minute);

      listener.onDateSet(calendar.getTime());
    }
  }
}
