package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.content.Intent;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.model.Member;
import com.brareno.ui.dialog.PPDialog;

/** What the login dialogs share. */
class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * The callback of a dialog's login: a login closes the dialog with RESULT_OK. The dialogs
	 * handle the errors themselves.
	 */
	static class DialogLoginCallback extends ApiCallbackAdapter<Member> {
		private final PPDialog dialog;

		DialogLoginCallback(PPDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onSuccess(Member member) {
			dialog.stopLoading();
			dialog.setResult(Activity.RESULT_OK);
			dialog.finish();
		}

		@Override
		public void onAlreadyRunning() {
			dialog.stopLoading();
		}
	}

	/**
	 * The result data of a dialog that ends in a merge: the credentials, as PPMemberMergeConfirm
	 * reads them (EMAIL, and the password under ETC).
	 */
	static Intent createMemberMergeIntent(String email, String password) {
		Intent intent = new Intent();
		intent.putExtra("EMAIL", email);
		intent.putExtra("ETC", password);
		return intent;
	}
}
