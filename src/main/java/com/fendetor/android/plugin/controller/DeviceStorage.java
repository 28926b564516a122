package com.fendetor.android.plugin.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fendetor.android.plugin.model.StoredSettings;

import java.util.UUID;

/**
 * Manages stored settings.
 */
public class DeviceStorage {
    /**
     * Static and set only by the first getInstance, so every later read and write uses that first
     * context.
     */
    private static Context sContext;

    /**
     * Name of our storage file.
     */
    private static final String FILENAME = "itaviodata.dat";
    
    /**
     * Singleton instance of DeviceStorage.
     */
    private static DeviceStorage instance;
    
    /**
     * Cached stored settings value.
     */
    private static StoredSettings cached;

    /**
     * Default constuctor.
     */
    private DeviceStorage() {
    }

    /**
     * Constuctor with store context.
     *
     * @param context
     */
    private DeviceStorage(Context context) {
        /* set the storage location */
        sContext = context;
    }

    /**
     * Singleton instance method.
     *
     * @param context
     * @return instance of DeviceStorage
     */
    public static DeviceStorage getInstance(Context context) {
        /* if the instance isnt set, set it */
        if (instance == null) {
            // Later calls ignore their context argument.
            instance = new DeviceStorage(context);
        }

        /* return the instance */
        return instance;
    }

    /**
     * Reads the state from disk.
     *
     * @return A value.
     */
    private static StoredSettings read() {
        /* init */
        SharedPreferences data;
        StoredSettings settings;

        /* open the data file, read settings */
        data = sContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Missing keys fall back to 0 and empty strings, so a fresh install gives transaction id 0
        // and blank ids, never null fields.
        settings = new StoredSettings();

        /* set the values */
        settings.setTransactionId(data.getLong("transaction_id", 0));
        settings.setParentId(data.getString("parent_id", ""));
        settings.setChildId(data.getString("child_id", ""));
        settings.setLimitId(data.getString("limit_id", ""));
        settings.setEmailAddress(data.getString("email_address", ""));

        /* return the settings */
        return settings;
    }

    /**
     * Returns string value or blank if null.
     *
     * @param value
     * @return string
     */
    private static String safeGet(UUID value) {
        // Null becomes "" to match the empty-string default that read uses.
        return (value != null) ? value.toString() : "";
    }

    /**
     * Returns the UUID if present.
     *
     * @param name
     * @param shared
     * @return uuid
     */
    private static UUID safeGet(String name, SharedPreferences shared) {
        String value = shared.getString(name, "");
        // Missing or empty values give null; a non-empty value that is not a UUID makes
        // UUID.fromString throw IllegalArgumentException.
        return (value != null && !value.isEmpty()) ? UUID.fromString(value) : null;
    }

    /**
     * Writes the state to disk.
     *
     * @param state Settings state values.
     */
    private static void write(StoredSettings state) {
        /* init */
        SharedPreferences data;
        SharedPreferences.Editor editor;

        Log.d("FendetorSdk", "Wrote SS");

        /* get the editor for the file, open and consume state */
        data = sContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously; the cache set in put serves reads until then.
        editor = data.edit();

        /* write the state */
        editor.putLong("transaction_id", state.getTransactionId());
        editor.putString("parent_id", state.getParentId());
        editor.putString("child_id", state.getChildId());
        editor.putString("limit_id", state.getLimitId());
        editor.putString("email_address", state.getEmailAddress());

        /* apply the settings */
        editor.apply();
    }

    /**
     * Gets the stored settings.
     *
     * @return Settings state
     */
    public StoredSettings get() {
        /* get the cached state if not cached */
        if (cached == null) {
            // Disk is read only once per process; afterwards only put changes what get returns.
            cached = DeviceStorage.read();
        }

        /* return the cached state */
        return cached;
    }

    /**
     * Sets the settings state and persists to disk.
     *
     * @param state Settings state.
     */
    public void put(StoredSettings state) {
        /* write the state and cache the state */
        DeviceStorage.write(state);
        // The caller's object is cached by reference, so later changes to it show in get without
        // another put, but are not saved to disk.
        cached = state;
    }
}
