/*
 * Stand-in for the old Facebook Android SDK's helpers (the SDK is not served as a jar); only the
 * member the SDK calls.
 */
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public final class Util {
	private Util() {
	}

	/** Drops the WebView cookies, so the login page starts without a stored session. */
	@SuppressWarnings("deprecation")
	public static void clearCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
	}
}
