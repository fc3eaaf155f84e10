/*
 * Stand-in for the old Facebook Android SDK's error of its login dialog (the SDK is not served as a
 * jar). Only the type is used: the stand-in dialog never fails.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
