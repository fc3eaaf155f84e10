package com.brareno.ui.dialog.login;

import android.content.Intent;

import com.brareno.core.exception.PPException;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.internal.UIHelper;

import java.io.Serializable;

/**
 * Logs a member in through the login dialogs, then performs the requested action. Extras: FLOW
 * (LoginFlow, SignUp when absent), ACTION (UIHelper.REQ_ACTION_*) and ACTION_OPTION (the
 * dashboard's TabId, or the Long board of a direct leaderboard).
 * <ul>
 * <li>SignUp: the membership notice once per device, then sign-up. From sign-up: login (12),
 * adult authentication (13), a new account (14), a merge (777). From login: reset password (16,
 * then back to login), a merge (777), back to sign-up on cancel.</li>
 * <li>AutoLoginAdultAuth: adult authentication.</li>
 * <li>AutoLoginFirstRunPassword: the first-run password; adult authentication (22) or another
 * account (19, sign-up, whose back returns to the password).</li>
 * </ul>
 * After a login: adult authentication while required; a new account goes on to the optional info
 * and the sign-up OK dialog, a merge to its OK dialog.
 */
public class LoginController extends MembershipProcessController {

	@Override
	LoginFlow getFlow() {
		LoginFlow flow = (LoginFlow) getIntent().getSerializableExtra("FLOW");
		return flow == null ? LoginFlow.SignUp : flow;
	}

	@Override
	void start() {
		switch (getFlow()) {
		case AutoLoginAdultAuth:
			show(STEP_ADULT);
			break;
		case AutoLoginFirstRunPassword:
			show(STEP_FIRSTRUN_PASSWD);
			break;
		default:
			show(PPCore.getInstance().isMembershipNoticeRead() ? STEP_SIGNUP : STEP_WELCOME);
			break;
		}
	}

	@Override
	void onStepResult(int step, int resultCode, Intent data) {
		switch (step) {
		case STEP_WELCOME:
			show(STEP_SIGNUP);
			break;
		case STEP_SIGNUP:
			onSignupResult(resultCode, data);
			break;
		case STEP_LOGIN:
			onLoginResult(resultCode, data, STEP_SIGNUP);
			break;
		case STEP_FIRSTRUN_PASSWD:
			if (resultCode == RESULT_OK) {
				next();
			} else if (resultCode == RESULT_ADULT_REQUIRED) {
				show(STEP_ADULT);
			} else if (resultCode == RESULT_OTHER_ACCOUNT) {
				show(STEP_SIGNUP);
			} else {
				cancel();
			}
			break;
		case STEP_ADULT:
			if (resultCode == RESULT_OK) {
				next();
			} else {
				cancel();
			}
			break;
		case STEP_OPTIONAL_INFO:
			next();
			break;
		case STEP_OK:
			if (resultCode == RESULT_FIND_FRIEND) {
				// the member went on to the find-friend screen instead of the action
				finishProcess(true);
			} else {
				done();
			}
			break;
		}
	}

	private void onSignupResult(int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_GOTO_LOGIN:
			show(STEP_LOGIN);
			break;
		case RESULT_REGISTERED_ADULT_REQUIRED:
			registered = true;
			show(STEP_ADULT);
			break;
		case RESULT_REGISTERED:
			registered = true;
			next();
			break;
		case RESULT_OK:
			// the email was registered already and its password logged in
			next();
			break;
		case RESULT_MERGE_REQUIRED:
			confirmMerge(data, STEP_SIGNUP);
			break;
		default:
			// Back from a sign-up reached with "another account" returns to the password.
			if (getFlow() == LoginFlow.AutoLoginFirstRunPassword && resultCode == RESULT_CANCELED
					&& LoginControllerDataStore.getFirstRunInfo() != null) {
				show(STEP_FIRSTRUN_PASSWD);
			} else {
				cancel();
			}
			break;
		}
	}

	/** The process ended without a login: the delegate hears of it as a canceled login. */
	private void cancel() {
		PPImpl.getInstance().getDelegate().onLoginFail(true, new PPException("login canceled"));
		finishProcess(false);
	}

	@Override
	void done() {
		PP pp = PPImpl.getInstance();
		Serializable option = getIntent().getSerializableExtra("ACTION_OPTION");
		switch (getIntent().getIntExtra("ACTION", UIHelper.REQ_ACTION_NOTHING)) {
		case UIHelper.REQ_ACTION_DASHBOARD:
			pp.openDashboard(this, option instanceof BrareNoMain.TabId ? (BrareNoMain.TabId) option
					: BrareNoMain.TabId.Game);
			break;
		case UIHelper.REQ_ACTION_ACHIEVEMENT:
			pp.openAchievement(this);
			break;
		case UIHelper.REQ_ACTION_LEADERBOARD:
			pp.openLeaderboard(this);
			break;
		case UIHelper.REQ_ACTION_LEADERBOARD_DIRECT:
			pp.openLeaderboard(this, (Long) option);
			break;
		}
		finishProcess(true);
	}
}
