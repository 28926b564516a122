/*
 * Mutable holder of account ids, an email address and an enabled flag. The ids are stored as text
 * and parsed into UUIDs only when they are read.
 */
package com.fendetor.android.plugin.model;

import java.util.UUID;

public class AccountDetails {

    private String parentId;
    private String childId;
    private String limitId;
    private String emailAddress;
    private boolean isEnabled;

    public AccountDetails() {

        // Initialize defaults
        parentId = "";
        childId = "";
        limitId = "";
        emailAddress = "";
        isEnabled = false;

    }

    /**
     * UUID.fromString throws IllegalArgumentException on the default empty string, so each id
     * setter needs a valid UUID text before its getter is called.
     */
    public UUID getChildId() {
        return UUID.fromString(childId);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public UUID getLimitId() {
        return UUID.fromString(limitId);
    }

    public UUID getParentId() {
        return UUID.fromString(parentId);
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setLimitId(String limitId) {
        this.limitId = limitId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

}
