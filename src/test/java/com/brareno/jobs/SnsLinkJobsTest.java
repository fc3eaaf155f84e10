/*
 * Robolectric tests that link and unlink SNS accounts from the member settings screen: each test
 * registers a member, opens PPMemberSetting, presses a row's button and runs the login activity
 * that press starts, then checks PPImpl's connection state, the Unity messages and the button
 * label. The helpers share the game and settings activities as fields, and settings() must run
 * first because snsButton, press and finish all read settings. finish hands the login screen's
 * result back to settings the way the platform would. The China tests re-init PPImpl with a CHINA
 * config, where row 0 is Weibo and row 1 is Kaixin.
 */
package com.brareno.jobs;

import static com.brareno.TestSupport.awaitUnity;
import static com.brareno.TestSupport.lastUnity;
import static com.brareno.TestSupport.shownMessage;
import static com.brareno.TestSupport.type;
import static com.brareno.TestSupport.unityGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.brareno.TestSupport;
import com.brareno.core.PPConfig;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPMemberSetting;
import com.brareno.ui.dialog.PPChineseSnsLogin;
import com.brareno.ui.dialog.PPFbLogin;
import com.brareno.ui.dialog.PPTwtLogin;
import com.nwi.london2012p.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/** Linking and unlinking SNS accounts from the member settings. */
@RunWith(RobolectricTestRunner.class)
public class SnsLinkJobsTest {
	/**
	 * The rule's get() gives the server these tests call; calling stop() on it makes later calls
	 * fail, which the failure test relies on.
	 */
	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	private Activity game;
	/**
	 * Null until settings() runs, so the row helpers below can't be used before it.
	 */
	private Activity settings;

	@Before
	public void start() {
		TestSupport.newDevice();
		// setup() takes the activity through create, start and resume, so it can serve as the game
		// host and as the context for the settings intent.
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Logs a member in and opens the settings screen. */
	private void settings(String nickname) throws Throwable {
		TestSupport.register(nickname + "@example.com", nickname);
		// Cleared so that messages sent while registering can't satisfy the Unity checks made
		// after a button press.
		UnityPlayer.MESSAGES.clear();
		settings = TestSupport.show(new Intent(game, PPMemberSetting.class));
	}

	/** The login / logout button of the settings' SNS row. */
	private Button snsButton(int row) {
		// Reaches the pp_btn inside child row `row` of the settings list; the row order is set by
		// the screen and the configured country.
		return (Button) TestSupport.button(settings, R.id.setting_list, row, R.id.pp_btn);
	}

	/** Presses the row's button: the login screen it opens, or null. */
	private ShadowActivity.IntentForResult press(int row) {
		snsButton(row).performClick();
		// The started intent is consumed here, so a second press that starts nothing returns null,
		// which the Facebook test uses to check that a repeated press opens no second login.
		return shadowOf(settings).getNextStartedActivityForResult();
	}

	/** Runs the started login screen to its end and hands its result to the settings. */
	private Activity finish(ShadowActivity.IntentForResult login, Class<? extends Activity> type) {
		Activity screen = Robolectric.buildActivity(type, login.intent).setup().get();
		// The login screen completes by itself, possibly asynchronously, so wait until it finishes
		// before its result code and intent are read.
		TestSupport.await(screen::isFinishing);
		// login.intent identifies the original request, so settings' result handling sees the same
		// request code it started with.
		shadowOf(settings).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Lets the posted work after the result run, so the button label and Unity message are
		// updated before the caller asserts.
		TestSupport.settle();
		return screen;
	}

	@Test
	public void facebookLinksAndUnlinksFromTheSettingsAndTheGameHears() throws Throwable {
		unityGame(game, 101);
		settings("ray");
		ShadowActivity.IntentForResult login = press(0);
		assertEquals(1123403, login.requestCode);
		// The first login screen is still pending, so this press must start nothing.
		assertNull(press(0));
		Activity fb = finish(login, PPFbLogin.class);

		// The login screen reports which service it linked under the "SNS" extra.
		assertEquals(SnsService.FB, shadowOf(fb).getResultIntent().getSerializableExtra("SNS"));
		assertTrue(PPImpl.getInstance().isSnsConnected(SnsService.FB));
		assertEquals("didChangeFacebookInterlock {\"Interlocked\":1}", lastUnity());
		assertEquals(settings.getString(R.string.pp_string_logout), snsButton(0).getText().toString());

		// While linked, the same button unlinks; the unlink finishes asynchronously, hence the
		// wait on the connection state.
		snsButton(0).performClick();
		TestSupport.await(() -> !PPImpl.getInstance().isSnsConnected(SnsService.FB));
		assertEquals("didChangeFacebookInterlock {\"Interlocked\":0}", lastUnity());
		assertEquals(settings.getString(R.string.pp_string_login), snsButton(0).getText().toString());
	}

	@Test
	public void twitterNeedsAnIdAndItsPassword() throws Throwable {
		unityGame(game, 101);
		settings("sue");
		ShadowActivity.IntentForResult login = press(1);
		Activity twt = Robolectric.buildActivity(PPTwtLogin.class, login.intent).setup().get();
		// Pressing OK with both fields empty must show both warnings and keep the screen open.
		twt.findViewById(R.id.pp_diag_twt_login_ok).performClick();
		assertEquals(View.VISIBLE, twt.findViewById(R.id.pp_diag_twt_login_warn_id).getVisibility());
		assertEquals(View.VISIBLE, twt.findViewById(R.id.pp_diag_twt_login_warn_passwd).getVisibility());
		type(twt, R.id.pp_diag_twt_login_id_item, "sue_t");
		type(twt, R.id.pp_diag_twt_login_passwd_item, "tweet1");
		twt.findViewById(R.id.pp_diag_twt_login_ok).performClick();
		TestSupport.await(twt::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(twt).getResultCode());
		awaitUnity("didChangeTwitterInterlock");
		assertTrue(PPImpl.getInstance().isSnsConnected(SnsService.TWT));

		// A second login screen is built from the same intent, bypassing settings, to try the same
		// id with a wrong password.
		Activity again = Robolectric.buildActivity(PPTwtLogin.class, login.intent).setup().get();
		type(again, R.id.pp_diag_twt_login_id_item, "sue_t");
		type(again, R.id.pp_diag_twt_login_passwd_item, "other-pw");
		again.findViewById(R.id.pp_diag_twt_login_ok).performClick();
		TestSupport.await(() -> shownMessage().equals(again.getString(R.string.pp_error_login_twitter_fail)));
		// A failed Twitter login shows the failure message and leaves the screen open for another
		// try.
		assertFalse(again.isFinishing());
	}

	@Test
	public void inChinaWeiboAndKaixinLinkThroughTheirSignIn() throws Throwable {
		// The CHINA country switches the settings rows to Weibo (row 0) and Kaixin (row 1).
		PPConfig china = new PPConfig(101, "key-101", "secret-101", PPConfig.ApiServer.QA, PPConfig.Country.CHINA, null);
		PP pp = PPImpl.init(china, null, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		settings("tia");

		// The Kaixin sign-in completes without user input, so finish is enough.
		finish(press(1), PPChineseSnsLogin.class);
		assertTrue(pp.isSnsConnected(SnsService.KAIXIN));

		ShadowActivity.IntentForResult login = press(0);
		Activity weibo = Robolectric.buildActivity(PPChineseSnsLogin.class, login.intent).setup().get();
		// The Weibo sign-in opens a dialog holding a WebView; its last loaded URL is the sign-in
		// page.
		WebView page = TestSupport.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		String signedIn = redirectOf(shadowOf(page).getLastLoadedUrl());
		assertTrue(signedIn, signedIn.startsWith("brareno://weibo?"));
		// Hands the app-scheme redirect to the page's client as the WebView would on navigation,
		// which completes the Weibo link.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signedIn);
		TestSupport.await(weibo::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(weibo).getResultCode());
		assertTrue(pp.isSnsConnected(SnsService.WEIBO));
	}

	@Test
	public void aCancelledWeiboSignInAndAFailedUnlinkAreShown() throws Throwable {
		PPConfig china = new PPConfig(101, "key-101", "secret-101", PPConfig.ApiServer.QA, PPConfig.Country.CHINA, null);
		PPImpl.init(china, null, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		settings("uma");
		finish(press(1), PPChineseSnsLogin.class);

		ShadowActivity.IntentForResult login = press(0);
		Activity weibo = Robolectric.buildActivity(PPChineseSnsLogin.class, login.intent).setup().get();
		// Backing out of the sign-in dialog cancels it; the settings screen must then show the
		// link error.
		ShadowDialog.getLatestDialog().onBackPressed();
		TestSupport.await(weibo::isFinishing);
		shadowOf(settings).receiveResult(login.intent, shadowOf(weibo).getResultCode(), shadowOf(weibo).getResultIntent());
		assertEquals(settings.getString(R.string.pp_string_member_setting_ks_error), shownMessage());

		// With the server stopped, the unlink fails, the error is shown and Kaixin stays
		// connected.
		standIn.get().stop();
		snsButton(1).performClick();
		TestSupport.await(() -> shownMessage().equals(settings.getString(R.string.pp_string_member_setting_unregister_sns_error)));
		assertTrue(PPImpl.getInstance().isSnsConnected(SnsService.KAIXIN));
	}

	/** Opens the sign-in page as the browser would, and gives where it sends the browser on. */
	private static String redirectOf(String page) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read directly.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}
}
