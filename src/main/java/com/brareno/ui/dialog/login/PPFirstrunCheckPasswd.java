/*
 * Asks a returning first-run member for a password, using the FirstRunMemberInfo saved in
 * LoginControllerDataStore for the nickname, profile image and email. If none is saved it finishes
 * at once. The check button is enabled only while the password is non-empty, and a click calls
 * PPCore.login with the stored email. The caller gets RESULT_OK, RESULT_ADULT_REQUIRED when adult
 * auth is still needed, or RESULT_OTHER_ACCOUNT. A wrong-password error opens its own confirm
 * dialog through onCreateDialog, and other errors go to showErrorDiaglog.
 */
package com.brareno.ui.dialog.login;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPDialogEditItem;
import com.brareno.ui.widget.image.PPImageCallback;
import com.brareno.ui.widget.image.PPUrlImage;

public class PPFirstrunCheckPasswd extends PPDialog {

	Button chkBtn;

	Button otherAccntBtn;

	PPDialogEditItem pass;

	FirstRunMemberInfo memberInfo;

	/**
	 * Shared by showDialog and onCreateDialog to choose the wrong-password confirm dialog.
	 */
	private final int DIAG_PROCESS_ERROR_WRONG_PASSWD = 915;

	@Override
	protected String getDiagTitle() {
		return Utility.getResourceSafely(getResources(), 2130968751);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be read before setWidget, which uses its nickname and image URL; the return after
		// finish() skips all view wiring.
		memberInfo = LoginControllerDataStore.getFirstRunInfo();
		if (memberInfo == null) {
			Log.w("pplus", "first run check password: member info not exists");
			finish();
			return;
		}

		setWidget();
		setListener();
	}

	@Override
	protected int getContentId() {
		return R.layout.pp_diag_firstrun_check_passwd;
	}

	@Override
	protected int getButtonId() {
		return R.layout.pp_diag_firstrun_check_passwd_btn;
	}

	private void setWidget() {
		// Clears padding and margins on the base content layout and makes its height wrap its
		// content.
		contentLayout.setPadding(0, 0, 0, 0);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
		layoutParams.setMargins(0, 0, 0, 0);
		layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		contentLayout.setLayoutParams(layoutParams);

		ScrollView scrollView = (ScrollView) findViewById(R.style.pp_text_red_large);
		// 5 dp converted to pixels keeps the side padding the same physical size on every screen
		// density.
		int pad = Utility.convertDpToPx(5, getResources());
		scrollView.setPadding(pad, 0, pad, 0);

		pass = (PPDialogEditItem) findViewById(R.style.pp_statusbar_name);
		pass.getEdit().setTransformationMethod(new PasswordTransformationMethod());
		// Password input variation with no suggestions; the default typeface is set explicitly on
		// the masked field.
		pass.getEdit().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		pass.getEdit().setTypeface(Typeface.DEFAULT);

		otherAccntBtn = (Button) findViewById(R.style.pp_game_info_title);

		btnLayout.setBackgroundResource(R.drawable.pp_diag_bottom_bg_1);

		TextView tv = (TextView) findViewById(R.style.pp_row_achv_point);
		tv.setText(memberInfo.nickname);

		chkBtn = (Button) findViewById(R.style.pp_row_achv_point_check);
		// Disabled at start; the text watcher below enables it once any character is typed.
		chkBtn.setEnabled(false);
		((TextView) findViewById(R.style.pp_text_red)).setText(getResources().getString(2130968751));

		// get remote user image
		final ImageView profileIv = (ImageView) findViewById(R.style.pp_row_text_below);
		int iconSize = getResources().getDimensionPixelSize(2131165267);
		// PPUrlImage starts with the loading icon and falls back to the large user icon, sized
		// iconSize square. getIcon's return value is shown now, and the callback swaps in the
		// remote image when it arrives.
		profileIv.setBackgroundDrawable(new PPUrlImage(Utility.getBitmapDrawable(R.drawable.pp_loading_icon_default, getResources()),
				Utility.getBitmapDrawable(R.drawable.pp_user_icon_large, getResources()), memberInfo.profileImageUrl).setCustomImageCoord(
				new int[] { iconSize, iconSize }).getIcon(new PPImageCallback() {
			@Override
			public void onImageLoaded(BitmapDrawable image) {
				profileIv.setBackgroundDrawable(image);
			}
		}));
	}

	private void setListener() {
		otherAccntBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes without logging in and returns the other-account code to the caller.
				setResult(MembershipProcessController.RESULT_OTHER_ACCOUNT);
				finish();
			}
		});

		pass.getEdit().setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Requiring chkBtn.isEnabled() stops Done or Enter from submitting an empty
				// password.
				if (chkBtn.isEnabled() && (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					chkBtn.performClick();
				}
				return false;
			}
		});

		pass.getEdit().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				chkBtn.setEnabled(s.length() > 0);
			}
		});

		chkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading(PPCore.getInstance().login(new ApiCallbackAdapter<Member>() {

					@Override
					public void onError(Throwable t) {
						stopLoading();
						// API_ERR_AUTH_MEMBER is treated as a wrong password; the typed value
						// stays in the field.
						if (t instanceof ApiFailException && ((ApiFailException) t).resultCode == ErrorCode.API_ERR_AUTH_MEMBER) {
							showDialog(DIAG_PROCESS_ERROR_WRONG_PASSWD);
						} else {
							showErrorDiaglog(t);
						}
					}

					@Override
					public void onSuccess(Member result) {
						// After a successful login, the result code says whether adult
						// authentication is still needed.
						if (!PPCore.getInstance().isRequireAdultAuth()) {
							setResult(RESULT_OK);
						} else {
							setResult(MembershipProcessController.RESULT_ADULT_REQUIRED);
						}
						stopLoading();
						finish();
					}
				}, memberInfo.email, pass.getEditVal(), false));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// block back key input
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIAG_PROCESS_ERROR_WRONG_PASSWD) {
			dialog = UIHelper.makeConfirmDiag(this, getString(2130968812));
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
}
