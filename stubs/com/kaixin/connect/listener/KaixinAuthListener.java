/*
 * Stand-in for the Kaixin Android SDK's sign-in listener (the SDK is not served), in the version
 * the SDK is written against: the four outcomes of the login page plus onCancel.
 */
package com.kaixin.connect.listener;

import android.os.Bundle;

import com.kaixin.connect.exception.KaixinAuthError;

public interface KaixinAuthListener {
	public void onAuthComplete(Bundle values);

	public void onAuthError(KaixinAuthError e);

	public void onAuthCancel(Bundle values);

	public void onAuthCancelLogin();

	public void onCancel();
}
