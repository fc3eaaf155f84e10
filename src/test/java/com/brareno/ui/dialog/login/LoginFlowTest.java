package com.brareno.ui.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brareno.TestSupport;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.core.model.YN;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.activity.PPAchievementMain;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPDialogEditItem;
import com.nwi.london2012p.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformStandIn;

/** The login and merge controllers route the dialogs' results, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
	private PlatformStandIn standIn;
	private PP pp;
	private Activity game;

	@Before
	public void start() throws Exception {
		standIn = TestSupport.startStandIn();
		pp = PPImpl.init(TestSupport.config(), null, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stop() {
		standIn.stop();
	}

	/** The dialog the controller opened last. */
	private static Intent opened(Activity controller, Class<?> dialog) {
		Intent intent = shadowOf(controller).getNextStartedActivityForResult().intent;
		assertEquals(dialog.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void answer(Activity controller, Class<?> dialog, int resultCode) {
		shadowOf(controller).receiveResult(opened(controller, dialog), resultCode, null);
	}

	/** Runs the dialog for real: fills its fields (id, text, ...), taps the button, hands its result back. */
	private static void run(Activity controller, Class<? extends Activity> dialog, int button, Object... fields) {
		Intent intent = opened(controller, dialog);
		Activity d = Robolectric.buildActivity(dialog, intent).setup().get();
		for (int i = 0; i < fields.length; i += 2) {
			((PPDialogEditItem) d.findViewById((Integer) fields[i])).getEdit().setText((String) fields[i + 1]);
		}
		d.findViewById(button).performClick();
		TestSupport.await(d::isFinishing);
		shadowOf(controller).receiveResult(intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	private static Intent startedLast() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aSignUpEndsLoggedInAndOpensTheRequestedTab() {
		UIHelper.openSignUp(game, UIHelper.REQ_ACTION_DASHBOARD, BrareNoMain.TabId.Friend);
		Activity controller = Robolectric.buildActivity(LoginController.class, shadowOf(game).getNextStartedActivity())
				.setup().get();

		answer(controller, PPWelcomeDialog.class, Activity.RESULT_OK);
		// the nickname comes from the email
		run(controller, PPSignup.class, R.id.signup_apprv_btn, R.id.email, "neo@example.com", R.id.password, "secret1");
		answer(controller, PPOptionalInfo.class, Activity.RESULT_OK);
		answer(controller, PPMemberMergeOk.class, Activity.RESULT_OK);

		assertTrue(pp.isLogin());
		assertEquals("neo", pp.getMemberInfo().getNickname());
		assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
		Intent dashboard = startedLast();
		assertEquals(BrareNoMain.class.getName(), dashboard.getComponent().getClassName());
		assertEquals(BrareNoMain.TabId.Friend, dashboard.getSerializableExtra(UIHelper.BUNDLE_KEY_DASHBOARD_TABID));
	}

	@Test
	public void afterALogoutTheLoginFromSignUpOpensTheRequestedScreen() throws Throwable {
		PPCore core = PPCore.getInstance();
		core.register(new TestSupport.Result<>(), "ann@example.com", "ann", "secret1");
		TestSupport.await(pp::isLogin);
		TestSupport.Result<Boolean> out = new TestSupport.Result<>();
		core.logout(out);
		out.get();
		core.setMembershipNoticeRead();

		pp.openAchievement(game);
		Activity controller = Robolectric.buildActivity(LoginController.class, shadowOf(game).getNextStartedActivity())
				.setup().get();
		answer(controller, PPSignup.class, MembershipProcessController.RESULT_GOTO_LOGIN);
		run(controller, PPLogin.class, R.id.pp_btn_login, R.id.pp_edit_email, "ann@example.com", R.id.pp_edit_password,
				"secret1");

		assertTrue(pp.isLogin());
		assertEquals(PPAchievementMain.class.getName(), startedLast().getComponent().getClassName());
	}

	@Test
	public void aGuestBecomesAMemberAndThenSeesTheDashboard() {
		pp.autoLogin();
		TestSupport.await(pp::isLogin);
		Member guest = pp.getMemberInfo();
		assertEquals(YN.Y, guest.getAnonymousYn());

		pp.openDashboard(game, BrareNoMain.TabId.Me);
		Activity controller = Robolectric.buildActivity(MemberMergeController.class,
				shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
		run(controller, PPMemberMerge.class, R.id.pp_btn_apprv, R.id.pp_edit_email, "guest@example.com",
				R.id.pp_edit_password, "secret1");
		answer(controller, PPMemberMergeOk.class, Activity.RESULT_OK);

		Member member = pp.getMemberInfo();
		assertEquals(guest.getMemberId(), member.getMemberId());
		assertEquals(YN.N, member.getAnonymousYn());
		assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
		Intent dashboard = startedLast();
		assertEquals(BrareNoMain.class.getName(), dashboard.getComponent().getClassName());
		assertEquals(BrareNoMain.TabId.Me, dashboard.getSerializableExtra(UIHelper.BUNDLE_KEY_DASHBOARD_TABID));
	}
}
