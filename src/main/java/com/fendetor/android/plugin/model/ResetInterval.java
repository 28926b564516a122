/*
 * Reset periods with one-letter codes. fromString matches the code case-insensitively, so "m"
 * gives MONTHLY. It returns null for null or any other text, including the name "MONTHLY".
 */
package com.fendetor.android.plugin.model;

public enum ResetInterval {

    WEEKLY("W"),
    MONTHLY("M");

    private final String code;

    private ResetInterval(String code) {
        this.code = code;
    }

    public static ResetInterval fromString(String text) {
        if (text != null) {
            for (final ResetInterval b : ResetInterval.values()) {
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
