package com.valvavan.skydroid.ui.view;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility for date manipulation
 */
public final class DateTimeUtility {
    /**
     * Every getCalendar call sets this instance and returns a copy of it.
     */
    private final static Calendar sharedCalendar = Calendar.getInstance();

    private DateTimeUtility() {
    }

    /**
     * Use to get a calendar with a GMT date
     *
     * @param date GMT date to set in the result
     * @return calendar with GMT timezone
     */
    public static Calendar getGmtCalendar(final Date date) {
        return getCalendar(date, false);
    }

    /**
     * Sets the date on the shared calendar; unless useCurrent is set, its timezone
     * is switched to GMT, otherwise to the local zone.
     *
     * @param date date to set in the result
     * @return a copy of the shared calendar
     */
    public static Calendar getCalendar(final Date date, final boolean useCurrent) {
        synchronized (sharedCalendar) {
            sharedCalendar.setTime(date);
            // With useCurrent true the zone is set back to the local zone.
            if (!useCurrent) {
                sharedCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            } else {
                sharedCalendar.setTimeZone(TimeZone.getDefault());
            }
            return (Calendar) sharedCalendar.clone();
        }
    }

    /**
     * Local offset from GMT at this moment in ms, daylight saving included. For example, 7,200,000
     * at +2 h.
     */
    public static long getTimeZoneOffset() {
        final Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return Calendar.getInstance().getTimeZone().getOffset(nowCal.getTime().getTime());
    }
}
