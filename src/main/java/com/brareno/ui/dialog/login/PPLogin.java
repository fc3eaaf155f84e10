/*
 * Runs the login dialog: the user enters an email and password, and the login button either shows
 * an empty-field error or sends both values to PPCore.getInstance().login. The dialog ids below go
 * to showDialog and are turned into messages by getErrorDiagMsgId. Failures either open one of
 * those dialogs or finish the activity with a result code for MembershipProcessController. The
 * current email and password are saved and restored across recreation through a two-element string
 * array in the state bundle.
 */
package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.widget.PPDialogEditItem;

public class PPLogin extends PPDialog {

	/**
	 * Bundle key for the string array written in onSaveInstanceState; index 0 is the email and
	 * index 1 is the password.
	 */
	private static String BDL_KEY_VAL = "VALS";

	/**
	 * Ids passed to showDialog; getErrorDiagMsgId maps each one to a message, and any other id
	 * falls through to PPDialog's mapping.
	 */
	final int DIAG_LOGIN_ERROR = 931;
	final int DIAG_PASSWD_ERROR = 932;
	final int DIAG_EMAIL_ERROR = 933;
	final int DIAG_BOTH_ERROR = 934;

	PPDialogEditItem email;
	PPDialogEditItem pass;
	Button forgetPasswdBtn;
	Button loginBtn;

	@Override
	protected int getButtonId() {
		return R.layout.pp_diag_login_btn;
	}

	@Override
	protected int getContentId() {
		return R.layout.pp_diag_login;
	}

	@Override
	protected String getDiagTitle() {
		return getString(2130968698);
	}

	@Override
	protected int getErrorDiagMsgId(int diagId) {
		int msgId;
		switch (diagId) {
		case DIAG_LOGIN_ERROR:
			msgId = 2130968787;
			break;
		case DIAG_PASSWD_ERROR:
			msgId = 2130968789;
			break;
		case DIAG_EMAIL_ERROR:
			msgId = 2130968791;
			break;
		case DIAG_BOTH_ERROR:
			msgId = 2130968788;
			break;

		default:
			msgId = super.getErrorDiagMsgId(diagId);
			break;
		}
		return msgId;
	}

	@Override
	public void onBackPressed() {
		// Back cancels the whole dialog with RESULT_CANCELED, unlike the forgot-password and merge
		// paths, which return their own codes.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		email = (PPDialogEditItem) findViewById(R.id.pp_edit_email);
		email.getEdit().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		pass = (PPDialogEditItem) findViewById(R.id.pp_edit_password);
		pass.getEdit().setTransformationMethod(new PasswordTransformationMethod());
		pass.getEdit().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pass.getEdit().setTypeface(Typeface.DEFAULT);
		// The Done action or an Enter key routes through loginBtn.performClick, so the keyboard
		// gets the same empty-field checks as a tap. loginBtn is only looked up further down, but
		// it is not used until an action fires after onCreate. Returning false leaves the event
		// unconsumed, so the text view's default handling still runs.
		pass.getEdit().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					loginBtn.performClick();
				}
				return false;
			}
		});

		forgetPasswdBtn = (Button) findViewById(R.id.pp_btn_forget_pass);
		loginBtn = (Button) findViewById(R.id.pp_btn_login);

		// btnLayout comes from PPDialog; this lays the forgot-password and login buttons out side
		// by side.
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);

		setListener();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// vals is null when the bundle holds no saved array. When present it has two entries, in
		// the order written by onSaveInstanceState.
		String[] vals = savedInstanceState.getStringArray(BDL_KEY_VAL);

		if (vals != null) {
			if (email != null)
				email.getEdit().setText(vals[0]);
			if (pass != null)
				pass.getEdit().setText(vals[1]);
		}

		if (email != null)
			email.getEdit().setSelection(email.getEditVal().length());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The values are stored before super so both fields sit in the same bundle that
		// onRestoreInstanceState reads back.
		outState.putStringArray(BDL_KEY_VAL, new String[] { email.getEditVal(), pass.getEditVal() });
		super.onSaveInstanceState(outState);
	}

	private void setListener() {
		forgetPasswdBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller handles forgot-password through this result code; this dialog only
				// closes.
				setResult(MembershipProcessController.RESULT_FORGOT_PASSWD);
				finish();
			}
		});

		loginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields filled goes straight to processLogin. Otherwise the dialog names the
				// empty field: email filled but password empty gives DIAG_PASSWD_ERROR, password
				// filled but email empty gives DIAG_EMAIL_ERROR, and both empty gives
				// DIAG_BOTH_ERROR.
				if ((email.getEdit().length() == 0) || (pass.getEdit().length() == 0)) {
					if (email.getEdit().length() != 0)
						showDialog(DIAG_PASSWD_ERROR);
					else if (pass.getEdit().length() != 0)
						showDialog(DIAG_EMAIL_ERROR);
					else
						showDialog(DIAG_BOTH_ERROR);
				} else {
					processLogin();
				}
			}
		});
	}

	public void processLogin() {
		// The isLoading guard keeps a second tap, or a repeated Enter, from starting another login
		// while one is pending.
		if (!isLoading()) {
			showLoading(PPCore.getInstance().login(
					new DialogUtil.DialogLoginCallback(this) {
						@Override
						public void onError(Throwable error) {
							// Only onError is overridden here; the other callback methods come
							// from DialogUtil.DialogLoginCallback.
							stopLoading();
							if (error instanceof ApiFailException) {
								ApiFailException fail = (ApiFailException) error;
								if (fail.resultCode == ErrorCode.API_ERR_AUTH_MEMBER)
									showDialog(DIAG_LOGIN_ERROR);
								else if (fail.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
								    // The "apps" error parameter is stored first so the merge
								    // screens opened from the returned intent can read it. Then
								    // the typed credentials go back with RESULT_MERGE_REQUIRED.
								    LoginControllerDataStore.saveMergedApps(fail.errorParams.get("apps"));
			                        setResult(
			                                MembershipProcessController.RESULT_MERGE_REQUIRED,
			                                DialogUtil
			                                        .createMemberMergeIntent(
			                                                email.getEditVal(),
			                                                pass.getEditVal()));
			                        finish();
								}
								else {
									showErrorDiaglog(error);
								}
							} else {
								showErrorDiaglog(error);
							}
						}
					}, email.getEditVal(), pass.getEditVal(), false));
		}
	}
}
