/*
 * Accepts every analytics call and does nothing with it, so callers can use the AnalyticsManager
 * interface without sending events or checking the mode. The constructor takes a context only to
 * match how SEGAnalyticsImpl is built, and keeps no state.
 */
package com.fendetor.android.plugin.analytics;

import android.content.Context;

import com.fendetor.android.plugin.model.AccountDetails;

/**
 * No-op analytics manager.
 */
public class DisabledAnalyticsImpl implements AnalyticsManager {
    /**
     * Constructor.
     * @param context The current application context.
     */
    public DisabledAnalyticsImpl(Context context) {}

    /**
     * Each override here has an empty body, so purchase order rules and null arguments have no
     * effect.
     */
    @Override
    public void cancelPurchase() {

    }

    @Override
    public void completePurchase() {

    }

    @Override
    public void identifyUser(AccountDetails details) {

    }

    @Override
    public void linkAccount(AccountDetails details) {

    }

    @Override
    public void onLoad() {

    }

    @Override
    public void rejectPurchase(boolean insufficientFunds) {

    }

    @Override
    public void showDialog(boolean clicked) {

    }

    @Override
    public void startPurchase(double amount, String currency, long transactionId) {

    }

    @Override
    public void unlink() {

    }
}
