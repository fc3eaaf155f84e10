package com.brareno.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import com.nwi.london2012p.R;
import com.brareno.core.internal.model.App;
import com.brareno.ui.internal.Utility;

/** A list of games (row pp_row_game). */
public class PPGameAdapter extends PPCommonAdapter<PPGameItem> {
	private final BitmapDrawable defaultIcon;
	private final int iconSize;

	public PPGameAdapter(Context context) {
		super(context, R.layout.pp_row_game);
		Resources res = context.getResources();
		defaultIcon = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_game, res);
		iconSize = res.getDimensionPixelSize(R.dimen.pp_img_width_icon_size);
	}

	/** Adds a row for app, with the loading icon until its own icon arrives. */
	public void add(App app) {
		add(new PPGameItem(app, defaultIcon, iconSize));
	}
}
