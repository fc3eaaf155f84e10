package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.core.internal.PPCore;
import com.brareno.ui.activity.PPBaseActivity;

/**
 * Base of the activities that drive a membership process through the login dialogs. It has no
 * screen of its own: each step opens one dialog for a result, with the step as the request code,
 * and the dialog's result code picks the next step. The process ends with RESULT_OK once a member
 * is logged in, or RESULT_CANCELED; either way the data the dialogs shared is cleared.
 */
public abstract class MembershipProcessController extends PPBaseActivity {

	/** The process a controller runs; passed to the dialogs as the Serializable extra FLOW. */
	public enum LoginFlow {
		SignUp, Merge, AutoLoginAdultAuth, AutoLoginFirstRunPassword
	}

	// steps, also the request codes the dialogs are opened with
	static final int STEP_WELCOME = 1;
	static final int STEP_SIGNUP = 2;
	static final int STEP_LOGIN = 3;
	static final int STEP_RESET_PASSWD = 4;
	static final int STEP_ADULT = 5;
	static final int STEP_FIRSTRUN_PASSWD = 6;
	static final int STEP_MERGE = 7;
	static final int STEP_MERGE_CONFIRM = 8;
	static final int STEP_OPTIONAL_INFO = 9;
	static final int STEP_OK = 10;

	// result codes of the dialogs
	static final int RESULT_GOTO_LOGIN = 12;
	static final int RESULT_REGISTERED_ADULT_REQUIRED = 13;
	static final int RESULT_REGISTERED = 14;
	static final int RESULT_FORGOT_PASSWD = 16;
	static final int RESULT_FIND_FRIEND = 18;
	static final int RESULT_OTHER_ACCOUNT = 19;
	static final int RESULT_ADULT_REQUIRED = 22;
	static final int RESULT_MERGE_REQUIRED = 777;
	static final int RESULT_MERGE_GOTO_LOGIN = 8820;

	/** A new account still has its optional info and sign-up OK steps ahead. */
	boolean registered;
	/** A merge or a registration still has its OK dialog ahead. */
	boolean showOk;
	/** The credentials a dialog returned with RESULT_MERGE_REQUIRED, and the step to go back to. */
	private Intent mergeCredentials;
	private int mergeReturnStep;
	private boolean showOkBeforeMerge;

	abstract LoginFlow getFlow();

	/** Opens the first dialog. */
	abstract void start();

	abstract void onStepResult(int step, int resultCode, Intent data);

	/** A member is logged in and every step is done. */
	abstract void done();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated controller keeps waiting for the dialog it opened.
		if (savedInstanceState == null) {
			start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case STEP_RESET_PASSWD:
			show(STEP_LOGIN);
			break;
		case STEP_MERGE_CONFIRM:
			onMergeConfirmed(resultCode);
			break;
		default:
			onStepResult(requestCode, resultCode, data);
			break;
		}
	}

	/** The login dialog ended: logged in, off to reset the password, asking for a merge, or back to backStep. */
	void onLoginResult(int resultCode, Intent data, int backStep) {
		if (resultCode == RESULT_OK) {
			next();
		} else if (resultCode == RESULT_FORGOT_PASSWD) {
			show(STEP_RESET_PASSWD);
		} else if (resultCode == RESULT_MERGE_REQUIRED) {
			confirmMerge(data, STEP_LOGIN);
		} else {
			show(backStep);
		}
	}

	void show(int step) {
		Intent intent = new Intent(this, dialogOf(step));
		intent.putExtra("FLOW", getFlow());
		if (step == STEP_MERGE_CONFIRM) {
			intent.putExtra("EMAIL", mergeCredentials.getStringExtra("EMAIL"));
			intent.putExtra("ETC", mergeCredentials.getStringExtra("ETC"));
		}
		addExtras(step, intent);
		startActivityForResult(intent, step);
	}

	/** Lets a controller add its own extras to a dialog's intent. */
	void addExtras(int step, Intent intent) {
	}

	private static Class<? extends Activity> dialogOf(int step) {
		switch (step) {
		case STEP_WELCOME:
			return PPWelcomeDialog.class;
		case STEP_SIGNUP:
			return PPSignup.class;
		case STEP_LOGIN:
			return PPLogin.class;
		case STEP_RESET_PASSWD:
			return PPResetPasswd.class;
		case STEP_ADULT:
			return PPAdultApprove.class;
		case STEP_FIRSTRUN_PASSWD:
			return PPFirstrunCheckPasswd.class;
		case STEP_MERGE:
			return PPMemberMerge.class;
		case STEP_MERGE_CONFIRM:
			return PPMemberMergeConfirm.class;
		case STEP_OPTIONAL_INFO:
			return PPOptionalInfo.class;
		default:
			return PPMemberMergeOk.class;
		}
	}

	/** A dialog asked for a merge: confirm it, and on cancel go back to the step that asked. */
	void confirmMerge(Intent credentials, int returnStep) {
		mergeCredentials = credentials;
		mergeReturnStep = returnStep;
		showOkBeforeMerge = showOk;
		showOk = true;
		show(STEP_MERGE_CONFIRM);
	}

	/** The merge confirm dialog ended: logged in with the merge, or back where it was asked. */
	void onMergeConfirmed(int resultCode) {
		if (resultCode == RESULT_OK) {
			next();
		} else {
			showOk = showOkBeforeMerge;
			show(mergeReturnStep);
		}
	}

	/**
	 * The step after a login: adult authentication while the server still asks for it, then the
	 * optional info of a new account, then the OK dialog, then done.
	 */
	void next() {
		if (PPCore.getInstance().isRequireAdultAuth()) {
			show(STEP_ADULT);
		} else if (registered) {
			registered = false;
			showOk = true;
			show(STEP_OPTIONAL_INFO);
		} else if (showOk) {
			showOk = false;
			show(STEP_OK);
		} else {
			done();
		}
	}

	void finishProcess(boolean loggedIn) {
		LoginControllerDataStore.clearData();
		setResult(loggedIn ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
