/*
 * Keeps login-flow data in static fields so one dialog can save a member's first-run info and a
 * merged app list for a later dialog to read. Values are shared process-wide and persist until
 * clearData() sets both to null. The JSON overload parses with Gson and hands the list to the list
 * overload.
 */
package com.brareno.ui.dialog.login;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.util.Util;

import java.util.ArrayList;

/**
 * Not a real data store; just a simple way to pass data between two different dialogs.
 * Saved data is kept until clearData() is called.
 */
public class LoginControllerDataStore {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private LoginControllerDataStore() {
	}

	private static ArrayList<App> apps = null;
	private static FirstRunMemberInfo firstRunInfo = null;

	public static void clearData() {
		apps = null;
		firstRunInfo = null;
	}

	public static FirstRunMemberInfo getFirstRunInfo() {
		return firstRunInfo;
	}

	public static ArrayList<App> getMergedApps() {
		return apps;
	}

	public static void saveFirstRunInfo(String email, String nickname, String url) {
		firstRunInfo = new FirstRunMemberInfo(email, nickname, url);
	}

	public static void saveMergedApps(String appsJson) {
		// Null JSON, or JSON that fails to parse (the failure is only logged), leaves the
		// previously saved list unchanged.
		if (appsJson != null) {
			try {
				// The TypeToken keeps the generic type, so Gson builds App elements instead of
				// generic maps.
				saveMergedApps((ArrayList<App>) Util.getGson().fromJson(appsJson, new TypeToken<ArrayList<App>>() {
				}.getType()));
			} catch (Throwable t) {
				Log.w("pplus", "parse json string of player's app failed", t);
			}
		}
	}

	public static void saveMergedApps(ArrayList<App> apps) {
		LoginControllerDataStore.apps = apps;
	}
}
