package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.ui.internal.UIHelper;

/**
 * Rows of an icon, a title and one button (row pp_row_common_button). The button runs the item's
 * listener with the item's tag; a processing item shows the row's busy overlay.
 */
public class PPCommonButtonAdapter<T extends PPCommonButtonItem> extends PPCommonBaseAdapter<T> {
	private final String buttonText;

	public PPCommonButtonAdapter(Context context, String buttonText) {
		super(context, R.layout.pp_row_common_button);
		this.buttonText = buttonText;
	}

	@Override
	protected void setItemContent(int position, View v, T item) {
		setIcon((ImageView) v.findViewById(R.id.pp_icon), item);
		((TextView) v.findViewById(R.id.pp_title)).setText(item.getTopString());

		Button button = (Button) v.findViewById(R.id.pp_btn);
		button.setText(buttonText);
		button.setOnClickListener(item.getButtonClickListener());
		button.setTag(item.getButtonTagInfo());

		UIHelper.setLoading(layoutInflater, getContext().getResources(), v, item, position, getItemCount(), button);
	}

	@Override
	public long getItemId(int position) {
		// The "more" row past the items has no item.
		return position < getItemCount() ? getItem(position).getItemId() : position;
	}
}
