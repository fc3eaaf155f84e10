/*
 * Stand-in for the old (1.x/2.x) Facebook Android SDK, which no repository serves as a jar; its
 * sign-in service can't be reached from here. Only the members the SDK calls are present.
 * authorize completes as the SDK's login dialog would on consent: on the UI thread, with an access
 * token made from the app id, the permissions asked for and a counter.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

public class Facebook {
	/** Asks for the web login dialog instead of single sign-on through the Facebook app. */
	public static final int FORCE_DIALOG_AUTH = -1;

	/** Lifetime of an issued token, in seconds. */
	private static final String EXPIRES_IN = "3600";

	private static final AtomicInteger SEQ = new AtomicInteger();

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode,
			final DialogListener listener) {
		final String token = appId + "." + String.join("+", permissions) + "." + SEQ.incrementAndGet()
				+ "." + Long.toHexString(System.currentTimeMillis());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString("access_token", token);
				values.putString("expires_in", EXPIRES_IN);
				listener.onComplete(values);
			}
		});
	}
}
