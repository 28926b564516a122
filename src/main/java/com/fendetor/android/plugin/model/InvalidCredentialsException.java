/*
 * Checked exception with no fields or constructors of its own; its type alone carries meaning.
 */
package com.fendetor.android.plugin.model;

public class InvalidCredentialsException extends Exception {

}
