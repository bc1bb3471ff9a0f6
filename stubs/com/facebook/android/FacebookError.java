/*
 * Stand-in for the Facebook SDK's FacebookError: an error the Graph answered, with its type.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private final String errorType;

	public FacebookError(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
