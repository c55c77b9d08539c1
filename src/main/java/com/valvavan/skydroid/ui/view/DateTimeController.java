package com.valvavan.skydroid.ui.view;

import android.app.DialogFragment;
import android.app.Fragment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.util.AlertHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The DateTimeController is a controller for date and time picker dialogs that sets a datetime
 * through a callback.
 *
 * @see DatePickerFragment for the DatePickerDialog wrapper
 * @see TimePickerFragment for the TimePickerDialog wrapper
 * <p/>
 * To use the date/time picker, instantiate it and call the show() method. Date and time are
 * picked sequentially and the callback can be used to retrieve the selected date.
 */
public class DateTimeController {
    /**
     * These tags let the rotation listener find showing pickers to recreate them.
     */
    private static String TIME_PICKER_TAG = "timePicker";
    private static String DATE_PICKER_TAG = "datePicker";

    private final Date initialDate;
    private final DateSetterInterface listener;
    private final AppCompatActivity activity;
    private Date selectedDate;
    private Date selectedDateTime;


    /**
     * Create a new datetime controller for the specified activity and date.
     *
     * @param activity    parent activity
     * @param initialDate GMT date to show initially
     * @param callback    callback to notify of changed date, if null selection
     *                    action is ignored.
     */
    public DateTimeController(final AppCompatActivity activity,
                              final Date initialDate,
                              @Nullable final DateSetterInterface callback) {
        this.activity = activity;
        this.initialDate = initialDate;
        listener = callback;
    }

    /**
     * On rotation, a showing picker is removed and shown again. The date picker restarts from
     * initialDate and the time picker from selectedDate, so an unconfirmed choice on screen is
     * lost.
     */
    private SkydroidOrientationListener.FullOrientationListener orientationListener = new SkydroidOrientationListener.FullOrientationListener() {
        @Override
        public void onOrientationChanged(int i) {
            Fragment datePickerFragment = activity.getFragmentManager().findFragmentByTag(DATE_PICKER_TAG);
            if (datePickerFragment != null) {
                activity.getFragmentManager()
                        .beginTransaction()
                        .remove(datePickerFragment)
                        .commit();
                showDatePicker();
            }
            Fragment timePickerFragment = activity.getFragmentManager().findFragmentByTag(TIME_PICKER_TAG);
            if (timePickerFragment != null) {
                activity.getFragmentManager()
                        .beginTransaction()
                        .remove(timePickerFragment)
                        .commit();
                showTimePicker();
            }
        }
    };

    /**
     * Show the DatePicker and TimePicker after each other. It uses the currently set initialDate
     * to show the initial date.
     */
    public void show() {
        // The listener stays registered until a cancel or applySelectedDateTime removes it.
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
        showDatePicker();
    }

    /**
     * Show the TimePicker to the user. The date must already be set through an earlier
     * call to showDatePicker().
     */
    private void showTimePicker() {
        final DateTimeController.DateSetterInterface datetimeSetterInterface = new DateTimeController.DateSetterInterface() {
            @Override
            public void onDateSet(final Date date) {
                selectedDateTime = date;
                applySelectedDateTime();
            }

            @Override
            public void onCancel() {
                SkydroidOrientationListener.getInstance().removeListener(orientationListener);
            }
        };

        // selectedDate must already be set, since the time picker starts from the picked date.
        final DialogFragment timePicker = TimePickerFragment.newInstance(selectedDate, datetimeSetterInterface);
        timePicker.show(activity.getFragmentManager(), TIME_PICKER_TAG);
    }

    /**
     * Show the DatePicker to the user, starting at the initial date. After the user selects a
     * date, the TimePicker is shown.
     * <p/>
     * If the selection is cancelled. The DateSetter will not be called.
     */
    private void showDatePicker() {
        final DateTimeController.DateSetterInterface datetimeSetterInterface = new DateTimeController.DateSetterInterface() {
            @Override
            public void onDateSet(final Date date) {
                selectedDate = date;
                showTimePicker();
            }

            @Override
            public void onCancel() {
                SkydroidOrientationListener.getInstance().removeListener(orientationListener);
            }
        };

        final DialogFragment datePicker = DatePickerFragment.newInstance(initialDate, datetimeSetterInterface);
        datePicker.show(activity.getFragmentManager(), DATE_PICKER_TAG);
    }

    /**
     * Apply the datetime and show the result to the user.
     */
    private void applySelectedDateTime() {
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(selectedDateTime);

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The limit is the current local clock time read as GMT. Example: at +2 h, with the local
        // clock at 14:00 (12:00 GMT), the limit is 14:00 GMT, so picking 13:00 passes and 15:00 is
        // refused.
        if (selectedDateTime.getTime() > nowCal.getTime().getTime() + DateTimeUtility.getTimeZoneOffset()) {
            AlertHelper.showAlert(activity, null,
                    activity.getString(R.string.not_able_to_set_future_date),
                    activity.getString(android.R.string.ok));
        } else if (listener != null) {
            listener.onDateSet(selectedDateTime);
        }
        // Removed after both outcomes, so later rotations no longer reopen pickers.
        SkydroidOrientationListener.getInstance().removeListener(orientationListener);
    }

    /**
     * Interface to report the set date back to the caller.
     */
    public interface DateSetterInterface {
        /**
         * Report the changed date back to the caller.
         *
         * @param date Selected date in GMT timezone
         */
        public void onDateSet(Date date);


        /**
         * Called when a picker's cancel button is pressed.
         */
        public void onCancel();
    }
}
