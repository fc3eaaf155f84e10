/*
 * Drives LoginController and MemberMergeController through their dialogs against the rule's
 * server. A TestSupport.Flow wraps a controller built from the intent the SDK started.
 * answer(dialog, code) returns a fixed result without showing the dialog, while run() builds the
 * dialog, types into its fields and taps its button before handing the real result back. Each test
 * then checks that the member is logged in or merged, and which screen the controller starts
 * afterwards.
 */
package com.brareno.ui.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brareno.TestSupport;
import com.brareno.TestSupport.Flow;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.core.model.YN;
import com.brareno.ui.PP;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.activity.PPAchievementMain;
import com.brareno.ui.internal.UIHelper;
import com.nwi.london2012p.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login and merge controllers route the dialogs' results, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	private PP pp;
	private Activity game;

	@Before
	public void start() {
		// Every test starts from an SDK without a login, on a plain host activity.
		pp = TestSupport.initSdk(null);
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the dialog for real: fills its fields (id, text, ...), taps the button, hands its result back. */
	private static void run(Flow flow, Class<? extends Activity> dialog, int button, Object... fields) {
		// fields alternate between a view id and the text for it. An odd count fails at fields[i +
		// 1], and a non-Integer id fails the cast.
		Activity d = flow.open(dialog);
		for (int i = 0; i < fields.length; i += 2) {
			TestSupport.type(d, (Integer) fields[i], (String) fields[i + 1]);
		}
		d.findViewById(button).performClick();
		flow.answer(d);
	}

	@Test
	public void aSignUpEndsLoggedInAndOpensTheRequestedTab() {
		// The sign-up is asked for on behalf of the dashboard's Friend tab, so once the flow
		// completes, the dashboard opens on that tab.
		UIHelper.openSignUp(game, UIHelper.REQ_ACTION_DASHBOARD, BrareNoMain.TabId.Friend);
		Flow flow = new Flow(shadowOf(game).getNextStartedActivity(), LoginController.class);

		// Welcome, optional info and merge confirmation are answered with RESULT_OK without
		// running them. Only the sign-up form runs for real.
		flow.answer(PPWelcomeDialog.class, Activity.RESULT_OK);
		// the nickname comes from the email
		run(flow, PPSignup.class, R.id.signup_apprv_btn, R.id.email, "neo@example.com", R.id.password, "secret1");
		flow.answer(PPOptionalInfo.class, Activity.RESULT_OK);
		flow.answer(PPMemberMergeOk.class, Activity.RESULT_OK);

		assertTrue(pp.isLogin());
		assertEquals("neo", pp.getMemberInfo().getNickname());
		assertEquals(Activity.RESULT_OK, shadowOf(flow.controller).getResultCode());
		// The dashboard is started after the controller has finished with RESULT_OK.
		Intent dashboard = TestSupport.nextStarted(null);
		assertEquals(BrareNoMain.class.getName(), dashboard.getComponent().getClassName());
		assertEquals(BrareNoMain.TabId.Friend, dashboard.getSerializableExtra(UIHelper.BUNDLE_KEY_DASHBOARD_TABID));
	}

	@Test
	public void afterALogoutTheLoginFromSignUpOpensTheRequestedScreen() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		TestSupport.await(pp::isLogin);
		TestSupport.logout();
		// Here the flow's first dialog is PPSignup rather than the PPWelcomeDialog that the first
		// test answers.
		PPCore.getInstance().setMembershipNoticeRead();

		pp.openAchievement(game);
		Flow flow = new Flow(shadowOf(game).getNextStartedActivity(), LoginController.class);
		// RESULT_GOTO_LOGIN from the sign-up dialog moves the flow on to PPLogin.
		flow.answer(PPSignup.class, MembershipProcessController.RESULT_GOTO_LOGIN);
		run(flow, PPLogin.class, R.id.pp_btn_login, R.id.pp_edit_email, "ann@example.com", R.id.pp_edit_password,
				"secret1");

		assertTrue(pp.isLogin());
		// After the login, the achievement screen that was asked for before the flow is the one
		// started.
		assertEquals(PPAchievementMain.class.getName(), TestSupport.nextStarted(null).getComponent().getClassName());
	}

	@Test
	public void aGuestBecomesAMemberAndThenSeesTheDashboard() {
		pp.autoLogin();
		TestSupport.await(pp::isLogin);
		Member guest = pp.getMemberInfo();
		assertEquals(YN.Y, guest.getAnonymousYn());

		pp.openDashboard(game, BrareNoMain.TabId.Me);
		// For a guest, openDashboard starts MemberMergeController for a result instead of opening
		// the dashboard directly.
		Flow flow = new Flow(shadowOf(game).getNextStartedActivityForResult().intent, MemberMergeController.class);
		run(flow, PPMemberMerge.class, R.id.pp_btn_apprv, R.id.pp_edit_email, "guest@example.com",
				R.id.pp_edit_password, "secret1");
		flow.answer(PPMemberMergeOk.class, Activity.RESULT_OK);

		Member member = pp.getMemberInfo();
		// The merge keeps the guest's member id and only turns the anonymous flag from Y to N.
		assertEquals(guest.getMemberId(), member.getMemberId());
		assertEquals(YN.N, member.getAnonymousYn());
		assertEquals(Activity.RESULT_OK, shadowOf(flow.controller).getResultCode());
		Intent dashboard = TestSupport.nextStarted(null);
		assertEquals(BrareNoMain.class.getName(), dashboard.getComponent().getClassName());
		assertEquals(BrareNoMain.TabId.Me, dashboard.getSerializableExtra(UIHelper.BUNDLE_KEY_DASHBOARD_TABID));
	}
}
