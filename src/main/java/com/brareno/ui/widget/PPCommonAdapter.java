package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nwi.london2012p.R;

/**
 * Rows of an icon, a top and a bottom line and an arrow (ids pp_row_icon, pp_row_top,
 * pp_row_bottom, pp_row_arrow in the row layout).
 */
public class PPCommonAdapter<T extends PPCommonBaseItem> extends PPCommonBaseAdapter<T> {

	public PPCommonAdapter(Context context, int rowRes) {
		super(context, rowRes);
	}

	/** Whether rows show the arrow that says a tap opens more. */
	protected boolean showArrow() {
		return true;
	}

	/** Whether rows show their bottom line. */
	protected boolean showBottom() {
		return true;
	}

	@Override
	protected void setItemContent(int position, View v, T item) {
		setIcon((ImageView) v.findViewById(R.id.pp_row_icon), item);

		((TextView) v.findViewById(R.id.pp_row_top)).setText(item.getTopString());

		TextView bottom = (TextView) v.findViewById(R.id.pp_row_bottom);
		CharSequence bottomText = showBottom() ? item.getBottomString(getContext()) : null;
		bottom.setText(bottomText);
		bottom.setVisibility(bottomText == null ? View.GONE : View.VISIBLE);

		v.findViewById(R.id.pp_row_arrow).setVisibility(showArrow() ? View.VISIBLE : View.GONE);
	}
}
