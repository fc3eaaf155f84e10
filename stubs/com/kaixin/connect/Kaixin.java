/*
 * Stand-in for the Kaixin Android SDK, which no repository serves; its OAuth2 sign-in service is
 * gone. Only the members the SDK calls are present. authorize completes as the SDK's login page
 * would on consent: on the UI thread, with an access token made from the scopes asked for and a
 * counter, which it also stores (clearStorage drops it).
 */
package com.kaixin.connect;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.kaixin.connect.listener.KaixinAuthListener;

import java.util.concurrent.atomic.AtomicInteger;

public class Kaixin {
	private static final String PREFS = "kaixin_sdk";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	private static final Kaixin INSTANCE = new Kaixin();
	private static final AtomicInteger SEQ = new AtomicInteger();

	private Kaixin() {
	}

	public static Kaixin getInstance() {
		return INSTANCE;
	}

	/** Drops the stored token, so the next authorize starts without an earlier session. */
	public void clearStorage(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public void authorize(final Context context, String[] permissions, final KaixinAuthListener listener) {
		final String token = "kx." + String.join("+", permissions) + "." + SEQ.incrementAndGet() + "."
				+ Long.toHexString(System.currentTimeMillis());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
						.putString(KEY_ACCESS_TOKEN, token).commit();
				Bundle values = new Bundle();
				values.putString(KEY_ACCESS_TOKEN, token);
				listener.onAuthComplete(values);
			}
		});
	}
}
