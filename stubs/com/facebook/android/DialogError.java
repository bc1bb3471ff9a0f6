/*
 * Stand-in for the Facebook SDK's DialogError: an error of the login dialog.
 */
package com.facebook.android;

public class DialogError extends Throwable {
}
