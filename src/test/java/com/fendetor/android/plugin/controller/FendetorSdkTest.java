/*
 * Tests the static FendetorSdk calls against the local API and account provider that SdkTestBase
 * starts for each test. A test first inserts an account row with link or linkAndInitialize, then
 * passes Result handlers to the SDK. It then runs the main looper through await until each handler
 * has been called. The seeded limit is 50.0 USD with a 20.0 balance, so every expected amount
 * below is worked from those two numbers. Dialogs the SDK asks for are read back as started
 * intents through nextDialog.
 */
package com.fendetor.android.plugin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fendetor.android.plugin.R;
import com.fendetor.android.plugin.SdkTestBase;
import com.fendetor.android.plugin.Tuple;
import com.fendetor.android.plugin.Tuple3;
import com.fendetor.android.plugin.Tuple4;
import com.fendetor.android.plugin.analytics.DisabledAnalyticsImpl;
import com.fendetor.android.plugin.analytics.FendetorAnalytics;
import com.fendetor.android.plugin.analytics.SEGAnalyticsImpl;
import com.fendetor.android.plugin.http.SdkServiceImpl;
import com.fendetor.android.plugin.model.AccountContract;
import com.fendetor.android.plugin.model.NotEnabledException;
import com.fendetor.android.plugin.model.StoredSettings;
import com.fendetor.android.plugin.ui.Fendetor;

import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class FendetorSdkTest extends SdkTestBase {

    /**
     * Takes the next started intent, which must request the OK dialog, and returns its message
     * extra; that intent is consumed, so a later nextDialog sees the one after it.
     */
    private String okMessage() {
        return nextDialog(Fendetor.DIALOG_OK).getStringExtra(Fendetor.DIALOG_MESSAGE);
    }

    /**
     * Waits on the looper for the answer and returns only the amount; if the SDK answers with an
     * error, value stays null and getLeft throws.
     */
    private double balance() {
        Result<Tuple<Double, String>> balance = new Result<>();
        FendetorSdk.getBalance(balance);
        return balance.await().value.getLeft();
    }

    /**
     * The synchronous 0 means the call was accepted. The Result is returned after its handler
     * fires, so the caller can inspect either value or errorData.
     */
    private Result<Boolean> startDebit(double amount) {
        Result<Boolean> start = new Result<>();
        assertEquals(0, FendetorSdk.startDebit(amount, "USD", start));
        return start.await();
    }

    @Test
    public void isEnabledReadsTheProviderAndKeepsTheContract() {
        linkAndInitialize(1);
        assertTrue(FendetorSdk.isEnabled());
        StoredSettings saved = DeviceStorage.getInstance(app).get();
        assertEquals(EMAIL, saved.getEmailAddress());
        assertEquals(LIMIT.toString(), saved.getLimitId());
        // No log line may carry the parent's email address.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(EMAIL)));

        // With every provider row gone, the test still expects readContract to give the limit id,
        // so that id must come from the settings stored during initialize.
        app.getContentResolver().delete(AccountContract.Ids.CONTENT_URI, null, null);
        assertEquals(LIMIT, new SdkServiceImpl(app, "", KEY, SECRET).readContract().getLimitId());
        // The provider now holds only this new row, with IS_ENABLED 0.
        link(0);
        assertFalse(FendetorSdk.isEnabled());
    }

    @Test
    public void callsBeforeInitializeFailWithoutADialog() throws Exception {
        // The @Before reset does not touch this context, so clearing it makes the SDK behave as if
        // never initialized. Every call must then refuse with -1 or false, accept null handlers,
        // show no toast and never call the handler.
        setStatic(SdkBase.class, "sContext", null);
        Result<Boolean> handler = new Result<>();
        assertFalse(FendetorSdk.authenticate(EMAIL, PIN, handler));
        assertEquals(-1, FendetorSdk.startDebit(1.0, "USD", handler));
        assertEquals(-1, FendetorSdk.completeDebit(handler));
        assertEquals(-1, FendetorSdk.cancelDebit(handler));
        assertEquals(-1, FendetorSdk.getBalance(null));
        assertEquals(-1, FendetorSdk.getLimit(null));
        assertEquals(-1, FendetorSdk.getLimitDetails(null));
        assertFalse(FendetorSdk.checkForParent());
        assertFalse(FendetorSdk.isEnabled());
        FendetorSdk.showProtected(Robolectric.buildActivity(Activity.class).setup().get());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, handler.calls);
    }

    @Test
    public void balanceLimitAndDetailsComeFromTheApi() {
        linkAndInitialize(1);
        Result<Tuple<Double, String>> balance = new Result<>();
        Result<Tuple<Double, String>> limit = new Result<>();
        Result<Tuple4<Double, Double, Date, String>> details = new Result<>();
        assertEquals(0, FendetorSdk.getBalance(balance));
        assertEquals(0, FendetorSdk.getLimit(limit));
        assertEquals(0, FendetorSdk.getLimitDetails(details));
        // All three requests are already queued. Each await idles the looper, which delivers any
        // answer that has arrived, so the order of the awaits does not matter.
        details.await();
        limit.await();

        assertEquals(20.0, balance.await().value.getLeft(), 0);
        assertEquals("USD", balance.value.getRight());
        assertEquals(50.0, limit.value.getLeft(), 0);
        assertEquals(20.0, details.value.get_1(), 0);
        assertEquals(50.0, details.value.get_2(), 0);
        assertEquals(new Date(RESET), details.value.get_3());
        assertEquals("USD", details.value.get_4());
    }

    @Test
    public void disabledAccountReportsNotEnabled() {
        linkAndInitialize(0);
        Result<Tuple<Double, String>> balance = new Result<>();
        FendetorSdk.getBalance(balance);
        // There is no await here: the handler must already hold the error when getBalance returns.
        assertTrue(balance.error instanceof NotEnabledException);
    }

    @Test
    public void completedDebitLowersTheBalance() {
        linkAndInitialize(1);
        assertTrue(startDebit(5.5).value);
        // A started debit stores transaction id 1; completing or cancelling it resets the id to 0.
        assertEquals(1L, DeviceStorage.getInstance(app).get().getTransactionId());

        Result<Boolean> complete = new Result<>();
        FendetorSdk.completeDebit(complete);
        assertTrue(complete.await().value);
        assertEquals(0L, DeviceStorage.getInstance(app).get().getTransactionId());
        // 20.0 - 5.5 = 14.5.
        assertEquals(14.5, balance(), 0);
    }

    @Test
    public void cancelledDebitKeepsTheBalance() {
        linkAndInitialize(1);
        startDebit(5.5);

        Result<Boolean> cancel = new Result<>();
        FendetorSdk.cancelDebit(cancel);
        assertTrue(cancel.await().value);
        assertEquals(0L, DeviceStorage.getInstance(app).get().getTransactionId());
        assertEquals(20.0, balance(), 0);
    }

    @Test
    public void debitAboveTheBalanceShowsInsufficientFunds() {
        linkAndInitialize(1);
        Result<Boolean> start = startDebit(25.0);

        // 25.0 is above the 20.0 balance, so the API refuses with status 403 and the OK dialog
        // shows the balance formatted as 20.00 USD.
        assertEquals(403, ((Hashtable<?, ?>) start.errorData).get("statusCode"));
        assertEquals(app.getString(R.string.error_insufficientfunds, "20.00 USD"), okMessage());
        assertEquals(0L, DeviceStorage.getInstance(app).get().getTransactionId());
    }

    @Test
    public void secondCompleteOfOneDebitIsAConflict() {
        linkAndInitialize(1);
        startDebit(5.0);

        Result<Boolean> first = new Result<>();
        Result<Boolean> second = new Result<>();
        // Both completes are sent before either answer arrives. Exactly one may succeed; the other
        // gets 409 as its error data, and the balance is charged once: 20.0 - 5.0 = 15.0.
        FendetorSdk.completeDebit(first);
        FendetorSdk.completeDebit(second);
        first.await();
        second.await();

        assertEquals(1, (first.value == null ? 0 : 1) + (second.value == null ? 0 : 1));
        assertEquals(409, first.value == null ? first.errorData : second.errorData);
        assertEquals(app.getString(R.string.error_conflictintransaction), okMessage());
        assertEquals(15.0, balance(), 0);
    }

    @Test
    public void authenticateChecksThePin() {
        linkAndInitialize(1);
        Result<Boolean> right = new Result<>();
        Result<Boolean> wrong = new Result<>();
        FendetorSdk.authenticate(EMAIL, PIN, right);
        // A wrong PIN gives the value false, not an error.
        FendetorSdk.authenticate(EMAIL, "1357", wrong);
        assertTrue(right.await().value);
        assertFalse(wrong.await().value);
    }

    @Test
    public void checkForParentSuggestsTheRightDialog() {
        // No account row is linked here. With no stored email the SDK asks for the get-app dialog.
        // Once an email is stored, it asks for the uninstalled dialog, with that email as the
        // message.
        assertEquals(0, FendetorSdk.initialize(app, KEY, SECRET, 0, true));
        assertFalse(FendetorSdk.checkForParent(true));
        nextDialog(Fendetor.DIALOG_GET_APP);

        StoredSettings settings = DeviceStorage.getInstance(app).get();
        settings.setEmailAddress(EMAIL);
        DeviceStorage.getInstance(app).put(settings);
        assertFalse(FendetorSdk.checkForParent(true));
        assertEquals(EMAIL, nextDialog(Fendetor.DIALOG_UNINSTALLED).getStringExtra(Fendetor.DIALOG_MESSAGE));
    }

    @Test
    public void hasSufficientFundsNeedsMoreThanTheAmount() throws Exception {
        linkAndInitialize(1);
        // Calls SdkBaseImpl directly against the local host. 19.99 passes but 20.0 does not, so
        // the balance must be strictly greater than the amount; get_2 carries the 20.0 balance.
        SdkBaseImpl sdk = new SdkBaseImpl();
        sdk.initialize(System.getProperty("fendetor.host"), KEY, SECRET);
        Result<Tuple3<Boolean, Double, String>> below = new Result<>();
        Result<Tuple3<Boolean, Double, String>> equal = new Result<>();
        assertEquals(0, sdk.hasSufficientFunds(19.99, "USD", below));
        sdk.hasSufficientFunds(20.0, "USD", equal);
        assertTrue(below.await().value.get_1());
        assertFalse(equal.await().value.get_1());
        assertEquals(20.0, equal.value.get_2(), 0);
    }

    @Test
    public void initializeChoosesTheAnalytics() throws Exception {
        FendetorSdk.initialize(app, KEY, SECRET, 0, true);
        assertTrue(FendetorAnalytics.getInstance(app) instanceof DisabledAnalyticsImpl);
        // Clears the analytics instance kept by the first initialize, so the three-argument
        // initialize can choose again.
        setStatic(FendetorAnalytics.class, "instance", null);
        FendetorSdk.initialize(app, KEY, SECRET);
        assertTrue(FendetorAnalytics.getInstance(app) instanceof SEGAnalyticsImpl);
    }
}
