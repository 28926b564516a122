/*
 * Mutable settings holder for a transaction id, parent, child and limit ids, and an email address.
 * Defaults are 0 and empty strings.
 */
package com.fendetor.android.plugin.model;

public class StoredSettings {

    private long transactionId;
    private String parentId;
    private String childId;
    private String limitId;
    private String emailAddress;

    /**
     * Key names for each field; the four shared ones match the column names in
     * AccountContract.Ids.
     */
    public static final String CHILD_ID_ATTR = "child_id";
    public static final String EMAIL_ADDRESS_ATTR = "email_address";
    public static final String LIMIT_ID_ATTR = "limit_id";
    public static final String PARENT_ID_ATTR = "parent_id";
    public static final String TRANSACTION_ID_ATTR = "transaction_id";


    public StoredSettings() {

        // Initialize defaults
        transactionId = 0;
        parentId = "";
        childId = "";
        limitId = "";
        emailAddress = "";

    }

    public String getChildId() {
        return childId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getLimitId() {
        return limitId;
    }

    public String getParentId() {
        return parentId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setLimitId(String limitId) {
        this.limitId = limitId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

}
