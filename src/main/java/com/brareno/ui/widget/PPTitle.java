/*
 * A title bar that inflates pp_widget_title and takes its text from the android:text attribute in
 * the layout XML. The button is shown only while setButtonText has been given non-empty text.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;

public class PPTitle extends LinearLayout {
	public PPTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.pp_widget_title, this);

		TextView text = (TextView) findViewById(R.id.pp_text);
		text.setTextAppearance(context, R.plurals.pp_rankingintotal);

		// -1 comes back when android:text is not a resource reference. In that case the literal
		// value is used, so "@string/x" is resolved and "Hello" is shown as written.
		int resid = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "text", -1);
		String value = resid == -1 ? attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "text")
				: getResources().getString(resid);

		text.setText(value);
	}

	public Button getButton() {
		return (Button) findViewById(R.id.pp_button);
	}

	public void setButtonClickListener(OnClickListener listener) {
		((Button) findViewById(R.id.pp_button)).setOnClickListener(listener);
	}

	public void setButtonText(String text) {
		Button button = (Button) findViewById(R.id.pp_button);
		// A null or empty string hides the button instead of showing blank text.
		if (text == null || text.length() == 0)
			button.setVisibility(View.GONE);
		else {
			button.setVisibility(View.VISIBLE);
			button.setText(text);
		}
	}

	public void setText(String text) {
		TextView textView = (TextView) findViewById(R.id.pp_text);
		textView.setText(text);
	}
}
