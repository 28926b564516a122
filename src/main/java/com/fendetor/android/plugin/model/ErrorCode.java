/*
 * Error kinds carried by SdkException: duplicate name, duplicate email, invalid email, invalid
 * JSON.
 */
package com.fendetor.android.plugin.model;

public enum ErrorCode {

    DUPLICATE_NAME,
    DUPLICATE_EMAIL,

    INVALID_EMAIL,
    INVALID_JSON;

}
