package com.brareno.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brareno.TestSupport;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.ScorePostResult;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.unity3d.PPFacade;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the tests of scores, leaderboards, achievements, quests, notices, banners and storage share. */
abstract class Issue16TestSupport {
	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	PP pp;
	/** The game's own screen. */
	Activity game;
	/** Each delegate callback: its name, then its arguments. */
	final List<Object[]> calls = new CopyOnWriteArrayList<>();

	@Before
	public void start() {
		pp = TestSupport.initSdk(delegate());
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A PPDelegateImpl that also records each callback in calls. */
	PPDelegate delegate() {
		return TestSupport.recordingDelegate((name, args) -> {
			List<Object> call = new ArrayList<>();
			call.add(name);
			for (int i = 0; args != null && i < args.length; i++) {
				call.add(args[i]);
			}
			calls.add(call.toArray());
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
		return TestSupport.unityGame(game, 101);
	}

	/** The payload of the last Unity message of that method, once there is one; removes it. */
	static JsonObject message(String method) {
		return TestSupport.unityPayload(method).getAsJsonObject();
	}

	/** The same, for a message whose payload is a list. */
	static JsonArray array(String method) {
		return TestSupport.unityPayload(method).getAsJsonArray();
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
		List<String> texts = TestSupport.texts(v);
		texts.removeIf(String::isEmpty);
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
}
