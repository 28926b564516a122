package com.fendetor.android.plugin;

/**
 * Holds the LOG tag for the plugin.
 *
 */
public class LogTag {
    /**
     * Shared tag for android.util.Log output, so plugin messages can be filtered.
     */
    public static final String TAG = "FendetorSDK";
}
