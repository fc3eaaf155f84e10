/*
 * Lets the user request a password reset by email. The send button stays disabled until the field
 * has text. On click, the address is checked locally and only a valid format reaches
 * PPCore.resetPassword, with a loading indicator shown until a callback arrives. Success shows a
 * confirmation whose button leaves through onBackPressed with RESULT_OK. Failures map to token,
 * network, wrong-email or process error dialogs, and getErrorDiagMsgId gives the wrong-email id
 * its own message.
 */
package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.MemberValidator;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPDialogEditItem;

public class PPResetPasswd extends PPDialog {
	TextView warnTv;
	PPDialogEditItem email;
	Button sendCodeBtn;

	/**
	 * Dialog id for a server-rejected address; getErrorDiagMsgId maps it to its message.
	 */
	final int DIAG_WRONG_EMAIL = 933;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		email = (PPDialogEditItem) findViewById(R.id.pp_diag_reset_passwd_email);
		email.getEdit().setInputType(EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | EditorInfo.TYPE_CLASS_TEXT);
		sendCodeBtn = (Button) findViewById(R.id.pp_diag_reset_passwd_btn_send);
		// Disabled at start because the field begins empty; afterTextChanged re-enables it.
		sendCodeBtn.setEnabled(false);
		warnTv = (TextView) findViewById(R.id.pp_diag_reset_passwd_warn_email);

		email.getEdit().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the Done action and Enter go through the button's click handler, so the
				// same validation applies. Returning false leaves the event to default editor
				// handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					sendCodeBtn.performClick();
				}
				return false;
			}
		});

		email.getEdit().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit hides a stale format warning, and the button tracks emptiness: typing
				// one character enables it, clearing the field disables it.
				warnTv.setVisibility(View.GONE);
				sendCodeBtn.setEnabled(s.length() > 0);
			}
		});

		sendCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An invalid format only shows the warning; no request is made.
				if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.EMAIL, email.getEditVal())) {
					warnTv.setVisibility(View.VISIBLE);
				} else {
					// showLoading receives whatever resetPassword returns, and both callbacks call
					// stopLoading before showing anything else.
					showLoading(PPCore.getInstance().resetPassword(new ApiCallbackAdapter<Boolean>() {
						@Override
						public void onError(Throwable e) {
							stopLoading();
							// Expired token goes to the token handler, network failures to the
							// network error, an API_ERR_REQ_WRONG result to the wrong-email dialog,
							// and anything else to the process error.
							if (e instanceof TokenExpiredException) {
								handleTokenException();
							} else if (e instanceof TimeoutException || e instanceof RequestFailException) {
								showDialog(DIAG_NETWORK_ERROR);
							} else if (e instanceof ApiFailException
									&& (((ApiFailException) e).resultCode == ErrorCode.API_ERR_REQ_WRONG)) {
								showDialog(DIAG_WRONG_EMAIL);
							} else {
								showDialog(DIAG_PROCESS_ERROR); 								
							}
						}

						@Override
						public void onSuccess(Boolean result) {
							stopLoading();
							UIHelper.showConfirmDiag(PPResetPasswd.this, getString(2130968888), false, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Leaving through onBackPressed sets RESULT_OK and finishes.
									PPResetPasswd.this.onBackPressed();
								}
							});
						}
					}, email.getEditVal()));
				}
			}
		});
	}

	@Override
	protected int getContentId() {
		return R.layout.pp_diag_reset_passwd;
	}
	
	@Override
	protected int getButtonId() {
		return R.layout.pp_diag_reset_passwd_btn;
	}
	
	@Override
	protected String getDiagTitle() {
		return getString(2130968728);
	}

	@Override
	public void onBackPressed() {
		// Back returns RESULT_OK even when nothing was sent, so the caller cannot tell a sent
		// reset from a cancel by the result code.
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	protected int getErrorDiagMsgId(int errorCode) {
		switch (errorCode) {
		// Wrong-email gets its own message; every other id falls back to PPDialog.
		case DIAG_WRONG_EMAIL: 							return 2130968889;
		}
		return super.getErrorDiagMsgId(errorCode);
	}
}
