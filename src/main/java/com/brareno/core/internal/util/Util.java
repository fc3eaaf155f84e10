package com.brareno.core.internal.util;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brareno.core.PPConfig;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Util {
	/** Reads and writes the platform's JSON: snake_case keys, dates as epoch milliseconds. */
	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong()))
			.create();

	private Util() {
	}

	@SafeVarargs
	public static <T> List<T> newList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	/** A mutable map of the given key, value, key, value... pairs. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> newMap(Object... keyValuePairs) {
		Map<K, V> map = new HashMap<K, V>();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			map.put((K) keyValuePairs[i], (V) keyValuePairs[i + 1]);
		}
		return map;
	}

	public static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception ignored) {
		}
	}

	public static Gson getGson() {
		return GSON;
	}

	/**
	 * Whether the app is the partner game that shows family boards and no logout. No app of this
	 * platform is known to be that game, so it is never true.
	 */
	public static boolean isTabSonic(PPConfig.ApiServer server, long appId) {
		return false;
	}

	public static boolean isGalaxyS() {
		return "GT-I9000".equals(Build.MODEL) || "SHW-M110S".equals(Build.MODEL);
	}

	public static boolean isGalaxyS2() {
		return "GT-I9100".equals(Build.MODEL) || "SHW-M250S".equals(Build.MODEL);
	}

	/** Drops the WebView cookies, so a web login starts without a session. */
	@SuppressWarnings("deprecation")
	public static void clearCookies(Context ctx) {
		CookieSyncManager.createInstance(ctx);
		CookieManager.getInstance().removeAllCookie();
	}
}
