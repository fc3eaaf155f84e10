package com.brareno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.ui.internal.Utility;

/**
 * A labelled input field of the SDK's dialogs, with a spinner and OK / not-OK marks for checks
 * the dialog runs on the value. The tag's android:text is the label, its android:hint the hint.
 */
public class PPDialogEditItem extends LinearLayout {
	private final EditText edit;

	public PPDialogEditItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.pp_widget_dialog_edit_item, this);

		TextView label = (TextView) findViewById(R.id.pp_edit_item_label);
		String text = Utility.getString(getResources(), attrs, "text");
		label.setText(text);
		label.setVisibility(text == null ? View.GONE : View.VISIBLE);

		edit = (EditText) findViewById(R.id.pp_edit_item_edit);
		edit.setHint(Utility.getString(getResources(), attrs, "hint"));
	}

	public EditText getEdit() {
		return edit;
	}

	/** The text in the field, as typed. */
	public String getEditVal() {
		return edit.getText().toString();
	}

	public View getLoading() {
		return findViewById(R.id.pp_edit_item_loading);
	}

	public View getIconOK() {
		return findViewById(R.id.pp_edit_item_ok);
	}

	public View getIconNO() {
		return findViewById(R.id.pp_edit_item_no);
	}
}
