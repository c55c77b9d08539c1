/*
 * Records a "Toggle auto-upload" event whose Mode property says whether auto-upload was turned on
 * or off.
 */
package com.valvavan.skydroid.analytics;

public final class ToggleAutoUploadAnalyticsEvent
extends AbstractAnalyticsEvent
{
    private static final String EVENT_NAME =
            "Toggle auto-upload";

    private static final String MODE_KEY = "Mode";

    private ToggleAutoUploadAnalyticsEvent(boolean mode)
    {
        super(EVENT_NAME);

        // true maps to TURN_ON and records "Turn on"; false records "Turn off".
        setProperty(MODE_KEY, (mode ? Mode.TURN_ON : Mode.TURN_OFF).toString());
    }

    public static void
    toggleAutoUpload(boolean mode)
    {
        new ToggleAutoUploadAnalyticsEvent(mode).track();
    }

    public enum Mode
    {
        TURN_ON("Turn on"), TURN_OFF("Turn off");

        private final String value;

        Mode(String v)
        {
            value = v;
        }

        /**
         * Returning the label makes the Mode property hold readable text rather than the constant
         * name.
         */
        @Override
        public final String toString()
        {
            return value;
        }
    }
}
