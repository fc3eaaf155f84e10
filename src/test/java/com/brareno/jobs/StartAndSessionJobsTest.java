/*
 * Drives the SDK end to end through its public starts: PPFacade for a Unity game, and PP for a
 * native caller. The server comes from the StandInRule field. Each test begins with start(), which
 * calls TestSupport.newDevice() and builds a plain host Activity that later starts the SDK's
 * screens. Results are read from three places: the calls list a recording delegate fills, the
 * UnityPlayer.MESSAGES queue read through the TestSupport helpers, and the activities
 * Robolectric's shadows record as started. Some tests stop the server or hold its state lock so
 * that the failure paths and the overlapping auto logins run.
 */
package com.brareno.jobs;

import static com.brareno.TestSupport.awaitUnity;
import static com.brareno.TestSupport.lastUnity;
import static com.brareno.TestSupport.shownMessage;
import static com.brareno.TestSupport.type;
import static com.brareno.TestSupport.unityGame;
import static com.brareno.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brareno.TestSupport;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.ui.AutoLoginResultHandler;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.model.FriendRequestResult;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.activity.PPError;
import com.brareno.ui.activity.PPMemberSetting;
import com.brareno.ui.dialog.login.MemberMergeController;
import com.brareno.ui.dialog.login.LoginController;
import com.brareno.ui.dialog.login.LoginControllerDataStore;
import com.brareno.ui.dialog.login.MembershipProcessController;
import com.brareno.ui.dialog.login.PPFirstrunCheckPasswd;
import com.brareno.ui.internal.ExtendedToastQueueHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPTabWidget;
import com.brareno.unity3d.PPFacade;
import com.nwi.london2012p.R;
import com.unity3d.player.UnityPlayer;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTabHost;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ApiError;

/**
 * Start, options, device reset, auto login, logout, the dashboard and its error screen from their
 * public starts, against the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSessionJobsTest {
	/**
	 * The running server is reached through standIn.get(). Its route, stop and state members let a
	 * test rewrite an endpoint, cut the server off or hold requests back.
	 */
	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	/**
	 * A CopyOnWriteArrayList, because the await helpers read this list from the test thread while
	 * delegate callbacks append to it.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private Activity game;

	@Before
	public void start() {
		TestSupport.newDevice();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void aUnityGameStartsTheSdkAndHearsItsLogin() {
		PPFacade facade = unityGame(game, 101);
		// A second start with another object name and app id returns false. The check on appId
		// further down shows that the first start's 101 is still the configuration in use.
		assertFalse(facade.initializeBrareNo(game, "Other", 999, "k", "s", true, 2, "CHINA", "AUTO", "WARN", "CYBERPAY"));
		facade.autoLogin();
		// awaitUnity waits until a Unity message with this method name has arrived, so the reads
		// below see the finished login.
		awaitUnity("didAutoLogIn");

		Member guest = PPImpl.getInstance().getMemberInfo();
		assertEquals("Game", UnityPlayer.MESSAGES.get(0).gameObject());
		assertEquals("didAutoLogIn", UnityPlayer.MESSAGES.get(0).method());
		// Both sides are parsed before comparing, so key order and quoting don't matter. Gson's
		// parseString is lenient, which lets the expected text use single quotes. The nickname
		// comes from the guest member that the auto login just created.
		assertEquals(JsonParser.parseString("{'nickname':'" + guest.getNickname() + "','adult':'N','extraInfo':null}"),
				JsonParser.parseString(UnityPlayer.MESSAGES.get(0).message()));
		assertEquals(101, PPCore.getInstance().getConfig().appId);
	}

	@Test
	public void wrongStartsAreRefused() throws Exception {
		// Setting the private static instance to null by reflection puts PPImpl back in its
		// unstarted state, where getInstance() must throw IllegalStateException.
		Field instance = PPImpl.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		try {
			PPImpl.getInstance();
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			// These are the same arguments that succeed elsewhere, except for the lowercase
			// "auto". The test shows that this value is refused with IllegalArgumentException.
			new PPFacade().initializeBrareNo(game, "Game", 101, "key-101", "secret-101", false, 1, "KOREA", "auto", "WARN",
					"CYBERPAY");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aResetDeviceForgetsTheLoginAndTheDevice() throws Throwable {
		PPFacade facade = unityGame(game, 101);
		// The registered member's id is kept so the test can prove that the login after the reset
		// belongs to someone else.
		long id = TestSupport.register("ann@example.com", "ann").getMemberId();

		facade.resetDevice();
		awaitUnity("didResetDevice");
		// lastUnity joins the method and the message with a space, so "didResetDevice true" is a
		// reset that reported true.
		assertEquals("didResetDevice true", lastUnity());

		PP pp = TestSupport.initSdk(TestSupport.recordingDelegate(calls));
		assertFalse(pp.isLogin());
		pp.autoLogin();
		TestSupport.await(pp::isLogin);
		// After the reset, autoLogin creates a new anonymous member (anonymous flag Y) with a
		// different id instead of restoring ann.
		assertNotEquals(id, pp.getMemberInfo().getMemberId());
		assertEquals("Y", pp.getMemberInfo().getAnonymousYn().name());
	}

	@Test
	public void aResetWithoutTheServerFails() {
		PP pp = TestSupport.initSdk(TestSupport.recordingDelegate(calls));
		// Stopping the server before unregisterDevice makes the request fail. The failure comes
		// back only as a delegate call whose recorded name starts with onUnregisterDeviceFail.
		standIn.get().stop();
		pp.unregisterDevice(null);
		TestSupport.await(() -> calls.stream().anyMatch(c -> c.startsWith("onUnregisterDeviceFail")));
	}

	/** An AutoLoginResultHandler that records the name of each call. */
	private static AutoLoginResultHandler handler(List<String> outcomes) {
		// The proxy stands in for every AutoLoginResultHandler method: each call, whatever its
		// arguments, appends the invoked method's name to outcomes.
		return (AutoLoginResultHandler) Proxy.newProxyInstance(AutoLoginResultHandler.class.getClassLoader(),
				new Class<?>[] { AutoLoginResultHandler.class }, (proxy, method, args) -> outcomes.add(method.getName()));
	}

	@Test
	public void aLinkedDeviceLogsInAtStartUp() throws Throwable {
		// The core is started and bob registered first, so the device is linked to a member before
		// the SDK is started again below.
		TestSupport.initCore(null);
		TestSupport.register("bob@example.com", "bob");

		PP pp = TestSupport.initSdk(TestSupport.recordingDelegate(calls));
		List<String> outcomes = new ArrayList<>();
		pp.autoLogin();
		// This call runs before the auto login has finished, so it records onAutoLoginNotFinished.
		pp.handleAutoLoginResult(game, handler(outcomes), -1);
		TestSupport.await(() -> !calls.isEmpty());
		// Once the login callback has been recorded, the first call reports onSuccess and the next
		// one reports onAutoLoginNotTried. The result is consumed by the first call that sees it.
		pp.handleAutoLoginResult(game, handler(outcomes), -1);
		pp.handleAutoLoginResult(game, handler(outcomes), -1);

		assertEquals("bob", pp.getMemberInfo().getNickname());
		assertTrue(calls.toString(), calls.get(0).startsWith("onLogin "));
		assertEquals("[onAutoLoginNotFinished, onSuccess, onAutoLoginNotTried]", outcomes.toString());
		// Across the whole sequence, exactly one toast is shown.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aStartAgainWhileAutoLoginRunsStillLogsIn() throws Throwable {
		TestSupport.initCore(null);
		TestSupport.register("eve@example.com", "eve");
		PP again;
		// While this monitor is held, both auto logins are issued. Releasing it at the end of the
		// block lets the queued requests go on together.
		synchronized (standIn.get().state) { // the first start's auto-login is held at the server
			TestSupport.initSdk(null).autoLogin();
			again = TestSupport.initSdk(TestSupport.recordingDelegate(calls));
			again.autoLogin();
		}
		// A bounded loop of up to 15 s that advances the main looper in 100 ms steps, so delegate
		// calls posted to the main thread can run. It stops as soon as calls has an entry.
		for (long end = System.currentTimeMillis() + 15000; calls.isEmpty() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue(calls.toString(), !calls.isEmpty() && calls.get(0).startsWith("onLogin "));
		// A further autoLogin on the instance that is already logged in is reported again as
		// onLogin, which makes the list length 2.
		again.autoLogin();
		TestSupport.await(() -> calls.size() == 2);
		assertTrue(calls.toString(), calls.get(1).startsWith("onLogin ") && again.isLogin());
	}

	@Test
	public void aLoggedOutDeviceAsksForThePasswordFirst() throws Throwable {
		TestSupport.initSdk(null);
		TestSupport.register("cat@example.com", "cat");
		// After a logout the device still knows the member, but the auto login then fails with
		// API_ERR_AUTH_NEED_PASSWORD, as asserted below.
		TestSupport.logout();

		PP pp = TestSupport.initSdk(TestSupport.recordingDelegate(calls));
		List<String> outcomes = new ArrayList<>();
		pp.autoLogin();
		TestSupport.await(() -> !calls.isEmpty());
		assertEquals("onLoginFail [true, com.brareno.core.exception.ApiFailException: API_ERR_AUTH_NEED_PASSWORD]", calls.get(0));
		// With that failure recorded, the handler hears onPasswordInputRequired and the SDK starts
		// LoginController from the game activity.
		pp.handleAutoLoginResult(game, handler(outcomes), -1);
		assertEquals("[onPasswordInputRequired]", outcomes.toString());

		// The controller is built from the intent the game started. It in turn starts
		// PPFirstrunCheckPasswd for a result.
		Activity controller = Robolectric.buildActivity(LoginController.class, shadowOf(game).getNextStartedActivity())
				.setup().get();
		Intent ask = shadowOf(controller).getNextStartedActivityForResult().intent;
		assertEquals(PPFirstrunCheckPasswd.class.getName(), ask.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(PPFirstrunCheckPasswd.class, ask).setup().get();
		assertEquals("cat", ((TextView) dialog.findViewById(R.style.pp_row_achv_point)).getText().toString());
		TextView check = dialog.findViewById(R.style.pp_row_achv_point_check);
		// The check button stays disabled until a password has been typed.
		assertFalse(check.isEnabled());
		type(dialog, R.style.pp_statusbar_name, "secret1");
		check.performClick();
		TestSupport.await(dialog::isFinishing);
		// Robolectric does not pass results between separately built activities, so the dialog's
		// result code is handed to the controller by hand. This completes the login and finishes
		// the controller.
		shadowOf(controller).receiveResult(ask, shadowOf(dialog).getResultCode(), null);

		assertTrue(pp.isLogin());
		assertEquals("cat", pp.getMemberInfo().getNickname());
		assertTrue(controller.isFinishing());
	}

	@Test
	public void unityHearsTheFailedAutoLoginAndAWrongPasswordIsTold() throws Throwable {
		TestSupport.initSdk(null);
		TestSupport.register("cid@example.com", "cid");
		TestSupport.logout();

		unityGame(game, 101).autoLogin();
		awaitUnity("failedToAutoLogIn");
		// The Unity game hears failedToAutoLogIn with an empty message, then the login screens are
		// started later on the game activity.
		assertEquals("[failedToAutoLogIn ]", unityMessages().toString());
		Intent started = TestSupport.startedLater(game);
		Activity controller = Robolectric.buildActivity(LoginController.class, started).setup().get();
		Intent ask = shadowOf(controller).getNextStartedActivityForResult().intent;
		Activity dialog = Robolectric.buildActivity(PPFirstrunCheckPasswd.class, ask).setup().get();
		type(dialog, R.style.pp_statusbar_name, "wrong-pw");
		dialog.findViewById(R.style.pp_row_achv_point_check).performClick();
		// A wrong password shows the wrong-password text. Back does not close the dialog, and the
		// member stays logged out.
		TestSupport.await(() -> shownMessage().equals(dialog.getString(R.string.pp_firstrun_wrong_password)));
		dialog.onBackPressed();
		assertFalse(dialog.isFinishing());
		assertFalse(PPImpl.getInstance().isLogin());

		// Once the controller's data store is cleared, the same dialog intent finishes at once
		// when it is built.
		LoginControllerDataStore.clearData();
		assertTrue(Robolectric.buildActivity(PPFirstrunCheckPasswd.class, ask).setup().get().isFinishing());
	}

	@Test
	public void startOptionsReachTheServerTheTitlesAndTheToasts() throws Throwable {
		List<String> headers = new CopyOnWriteArrayList<>();
		// This route replaces the auto login endpoint. It records the session-extra and app-id
		// headers, then throws ApiError so the login fails. Only the headers matter here.
		standIn.get().route("/auth/auto", c -> {
			headers.add(c.header("X-PP-Session-Extra") + " " + c.header("X-PP-Mop-App-Id"));
			throw new ApiError("API_ERR_REQ_WRONG");
		});
		// DISPLAYSDKVERSION is reset to null first, so the false read below can only come from
		// displaySDKVersion(false).
		UIHelper.DISPLAYSDKVERSION = null;
		PPFacade facade = new PPFacade();
		facade.initializeBrareNo(game, "Game", 101, "key-101", "secret-101", false, 2, "KOREA", "AUTO", "WARN", "CYBERPAY");
		PP pp = PPImpl.getInstance();
		pp.setBgImage("bg/stars.png", PP.BgTileMode.Tile);
		facade.displaySDKVersion(false);
		facade.setMopAppId("mop-7");
		pp.setSessionExtraString("level=3");
		// The facade takes the state first and then the banner type. Here banner type 2 gets state
		// 1, which is what getToastBannerDisplayState(2) returns below.
		facade.updateToastBannerDisplayState(1, 2);

		pp.autoLogin();
		TestSupport.await(() -> !headers.isEmpty());
		// The two headers are joined with a space: the session extra "level=3", then the app id
		// "mop-7".
		assertEquals("level=3 mop-7", headers.get(0));
		assertEquals("bg/stars.png", pp.getBgImageAssetPath());
		assertEquals(PP.BgTileMode.Tile, pp.getBgImageTileMode());
		assertFalse(UIHelper.getDisplaySDKVersion());
		assertEquals(1, ExtendedToastQueueHelper.getInstance().getToastBannerDisplayState(2));
	}

	@Test
	public void loggingOutFromTheSettingsReturnsToTheGame() throws Throwable {
		unityGame(game, 101);
		TestSupport.register("dan@example.com", "dan");
		UnityPlayer.MESSAGES.clear();
		Activity settings = TestSupport.show(new Intent(game, PPMemberSetting.class));

		settings.findViewById(R.id.logoutButton).performClick();
		// The logout button first shows a confirmation that names the member's email. The test
		// confirms it before waiting for settings to finish.
		assertTrue(shownMessage().contains("dan@example.com"));
		TestSupport.confirm();
		TestSupport.await(settings::isFinishing);

		assertEquals(UIHelper.RESULT_CODE_FINISH, shadowOf(settings).getResultCode());
		assertFalse(PPImpl.getInstance().isLogin());
		// Unity hears didLogOut and then didCloseBrareNoView, each with an empty message.
		assertEquals("[didLogOut , didCloseBrareNoView ]", unityMessages().toString());
		// While logged out, openDashboard starts LoginController in the SignUp flow instead of the
		// dashboard.
		PPImpl.getInstance().openDashboard(game);
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(LoginController.class.getName(), next.getComponent().getClassName());
		assertEquals(MembershipProcessController.LoginFlow.SignUp, next.getSerializableExtra("FLOW"));
	}

	@Test
	public void aFailedLogoutSaysSo() throws Throwable {
		TestSupport.initSdk(null);
		TestSupport.register("eva@example.com", "eva");
		Activity settings = TestSupport.show(new Intent(game, PPMemberSetting.class));
		// The server is stopped only after settings is on screen, so it is the logout request that
		// fails. The member stays logged in and settings stays open.
		standIn.get().stop();
		settings.findViewById(R.id.logoutButton).performClick();
		TestSupport.confirm();
		TestSupport.await(() -> shownMessage().equals(settings.getString(R.string.pp_string_member_setting_logout_error)));
		assertTrue(PPImpl.getInstance().isLogin());
		assertFalse(settings.isFinishing());
	}


	@Test
	public void theDashboardOpensOnTheAskedTabWithItsBadgeAndClosesToTheGame() throws Throwable {
		// Three devices set up the badge. Fay registers, gus registers on a new device and sends
		// her a friend request, then a third device logs in as fay, so one request is waiting.
		TestSupport.initSdk(null);
		long fay = TestSupport.register("fay@example.com", "fay").getMemberId();
		TestSupport.newDevice();
		TestSupport.initSdk(null);
		TestSupport.register("gus@example.com", "gus");
		TestSupport.Result<FriendRequestResult> asked = new TestSupport.Result<>();
		PPCore.getInstance().friendRequestDetail(asked, fay);
		// get() blocks until the friend request has completed, so the request exists before fay
		// logs in.
		asked.get();
		TestSupport.newDevice();
		TestSupport.initSdk(null);
		TestSupport.login("fay@example.com");

		PPFacade facade = unityGame(game, 101);
		// openHome(1) opens the Me tab. The later test shows that openHome(2) asks for the Friend
		// tab.
		facade.openHome(1);
		TestSupport.settle();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(BrareNoMain.TabId.Me, intent.getSerializableExtra(UIHelper.BUNDLE_KEY_DASHBOARD_TABID));
		BrareNoMain dashboard = (BrareNoMain) TestSupport.show(intent);
		assertEquals("Me", dashboard.getTabHost().getCurrentTabTag());
		ShadowTabHost tabs = Shadow.extract(dashboard.getTabHost());
		ShadowTabHost.ShadowTabSpec friendTab = Shadow.extract(tabs.getSpecByTag("Friend"));
		TextView badge = friendTab.getIndicatorAsView().findViewById(R.id.pp_tv);
		// The Friend tab's badge fills in asynchronously with the one pending request, so the test
		// waits for "1".
		TestSupport.await(() -> "1".equals(badge.getText().toString()));
		((PPTabWidget) friendTab.getIndicatorAsView()).setCount("9+");
		assertEquals("9+", badge.getText().toString());

		// Quit finishes the dashboard and tells Unity didCloseBrareNoView.
		dashboard.findViewById(R.id.ppBtnQuit).performClick();
		assertTrue(dashboard.isFinishing());
		assertEquals("didCloseBrareNoView ", lastUnity());
	}

	@Test
	public void theDashboardSavesItsScreensStateBesideItsTab() throws Throwable {
		TestSupport.initSdk(null);
		TestSupport.register("fay@example.com", "fay");
		Intent intent = new Intent(game, BrareNoMain.class).putExtra(UIHelper.BUNDLE_KEY_DASHBOARD_TABID, BrareNoMain.TabId.Friend);
		Bundle saved = new Bundle();
		// The saved state keeps the tab under the key "DASHBOARD_TAPID", next to Android's own
		// view hierarchy state.
		Robolectric.buildActivity(BrareNoMain.class, intent).setup().saveInstanceState(saved);
		assertEquals(BrareNoMain.TabId.Friend, saved.getSerializable("DASHBOARD_TAPID"));
		assertTrue(saved.containsKey("android:viewHierarchyState"));
	}

	@Test
	public void beforeALoginTheDashboardLogsInFirstAndKeepsTheTab() {
		PPFacade facade = unityGame(game, 101);
		// Before any login, openHome(2) first runs an auto login. It then starts
		// MemberMergeController for a result and carries the asked Friend tab along.
		facade.openHome(2);
		TestSupport.await(() -> PPImpl.getInstance().isLogin());
		TestSupport.settle();
		ShadowActivity.IntentForResult merge = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(MemberMergeController.class.getName(), merge.intent.getComponent().getClassName());
		assertEquals(BrareNoMain.TabId.Friend, merge.intent.getSerializableExtra(UIHelper.BUNDLE_KEY_DASHBOARD_TABID));
	}

	@Test
	public void retryReloadsTheFailedScreenAndCloseLeavesIt() throws Throwable {
		unityGame(game, 101);
		TestSupport.register("hal@example.com", "hal");
		PPImpl.getInstance().openAchievement(game);
		Intent intent = TestSupport.nextStarted(game);
		// The server is stopped after the achievement intent is captured but before the screen is
		// shown. Its load then fails with TimeoutException, and the screen starts PPError for a
		// result with that type.
		standIn.get().stop();
		Activity screen = TestSupport.show(intent);
		Intent error = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(TimeoutException.class.getName(), error.getStringExtra(UIHelper.BUNDLE_KEY_ERROR_TYPE));

		Activity errorScreen = TestSupport.show(error);
		assertTrue(((TextView) errorScreen.findViewById(2131362134)).getText().toString().startsWith("hal"));
		errorScreen.findViewById(2131361935).performClick();
		// Passing the error screen's result back makes the screen load again. With the server
		// still down, the load fails and a new PPError is started.
		shadowOf(screen).receiveResult(error, shadowOf(errorScreen).getResultCode(), null);
		TestSupport.settle();
		error = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(PPError.class.getName(), error.getComponent().getClassName());

		UnityPlayer.MESSAGES.clear();
		errorScreen = TestSupport.show(error);
		errorScreen.findViewById(2131362135).performClick();
		// This time the returned result closes the failed screen with RESULT_CODE_FINISH and tells
		// Unity didCloseBrareNoView.
		shadowOf(screen).receiveResult(error, shadowOf(errorScreen).getResultCode(), null);
		assertTrue(screen.isFinishing());
		assertEquals(UIHelper.RESULT_CODE_FINISH, shadowOf(screen).getResultCode());
		assertEquals("[didCloseBrareNoView ]", unityMessages().toString());
	}

	@Test
	public void anotherErrorOffersNoRetryAndBackLeavesTheDashboard() throws Exception {
		unityGame(game, 101);
		// The error type is TokenExpiredException instead of the TimeoutException used above.
		Intent error = new Intent(game, PPError.class).putExtra(UIHelper.BUNDLE_KEY_ERROR_TYPE,
				TokenExpiredException.class.getName());
		Activity errorScreen = TestSupport.show(error);
		// With this error type, the view that the previous test clicked first is hidden.
		assertEquals(View.GONE, errorScreen.findViewById(2131361935).getVisibility());
		// Back on this error screen finishes it with RESULT_CODE_FINISH, and Unity hears
		// didCloseBrareNoView.
		errorScreen.onBackPressed();
		assertTrue(errorScreen.isFinishing());
		assertEquals(UIHelper.RESULT_CODE_FINISH, shadowOf(errorScreen).getResultCode());
		assertEquals("[didCloseBrareNoView ]", unityMessages().toString());
	}
}
