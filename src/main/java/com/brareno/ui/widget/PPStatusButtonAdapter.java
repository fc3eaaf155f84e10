/*
 * Fills each pp_row_common_button row with the item's title and a status button. The icon and
 * divider are hidden and the title gets a left margin. The button shows the item's button text and
 * selected state, and a click on it goes to onBtnClicked with that row's item.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;

public class PPStatusButtonAdapter<T extends PPStatusButtonItem> extends PPCommonBaseAdapter<T> {

	public PPStatusButtonAdapter(Context context) {
		super(context, R.layout.pp_row_common_button);
	}

	/**
	 * Does nothing here; subclasses override it to react to a row's button.
	 */
	public void onBtnClicked(T item) {
		return;
	}

	@Override
	protected void setItemContent(int position, View v, final T item) {
		v.findViewById(R.id.pp_icon).setVisibility(View.GONE);
		v.findViewById(R.id.pp_fake_divider).setVisibility(View.GONE);

		TextView titleView = (TextView) v.findViewById(R.id.pp_title);
		titleView.setText(item.getTitle());

		LinearLayout.LayoutParams titleparams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
		titleparams.setMargins(this.getContext().getResources().getDimensionPixelSize(2131165254), 0, 0, 0);
		titleView.setLayoutParams(titleparams);

		Button statusButton = (Button) v.findViewById(R.id.pp_btn);
		// The listener captures the item passed to this call, so a recycled row reports whatever
		// item it was last bound to.
		statusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnClicked(item);
			}
		});
		ViewGroup.LayoutParams layoutparams = statusButton.getLayoutParams();
		layoutparams.width = getContext().getResources().getDimensionPixelSize(R.color.pp_shadow_on_light);
		statusButton.setLayoutParams(layoutparams);
		statusButton.setText(item.getButtonText());
		// The tag keeps the bound item on the button for code that reads it back.
		statusButton.setTag(item);
		statusButton.setSelected(item.isSelected());
	}
}
