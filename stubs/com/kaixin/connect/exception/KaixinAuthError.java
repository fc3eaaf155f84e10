/*
 * Stand-in for the Kaixin Android SDK's sign-in error (the SDK is not served). Only the type is
 * used: the stand-in sign-in never fails.
 */
package com.kaixin.connect.exception;

public class KaixinAuthError extends Throwable {
	private static final long serialVersionUID = 1L;
}
