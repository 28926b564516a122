/*
 * Mutable snapshot of one transaction: id, completion flag, state, amount and currency code.
 */
package com.fendetor.android.plugin.model;

public class TxnStatus {

    private long transactionId;
    /**
     * Set separately from status; nothing here keeps the two consistent, so setting COMPLETE
     * leaves this flag unchanged.
     */
    private boolean complete;
    private TxnState status;
    private double amount;
    private String currencyCode;

    public double getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public TxnState getStatus() {
        return status;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setStatus(TxnState status) {
        this.status = status;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

}
