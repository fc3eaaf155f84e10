/*
 * Drives the SDK's game, profile, settings, PP tab and legal screens under Robolectric and checks
 * what each screen shows, which intents it starts, what the core stores and what the delegate or
 * Unity receives. Each test seeds members, scores and friendships through TestSupport and PPCore,
 * opens screens from plain intents, then works them with clicks, dialog buttons and results handed
 * back by hand. Stopping what the rule's get() returns makes later requests fail, which the error
 * tests depend on. The static helpers wrap dialog lookup, settling and callback plumbing so each
 * test reads as a sequence of user steps.
 */
package com.brareno.jobs;

import static com.brareno.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.TestSupport;
import com.brareno.TestSupport.Result;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageLibraryItem;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.ScorePostParam;
import com.brareno.ui.PP;
import com.brareno.ui.activity.PPAchievementMain;
import com.brareno.ui.activity.PPChooseEmoticon;
import com.brareno.ui.activity.PPCompareFriend;
import com.brareno.ui.activity.PPError;
import com.brareno.ui.activity.PPEula;
import com.brareno.ui.activity.PPGameInfo;
import com.brareno.ui.activity.PPLeaderBoardList;
import com.brareno.ui.activity.PPMainGame;
import com.brareno.ui.activity.PPMainMe;
import com.brareno.ui.activity.PPMainPP;
import com.brareno.ui.activity.PPMemberSetting;
import com.brareno.ui.activity.PPMemberSettingInput;
import com.brareno.ui.activity.PPNoticeList;
import com.brareno.ui.dialog.PasswordInputDiag;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;
import com.brareno.unity3d.PPFacade;
import com.nwi.london2012p.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.Consumer;

/**
 * Game, profile, settings, PP tab and legal pages from their start (the dashboard tab as
 * BrareNoMain builds it, a screen's own intent, PPImpl, PPFacade) to what the screen, the
 * delegate or Unity gets. Under Robolectric a TabActivity cannot host its tabs
 * (LocalActivityManager needs a live ActivityThread), so each tab is started from the intent
 * BrareNoMain gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAndProfileJobsTest {
	/**
	 * JUnit builds a new test-class instance per test, so each test gets its own rule and its own
	 * calls list; get() also takes route overrides and gives the host used in page URLs.
	 */
	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	/**
	 * Filled by the recording delegate given to initSdk; tests match a callback by searching the
	 * list's toString() for its name and argument text.
	 */
	private final List<String> calls = new ArrayList<String>();
	private PP pp;
	private PPCore core;

	/**
	 * The app id 101 given to Unity here is the appID the notice list later receives in the game
	 * tab test.
	 */
	@Before
	public void start() {
		// Unity's side: only the first call in a run takes (PPFacade keeps it in static fields)
		TestSupport.unityGame(Robolectric.buildActivity(Activity.class).setup().get(), 101);
		// The SDK is set up after Unity's side, with a delegate that appends each callback it
		// hears to calls.
		pp = TestSupport.initSdk(TestSupport.recordingDelegate(calls));
		// Tests call the core directly, bypassing the screens, to seed server state or read it
		// back.
		core = PPCore.getInstance();
	}

	/** The visible text under v, each piece followed by '|'. */
	static String shown(View v) {
		// Appends each text with a trailing bar: texts "ann" and "13" give "ann|13|", so a test
		// matching "|3|" cannot hit "13" by accident.
		String s = "";
		for (String text : TestSupport.texts(v)) {
			s += text + "|";
		}
		return s;
	}

	static String shown(Activity a) {
		return shown(a.getWindow().getDecorView());
	}

	/** The text of the dialog shown last. */
	static String dialog() {
		// Throws if no dialog has been shown yet; says() checks for null before calling it.
		return shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Waits until the dialog shown last says text. */
	static void says(String text) {
		// Polls because the dialog may appear only after work the screen started has answered.
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && dialog().contains(text));
	}

	/**
	 * Fails with a ClassCastException if the last dialog is not an AlertDialog; settle() follows
	 * so the click's effects are in place before the next assertion.
	 */
	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		TestSupport.settle();
	}

	static Activity open(Class<? extends Activity> screen) throws Exception {
		return TestSupport.show(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	static void tap(Activity a, int list, int row) {
		TestSupport.tap(a.findViewById(list), row);
		TestSupport.settle();
	}

	/**
	 * The Result is handed to the core call as its callback and read back with get(), which may
	 * throw, so a failed call fails the test; T picks the type of the answer.
	 */
	static <T> T get(Consumer<Result<T>> call) throws Throwable {
		Result<T> r = new Result<T>();
		call.accept(r);
		return r.get();
	}

	/** Runs a core call that must succeed, whatever it answers. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static void done(Consumer<Result> call) throws Throwable {
		Result r = new Result();
		call.accept(r);
		r.get();
	}

	/** Registers name@example.com, who then posts the score on board 1. */
	private long join(String name, long score) throws Throwable {
		// The score post follows registration, so it is made as the member just registered; the id
		// returned comes from registration.
		long id = TestSupport.register(name + "@example.com", name).getMemberId();
		done(r -> core.postScore(new ScorePostParam(1, score), r));
		return id;
	}

	@Test
	public void theGameTabSumsUpTheGameAndLeadsOn() throws Throwable {
		// Seeding: bea scores 500 and turns on automatic accept; ann, registered last, scores 300
		// and requests bea, which the accept setting turns into a friendship, so ann with 300
		// under bea's 500 is rank 2 of 2 friends.
		long bea = join("bea", 500);
		done(r -> core.updateFriendAccept(r, "AUTO"));
		join("ann", 300);
		done(r -> core.friendRequestDetail(r, bea));

		// The tab is started alone from its intent; each part below is matched as a substring
		// because other text lies between the parts.
		Activity tab = open(PPMainGame.class);
		String s = shown(tab);
		for (String part : new String[] { "Sample Racer|Last played: Today|Best Lap|Ranking|Rank 2|Bottom 1%|Rank 2 of 2 friends|",
				"Achievements|0| / 3|0 / 80 pts|", "1 friend plays Sample Racer|bea|", "Notices|Maintenance|" }) {
			assertTrue(s, s.contains(part));
		}
		tab.findViewById(R.id.pp_summary_leaderboard_container).performClick(); // two boards: their list
		started(tab, PPLeaderBoardList.class);
		tab.findViewById(R.id.pp_summary_achv_container).performClick();
		started(tab, PPAchievementMain.class);
		tab.findViewById(R.id.pp_summary_notice_container).performClick();
		// The notice list receives the app id Unity was wired with in start().
		assertEquals(101, started(tab, PPNoticeList.class).getLongExtra("appID", 0));
		// Row 0 of the friend list is bea, the only friend, so the comparison screen gets her
		// member id.
		tap(tab, R.id.pp_summary_frnd_listview, 0);
		Intent compare = started(tab, PPCompareFriend.class);
		assertEquals(bea, compare.getLongExtra("MEMBER_ID", 0));

		// the same summary, without notices, for a game tapped in the Me tab
		Activity me = open(PPMainMe.class);
		// Row 0 of the Me tab's game list is Sample Racer; its info screen is shown from the
		// intent the tab started.
		tap(me, R.id.pp_game_list, 0);
		Activity info = TestSupport.show(started(me, PPGameInfo.class));
		assertTrue(shown(info).startsWith("Sample Racer|"));
		assertTrue(shown(info).contains("|Rank 2|"));
		assertFalse(shown(info).contains("Notices"));
	}

	@Test
	public void tabsThatCannotLoadOpenTheErrorScreen() throws Throwable {
		// The member is registered while the server runs; stopping it afterwards makes each tab's
		// load fail.
		TestSupport.register("ann@example.com", "ann");
		standIn.get().stop();
		// Each tab reports the failure by starting the error screen with the exception's class
		// name as its error type.
		for (Class<? extends Activity> tab : new Class[] { PPMainGame.class, PPMainMe.class, PPMainPP.class }) {
			Activity a = open(tab);
			assertEquals("com.brareno.core.exception.TimeoutException",
					TestSupport.assertStarts(a, PPError.class).getStringExtra(UIHelper.BUNDLE_KEY_ERROR_TYPE));
		}
	}

	@Test
	public void theMeTabTheDelegateAndUnityShowTheMembersProfile() throws Throwable {
		// Ann is the only member with a score, so her global rank is 1; the game's totals are 3
		// achievements and 80 points.
		join("ann", 300);
		Activity me = open(PPMainMe.class);
		assertTrue(shown(me), shown(me).contains("ann|"));
		assertTrue(shown(me), shown(me).contains("0 of 3 achievements done|0 of 80 pts earned|My games (1)|Sample Racer|"));
		me.findViewById(R.id.pp_me_setting).performClick();
		started(me, PPMemberSetting.class);

		// With a callback given, the app info comes back through it rather than through the
		// delegate.
		MemberAppInfo app = get(r -> pp.getMemberAppInfo(r));
		assertEquals(1, app.getRankSummary().getGlobalRank());
		assertEquals(3, app.getAchvSummary().getTotalCount());
		assertEquals("ann", pp.getMemberInfo().getNickname());
		assertTrue(pp.getMemberAppInfo(null)); // no callback: the delegate hears it
		// The delegate hears the answer later, so the test waits until calls mentions the
		// MemberAppInfo it received.
		TestSupport.await(() -> calls.toString().contains("onGetMemberAppInfo [com.brareno.core.model.MemberAppInfo"));

		// The facade sends the profile to Unity as JSON; MESSAGES.get(0) is the first message
		// recorded, which here is that answer.
		new PPFacade().myProfile();
		UnityPlayer.Message m = UnityPlayer.MESSAGES.get(0);
		assertEquals("didRetrieveMyProfile", m.method());
		assertTrue(m.message(), m.message().contains("\"nickname\":\"ann\""));
	}

	@Test
	public void withoutALoginUnityHearsALoginError() {
		// No member is logged in, so the request is refused at once with false.
		assertFalse(pp.getMemberAppInfo(null));
		// Unity still gets an answer: the failure method with the access-token error code in its
		// message.
		new PPFacade().myProfile();
		UnityPlayer.Message m = UnityPlayer.MESSAGES.get(0);
		assertEquals("failedToRetrieveMyProfile", m.method());
		assertTrue(m.message(), m.message().contains("API_ERR_AUTH_ACCESS_TOKEN"));
	}

	/** The Me tab's picture: the sheet's emoticon item, a face chosen, its result back to the tab. */
	private void pickEmoticon(Activity me) {
		// Tapping the picture opens an item dialog; item 2 starts the emoticon chooser for a
		// result.
		me.findViewById(R.id.pp_main_player_pic).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
		// The chooser is built from the very intent the tab started, so its result can be handed
		// back against that request.
		Activity faces = Robolectric.buildActivity(PPChooseEmoticon.class, pick).setup().get();
		tap(faces, R.style.pp_diag_edit_text, 3);
		// Robolectric does not pass results back by itself, so the chooser's result code and
		// intent are given to the Me tab, which uploads the face.
		shadowOf(me).receiveResult(pick, shadowOf(faces).getResultCode(), shadowOf(faces).getResultIntent());
		TestSupport.settle();
	}

	/** The Me tab's status box: its dialog, the text typed, OK. */
	private void setFeeling(Activity me, String text) throws Exception {
		// Tapping the status line opens a dialog whose text field is filled before OK is pressed.
		me.findViewById(R.id.pp_main_player_title).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(888)).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void aPictureAndAStatusChosenInTheMeTabAreStoredAndShown() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		Activity me = open(PPMainMe.class);
		pickEmoticon(me);
		// The upload's URL is read from the SDK's member info once the tab has handled the result.
		String url = pp.getMemberInfo().getProfileImgUrl();
		assertTrue(url, url.contains("/image/profile/"));
		setFeeling(me, "Racing today");
		assertEquals("Racing today", ((TextView) me.findViewById(R.id.pp_main_player_feeling)).getText().toString());
		// Reading the member back through the core shows both the status and the picture reached
		// the server.
		MemberInfo stored = get(r -> core.getMember(r, 0L));
		assertEquals("Racing today", stored.getFeeling());
		assertEquals(url, stored.getProfileImgUrl());
		// a screen without a profile view hears its upload end too
		Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ImageLibraryItem item = new ImageLibraryItem(face, ImageGetter.createTempPngFile(face).getPath(), 0);
		GameAndProfileJobsTest.<Boolean>get(r -> UIHelper.uploadImage(item, me, r, null));
	}

	@Test
	public void aPictureOrStatusThatFailsSaysSo() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		Activity me = open(PPMainMe.class);
		// a camera that gave nothing back
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		me.startActivityForResult(camera, UIHelper.REQ_CODE_GET_IMG_CAM);
		shadowOf(me).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// Checked before the server is stopped, so this message comes from the empty result, not
		// from a network failure.
		says(me.getString(2130968822));
		// With the server stopped, the emoticon upload and the status update each fail and show
		// their own message.
		standIn.get().stop();
		pickEmoticon(me);
		says(me.getString(R.string.profile_img_upload_fail));
		setFeeling(me, "Racing today");
		says(me.getString(R.string.feeling_update_fali));
	}

	/** Opens the settings row's input screen; for email and password answers its password prompt. */
	private Activity edit(Activity settings, int row, String password) {
		// In these tests row 1 is the nickname and row 0 the email; the row starts the input
		// screen for a result, and that intent builds it.
		tap(settings, R.id.my_info_list, row);
		Activity input = Robolectric.buildActivity(PPMemberSettingInput.class,
				shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
		// The email row gets a password: it is typed into the prompt's first EditText and sent
		// with the prompt's OK button.
		if (password != null) {
			Dialog prompt = ShadowDialog.getLatestDialog();
			TestSupport.first(prompt.getWindow().getDecorView(), EditText.class).setText(password);
			((PasswordInputDiag) prompt).getOkButton().performClick();
			TestSupport.settle();
		}
		return input;
	}

	/** Types the value into the input screen and submits it. */
	private static void submit(Activity input, String value) {
		((EditText) input.findViewById(R.id.pp_setting_input_et)).setText(value);
		input.findViewById(R.id.pp_setting_input_btn).performClick();
		TestSupport.settle();
	}

	@Test
	public void settingsChangeNicknameEmailAndAutoAccept() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		Activity settings = open(PPMemberSetting.class);
		assertTrue(shown(settings), shown(settings).contains("ann@example.com|Nickname|ann|Password|*********|"));
		// Each change is row, password and new value: the nickname edit has no password, the email
		// edit has one.
		for (Object[] change : new Object[][] { { 1, null, "annie" }, { 0, "secret1", "annie@example.com" } }) {
			Activity input = edit(settings, (Integer) change[0], (String) change[1]);
			submit(input, (String) change[2]);
			assertTrue(input.isFinishing());
			// The finished input screen's result is handed back by hand, after which the settings
			// list shows the new value.
			shadowOf(settings).receiveResult(input.getIntent(), Activity.RESULT_OK, null);
			TestSupport.settle();
			assertTrue(shown(settings), shown(settings).contains("|" + change[2] + "|"));
		}
		((CheckBox) settings.findViewById(R.id.checkAutoFriend)).performClick();
		TestSupport.settle();
		MemberInfo stored = get(r -> core.getMember(r, 0L));
		assertEquals("annie", stored.getNickname());
		assertEquals("AUTO", stored.getFriendAcceptCd());
		assertEquals("annie@example.com", pp.getMemberInfo().getEmail());
	}

	@Test
	public void autoAcceptTurnedOffAfterAnEditReachesTheServer() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		// Automatic accept is set on the server before the screen opens, so the screen loads it as
		// AUTO.
		done(r -> core.updateFriendAccept(r, "AUTO"));
		Activity settings = open(PPMemberSetting.class);
		Activity input = edit(settings, 1, null);
		submit(input, "annie");
		shadowOf(settings).receiveResult(input.getIntent(), Activity.RESULT_OK, null);
		TestSupport.settle();
		((CheckBox) settings.findViewById(R.id.checkAutoFriend)).performClick();
		TestSupport.settle();
		assertEquals("MANUAL", GameAndProfileJobsTest.<MemberInfo>get(r -> core.getMember(r, 0L)).getFriendAcceptCd());
	}

	@Test
	public void settingsRefuseBadValuesAndSayWhy() throws Throwable {
		// bea is registered first so her nickname is taken; ann, registered last, is the member
		// editing.
		TestSupport.register("bea@example.com", "bea");
		TestSupport.register("ann@example.com", "ann");
		Activity settings = open(PPMemberSetting.class);
		Activity nickname = edit(settings, 1, null);
		// Each pair is a refused value and the message it must bring up: empty for the format
		// rule, bea as already taken, admin as a blocked word.
		String[][] refused = { { "", R.string.pp_msg_incorrect_format_nickname_member + "" },
				{ "bea", R.string.pp_msg_already_exist_nickname_member + "" }, { "admin", R.string.pp_msg_dupcheck_ngword + "" } };
		for (String[] value : refused) {
			submit(nickname, value[0]);
			says(nickname.getString(Integer.parseInt(value[1])));
		}
		assertFalse(nickname.isFinishing());
		// A wrong password at the email row's prompt is answered with a message on the settings
		// screen.
		edit(settings, 0, "wrong-password");
		says(settings.getString(2130968908));

		// With the server stopped the automatic-accept update fails; the error is shown and the
		// checkbox ends unchecked.
		standIn.get().stop();
		CheckBox auto = settings.findViewById(R.id.checkAutoFriend);
		auto.performClick();
		says(settings.getString(R.string.pp_string_common_server_error_desc));
		assertFalse(auto.isChecked());
	}

	@Test
	public void thePPTabListsTheGamesAndLeadsToTheShopOrTheGame() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		// Puzzle Garden is installed on this device
		ResolveInfo garden = new ResolveInfo();
		garden.activityInfo = new ActivityInfo();
		garden.activityInfo.packageName = "com.example.garden";
		garden.activityInfo.name = "com.example.garden.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.garden"), garden);

		Activity tab = open(PPMainPP.class);
		assertTrue(shown(tab), shown(tab).contains("More games|Sample Racer|A racing game.|Puzzle Garden|A puzzle game.|"));
		ImageView banner = tab.findViewById(R.id.pp_banner);
		// The banner image arrives later, so the test waits for a drawable before clicking it.
		TestSupport.await(() -> banner.getDrawable() != null);
		banner.performClick();
		says(tab.getString(R.string.goto_shop_msg));
		// Accepting the shop prompt opens a VIEW intent on the shop page of app 102.
		press(AlertDialog.BUTTON_POSITIVE);
		Intent shop = TestSupport.nextStarted(tab);
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://shop.brareno.example/app/102", shop.getDataString());

		// Row 1 of the games list brings up the prompt to start Puzzle Garden; accepting starts an
		// intent for its package.
		tap(tab, 2131362032, 1);
		says("Start Puzzle Garden now?");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.example.garden", TestSupport.nextStarted(tab).getPackage());
	}

	@Test
	public void withNoBannerToShowThePPTabStillListsTheGames() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		// The banner route answers an empty list, so no banner is shown, yet the games list fills
		// as before.
		standIn.get().route("/misc/banners", c -> new ArrayList<Object>());
		Activity tab = open(PPMainPP.class);
		assertTrue(shown(tab), shown(tab).contains("More games|Sample Racer|A racing game.|Puzzle Garden|A puzzle game.|"));
	}

	@Test
	public void aLegalPageFromTheSettingsShowsTheTermsTheServerServes() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		Activity settings = open(PPMemberSetting.class);
		// Row 0 of the legal list starts the legal page with the terms item.
		tap(settings, R.id.eula_list, 0);
		Activity eula = TestSupport.show(started(settings, PPEula.class));
		assertEquals("Terms of Service", ((TextView) eula.findViewById(R.id.label)).getText().toString());
		// The WebView loads the server's terms path; fetching that URL directly shows the server
		// serves the terms page.
		String url = shadowOf((WebView) eula.findViewById(R.id.wv)).getLastLoadedUrl();
		assertEquals("http://" + standIn.get().getHost() + "/eula/terms", url);
		try (InputStream page = new URL(url).openStream()) {
			// A Scanner with the \A delimiter reads the whole stream as one token.
			assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("<h2>Terms of service</h2>"));
		}
		eula.findViewById(R.id.btnClose).performClick();
		assertTrue(eula.isFinishing());
	}

	@Test
	public void noLegalPageOrOneThatFailsToLoadLeaves() throws Throwable {
		// Opened without EXTRA_EULA_ITEM, the page finishes at once.
		assertTrue(open(PPEula.class).isFinishing());

		Intent terms = new Intent(RuntimeEnvironment.getApplication(), PPEula.class).putExtra(PPEula.EXTRA_EULA_ITEM,
				new EulaLinkItem(R.string.pp_string_common_eula_title, R.string.pp_url_eula));
		Activity eula = TestSupport.show(terms);
		WebView web = eula.findViewById(R.id.wv);
		// The WebViewClient is told the load failed; the page hides the WebView, shows the no-page
		// dialog, and finishes after its OK.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());
		says(eula.getString(R.string.pp_no_web_page));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(eula.isFinishing());
	}
}
