/*
 * Walks sign-up, login, password reset, adult age check and guest-to-member merge through their
 * dialog screens under Robolectric, starting from Unity, from PP calls or from a screen's own
 * intent. A TestSupport Flow takes the controller's intent; each step is opened with open() and
 * its result fed back with answer(), in the order the controller asks for them. Accounts this
 * device did not create come from registerElsewhere, which posts straight to the server. Checks
 * cover the warnings shown, the messages Unity hears, the controller's result code and whether
 * PPImpl reports a login.
 */
package com.brareno.jobs;

import static com.brareno.TestSupport.awaitUnity;
import static com.brareno.TestSupport.lastUnity;
import static com.brareno.TestSupport.shownMessage;
import static com.brareno.TestSupport.type;
import static com.brareno.TestSupport.unityGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.TestSupport;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.YN;
import com.brareno.TestSupport.Flow;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.dialog.login.LoginController;
import com.brareno.ui.dialog.login.MemberMergeController;
import com.brareno.ui.dialog.login.MembershipProcessController;
import com.brareno.ui.dialog.login.PPAdultApprove;
import com.brareno.ui.dialog.login.PPLogin;
import com.brareno.ui.dialog.login.PPMemberMerge;
import com.brareno.ui.dialog.login.PPMemberMergeConfirm;
import com.brareno.ui.dialog.login.PPMemberMergeOk;
import com.brareno.ui.dialog.login.PPOptionalInfo;
import com.brareno.ui.dialog.login.PPResetPasswd;
import com.brareno.ui.dialog.login.PPSignup;
import com.brareno.ui.dialog.login.PPWelcomeDialog;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPDialogEditItem;
import com.google.gson.JsonParser;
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

import java.net.HttpURLConnection;
import java.net.URL;

/** Sign-up, login, adult approval and merge, from their starts through the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Stopping the server this rule holds makes the next requests fail, which the network-error
	 * tests use.
	 */
	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	/**
	 * A bare activity acting as the game: Unity is wired to it and the SDK starts its screens from
	 * it.
	 */
	private Activity game;

	@Before
	public void start() {
		TestSupport.newDevice();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Another device signs up with the email (password "secret1"). */
	private void registerElsewhere(String email, String nickname) throws Exception {
		// A raw form POST to the register endpoint with another device's udid and app 101, so the
		// account exists without this device being logged into it; any status but 200 fails the
		// test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + standIn.get().getHost() + "/member/register")
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("X-PP-Udid", "another-device");
		c.setRequestProperty("X-PP-App-Id", "101");
		c.getOutputStream().write(("email=" + email + "&nickname=" + nickname + "&passwd=secret1").getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
	}

	/**
	 * Opens the sign-up screen alone, with the SignUp flow extra and no controller around it.
	 */
	private static PPSignup signup() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PPSignup.class).putExtra("FLOW",
				MembershipProcessController.LoginFlow.SignUp);
		return Robolectric.buildActivity(PPSignup.class, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		TextView view = screen.findViewById(id);
		// A hidden view reads as "", so a warning that has gone away compares equal to the empty
		// string.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** Waits until the sign-up's checks of the email and nickname are answered (the nickname is free). */
	private static void awaitNicknameOk(PPSignup signup) {
		// The nickname's OK icon appears once the checks have answered; settle() then lets the
		// screen apply them.
		TestSupport.await(() -> ((PPDialogEditItem) signup.findViewById(R.id.nickname)).getIconOK().getVisibility() == View.VISIBLE);
		TestSupport.settle();
	}

	@Test
	public void aUnityPlayerSignsUpAndTheGameHearsTheLogin() {
		// Unity's openLogin starts the login controller from the game; Flow follows it from that
		// intent.
		unityGame(game, 101).openLogin();
		Flow flow = new Flow(TestSupport.nextStarted(game), LoginController.class);
		Activity welcome = flow.open(PPWelcomeDialog.class);
		welcome.findViewById(R.id.ok).performClick();
		// The welcome screen's result is passed back so the controller moves on to sign-up.
		flow.answer(welcome);

		PPSignup signup = flow.open(PPSignup.class);
		type(signup, R.id.email, "joy@example.com");
		type(signup, R.id.password, "secret1");
		awaitNicknameOk(signup);
		// Only email and password were typed, yet the nickname field already holds joy.
		assertEquals("joy", ((PPDialogEditItem) signup.findViewById(R.id.nickname)).getEditVal());
		signup.findViewById(R.id.signup_apprv_btn).performClick();
		flow.answer(signup);
		// Optional info and the merge-OK step are answered with RESULT_OK without being opened,
		// which ends the flow.
		flow.answer(PPOptionalInfo.class, Activity.RESULT_OK);
		flow.answer(PPMemberMergeOk.class, Activity.RESULT_OK);

		awaitUnity("didLogIn");
		// Compared as parsed JSON, so key order and quoting do not matter; the new member is not
		// adult and has no extra info.
		assertEquals(JsonParser.parseString("{'nickname':'joy','adult':'N','extraInfo':null}"),
				JsonParser.parseString(lastUnity().substring("didLogIn ".length())));
		assertTrue(flow.controller.isFinishing());
	}

	@Test
	public void wrongTakenAndNgValuesAreWarnedAndNotSent() throws Throwable {
		// No Unity here: the SDK alone, with no delegate.
		TestSupport.initSdk(null);
		// kim's email is taken by another device before the form is filled.
		registerElsewhere("kim@example.com", "kim");
		PPSignup signup = signup();
		type(signup, R.id.nickname, "admin");
		type(signup, R.id.email, "kim@example.com");
		type(signup, R.id.password, "12");
		// The email and nickname warnings depend on server checks, so the test waits for both; the
		// short password is warned after the send click.
		TestSupport.await(() -> text(signup, R.id.email_warn).equals(signup.getString(R.string.pp_amsg_pop_validation_email_dup))
				&& text(signup, R.id.nickname_warn).equals(signup.getString(R.string.pp_amsg_pop_join_ng_stop)));
		signup.findViewById(R.id.signup_apprv_btn).performClick();
		assertEquals(signup.getString(R.string.pp_amsg_pop_validation_pwd), text(signup, R.id.password_warn));
		// A malformed email is checked for its format warning without waiting.
		type(signup, R.id.email, "kim@");
		assertEquals(signup.getString(R.string.pp_amsg_pop_validation_email_incorrect), text(signup, R.id.email_warn));
		assertFalse(signup.isFinishing());
		assertFalse(PPImpl.getInstance().isLogin());
	}

	@Test
	public void anEmailTakenMeanwhileTriesTheLoginAndANetworkErrorLetsTryAgain() throws Throwable {
		TestSupport.initSdk(null);
		PPSignup signup = signup();
		type(signup, R.id.email, "lou@example.com");
		type(signup, R.id.password, "secret2");
		awaitNicknameOk(signup);
		// The email passed its check, then another device takes it before the form is sent, so the
		// send is refused and the button is enabled again.
		registerElsewhere("lou@example.com", "lou2");
		signup.findViewById(R.id.signup_apprv_btn).performClick();
		TestSupport.await(() -> shownMessage().equals(signup.getString(R.string.pp_amsg_validation_login_member)));
		assertTrue(signup.findViewById(R.id.signup_apprv_btn).isEnabled());
		assertFalse(PPImpl.getInstance().isLogin());

		PPSignup again = signup();
		type(again, R.id.email, "max@example.com");
		type(again, R.id.password, "secret1");
		awaitNicknameOk(again);
		// For the second form the server is stopped after the checks passed, so sending gives the
		// network error and the screen stays open for a retry.
		standIn.get().stop();
		View approve = again.findViewById(R.id.signup_apprv_btn);
		approve.performClick();
		TestSupport.await(() -> shownMessage().equals(again.getString(R.string.pp_network_error)));
		assertTrue(approve.isEnabled());
		assertFalse(again.isFinishing());
	}

	@Test
	public void aNicknameTakenMeanwhileIsAnErrorAndLetsTryAgain() throws Throwable {
		TestSupport.initSdk(null);
		PPSignup signup = signup();
		type(signup, R.id.email, "pat@example.com");
		type(signup, R.id.password, "secret1");
		awaitNicknameOk(signup);
		// The nickname was free when checked; another device takes it before approval, and the
		// process error follows.
		registerElsewhere("pat2@example.com", "pat");
		View approve = signup.findViewById(R.id.signup_apprv_btn);
		approve.performClick();
		TestSupport.await(() -> shownMessage().equals(signup.getString(R.string.pp_process_error)));
		assertTrue(approve.isEnabled());
		assertFalse(PPImpl.getInstance().isLogin());
	}

	@Test
	public void aForgottenPasswordIsResetAndThenTheMemberLogsIn() throws Throwable {
		registerElsewhere("ned@example.com", "ned");
		PP pp = TestSupport.initSdk(null);
		PPCore.getInstance().setMembershipNoticeRead();
		pp.openSignUp(game, 7);
		// The controller was started for a result from the game; Flow follows the intent recorded
		// for it.
		Flow flow = new Flow(shadowOf(game).getNextStartedActivityForResult().intent, LoginController.class);
		// Sign-up is answered with result code 12 without being opened, and the controller goes on
		// to login.
		flow.answer(PPSignup.class, 12);

		Activity login = flow.open(PPLogin.class);
		login.findViewById(R.id.pp_btn_forget_pass).performClick();
		flow.answer(login);
		Activity reset = flow.open(PPResetPasswd.class);
		// The send button is disabled before an email is typed.
		assertFalse(reset.findViewById(R.id.pp_diag_reset_passwd_btn_send).isEnabled());
		type(reset, R.id.pp_diag_reset_passwd_email, "ned@example.com");
		reset.findViewById(R.id.pp_diag_reset_passwd_btn_send).performClick();
		TestSupport.await(() -> shownMessage().equals(reset.getString(R.string.pp_reset_mail_sent)));
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count()); // no loading left
		TestSupport.confirm();
		flow.answer(reset);

		login = flow.open(PPLogin.class);
		// The member logs in with the password registered elsewhere after the reset mail was sent.
		type(login, R.id.pp_edit_email, "ned@example.com");
		type(login, R.id.pp_edit_password, "secret1");
		login.findViewById(R.id.pp_btn_login).performClick();
		flow.answer(login);

		assertTrue(pp.isLogin());
		assertEquals("ned", pp.getMemberInfo().getNickname());
		assertEquals(Activity.RESULT_OK, shadowOf(flow.controller).getResultCode());
	}

	@Test
	public void emptyWrongAndUnknownInputsAreAnswered() throws Throwable {
		registerElsewhere("oda@example.com", "oda");
		TestSupport.initSdk(null);
		// Built with no intent; the empty and half-filled cases are answered without waiting, the
		// wrong password needs the server, hence the await.
		Activity login = Robolectric.buildActivity(PPLogin.class).setup().get();
		View button = login.findViewById(R.id.pp_btn_login);
		button.performClick();
		assertEquals(login.getString(R.string.pp_login_enter_both), shownMessage());
		type(login, R.id.pp_edit_email, "oda@example.com");
		button.performClick();
		assertEquals(login.getString(R.string.pp_login_enter_password), shownMessage());
		type(login, R.id.pp_edit_password, "wrong-pw");
		button.performClick();
		TestSupport.await(() -> shownMessage().equals(login.getString(R.string.pp_login_failed)));
		assertFalse(login.isFinishing());

		Activity reset = Robolectric.buildActivity(PPResetPasswd.class).setup().get();
		type(reset, R.id.pp_diag_reset_passwd_email, "nobody@");
		reset.findViewById(R.id.pp_diag_reset_passwd_btn_send).performClick();
		// A malformed email shows the inline warning; a well-formed unknown one is answered by the
		// server with its own message.
		assertEquals(View.VISIBLE, reset.findViewById(R.id.pp_diag_reset_passwd_warn_email).getVisibility());
		type(reset, R.id.pp_diag_reset_passwd_email, "nobody@example.com");
		reset.findViewById(R.id.pp_diag_reset_passwd_btn_send).performClick();
		TestSupport.await(() -> shownMessage().equals(reset.getString(R.string.pp_reset_wrong_email)));
		assertFalse(reset.isFinishing());
	}

	private static void typeAdult(Activity adult, String name, String ssn1, String ssn2) {
		// Types the name through the helper and sets the two number parts directly.
		type(adult, R.style.pp_text_grey_small, name);
		((EditText) adult.findViewById(R.style.pp_compare_text_large)).setText(ssn1);
		((EditText) adult.findViewById(R.style.pp_activity)).setText(ssn2);
	}

	@Test
	public void anAdultAppAsksForTheAgeCheckAndTheGameHearsAnAdultLogin() {
		// App 102 asks for the age check: auto login fails towards Unity, then the SDK starts the
		// controller with the AutoLoginAdultAuth flow.
		unityGame(game, 102).autoLogin();
		awaitUnity("failedToAutoLogIn");
		Intent started = TestSupport.startedLater(game);
		assertEquals(MembershipProcessController.LoginFlow.AutoLoginAdultAuth, started.getSerializableExtra("FLOW"));
		Flow flow = new Flow(started, LoginController.class);
		PPAdultApprove adult = flow.open(PPAdultApprove.class);
		type(adult, R.style.pp_text_grey_small, "Ivy Kim");
		((EditText) adult.findViewById(R.style.pp_compare_text_large)).setText("900101");
		// Once the first number part is filled, focus has moved to the second.
		assertTrue(adult.findViewById(R.style.pp_activity).hasFocus());
		((EditText) adult.findViewById(R.style.pp_activity)).setText("2345678");
		adult.findViewById(R.style.pp_img_profile_welcome).performClick();
		flow.answer(adult);

		awaitUnity("didLogIn");
		// didLogIn is the last message Unity got, and its adult field is Y.
		assertEquals("didLogIn", UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1).method());
		assertEquals("Y", JsonParser.parseString(lastUnity().substring("didLogIn ".length())).getAsJsonObject().get("adult")
				.getAsString());
		assertTrue(PPImpl.getInstance().isLogin());
		assertEquals(Activity.RESULT_OK, shadowOf(flow.controller).getResultCode());
	}

	@Test
	public void wrongNamesAndNumbersAreRefusedUntilTheTriesRunOut() throws Throwable {
		unityGame(game, 102);
		// Opened alone with no login, so the first check ends with the token-expired message and
		// result code 20.
		PPAdultApprove adult = Robolectric.buildActivity(PPAdultApprove.class).setup().get();
		View approve = adult.findViewById(R.style.pp_img_profile_welcome);
		typeAdult(adult, "Jo Lee", "900101", "1234567");
		approve.performClick();
		TestSupport.await(() -> shownMessage().equals(adult.getString(R.string.pp_token_expired)));
		TestSupport.confirm();
		assertEquals(20, shadowOf(adult).getResultCode());

		// Auto login for app 102 sets the core's age-check requirement, which the next check
		// screen works under.
		PPImpl.getInstance().autoLogin();
		TestSupport.await(() -> PPCore.getInstance().isRequireAdultAuth());
		PPAdultApprove again = Robolectric.buildActivity(PPAdultApprove.class).setup().get();
		View check = again.findViewById(R.style.pp_img_profile_welcome);
		// Empty fields and a one-letter name are warned inline on the screen.
		check.performClick();
		assertEquals(again.getString(R.string.pp_adult_warn_name_ssn), text(again, R.style.pp_img_profile));
		typeAdult(again, "J", "900101", "1234567");
		check.performClick();
		assertEquals(again.getString(R.string.pp_adult_warn_name), text(again, R.style.pp_img_profile));
		// Five refused numbers each keep the name and clear the first number part; the try after
		// them gets the limit message and the name is cleared.
		for (int i = 0; i < 5; i++) {
			typeAdult(again, "Jo Lee", "100101", "3234567");
			check.performClick();
			TestSupport.await(() -> shownMessage().equals(again.getString(R.string.pp_adult_ssn_failed)));
			TestSupport.confirm();
			assertEquals("Jo Lee", ((PPDialogEditItem) again.findViewById(R.style.pp_text_grey_small)).getEditVal());
			assertEquals("", ((EditText) again.findViewById(R.style.pp_compare_text_large)).getText().toString());
		}
		typeAdult(again, "Jo Lee", "900101", "1234567");
		check.performClick();
		TestSupport.await(() -> shownMessage().equals(again.getString(R.string.pp_adult_ssn_limit)));
		assertEquals("", ((PPDialogEditItem) again.findViewById(R.style.pp_text_grey_small)).getEditVal());
		// Back does not close the screen; the other button cancels it with RESULT_CANCELED and no
		// login follows.
		again.onBackPressed();
		assertFalse(again.isFinishing());
		again.findViewById(R.style.pp_img_profile_big).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertFalse(PPImpl.getInstance().isLogin());
	}

	/** A member with a game, then a new device whose guest plays it too. */
	private PP guestAndMemberWithGames() throws Throwable {
		// The member is registered on the first device; on a new device auto login then makes a
		// guest that plays the same game.
		TestSupport.initSdk(null);
		TestSupport.register("pia@example.com", "pia");
		TestSupport.newDevice();
		PP pp = TestSupport.initSdk(null);
		pp.autoLogin();
		TestSupport.await(pp::isLogin);
		return pp;
	}

	@Test
	public void aGuestJoinsItsGamesToAnAccountAndSeesTheDashboard() throws Throwable {
		PP pp = guestAndMemberWithGames();
		// Opening the dashboard as a guest starts the merge controller for a result.
		pp.openDashboard(game, BrareNoMain.TabId.Me);
		Flow flow = new Flow(shadowOf(game).getNextStartedActivityForResult().intent, MemberMergeController.class);
		Activity merge = flow.open(PPMemberMerge.class);
		type(merge, R.id.pp_edit_email, "pia@example.com");
		type(merge, R.id.pp_edit_password, "secret1");
		merge.findViewById(R.id.pp_btn_apprv).performClick();
		flow.answer(merge);

		Activity confirm = flow.open(PPMemberMergeConfirm.class);
		assertEquals("pia@example.com", text(confirm, R.id.pp_content_email));
		// The confirm list holds the one game to be joined to the account.
		assertEquals(1, ((ListView) confirm.findViewById(R.id.pp_diag_member_merge_conf_applist)).getAdapter().getCount());
		confirm.findViewById(R.id.pp_diag_member_merge_btn_confirm).performClick();
		flow.answer(confirm);
		Activity ok = flow.open(PPMemberMergeOk.class);
		assertEquals("pia@example.com", text(ok, R.id.pp_diag_merge_text3));
		// On the OK screen the find button is hidden; start ends the flow.
		assertEquals(View.GONE, ok.findViewById(R.id.pp_diag_signup_ok_find).getVisibility());
		ok.findViewById(R.id.pp_diag_signup_ok_start).performClick();
		flow.answer(ok);

		assertEquals("pia", pp.getMemberInfo().getNickname());
		assertEquals(YN.N, pp.getMemberInfo().getAnonymousYn());
		// After the merge the dashboard starts on the Me tab that was asked for, and the member is
		// no longer anonymous.
		Intent dashboard = TestSupport.nextStarted(null);
		assertEquals(BrareNoMain.TabId.Me, dashboard.getSerializableExtra(UIHelper.BUNDLE_KEY_DASHBOARD_TABID));
		assertEquals(Activity.RESULT_OK, shadowOf(flow.controller).getResultCode());
	}

	@Test
	public void badInputAWrongPasswordAndACancelledConfirmKeepTheGuest() throws Throwable {
		PP pp = guestAndMemberWithGames();
		// The merge is opened directly through UIHelper with the guest's nickname.
		UIHelper.openAnonymousMerge(game, UIHelper.REQ_CODE_ANONY_MERGE_ACHV_COMPARE, null, pp.getMemberInfo().getNickname());
		Flow flow = new Flow(shadowOf(game).getNextStartedActivityForResult().intent, MemberMergeController.class);
		Activity merge = flow.open(PPMemberMerge.class);
		View approve = merge.findViewById(R.id.pp_btn_apprv);
		type(merge, R.id.pp_edit_email, "pia@");
		type(merge, R.id.pp_edit_password, "123");
		// A malformed email and a too-short password both show their inline warnings.
		approve.performClick();
		assertEquals(View.VISIBLE, merge.findViewById(R.id.pp_diag_error_warn_msg_email).getVisibility());
		assertEquals(View.VISIBLE, merge.findViewById(R.id.pp_diag_error_warn_msg).getVisibility());
		type(merge, R.id.pp_edit_email, "pia@example.com");
		type(merge, R.id.pp_edit_password, "wrong-pw");
		// A wrong password is answered with the login-failed message and the screen stays open.
		approve.performClick();
		TestSupport.await(() -> shownMessage().equals(merge.getString(R.string.pp_login_failed)));
		assertFalse(merge.isFinishing());

		type(merge, R.id.pp_edit_password, "secret1");
		merge.findViewById(R.id.pp_btn_apprv).performClick();
		flow.answer(merge);
		Activity confirm = flow.open(PPMemberMergeConfirm.class);
		// Backing out of the confirm screen leads the controller back to the merge screen, and the
		// guest stays anonymous.
		confirm.onBackPressed();
		flow.answer(confirm);
		flow.open(PPMemberMerge.class);
		assertEquals(YN.Y, pp.getMemberInfo().getAnonymousYn());
	}
}
