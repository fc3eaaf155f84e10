package com.brareno.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.TestSupport;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.ScorePostResult;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPDelegateImpl;
import com.brareno.unity3d.PPFacade;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PlatformStandIn;

/** What the tests of scores, leaderboards, achievements, quests, notices, banners and storage share. */
abstract class Issue16TestSupport {
	PlatformStandIn standIn;
	PP pp;
	/** The game's own screen. */
	Activity game;
	/** Each delegate callback: its name, then its arguments. */
	final List<Object[]> calls = new CopyOnWriteArrayList<>();

	@Before
	public void start() throws Exception {
		standIn = TestSupport.startStandIn();
		pp = TestSupport.initSdk(delegate());
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.MESSAGES.clear();
	}

	@After
	public void stop() {
		standIn.stop();
	}

	/** A PPDelegateImpl that also records each callback in calls. */
	PPDelegate delegate() {
		PPDelegate target = new PPDelegateImpl();
		return (PPDelegate) Proxy.newProxyInstance(PPDelegate.class.getClassLoader(), new Class<?>[] { PPDelegate.class },
				(proxy, method, args) -> {
					List<Object> call = new ArrayList<>();
					call.add(method.getName());
					for (int i = 0; args != null && i < args.length; i++) {
						call.add(args[i]);
					}
					calls.add(call.toArray());
					try {
						return method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/** The arguments of the last delegate callback of that name, once there is one. */
	Object[] call(String name) {
		TestSupport.await(() -> last(name) != null);
		return last(name);
	}

	private Object[] last(String name) {
		Object[] found = null;
		for (Object[] c : calls) {
			found = c[0].equals(name) ? c : found;
		}
		return found;
	}

	/** Starts the SDK from Unity, as a Unity game does (from the main thread, so inline). */
	PPFacade unity() {
		PPFacade facade = new PPFacade();
		facade.initializeBrareNo(game, "obj", 101, "key-101", "secret-101", false, 1, "KOREA", "AUTO", "WARN", "CYBERPAY");
		return facade;
	}

	/** The payload of the last Unity message of that method, once there is one; removes it. */
	static JsonObject message(String method) {
		return payload(method).getAsJsonObject();
	}

	/** The same, for a message whose payload is a list. */
	static JsonArray array(String method) {
		return payload(method).getAsJsonArray();
	}

	static JsonElement payload(String method) {
		TestSupport.await(() -> UnityPlayer.MESSAGES.stream().anyMatch(m -> m.method().equals(method)));
		UnityPlayer.Message found = null;
		for (UnityPlayer.Message m : UnityPlayer.MESSAGES) {
			found = m.method().equals(method) ? m : found;
		}
		UnityPlayer.MESSAGES.remove(found);
		return JsonParser.parseString(found.message());
	}

	/** The result code of a Unity failedTo... payload. */
	static String resultCode(JsonObject failure) {
		return failure.getAsJsonObject("error").getAsJsonObject("UserInfo").get("result_code").getAsString();
	}

	/**
	 * Signs up a member on a new device (the SDK starts again there, logged in as the member), sets
	 * the member's location when given, and posts the score to board 1 through PPImpl.
	 */
	void play(String nickname, String location, long score) throws Throwable {
		TestSupport.newDevice();
		pp = TestSupport.initSdk(delegate());
		TestSupport.register(nickname + "@example.com", nickname);
		pp.setLocation(location);
		TestSupport.Result<ScorePostResult> posted = new TestSupport.Result<>();
		pp.submitScore(new ScorePostParam(1, score), posted);
		posted.get();
	}

	/** The texts a person sees in the view, in order, blank ones left out. */
	static List<String> shown(View v) {
		List<String> texts = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts.addAll(shown(((ViewGroup) v).getChildAt(i)));
		}
		return texts;
	}

	/** The rows of a list as a person reads them: each row's texts joined by spaces. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			rows.add(String.join(" ", shown(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	/** Asserts that the list comes to show these rows (its screen may still be loading). */
	static void assertRows(List<String> expected, ListView list) {
		for (long end = System.currentTimeMillis() + 15000; !rows(list).equals(expected) && System.currentTimeMillis() < end;) {
			TestSupport.settle();
		}
		assertEquals(expected, rows(list));
	}

	/** The screen the SDK opens next from the game, once it does, started as Android would. */
	Activity next() throws Exception {
		Intent[] next = new Intent[1];
		TestSupport.await(() -> next[0] != null || (next[0] = TestSupport.nextStarted(game)) != null);
		return TestSupport.show(next[0]);
	}

	/** Taps a row of a list. */
	static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Asserts that the activity comes to start the screen (for a result or not). */
	static void assertStarts(Activity from, Class<?> screen) {
		TestSupport.await(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
		assertEquals(screen.getName(), Shadows.shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}
}
