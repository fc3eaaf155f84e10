/*
 * Turns the current account, whose nickname arrives in the intent, into a member account with a
 * new email and password. The fields are validated, and PPCore.getInstance().register is then
 * called. A duplicate-account failure falls back to logging in with the same credentials. Each
 * outcome ends the activity with RESULT_OK, a merge-required intent, or a login-switch code, or
 * else shows an error dialog. The explanatory text shown depends on the request code passed in as
 * "ETC".
 */
package com.brareno.ui.dialog.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.MemberValidator;
import com.brareno.core.internal.model.RegisterResult;
import com.brareno.core.model.Member;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.NonSpaceInputFilter;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPDialogEditItem;

public class PPMemberMerge extends PPDialog {

	/**
	 * Dialog id passed to showDialog when login rejects the credentials; getErrorDiagMsgId maps it
	 * to its message.
	 */
	final int DIAG_LOGIN_ERROR = 931;

	PPDialogEditItem email;
	PPDialogEditItem pass;
	TextView emailWarn;
	TextView passWarn;
	
	TextView eula;
	TextView eula_privacy;
	TextView eula_loc;
	
	Button apprvBtn;
	Button cancelBtn;
	Button loginBtn;
	
	TextView msg1;
	TextView msg2;

	String nickname;
	int reqCode;
	
	@Override
	protected int getButtonId() {
		return R.layout.pp_diag_member_merge_btn;
	}

	@Override
	protected int getContentId() {
		return R.layout.pp_diag_member_merge;
	}

	@Override
	protected String getDiagTitle() {
		return getString(2130968739);
	}

	@Override
	protected int getErrorDiagMsgId(int diagId) {
		int msgId;
		switch (diagId) {
		case DIAG_LOGIN_ERROR:
			msgId = 2130968787;
			break;

		default:
			msgId = super.getErrorDiagMsgId(diagId);
			break;
		}
		return msgId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() is dereferenced directly, so the starting intent must carry extras. The
		// nickname is sent to register with the new email and password.
		nickname = getIntent().getExtras().getString("MEMBER_NAME");
		// reqCode is read before setWidget because setWidget uses it to pick the msg2 text; a
		// missing value becomes 0 and takes the default branch.
		reqCode = getIntent().getExtras().getInt("ETC", 0);
				
		setWidget();
		// setListener runs after setWidget because every listener it attaches goes on a view that
		// setWidget looked up.
		setListener();
	}

	private void setListener() {
		eula.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UIHelper.showEula(PPMemberMerge.this, new EulaLinkItem(2130968681, 2130968954));
			}
		});
		
		eula_privacy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UIHelper.showEula(PPMemberMerge.this, new EulaLinkItem(2130968682, 2130968955));
			}
		});
		
		eula_loc.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The location-policy link passes three ids to EulaLinkItem where the other two
				// links pass two.
				UIHelper.showEula(PPMemberMerge.this, new EulaLinkItem(2130968952, 2130968953, 2130968959));
			}
		});
		
		apprvBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkAndRegisterUser();
			}
		});
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The email edit gets NonSpaceInputFilter and PPSignup's email watcher, which is given
		// emailWarn. checkAndRegisterUser later reads whether that warning is visible.
		email.getEdit().setFilters(new InputFilter[] { new NonSpaceInputFilter() });
		email.getEdit().addTextChangedListener(new PPSignup.EamilTextWatcher(emailWarn));
		// One PasswordListener instance serves as both the text watcher and the editor-action
		// listener of the password edit. It holds passWarn and apprvBtn.
		PPSignup.PasswordListener passListener = new PPSignup.PasswordListener(passWarn, apprvBtn);
		pass.getEdit().addTextChangedListener(passListener);
		pass.getEdit().setOnEditorActionListener(passListener);
		
		loginBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands control back to the caller so it can switch to plain login.
				setResult(MembershipProcessController.RESULT_MERGE_GOTO_LOGIN);
				finish();
			}
		});
	}

	private void setWidget() {
		email = (PPDialogEditItem) findViewById(R.id.pp_edit_email);
		email.getEdit().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		pass = (PPDialogEditItem) findViewById(R.id.pp_edit_password);
		pass.getEdit().setTransformationMethod(new PasswordTransformationMethod());
		pass.getEdit().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pass.getEdit().setTypeface(Typeface.DEFAULT);
		
		eula = (TextView) findViewById(R.id.pp_edit_terms_of_use_link);
		// Each link label is wrapped in <u> and parsed with Html.fromHtml, so it shows underlined.
		eula.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getResourceSafely(getResources(), 2130968681))));
		eula_privacy = (TextView) findViewById(R.id.pp_edit_privacy_policy_link);
		eula_privacy.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getResourceSafely(getResources(), 2130968682))));
		eula_loc = (TextView) findViewById(R.id.pp_edit_location_policy_link);
		eula_loc.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getResourceSafely(getResources(), 2130968952))));
		
		// Outside the Korean locale, both the view with id pp_leaderboard_activity_title and the
		// location-policy link are hidden.
		if(!Utility.isKoreanLocale()){
			findViewById(R.id.pp_leaderboard_activity_title).setVisibility(View.GONE);
			eula_loc.setVisibility(View.GONE);
		}
		
		emailWarn = (TextView) findViewById(R.id.pp_diag_error_warn_msg_email);
		passWarn = (TextView) findViewById(R.id.pp_diag_error_warn_msg);
		apprvBtn = (Button) findViewById(R.id.pp_btn_apprv);
		cancelBtn = (Button) findViewById(R.id.pp_btn_cancel);
		loginBtn = (Button) findViewById(R.id.pp_btn_login);
		
		msg1 = (TextView) findViewById(R.id.pp_diag_member_msg);
		msg2 = (TextView) findViewById(R.id.pp_diag_member_content_msg);
		// the message depends on which kind of account is being merged
		if (reqCode == UIHelper.REQ_CODE_ANONY_MERGE_FIND_FRND || reqCode == UIHelper.REQ_CODE_ANONY_MERGE_REQUEST_FRND) {
			msg2.setText(getString(2130968915));
		} else if (reqCode == UIHelper.REQ_CODE_ANONY_MERGE_CHG_PROFILE) {
			msg2.setText(getString(2130968916));
		} else if (reqCode == UIHelper.REQ_CODE_ANONY_MERGE_ACHV_COMPARE) {
			msg2.setText(getString(2130968917));
		} else if (reqCode == UIHelper.REQ_CODE_ANONY_MERGE_PAYMENT) {
			msg2.setText(getString(2130968926));
		} else {
			// The default text joins two strings with a newline.
			msg2.setText(getString(2130968756)+"\n"+getString(2130968757));
		}
		
	}

	private void checkAndRegisterUser() {
		// Both checks always run, so both warnings can appear after one tap.
		boolean valid = true;
		if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.EMAIL, email.getEditVal())
				|| emailWarn.getVisibility() == View.VISIBLE) {
			// If the email watcher has already shown a warning, its text is kept and only made
			// visible. Otherwise the format-error text is set.
			if (emailWarn.getVisibility() != View.VISIBLE)
				emailWarn.setText(2130968779);
			emailWarn.setVisibility(View.VISIBLE);
			valid = false;
		}
		if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.PASSWORD, pass.getEditVal())
				|| passWarn.getVisibility() == View.VISIBLE) {
			// The password warning text is always overwritten, even when the warning was already
			// visible.
			passWarn.setVisibility(View.VISIBLE);
			passWarn.setText(2130968786);
			valid = false;
		}
		if (valid) {
			// Disabled to block repeat submissions. onError re-enables it when registration fails
			// for any reason other than a duplicate account.
			apprvBtn.setEnabled(false);
			showLoading(PPCore.getInstance().register(new ApiCallbackAdapter<RegisterResult>() {

				// the account already exists, so try logging in with the entered credentials
				private void tryLogin() {
					// The loading state started for register is still active here, because the
					// duplicate-account branch does not stop it. Each callback below stops it.
					PPCore.getInstance().login(new ApiCallbackAdapter<Member>() {
						@Override
						public void onError(Throwable error) {
							PPMemberMerge.this.stopLoading();
							if (error instanceof ApiFailException) {
								ApiFailException fail = (ApiFailException) error;
								// A rejected login is shown through DIAG_LOGIN_ERROR, which
								// getErrorDiagMsgId turns into its message.
								if (fail.resultCode == ErrorCode.API_ERR_AUTH_MEMBER)
									PPMemberMerge.this.showDialog(DIAG_LOGIN_ERROR);
								else if (fail.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
									// Same merge-required handling as in PPLogin: save the apps
									// first, then return RESULT_MERGE_REQUIRED with the credentials.
									LoginControllerDataStore.saveMergedApps(fail.errorParams.get("apps"));
									PPMemberMerge.this.setResult(MembershipProcessController.RESULT_MERGE_REQUIRED, DialogUtil.createMemberMergeIntent(
											PPMemberMerge.this.email.getEditVal(),
											PPMemberMerge.this.pass.getEditVal()));
									PPMemberMerge.this.finish();
								} else {
									PPMemberMerge.this.showErrorDiaglog(error);
								}
							} else {
								PPMemberMerge.this.showErrorDiaglog(error);
							}
						}

						@Override
						public void onSuccess(Member member) {
							PPMemberMerge.this.stopLoading();
							// A successful login ends the merge with RESULT_OK, the same result as
							// a successful registration.
							PPMemberMerge.this.setResult(RESULT_OK);
							PPMemberMerge.this.finish();
						}
					}, PPMemberMerge.this.email.getEditVal(), PPMemberMerge.this.pass.getEditVal(), false);
				}

				@Override
				public void onAlreadyRunning() {
					// Another register call is already in progress, so only the loading indicator
					// is stopped.
					PPMemberMerge.this.stopLoading();
				}

				@Override
				public void onError(Throwable error) {
					if (error instanceof ApiFailException) {
						ApiFailException fail = (ApiFailException) error;
						// A duplicate account means the email is already registered, so the flow
						// falls through to login. Loading is not stopped in this branch.
						if (fail.resultCode == ErrorCode.API_ERR_REGISTER_DUP_ACCOUNT) {
							tryLogin();
						} else {
							PPMemberMerge.this.stopLoading();
							PPMemberMerge.this.apprvBtn.setEnabled(true);
							if (fail.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
								// Same as the login path: the "apps" parameter is stored before
								// finishing, so the next screen can read it from
								// LoginControllerDataStore.
								LoginControllerDataStore.saveMergedApps(fail.errorParams.get("apps"));
								PPMemberMerge.this.setResult(MembershipProcessController.RESULT_MERGE_REQUIRED, DialogUtil.createMemberMergeIntent(
										PPMemberMerge.this.email.getEditVal(),
										PPMemberMerge.this.pass.getEditVal()));
								PPMemberMerge.this.finish();
							} else {
								PPMemberMerge.this.showErrorDiaglog(error);
							}
						}
					} else {
						PPMemberMerge.this.stopLoading();
						PPMemberMerge.this.showErrorDiaglog(error);
						PPMemberMerge.this.apprvBtn.setEnabled(true);
					}
				}

				@Override
				public void onSuccess(RegisterResult result) {
					// The result is set before finish so the caller receives RESULT_OK.
					PPMemberMerge.this.setResult(RESULT_OK);
					PPMemberMerge.this.stopLoading();
					PPMemberMerge.this.finish();
				}
			}, email.getEditVal(), nickname, pass.getEditVal()));
		}
	}
}
