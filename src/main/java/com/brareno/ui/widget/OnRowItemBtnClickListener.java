package com.brareno.ui.widget;

import android.view.View;

/** A tap on a button of a list row; item is the row's item. */
public interface OnRowItemBtnClickListener {
	void onClick(View view, Object item);
}
