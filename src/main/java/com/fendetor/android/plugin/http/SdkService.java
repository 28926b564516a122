package com.fendetor.android.plugin.http;

import com.fendetor.android.plugin.model.AccountDetails;
import com.fendetor.android.plugin.model.Limit;
import com.fendetor.android.plugin.model.SdkException;
import com.fendetor.android.plugin.model.TxnStatus;

import java.util.UUID;

/**
 * Interface describing the service that talks to the remote API. Service knows how to authenticate a user and
 * how to debit an account.
 */
public interface SdkService {

    /**
     * Reads account details. Details include parentId, childId, limitId, etc.
     *
     * @return account details.
     */
     AccountDetails readContract();

    /**
     * Tries to authenticate against the parent by submitting supplied credentials.
     *
     * @param username of the parent
     * @param pinCode of the parent
     * @param handler that handles authentication result
     */
    void authenticate(String username, String pinCode, SdkServiceResponseHandler<Boolean> handler) throws SdkException;

    /**
     * Tries to cancel previously started transaction.
     */
    void cancelDebit(UUID parentId, UUID childId, UUID limitId, long transactionId, SdkServiceResponseHandler<TxnStatus> handler) throws SdkException;

    /**
     * Checks if parent application is running on this same device. 
     *
     * @return true if so, otherwise false.
     */
    boolean checkForParentApp(boolean force);

    /**
     * Tries to complete current transaction.
     */
    void completeDebit(UUID parentId, UUID childId, UUID limitId, long transactionId, SdkServiceResponseHandler<TxnStatus> handler) throws SdkException;

    /**
     * Gets the current status of the transaction.
     */
    void debitInquiry(UUID parentId, UUID childId, UUID limitId, long transactionId, SdkServiceResponseHandler<TxnStatus> handler) throws SdkException;

    /**
     * Gets the current limit object.
     */
    void getLimit(UUID parentId, UUID childId, UUID limitId, SdkServiceResponseHandler<Limit> handler) throws SdkException;

    /**
     * Starts a new transaction for the child to make a purchase. The handler receives information
     * about the transaction.
     */
    void startDebit(UUID parentId, UUID childId, UUID limitId, double amount, String description, SdkServiceResponseHandler<TxnStatus> handler) throws SdkException;
}
