package com.fendetor.android.plugin.analytics;

import com.fendetor.android.plugin.model.AccountDetails;

/**
 * Defines the various analytic events.
 */
public interface AnalyticsManager {

    /**
     * Cancels a purchase flow.
     */
    void cancelPurchase();

    /**
     * Signals that the in-flight purchase was completed successfully.
     */
    void completePurchase();

    /**
     * Indicates the user is now known.
     * @param details Account details.
     */
    void identifyUser(AccountDetails details);

    /**
     * Indicates the account was linked.
     * @param details Account details.
     */
    void linkAccount(AccountDetails details);

    /**
     * Signals that the plugin was loaded.
     */
    void onLoad();

    /**
     * Indicates a purchase was rejected.
     * @param insufficientFunds Whether the purchase was rejected because of lack of funds.
     */
    void rejectPurchase(boolean insufficientFunds);

    /**
     * Indicates the activation dialog was shown.
     * @param clicked Whether the dialog was acted upon.
     */
    void showDialog(boolean clicked);

    /**
     * Signals the beginning of a purchase flow.
     * @param amount The purchase amount.
     * @param currency The purchase currency.
     * @param transactionId The orderID/transactionID.
     */
    void startPurchase(double amount, String currency, long transactionId);

    /**
     * Signals that the account was unlinked.
     */
    void unlink();
}
