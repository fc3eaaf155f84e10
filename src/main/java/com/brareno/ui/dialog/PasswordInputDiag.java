/*
 * Builds a password-entry dialog by inflating a body layout and a button layout into containers of
 * a base layout. It wires the close control to cancel() and the keyboard Done action to the OK
 * button. Callers reach the OK button, the forget button and the edit text through getters. They
 * can also show an optional button, an underlined link, or a top image with text. Most getters and
 * setters look views up by id, so they work only after the constructor has inflated both layouts.
 */
package com.brareno.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;

public class PasswordInputDiag extends Dialog {

	public PasswordInputDiag(Context context) {
		super(context, R.plurals.pp_exclusivegames);
		setContentView(R.layout.pp_diag);
		// Dialog.setTitle(int) resolves the string and passes it to setTitle(CharSequence), which
		// this class overrides, so the title lands in the layout's own title view.
		setTitle(2130968901);

		// The body must be inflated before passwdEt is looked up below; otherwise findViewById
		// finds nothing to cast.
		this.getLayoutInflater().inflate(R.layout.pp_diag_check_passwd, (ViewGroup) findViewById(R.style.pp_text_red_small));
		LinearLayout buttonLayout = (LinearLayout) findViewById(R.style.pp_text_grey);
		buttonLayout.setBackgroundResource(R.drawable.pp_diag_bottom_bg_1);
		this.getLayoutInflater().inflate(R.layout.pp_diag_check_passwd_btn, buttonLayout);

		passwdEt = (EditText) findViewById(R.style.pp_text_lb_event);
		passwdEt.setHint(2130968904);

		View closeButton = findViewById(R.style.pp_error_tv);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		getPasswordEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Done is routed through the OK button so the caller's click listener handles
					// keyboard and tap alike; returning false lets the editor's default action run
					// too.
					getOkButton().performClick();
				}
				return false;
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView titleTv = (TextView) findViewById(R.style.pp_text_red);
		titleTv.setText(title);
	}

	/**
	 * Assigned once in the constructor; getPasswordEditText returns this reference rather than
	 * searching again.
	 */
	EditText passwdEt;

	TextView getContentView() {
		return (TextView) findViewById(R.style.pp_text_twt_length_chk);
	}

	public Button getOkButton() {
		return (Button) findViewById(R.style.pp_table_header);
	}

	Button getPasswordForgetButton() {
		return (Button) findViewById(R.style.pp_error_exit);
	}

	EditText getPasswordEditText() {
		return passwdEt;
	}

	/**
	 * Makes the optional button visible and sets its label and listener; calling again replaces
	 * both.
	 */
	public void setOptionalButton(String text, View.OnClickListener btnClickListener) {
		Button optionalButton = (Button) findViewById(R.style.pp_row_friend_image);
		optionalButton.setVisibility(View.VISIBLE);
		optionalButton.setOnClickListener(btnClickListener);
		optionalButton.setText(text);
	}

	public void setOptionalLink(int stringResId, View.OnClickListener linkClickListener) {
		TextView linkTv = (TextView) findViewById(R.style.pp_error_tv_content);
		linkTv.setVisibility(View.VISIBLE);
		// The text is wrapped in <u> tags and parsed with Html.fromHtml so it shows underlined;
		// any markup inside the string resource is parsed as well.
		linkTv.setText(Html.fromHtml(String.format("<u>%s</u>", getContext().getString(stringResId))));
		linkTv.setOnClickListener(linkClickListener);
	}

	public void setTopText(String topText) {
		View imageView = findViewById(R.style.pp_img_achv);
		imageView.setVisibility(View.VISIBLE);
		TextView txt = (TextView) findViewById(R.style.pp_btn_msg_send);
		txt.setText(topText);

		ViewGroup layout = (ViewGroup) findViewById(R.style.pp_text_red_small);
		// The container's left padding is read before padding is zeroed and then added to every
		// other child's left and right margins, so only the image spans edge to edge. Example:
		// left padding 10 px gives each other child +10 on both margins, with container padding
		// 0,0,0,3. A second call reads padding 0 and adds nothing.
		int padding = layout.getPaddingLeft();
		layout.setPadding(0, 0, 0, 3);
		for (int idx = 0; idx < layout.getChildCount(); idx++) {
			View v = layout.getChildAt(idx);
			if (v == imageView) {
				continue;
			}
			// The cast requires every child except the image to carry LinearLayout.LayoutParams;
			// any other type throws ClassCastException.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) v.getLayoutParams();
			param.leftMargin += padding;
			param.rightMargin += padding;
			v.setLayoutParams(param);
		}

	}
}
