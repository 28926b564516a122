/*
 * Sends the plugin's account, dialog and purchase events to Segment. The constructor builds one
 * Segment client and registers it as the singleton that every later Analytics.with(context) call
 * uses. startPurchase stores the amount, currency and order id, and then cancelPurchase,
 * completePurchase or rejectPurchase reports that same order and clears it. These methods
 * therefore expect startPurchase to run first and exactly one of the three closing methods after
 * it.
 */
package com.fendetor.android.plugin.analytics;

import android.content.Context;

import com.fendetor.android.plugin.Tuple3;
import com.fendetor.android.plugin.model.AccountDetails;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

/**
 * Segment IO implementation of analytics interface.
 */
public class SEGAnalyticsImpl implements AnalyticsManager {
    /**
     * Contains the Segment.io write key.
     */
    public static final String SEGMENT_IO_WRTIE_KEY = "YOUR_SEGMENT_WRITE_KEY";

    /**
     * The Segment.io object.
     */
    private static Analytics analytics;

    /**
     * Singleton instance of analytics.
     */
    private static AnalyticsManager instance;

    /**
     * Inflight purchase order.
     */
    private Tuple3<Double, String, Long> inflightPurchase;

    /**
     * Application context.
     */
    public Context context;

    /**
     * Constructor, formats analytics and begins tracking.
     * @param context Application context.
     */
    public SEGAnalyticsImpl(Context context) {
        this.context = context;
        // Application lifecycle events are tracked automatically from this point, without calls
        // from the plugin.
        analytics = new Analytics.Builder(context, SEGMENT_IO_WRTIE_KEY).trackApplicationLifecycleEvents().build();
        Analytics.setSingletonInstance(analytics);
    }

    @Override
    public void cancelPurchase() {
        Analytics.with(context).track(
                "Order Cancelled",
                new Properties().putCurrency(inflightPurchase.get_2())
                        .putPrice(inflightPurchase.get_1())
                        .putOrderId(inflightPurchase.get_3().toString()));
        // The order is cleared so that the next purchase flow has to start again with
        // startPurchase.
        inflightPurchase = null;
    }

    @Override
    public void completePurchase() {
        Analytics.with(context).track(
                "Order Completed",
                new Properties().putCurrency(inflightPurchase.get_2())
                        .putPrice(inflightPurchase.get_1())
                        .putOrderId(inflightPurchase.get_3().toString()));
        inflightPurchase = null;
    }

    @Override
    public void identifyUser(AccountDetails details) {
        /* as long as its not attached, track identify */
        if (!details.getIsEnabled()) {
            // The identity joins the three ids with colons, so parent "p", child "c" and limit "l"
            // give "p:c:l".
            String id = details.getParentId().toString()
                    + ":" + details.getChildId().toString()
                    + ":" + details.getLimitId().toString();
            // Alias runs before identify, so Segment links the device's earlier anonymous id to
            // the new one.
            Analytics.with(context).alias(id);
            Analytics.with(context).identify(
                    id,
                    new Traits().putEmail(details.getEmailAddress())
                            .putValue("game", context.getPackageName()),
                    null);
            // Grouping by package name puts users of the same game together.
            Analytics.with(context).group(context.getPackageName());
        }
    }

    @Override
    public void linkAccount(AccountDetails details) {
        // This reuses identifyUser, so identification is skipped when the details are enabled, but
        // "Linked" is still tracked.
        this.identifyUser(details);
        Analytics.with(this.context).track("Linked");
    }

    @Override
    public void onLoad() {
        Analytics.with(context).group(context.getPackageName());
    }

    @Override
    public void rejectPurchase(boolean insufficientFunds) {
        // The rejection event sends the amount both as price and as value, plus the insufficient
        // funds flag.
        Analytics.with(context).track(
                "PurchaseRejected",
                new Properties().putCurrency(inflightPurchase.get_2())
                        .putPrice(inflightPurchase.get_1())
                        .putOrderId(inflightPurchase.get_3().toString())
                        .putValue(inflightPurchase.get_1())
                        .putValue("insf", insufficientFunds));
        inflightPurchase = null;
    }

    @Override
    public void showDialog(boolean clicked) {
        Analytics.with(context).track(
                "DialogShown",
                new Properties().putValue("clicked", clicked));
    }

    @Override
    public void startPurchase(double amount, String currency, long transactionId) {
        // An order id of 42 is sent as the string "42" here and in every closing event.
        inflightPurchase = new Tuple3<Double, String, Long>(amount, currency, transactionId);
        Analytics.with(context).track(
                "Checkout Started",
                new Properties().putCurrency(inflightPurchase.get_2())
                        .putPrice(inflightPurchase.get_1())
                        .putOrderId(inflightPurchase.get_3().toString()));
    }

    @Override
    public void unlink() {
        Analytics.with(this.context).track("Unlinked");
        // Reset clears the stored identity, so it runs after "Unlinked" to keep that event tied to
        // the user.
        Analytics.with(context).reset();
    }
}
