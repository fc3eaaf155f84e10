/*
 * A tab view that inflates pp_tabwidget into itself and shows an icon with a count label. Every
 * constructor calls init, which must run before setCount or setImage because it looks up mIv and
 * mTv.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;

public class PPTabWidget extends RelativeLayout {
	Context mContext;

	ImageView mIv;
	TextView mTv;

	public PPTabWidget(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public PPTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public PPTabWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public void init() {
		LayoutInflater.from(mContext).inflate(R.layout.pp_tabwidget, this, true);
		mIv = (ImageView) findViewById(R.id.pp_iv);
		mTv = (TextView) findViewById(R.id.pp_tv);
	}

	public void setCount(int count) {
		// A count of zero hides the label; for example, 3 shows "3".
		if (count == 0) {
			mTv.setVisibility(View.GONE);
		} else {
			mTv.setVisibility(View.VISIBLE);
			mTv.setText("" + count);
		}
	}

	/**
	 * The label is always shown here; a null string displays as "null".
	 */
	public void setCount(String count) {
		mTv.setVisibility(View.VISIBLE);
		mTv.setText("" + count);
	}

	public void setImage(Drawable image) {
		mIv.setImageDrawable(image);
	}
}
