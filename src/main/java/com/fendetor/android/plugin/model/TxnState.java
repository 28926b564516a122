/*
 * Transaction states whose codes equal their names. fromString matches case-insensitively, so
 * "complete" gives COMPLETE, and it returns null for null or unknown text.
 */
package com.fendetor.android.plugin.model;

public enum TxnState {

    IN_PROGRESS("IN_PROGRESS"),
    COMPLETE("COMPLETE"),
    CANCELLED("CANCELLED"),
    EXPIRED("EXPIRED");

    private final String code;

    private TxnState(String code) {
        this.code = code;
    }

    public static TxnState fromString(String text) {
        if (text != null) {
            for (final TxnState b : TxnState.values()) {
                if (text.equalsIgnoreCase(b.getCode())) {
                    return b;
                }
            }
        }
        return null;
    }

    public String getCode() {
        return this.code;
    }

}
