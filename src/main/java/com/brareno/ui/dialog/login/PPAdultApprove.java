/*
 * Collects a name and the two fields ssn1 and ssn2, then submits them through PPCore.authAdult.
 * Success finishes with RESULT_OK, and the cancel button finishes with RESULT_CANCELED. The
 * approve click validates first through isWrongValue, which shows a warning, and TvWatcher hides
 * that warning once all three fields reach their lengths. Error dialog ids map to messages in
 * getErrorDiagMsgId, and initWidget clears fields after a limit or a generic failure. The back key
 * is swallowed so it cannot close the dialog.
 */
package com.brareno.ui.dialog.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPDialogEditItem;

public class PPAdultApprove extends PPDialog {

	public static final int CALLER_LOGIN = 1;
	public static final int CALLER_OTHER = 2;

	Button apprvBtn;
	Button cancelBtn;

	PPDialogEditItem name;
	EditText ssn1;
	EditText ssn2;
	final int ssn2EditId = 383838;

	TextView tvWarn;

	/**
	 * Dialog ids passed to showDialog and matched in getErrorDiagMsgId.
	 */
	final int DIAG_SSN_OVER = 931;
	final int DIAG_SSN_FAIL = 941;

	@Override
	protected String getDiagTitle() {
		return Utility.getResourceSafely(getResources(), 2130968666);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		apprvBtn = (Button) findViewById(R.style.pp_img_profile_welcome);
		cancelBtn = (Button) findViewById(R.style.pp_img_profile_big);

		name = (PPDialogEditItem) findViewById(R.style.pp_text_grey_small);
		ssn1 = (EditText) findViewById(R.style.pp_compare_text_large);
		ssn2 = (EditText) findViewById(R.style.pp_activity);

		ssn2.setTypeface(Typeface.DEFAULT);
		// Masks ssn2 on screen only; getText still returns the typed characters sent to authAdult.
		ssn2.setTransformationMethod(new PasswordTransformationMethod());

		tvWarn = (TextView) findViewById(R.style.pp_img_profile);

		ssn1.setNextFocusDownId(ssn2.getId());
		TvWatcher tvWatcher = new TvWatcher();
		name.getEdit().addTextChangedListener(tvWatcher);
		ssn1.addTextChangedListener(tvWatcher);
		// Auto-advance: when ssn1 reaches 6 characters and ssn2 is still empty, focus jumps to
		// ssn2. The empty check stops the jump when ssn1 is edited after ssn2 is filled.
		ssn1.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (ssn1.getText().length() == 6 && ssn2.getText().length() == 0) {
					ssn2.requestFocus();
				}
			}
		});
		ssn2.addTextChangedListener(tvWatcher);
		ssn2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done or Enter goes through the approve click, so validation still runs;
				// returning false keeps the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					apprvBtn.performClick();
				}
				return false;
			}
		});

		// btnLayout comes from PPDialog and is set horizontal so the approve and cancel buttons
		// sit side by side.
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		setListener();
	}

	@Override
	protected int getContentId() {
		return R.layout.pp_diag_adult_approve;
	}

	@Override
	protected int getButtonId() {
		return R.layout.pp_diag_adult_approve_btn;
	}

	/**
	 * The name needs at least 2 characters, ssn1 at least 6 and ssn2 at least 7. Example: name "A"
	 * with 6 and 7 characters sets only nameErr, so the name-only message is shown and true is
	 * returned.
	 */
	protected boolean isWrongValue() {
		boolean wrongInput = true;
		boolean nameErr = false;
		if (name.getEdit().getText().length() < 2) {
			nameErr = true;
		}
		boolean ssnErr = false;
		if (ssn1.getText().length() < 6 || ssn2.getText().length() < 7) {
			ssnErr = true;
		}

		// strId stays -1 only when neither check fails, and then it is never read.
		int strId = -1;
		if (nameErr && ssnErr) {
			strId = 2130968793;
		} else if (nameErr) {
			strId = 2130968794;
		} else if (ssnErr) {
			strId = 2130968795;
		}

		wrongInput = nameErr || ssnErr;
		if (wrongInput) {
			tvWarn.setVisibility(View.VISIBLE);
			tvWarn.setText(getString(strId));
		} else {
			tvWarn.setVisibility(View.GONE);
		}
		return wrongInput;
	}

	@Override
	protected int getErrorDiagMsgId(int dialogId) {
		int id = -1;
		if (dialogId == DIAG_SSN_OVER) {
			id = 2130968836;
		} else if (dialogId == DIAG_SSN_FAIL) {
			id = 2130968796;
		} else {
			id = super.getErrorDiagMsgId(dialogId);
		}
		return id;
	}

	/**
	 * ssn1 and ssn2 are always cleared; the name is cleared only for DIAG_SSN_OVER.
	 */
	public void initWidget(int dialogId) {
		if (dialogId == DIAG_SSN_OVER) {
			name.getEdit().setText("");
		}
		ssn1.setText("");
		ssn2.setText("");
		ssn2.clearFocus();
	}

	private void setListener() {
		apprvBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isError = isWrongValue();
				if (!isError) {
					// showLoading receives whatever authAdult returns, and the callback must call
					// stopLoading on error.
					showLoading(PPCore.getInstance().authAdult(new ApiCallbackAdapter<Member>() {
						@Override
						public void onError(Throwable t) {
							stopLoading();
							// When the server reports the limit is exceeded, the dialog shows and
							// every field, name included, is cleared.
							if (t instanceof ApiFailException
									&& ((ApiFailException) t).resultCode == ErrorCode.API_ERR_AUTH_EXCEED_SSN_LIMIT) {
								showDialog(DIAG_SSN_OVER);
								initWidget(DIAG_SSN_OVER);
							} else if (t instanceof TokenExpiredException) {
								// Token expiry is handed to the base class.
								handleTokenException();
							} else if (t instanceof RequestFailException || t instanceof TimeoutException) {
								// Network and timeout failures keep the typed input and leave
								// the network error dialog to the base class.
								showDialog(DIAG_NETWORK_ERROR);
							} else {
								// Any other error hides the inline warning, shows the failure
								// dialog and clears ssn1 and ssn2 while keeping the name.
								tvWarn.setVisibility(View.GONE);
								showDialog(DIAG_SSN_FAIL);
								initWidget(DIAG_SSN_FAIL);
							}
						}

						@Override
						public void onSuccess(Member result) {
							setResult(RESULT_OK);
							finish();
						}
					}, name.getEdit().getText().toString(), ssn1.getText().toString(), ssn2.getText().toString()));
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	public class TvWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// This watcher only hides the warning; only isWrongValue shows it.
			if (name.getEdit().length() > 1 && ssn1.length() == 6 && ssn2.length() == 7) {
				tvWarn.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// back key is ignored
	}
}
