package com.fendetor.android.plugin.analytics;

import android.content.Context;

/**
 * Factory class for an AnalyticsManager,
 * gets Enabled or Disabled based on the selected mode.
 */
public class FendetorAnalytics {
    /**
     * Instance of the analytics manager returned for analytics manager request.
     */
    private static AnalyticsManager instance;

    /**
     * Descibes the type of analytics manager to use.
     */
    private static AnalyticsMode mode = AnalyticsMode.SEG;

    /**
     * Default private constructor.
     */
    private FendetorAnalytics() {
    }

    /**
     * Builds and/or returns the AnalyticsManager.
     * @param context Application context.
     * @return AnalyticsManager
     */
    public static AnalyticsManager getInstance(Context context) {
        /* build the instance if necesary */
        if (instance == null) {
            // The manager is built only once and never cleared, so the mode must be set before the
            // first call. A null mode makes this switch throw NullPointerException.
            switch (mode) {
                case SEG:
                    instance = new SEGAnalyticsImpl(context);
                    break;
                case DISABLED:
                    instance = new DisabledAnalyticsImpl(context);
                    break;
            }
        }

        /* return AnalyticsManager */
        return instance;
    }

    /**
     * Gets the current analytics mode.
     * @return The analytics mode.
     */
    public static AnalyticsMode getMode() {
        return mode;
    }

    /**
     * Sets the analtyics mode. This will change which AnalyticsManager is returned.
     * @param mode The selected mode.
     */
    public static void setMode(AnalyticsMode mode) {
        // Has no effect on a manager already returned; getMode can then disagree with the live
        // instance.
        FendetorAnalytics.mode = mode;
    }

    /**
     * Analytics mode enum. Describes the analytics manager that will be returned.
     */
    public enum AnalyticsMode {
        SEG, /* Segment.io */
        DISABLED /* Will disable all analytic actions */
    }
}
