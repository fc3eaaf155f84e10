package com.brareno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.StatusListener;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.task.ApiTask;
import com.brareno.core.internal.model.AutologinCallback;
import com.brareno.core.internal.model.RegisterResult;
import com.brareno.core.model.Member;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.ScorePostResult;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPDelegateImpl;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPDialogEditItem;
import com.brareno.unity3d.PPFacade;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import standin.PlatformStandIn;

/**
 * What the tests share: the platform stand-in, the SDK's start (as a Java or a Unity game), waiting for
 * its work, and reading and driving its screens and dialogs as a person does.
 */
public final class TestSupport {
	/** The seeded app. */
	public static final long APP_ID = 101;
	/** The game object a Unity game started by unityGame hears on. */
	private static final String GAME_OBJECT = "Game";

	private TestSupport() {
	}

	/** Starts a fresh stand-in on a free loopback port and points the SDK at it. */
	public static PlatformStandIn startStandIn() throws Exception {
		PlatformStandIn standIn = PlatformStandIn.start(0);
		System.setProperty("brareno.api.host", standIn.getHost());
		System.setProperty("brareno.weibo.url", "http://" + standIn.getHost() + "/weibo");
		return standIn;
	}

	/** A fresh stand-in for each test (startStandIn), stopped after it; Unity's messages are cleared first. */
	public static class StandInRule extends ExternalResource {
		private PlatformStandIn standIn;

		@Override
		protected void before() throws Exception {
			standIn = startStandIn();
			UnityPlayer.MESSAGES.clear();
		}

		@Override
		protected void after() {
			// A task still running would hand its result to the next test's main looper.
			long end = System.currentTimeMillis() + 15000;
			while (!runningTasks().isEmpty() && System.currentTimeMillis() < end) {
				pause(20);
			}
			pause(50);
			standIn.stop();
		}

		/** This test's stand-in. */
		public PlatformStandIn get() {
			return standIn;
		}
	}

	public static PPConfig config() {
		return new PPConfig(APP_ID, "key-101", "secret-101", PPConfig.ApiServer.QA, PPConfig.Country.KOREA,
				new PPConfig.OptionalConfig());
	}

	/** Starts the core for the seeded app, as PPImpl.init does. */
	public static PPCore initCore(StatusListener listener) {
		PPCore.init(RuntimeEnvironment.getApplication(), config(), new Handler(Looper.getMainLooper()), listener);
		return PPCore.getInstance();
	}

	/** Starts the SDK for the seeded app, as a game does. */
	public static PP initSdk(PPDelegate delegate) {
		return PPImpl.init(config(), delegate, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
	}

	/**
	 * A PPDelegateImpl that also records each callback as "name [args]" (args as
	 * Arrays.toString gives them) in calls.
	 */
	public static PPDelegate recordingDelegate(List<String> calls) {
		return recordingDelegate((name, args) -> calls.add(name + " " + Arrays.toString(args)));
	}

	/** A PPDelegateImpl that also hands each callback to record: its name and its arguments (null for none). */
	public static PPDelegate recordingDelegate(BiConsumer<String, Object[]> record) {
		PPDelegate target = new PPDelegateImpl();
		return (PPDelegate) Proxy.newProxyInstance(PPDelegate.class.getClassLoader(), new Class<?>[] { PPDelegate.class },
				(proxy, method, args) -> {
					record.accept(method.getName(), args);
					try {
						return method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/** Registers a member from this device (password "secret1") and waits until it is logged in. */
	public static Member register(String email, String nickname) throws Throwable {
		Result<RegisterResult> r = new Result<>();
		PPCore.getInstance().register(r, email, nickname, "secret1");
		r.get();
		return PPCore.getInstance().getLoginMember();
	}

	/** Logs the member in from this device (password "secret1") and waits for it. */
	public static void login(String email) throws Throwable {
		Result<Member> r = new Result<>();
		PPCore.getInstance().login(r, email, "secret1", false);
		r.get();
	}

	/** Logs the member out and waits for the answer. */
	public static boolean logout() throws Throwable {
		Result<Boolean> r = new Result<>();
		PPCore.getInstance().logout(r);
		return r.get();
	}

	/** How the core's auto-login ended: the callback's name and its arguments. */
	public static List<Object> autoLogin(PPCore core) {
		List<Object> out = new ArrayList<Object>();
		core.autoLogin(new AutologinCallback() {
			public void onLoginSuccess(Member m) {
				out.addAll(Arrays.asList("success", m));
			}

			public void onAdultAuthRequired(Member m) {
				out.addAll(Arrays.asList("adult", m));
			}

			public void onMemberMergeNeeded(String msg, String mergeYn, String nickname) {
				out.addAll(Arrays.asList("merge", msg, mergeYn, nickname));
			}

			public void onPasswdNeeded(String email, String nickname, String profileImageUrl) {
				out.addAll(Arrays.asList("passwd", email, nickname, profileImageUrl));
			}

			public void onFail(Throwable e) {
				out.addAll(Arrays.asList("fail", e));
			}
		});
		await(() -> !out.isEmpty());
		return out;
	}

	/** A Google Play receipt of the order tid for the store product, as the stand-in reads it. */
	public static String receipt(String tid, String storeId) {
		return "{\"orderId\":\"GPA." + tid + "\",\"productId\":\"" + storeId + "\",\"purchaseState\":0,"
				+ "\"developerPayload\":\"" + tid + "\"}";
	}

	/** A Unity game on the activity, started for the app (its key and secret as seeded). */
	public static PPFacade unityGame(Activity game, int appId) {
		PPFacade facade = new PPFacade();
		assertTrue(facade.initializeBrareNo(game, GAME_OBJECT, appId, "key-" + appId, "secret-" + appId, false, 1, "KOREA",
				"AUTO", "WARN", "CYBERPAY"));
		return facade;
	}

	/** The Unity messages sent so far, each as "method message". */
	public static List<String> unityMessages() {
		List<String> list = new ArrayList<>();
		for (UnityPlayer.Message m : UnityPlayer.MESSAGES) {
			list.add(m.method() + " " + m.message());
		}
		return list;
	}

	/** The last Unity message, as "method message" ("" if none). */
	public static String lastUnity() {
		List<String> list = unityMessages();
		return list.isEmpty() ? "" : list.get(list.size() - 1);
	}

	/** Waits until the game has heard the method. */
	public static void awaitUnity(String method) {
		await(() -> lastUnityMessage(method) != null);
	}

	/** The payload of the last Unity message of that method, once there is one; removes it. */
	public static JsonElement unityPayload(String method) {
		awaitUnity(method);
		UnityPlayer.Message found = lastUnityMessage(method);
		UnityPlayer.MESSAGES.remove(found);
		return JsonParser.parseString(found.message());
	}

	private static UnityPlayer.Message lastUnityMessage(String method) {
		UnityPlayer.Message found = null;
		for (UnityPlayer.Message m : UnityPlayer.MESSAGES) {
			found = m.gameObject().equals(GAME_OBJECT) && m.method().equals(method) ? m : found;
		}
		return found;
	}

	/** The result code of a Unity failedTo... payload. */
	public static String resultCode(JsonObject failure) {
		return failure.getAsJsonObject("error").getAsJsonObject("UserInfo").get("result_code").getAsString();
	}

	/** Makes this a device the server has not seen: no device id, no stored session. Init again after. */
	public static void newDevice() {
		Context app = RuntimeEnvironment.getApplication();
		app.deleteFile("brareno.uuid");
		app.getSharedPreferences("brareno", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** Types the text into the screen's edit item. */
	public static void type(Activity screen, int field, String text) {
		((PPDialogEditItem) screen.findViewById(field)).getEdit().setText(text);
	}

	/** The message of the confirm dialog shown last ("" if none). */
	public static String shownMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog == null ? null : dialog.findViewById(UIHelper.CONFIRM_DIAG_MSG_ID);
		return view == null ? "" : view.getText().toString().trim();
	}

	/** Presses OK on the dialog shown last. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of every visible text view under v (blank ones too), in order. */
	public static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (v instanceof TextView) {
			texts.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return texts;
	}

	/** The first view of the type under v (v itself included), depth first; null if none. */
	public static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view (a button) in the list's row, as the adapter draws the row now. */
	public static View button(Activity a, int list, int row, int button) {
		AdapterView<?> v = a.findViewById(list);
		return v.getAdapter().getView(row, null, (ViewGroup) v).findViewById(button);
	}

	/** Taps a row of a list. */
	public static void tap(AdapterView<?> list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** The next screen an activity, or the SDK through the application, started; null if none. */
	public static Intent nextStarted(Activity from) {
		Intent next = from == null ? null : shadowOf(from).getNextStartedActivity();
		return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next screen the activity starts, the main looper's clock run on for it up to 10 s; null if none. */
	public static Intent startedLater(Activity from) {
		Intent started = null;
		for (int i = 0; i < 20 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			started = shadowOf(from).getNextStartedActivity();
		}
		return started;
	}

	/** The screen a started, which must be that screen, with its extras. */
	public static Intent started(Activity a, Class<?> screen) {
		Intent next = nextStarted(a);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Asserts that the activity comes to start the screen (for a result or not); its intent. */
	public static Intent assertStarts(Activity from, Class<?> screen) {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return started(from, screen);
	}

	/** Hands the screen's result back to the activity that started it. */
	public static void answer(Activity from, Activity screen) {
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Starts the screen the intent names, as Android would, and lets it load. */
	public static Activity show(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Lets background work and the main looper run for a moment. */
	public static void settle() {
		// Quiet: no API task runs and the main looper has nothing due, several times in a row.
		long end = System.currentTimeMillis() + 10000;
		for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			pause(20);
			quiet = runningTasks().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The names of the API tasks that run now. */
	private static Set<?> runningTasks() {
		try {
			Field running = ApiTask.class.getDeclaredField("RUNNING");
			running.setAccessible(true);
			Set<?> names = (Set<?>) running.get(null);
			synchronized (names) {
				return new HashSet<Object>(names);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds (at most 15 s). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			pause(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A login or merge controller and the dialogs it opens, one after another. */
	public static class Flow {
		public final Activity controller;
		private Intent asked;

		public Flow(Intent start, Class<? extends Activity> type) {
			assertEquals(type.getName(), start.getComponent().getClassName());
			controller = Robolectric.buildActivity(type, start).setup().get();
		}

		/** The dialog the controller opened last, started. */
		public <T extends Activity> T open(Class<T> type) {
			return Robolectric.buildActivity(type, ask(type)).setup().get();
		}

		/** Waits for the dialog to close and hands its result to the controller. */
		public void answer(Activity dialog) {
			await(dialog::isFinishing);
			shadowOf(controller).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		}

		/** Answers the controller's last dialog without showing it. */
		public void answer(Class<? extends Activity> type, int resultCode) {
			shadowOf(controller).receiveResult(ask(type), resultCode, null);
		}

		/** The intent of the dialog the controller opened last, which must be of the type. */
		private Intent ask(Class<? extends Activity> type) {
			asked = shadowOf(controller).getNextStartedActivityForResult().intent;
			assertEquals(type.getName(), asked.getComponent().getClassName());
			return asked;
		}
	}

	/** A callback whose result a test waits for: get() gives it, or throws the error. */
	public static class Result<T> extends ApiCallbackAdapter<T> {
		private volatile boolean done;
		private T value;
		private Throwable error;

		@Override
		public void onSuccess(T result) {
			value = result;
			done = true;
		}

		@Override
		public void onError(Throwable e) {
			error = e;
			done = true;
		}

		public T get() throws Throwable {
			await(() -> done);
			if (error != null) {
				throw error;
			}
			return value;
		}

		/** The error the call ended in (fails when it succeeded). */
		public Throwable error() {
			await(() -> done);
			assertTrue("succeeded: " + value, error != null);
			return error;
		}
	}

	/** The payload of the last Unity message of that method, once there is one; removes it. */
	public static JsonObject message(String method) {
		return unityPayload(method).getAsJsonObject();
	}

	/** The same, for a message whose payload is a list. */
	public static JsonArray array(String method) {
		return unityPayload(method).getAsJsonArray();
	}

	/** The texts a person sees in the view, in order, blank ones left out. */
	public static List<String> shown(View v) {
		List<String> texts = texts(v);
		texts.removeIf(String::isEmpty);
		return texts;
	}

	/** The rows of a list as a person reads them: each row's texts joined by spaces. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			rows.add(String.join(" ", shown(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	/** Asserts that the list comes to show these rows (its screen may still be loading). */
	public static void assertRows(List<String> expected, ListView list) {
		for (long end = System.currentTimeMillis() + 15000; !rows(list).equals(expected) && System.currentTimeMillis() < end;) {
			settle();
		}
		assertEquals(expected, rows(list));
	}

	/**
	 * A Java game on the seeded app, for the tests of scores, leaderboards, achievements, quests,
	 * notices, banners and storage: its screen, its SDK, and each callback its delegate hears.
	 */
	public abstract static class RecordingGame {
		@Rule
		public final StandInRule standIn = new StandInRule();
		protected PP pp;
		/** The game's own screen. */
		protected Activity game;
		/** Each delegate callback: its name, then its arguments. */
		protected final List<Object[]> calls = new CopyOnWriteArrayList<>();

		@Before
		public void start() {
			pp = initSdk(delegate());
			game = Robolectric.buildActivity(Activity.class).setup().get();
		}

		/** A PPDelegateImpl that also records each callback in calls. */
		protected PPDelegate delegate() {
			return recordingDelegate((name, args) -> {
				List<Object> call = new ArrayList<>();
				call.add(name);
				for (int i = 0; args != null && i < args.length; i++) {
					call.add(args[i]);
				}
				calls.add(call.toArray());
			});
		}

		/** The arguments of the last delegate callback of that name, once there is one. */
		protected Object[] call(String name) {
			await(() -> last(name) != null);
			return last(name);
		}

		private Object[] last(String name) {
			Object[] found = null;
			for (Object[] c : calls) {
				found = c[0].equals(name) ? c : found;
			}
			return found;
		}

		/**
		 * Signs up a member on a new device (the SDK starts again there, logged in as the member), sets
		 * the member's location when given, and posts the score to board 1 through PPImpl.
		 */
		protected void play(String nickname, String location, long score) throws Throwable {
			newDevice();
			pp = initSdk(delegate());
			register(nickname + "@example.com", nickname);
			pp.setLocation(location);
			Result<ScorePostResult> posted = new Result<>();
			pp.submitScore(new ScorePostParam(1, score), posted);
			posted.get();
		}

		/** The screen the SDK opens next from the game, once it does, started as Android would. */
		protected Activity next() throws Exception {
			Intent[] next = new Intent[1];
			await(() -> next[0] != null || (next[0] = nextStarted(game)) != null);
			return show(next[0]);
		}
	}
}
