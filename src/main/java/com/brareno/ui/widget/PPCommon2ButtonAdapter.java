package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.ui.internal.UIHelper;

/**
 * Rows of an icon, a title and two buttons (row pp_row_common_2button, e.g. decline and accept).
 * Each button hands its row's item to its listener; a processing item shows the busy overlay.
 */
public class PPCommon2ButtonAdapter<T extends PPCommonButtonItem> extends PPCommonBaseAdapter<T> {
	private final String leftText;
	private final String rightText;
	private final OnRowItemBtnClickListener leftListener;
	private final OnRowItemBtnClickListener rightListener;

	public PPCommon2ButtonAdapter(Context context, String leftText, String rightText,
			OnRowItemBtnClickListener leftListener, OnRowItemBtnClickListener rightListener) {
		super(context, R.layout.pp_row_common_2button);
		this.leftText = leftText;
		this.rightText = rightText;
		this.leftListener = leftListener;
		this.rightListener = rightListener;
	}

	@Override
	protected void setItemContent(int position, View v, final T item) {
		setIcon((ImageView) v.findViewById(R.id.pp_icon), item);
		((TextView) v.findViewById(R.id.pp_title)).setText(item.getTopString());

		Button left = (Button) v.findViewById(R.id.pp_btn_left);
		left.setText(leftText);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View b) {
				leftListener.onClick(b, item);
			}
		});
		Button right = (Button) v.findViewById(R.id.pp_btn_right);
		right.setText(rightText);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View b) {
				rightListener.onClick(b, item);
			}
		});

		UIHelper.setLoading(layoutInflater, getContext().getResources(), v, item, position, getItemCount(), left, right);
	}
}
