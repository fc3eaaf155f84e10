package com.brareno.ui.dialog.login;

import android.content.Intent;

import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.internal.UIHelper;

/**
 * Turns the logged-in guest into a member with an email: the guest registers (or logs in to an
 * existing account, confirming a merge when the server asks for one), then sees the merge OK
 * dialog. Extras: MEMBER_NAME (the guest's nickname), ETC (the request code it was opened with,
 * which also picks the merge dialog's message) and, for UIHelper.REQ_CODE_ANONY_MERGE_SHOW_DASHBOARD,
 * DASHBOARD_TAPID: that request opens the dashboard on the tab once merged.
 * <p>
 * Merge: RESULT_OK merged; 8820 login instead; 777 merge confirm. Login: 16 reset password, 777
 * merge confirm, back to the merge dialog on cancel. A cancel of the merge dialog ends the process.
 */
public class MemberMergeController extends MembershipProcessController {

	@Override
	LoginFlow getFlow() {
		return LoginFlow.Merge;
	}

	@Override
	void start() {
		showOk = true;
		show(STEP_MERGE);
	}

	@Override
	void addExtras(int step, Intent intent) {
		if (step == STEP_MERGE) {
			intent.putExtra(UIHelper.BUNDLE_KEY_MEMBER_NAME, getIntent().getStringExtra(UIHelper.BUNDLE_KEY_MEMBER_NAME));
			intent.putExtra(UIHelper.BUNDLE_KEY_ETC, getIntent().getIntExtra(UIHelper.BUNDLE_KEY_ETC, 0));
		}
	}

	@Override
	void onStepResult(int step, int resultCode, Intent data) {
		switch (step) {
		case STEP_MERGE:
			if (resultCode == RESULT_OK) {
				next();
			} else if (resultCode == RESULT_MERGE_GOTO_LOGIN) {
				show(STEP_LOGIN);
			} else if (resultCode == RESULT_MERGE_REQUIRED) {
				confirmMerge(data, STEP_MERGE);
			} else {
				finishProcess(false);
			}
			break;
		case STEP_LOGIN:
			onLoginResult(resultCode, data, STEP_MERGE);
			break;
		case STEP_ADULT:
			if (resultCode == RESULT_OK) {
				next();
			} else {
				finishProcess(false);
			}
			break;
		default:
			done();
			break;
		}
	}

	@Override
	void done() {
		if (getIntent().getIntExtra(UIHelper.BUNDLE_KEY_ETC, 0) == UIHelper.REQ_CODE_ANONY_MERGE_SHOW_DASHBOARD) {
			BrareNoMain.TabId tab = (BrareNoMain.TabId) getIntent().getSerializableExtra(UIHelper.BUNDLE_KEY_DASHBOARD_TABID);
			UIHelper.openDashboard(this, tab == null ? BrareNoMain.TabId.Game : tab);
		}
		finishProcess(true);
	}
}
