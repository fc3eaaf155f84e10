/*
 * Stand-in for the old Facebook Android SDK's error reported by the Facebook server (the SDK is not
 * served as a jar). Only the type is used: the stand-in sign-in never fails.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
