package com.brareno.ui.widget;

import android.view.View;

/** A row with a button; while processing, the row shows a busy overlay and its buttons are off. */
public interface PPCommonButtonItem extends PPCommonBaseItem {
	void setProcessing(boolean isProcessing);

	boolean isProcessing();

	int getItemId();

	View.OnClickListener getButtonClickListener();

	/** Set as the button's tag. */
	Object getButtonTagInfo();
}
