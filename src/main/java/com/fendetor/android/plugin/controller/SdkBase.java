package com.fendetor.android.plugin.controller;

import android.content.Context;

import com.fendetor.android.plugin.Tuple;
import com.fendetor.android.plugin.Tuple3;
import com.fendetor.android.plugin.Tuple4;
import com.fendetor.android.plugin.http.SdkService;
import com.fendetor.android.plugin.http.SdkServiceImpl;
import com.fendetor.android.plugin.http.SdkServiceResponseHandler;
import com.fendetor.android.plugin.model.AccountDetails;
import com.fendetor.android.plugin.model.InvalidCredentialsException;
import com.fendetor.android.plugin.model.Limit;
import com.fendetor.android.plugin.model.NotEnabledException;
import com.fendetor.android.plugin.model.NotInitializedException;
import com.fendetor.android.plugin.model.SdkException;
import com.fendetor.android.plugin.model.StoredSettings;
import com.fendetor.android.plugin.model.TxnState;
import com.fendetor.android.plugin.model.TxnStatus;

import java.util.Date;

/**
 * Base of the SDK controller. Forwards requests to the remote service and keeps the id of the
 * running transaction in device storage.
 */
public abstract class SdkBase {

    /**
     * Service implementation that performs HTTP requests.
     */
    SdkService service;

    /**
     * Static, so every SdkBase instance shares one context. initialize hands the value held at
     * that moment to the service, and the debit callbacks read it again to reach DeviceStorage.
     */
    private static Context sContext;

    /**
     * @return if {@link #initialize(String, String, String)} method has been called and service instance is not null.
     */
    private boolean isInitialized() {
        // Initialized means only that service is non-null. A credential failure in initialize
        // throws before assignment, so any service from an earlier successful call stays in place.
        return service != null;
    }

    /**
     * Tries to authenticate against the parent by submitting supplied credentials.
     *
     * @param username of the parent
     * @param pinCode of the parent
     * @param sub that handles authentication result
     * @return Always zero; errors are delivered to the handler.
     */
    public int authenticate(final String username,
                             final String pinCode,
                             final SdkResponseHandler<Boolean> sub) throws NotInitializedException {
        // A missing service is reported by throwing to the caller, not through the handler.
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        try {
            // The service result and errors reach the handler unchanged.
            service.authenticate(username, pinCode, new SdkServiceResponseHandler<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    sub.onSuccess(result);
                }

                @Override
                public void onError(Object errorData, Throwable exc) {
                    sub.onError(errorData, exc);
                }
            });
        } catch (SdkException e) {
            // A synchronous SdkException goes to the handler with a null first argument, and the
            // method still returns 0.
            sub.onError(null, e);
        }
        return 0;
    }

    /**
     * Tries to cancel previously started transaction. If the transaction is not reported as cancelled afterwards,
     * an IllegalStateException object will be delivered to provided subscriber.
     *
     * @param sub that handles result of subscription.
     * @return Zero on success or corresponding error code otherwise.
     */
    public int cancelDebit(final SdkResponseHandler<Tuple<Boolean, TxnStatus>> sub) throws NotInitializedException, InvalidCredentialsException {
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        // A disabled account is reported as a success carrying (false, null), not as an error.
        // getBalance, getLimit and getLimitDetails report NotEnabledException instead.
        final AccountDetails acctDetails = service.readContract();
        final DeviceStorage storage = DeviceStorage.getInstance(sContext);
        if (!acctDetails.getIsEnabled()) {
            sub.onSuccess(new Tuple<Boolean, TxnStatus>(false, null));
        } else {
            try {
                // The transaction id is whatever startDebit last stored. After a cancel or
                // complete has cleared it, the stored value is 0 and is sent as is.
                service.cancelDebit(acctDetails.getParentId(),
                                    acctDetails.getChildId(),
                                    acctDetails.getLimitId(),
                                    storage.get().getTransactionId(),
                        new SdkServiceResponseHandler<TxnStatus>() {
                    @Override
                    public void onSuccess(TxnStatus result) {
                        try {
                            // The contract and storage are read again when the cancel response
                            // arrives, so the inquiry uses the values current at that time.
                            final AccountDetails acctDetails = SdkBase.this.service.readContract();
                            final DeviceStorage storage = DeviceStorage.getInstance(sContext);
                            // A successful cancel response does not count as confirmation; only
                            // this follow-up inquiry decides the outcome.
                            SdkBase.this.service.debitInquiry(
                                                acctDetails.getParentId(),
                                                acctDetails.getChildId(),
                                                acctDetails.getLimitId(),
                                                storage.get().getTransactionId(),
                                    new SdkServiceResponseHandler<TxnStatus>() {
                                @Override
                                public void onSuccess(TxnStatus result) {
                                    // Only CANCELLED clears the stored id. Any other state keeps
                                    // it, so a later cancel or inquiry still targets the same
                                    // transaction.
                                    if (result.getStatus() == TxnState.CANCELLED) {
                                        DeviceStorage storage = DeviceStorage.getInstance(sContext);
                                        StoredSettings settings = storage.get();
                                        // 0 marks that no transaction is running; the settings
                                        // object must be written back with put after the change.
                                        settings.setTransactionId(0);
                                        storage.put(settings);
                                        sub.onSuccess(new Tuple<Boolean, TxnStatus>(true, result));
                                    } else {
                                        // The status is passed as the first argument so the
                                        // handler can see the state actually reported.
                                        sub.onError(result, new IllegalStateException());
                                    }
                                }

                                @Override
                                public void onError(Object errorData, Throwable exc) {
                                    sub.onError(errorData, exc);
                                }
                            });
                        } catch (SdkException e) {
                            // Errors from the inquiry arrive inside the cancel callback, after
                            // cancelDebit has already returned, so they cannot change its return
                            // value.
                            sub.onError(null, e);
                        }
                    }

                    @Override
                    public void onError(Object errorData, Throwable exc) {
                        sub.onError(errorData, exc);
                    }
                });
            } catch (SdkException e) {
                // Only a synchronous failure of the cancel request yields -1; asynchronous
                // failures leave the return value at 0.
                sub.onError(null, e);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Checks if a parent application is running on the same device.
     *
     * @return true if so, otherwise false.
     */
    public boolean checkForParent() throws NotInitializedException {
        // Defaults force to false.
        return checkForParent(false);
    }

    /**
     * Checks if a parent application is running on the same device.
     *
     * @param force passed on to the service check
     * @return true if so, otherwise false.
     */
    public boolean checkForParent(boolean force) throws NotInitializedException {
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        // force is passed through unchanged; its effect is decided by the service.
        return service.checkForParentApp(force);
    }

    /**
     * Tries to complete current transaction. If the transaction is not reported as complete afterwards,
     * an IllegalStateException object will be delivered to provided subscriber.
     *
     * @param sub that handle the result of transaction.
     * @return Zero on success or corresponding error code otherwise.
     */
    public int completeDebit(final SdkResponseHandler<Tuple<Boolean, TxnStatus>> sub) throws NotInitializedException, InvalidCredentialsException {
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        final DeviceStorage storage = DeviceStorage.getInstance(sContext);
        final AccountDetails acctDetails = service.readContract();
        // As in cancelDebit, a disabled account is a success carrying (false, null).
        if (!acctDetails.getIsEnabled()) {
            sub.onSuccess(new Tuple<Boolean, TxnStatus>(false, null));
        } else {
            try {
                // The stored id from startDebit identifies the transaction; it is 0 once a
                // previous cancel or complete has cleared it.
                service.completeDebit(acctDetails.getParentId(),
                                      acctDetails.getChildId(),
                                      acctDetails.getLimitId(),
                                      storage.get().getTransactionId(),
                        new SdkServiceResponseHandler<TxnStatus>() {
                    @Override
                    public void onSuccess(TxnStatus result) {
                        try {
                            // Storage and contract are read again inside the callback, so the
                            // inquiry uses the values current when the complete response arrives.
                            final DeviceStorage storage = DeviceStorage.getInstance(sContext);
                            final AccountDetails acctDetails =
                                                        SdkBase.this.service.readContract();
                            SdkBase.this.service.debitInquiry(
                                                acctDetails.getParentId(),
                                                acctDetails.getChildId(),
                                                acctDetails.getLimitId(),
                                                storage.get().getTransactionId(),
                                    new SdkServiceResponseHandler<TxnStatus>() {
                                @Override
                                public void onSuccess(TxnStatus result) {
                                    // Both the isComplete flag and the COMPLETE state are
                                    // required; either one alone goes to onError and keeps the
                                    // stored id.
                                    if (result.isComplete() && result.getStatus() == TxnState.COMPLETE) {
                                        DeviceStorage storage = DeviceStorage.getInstance(sContext);
                                        StoredSettings settings = storage.get();
                                        settings.setTransactionId(0);
                                        storage.put(settings);
                                        sub.onSuccess(new Tuple<Boolean, TxnStatus>(true, result));
                                    } else {
                                        // The status is passed as the first argument so the
                                        // handler can see the state actually reported.
                                        sub.onError(result, new IllegalStateException());
                                    }
                                }

                                @Override
                                public void onError(Object errorData, Throwable exc) {
                                    sub.onError(errorData, exc);
                                }
                            });
                        } catch (SdkException e) {
                            // Errors from the inquiry arrive after completeDebit has returned, so
                            // they cannot change its return value.
                            sub.onError(null, e);
                        }
                    }

                    @Override
                    public void onError(Object errorData, Throwable exc) {
                        sub.onError(errorData, exc);
                    }
                });
            } catch (SdkException e) {
                // Only a synchronous failure of the complete request yields -1.
                sub.onError(null, e);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Gets the current balance for the child's account.
     *
     * @param sub that will handle the result
     * @return Zero on success or corresponding error code otherwise.
     */
    public int getBalance(final SdkResponseHandler<Tuple<Double, String>> sub)
                                                                    throws NotInitializedException, InvalidCredentialsException {
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        AccountDetails details = service.readContract();
        // Unlike the debit methods, a disabled account is delivered as an error here.
        if (!details.getIsEnabled()) {
            sub.onError(null, new NotEnabledException());
        } else {
            try {
                service.getLimit(
                    details.getParentId(),
                    details.getChildId(),
                    details.getLimitId(),
                    new SdkServiceResponseHandler<Limit>() {
                        @Override
                        public void onSuccess(Limit result) {
                            // Balance goes in the first slot, currency code in the second.
                            sub.onSuccess(new Tuple<Double, String>(
                                    result.getBalance(), result.getCurrencyCode()));
                        }

                        @Override
                        public void onError(Object errorData, Throwable exc) {
                            sub.onError(errorData, exc);
                        }
                    });
            } catch (SdkException e) {
                sub.onError(null, e);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Getter for the context of this SDK base.
     *
     * @return context
     */
    public Context getContext() {
        return sContext;
    }

    /**
     * Gets the current limit amount for the child's account.
     *
     * @param sub that will handle the result
     * @return Zero on success or corresponding error code otherwise.
     */
    public int getLimit(final SdkResponseHandler<Tuple<Double, String>> sub)
                                                                    throws NotInitializedException, InvalidCredentialsException {
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        AccountDetails details = service.readContract();
        // A disabled account is delivered as an error, as in getBalance.
        if (!details.getIsEnabled()) {
            sub.onError(null, new NotEnabledException());
        } else {
            try {
                service.getLimit(
                        details.getParentId(),
                        details.getChildId(),
                        details.getLimitId(),
                        new SdkServiceResponseHandler<Limit>() {
                            @Override
                            public void onSuccess(Limit result) {
                                // Same Limit request as getBalance, but the first slot carries the
                                // limit amount rather than the balance.
                                sub.onSuccess(new Tuple<Double, String>(
                                        result.getAmount(), result.getCurrencyCode()));
                            }

                            @Override
                            public void onError(Object errorData, Throwable exc) {
                                sub.onError(errorData, exc);
                            }
                        });
            } catch (SdkException e) {
                sub.onError(null, e);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Gets details about current child limit.
     *
     * @param sub that will handle the result
     * @return Zero on success or corresponding error code otherwise.
     */
    public int getLimitDetails(
            final SdkResponseHandler<Tuple4<Double, Double, Date, String>> sub)
                                                                    throws NotInitializedException, InvalidCredentialsException {
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        AccountDetails details = service.readContract();
        // A disabled account is delivered as an error, as in getBalance.
        if (!details.getIsEnabled()) {
            sub.onError(null, new NotEnabledException());
        } else {
            try {
                service.getLimit(
                        details.getParentId(),
                        details.getChildId(),
                        details.getLimitId(),
                        new SdkServiceResponseHandler<Limit>() {
                            @Override
                            public void onSuccess(Limit result) {
                                // Slot order is balance, amount, reset date, currency code.
                                sub.onSuccess(
                                    new Tuple4<Double, Double, Date, String>(
                                            result.getBalance(),
                                            result.getAmount(),
                                            new Date(result.getReset()),
                                            result.getCurrencyCode()));
                            }

                            @Override
                            public void onError(Object errorData, Throwable exc) {
                                sub.onError(errorData, exc);
                            }
                        });
            } catch (SdkException e) {
                sub.onError(null, e);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Checks whether the current balance is greater than the given amount.
     *
     * @param amount amount to be deducted.
     * @param currencyCode in which amount is expressed.
     * @param sub that will handle the response.
     * @return zero if request is successfully sent to service. Otherwise error code.
     */
    public int hasSufficientFunds(final double amount,
                                    final String currencyCode,
                                    final SdkResponseHandler<Tuple3<Boolean, Double, String>> sub)
                                                                        throws NotInitializedException {
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        // rc stays -1 unless getLimit returns without throwing.
        int rc = -1;
        AccountDetails details = service.readContract();
        try {
            service.getLimit(
                details.getParentId(),
                details.getChildId(),
                details.getLimitId(),
                new SdkServiceResponseHandler<Limit>() {
                @Override
                public void onSuccess(Limit result) {
                    // The comparison is strict: an amount of 10.0 against a balance of 10.0 gives
                    // false.
                    sub.onSuccess(
                        new Tuple3<Boolean, Double, String>(
                                amount < result.getBalance(),
                                result.getBalance(),
                                result.getCurrencyCode()));
                }

                @Override
                public void onError(Object errorData, Throwable exc) {
                    sub.onError(errorData, exc);
                }
            });
            rc = 0;
        } catch (SdkException e) {
            sub.onError(null, e);
        }
        return rc;
    }

    /**
     * Initialization of SDK settings and storage. It's required that you programmatically define
     * application key and secret key for authorization, or initialization of SDK will fail.
     *
     * @param kgUrl used in all the requests.
     * @param kgApplicationKey application key of the developer.
     * @param kgSecretKey secret key used to sign HTTP requests.
     * @return zero on success or an error code if parameters are not properly set.
     */
    public int initialize(String kgUrl, String kgApplicationKey, String kgSecretKey)
                                                            throws InvalidCredentialsException {
        // A null or empty application key or secret key throws before any service is created;
        // kgUrl is not checked.
        if (kgApplicationKey == null
            || kgSecretKey == null
            || kgApplicationKey.isEmpty()
            || kgSecretKey.isEmpty()) {
            throw new InvalidCredentialsException();
        }
        // The context given to the service is the one set at this moment, so setContext has to run
        // first.
        service = new SdkServiceImpl(sContext, kgUrl, kgApplicationKey, kgSecretKey);
        service.readContract();
        return 0;
    }

    /**
     *
     * @return true if the stored account details have enabled state.
     * @throws NotInitializedException if the SDK has not been initialized.
     */
    public boolean isEnabled() throws NotInitializedException {
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        return service.readContract().getIsEnabled();
    }

    /**
     * Checks if account supervision is currently initialized and active
     *
     * @return true if so, otherwise false.
     */
    public boolean isLinked() {
        // Reads the enabled flag from the stored contract, the same value that isEnabled returns;
        // false before initialize.
        return isInitialized() && service.readContract().getIsEnabled();
    }

    /**
     * Sets the context for this SDK base which is needed for some processing.
     */
    public void setContext(Context context) {
        // Replaces the context for every SdkBase instance, because the field is static.
        sContext = context;
    }

    /**
     * Starts a new transaction for the child to make a purchase. On success the transaction id is stored
     * and the handler's onSuccess method receives information about the transaction.
     *
     * @param amount to deduct from parent account after successful transaction.
     * @param description of the transaction.
     * @param sub that will handle the result.
     * @return Zero on success or corresponding error code otherwise.
     */
    public int startDebit(final double amount, final String description,
                            final SdkResponseHandler<Tuple<Boolean, TxnStatus>> sub)
                                                                    throws NotInitializedException, InvalidCredentialsException {
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        final AccountDetails acctDetails = service.readContract();
        if (!acctDetails.getIsEnabled()) {
            sub.onSuccess(new Tuple<Boolean, TxnStatus>(false, null));
        } else {
            try {
                service.startDebit(
                    acctDetails.getParentId(),
                    acctDetails.getChildId(),
                    acctDetails.getLimitId(),
                    amount,
                    description,
                    new SdkServiceResponseHandler<TxnStatus>() {
                        @Override
                        public void onSuccess(TxnStatus result) {
                            // With a null result, no id is stored, yet the handler still receives
                            // success with a null status.
                            if (result != null) {
                                DeviceStorage storage = DeviceStorage.getInstance(sContext);
                                StoredSettings settings = storage.get();
                                // This stored id is the one that later cancelDebit and
                                // completeDebit send and that the inquiries check.
                                settings.setTransactionId(result.getTransactionId());
                                storage.put(settings);
                            }
                            sub.onSuccess(new Tuple<Boolean, TxnStatus>(true, result));
                        }

                        @Override
                        public void onError(Object errorData, Throwable exc) {
                            sub.onError(errorData, exc);
                        }
                    });
            } catch (SdkException e) {
                // Only a synchronous failure of the start request yields -1.
                sub.onError(null, e);
                return -1;
            }
        }
        return 0;
    }
}
