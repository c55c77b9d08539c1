/*
 * Records a "Power up" event when a category group view is zoomed in or out. The group is mapped
 * to a Source, and the zoom direction becomes the Mode property. The constructor is private, so
 * powerUp is the only entry point, and it tracks the event immediately.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.data.CategoryGroup;

public final class PowerUpAnalyticsEvent extends AbstractAnalyticsEvent
{
    private static final String EVENT_NAME =
            "Power up";

    private static final String MODE_KEY = "Mode";

    private PowerUpAnalyticsEvent(CategoryGroup group, Mode mode)
    {
        super(EVENT_NAME);

        // Derives the Source from the group through Source.fromCategoryGroup and stores its string
        // form.
        setProperty("Source",
                Source.fromCategoryGroup(group).toString());
        setProperty(MODE_KEY, mode.toString());
    }

    public static void
    powerUp(CategoryGroup group, Mode mode)
    {
        new PowerUpAnalyticsEvent(
                group,
                mode
        ).track();
    }

    public enum Mode
    {
        ZOOM_IN  ("Zoom in"),
        ZOOM_OUT ("Zoom out");

        private final String value;

        Mode(String v)
        {
            value = v;
        }

        /**
         * Returns the label, so the Mode property records "Zoom in" rather than "ZOOM_IN".
         */
        @Override
        public final String toString()
        {
            return value;
        }
    }
}
