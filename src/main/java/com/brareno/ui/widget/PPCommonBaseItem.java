package com.brareno.ui.widget;

import android.content.Context;

import com.brareno.ui.widget.image.PPImage;

/** A list row of an icon and one or two lines of text. */
public interface PPCommonBaseItem {
	PPImage getIcon();

	CharSequence getTopString();

	/** The second line, or null for none. */
	CharSequence getBottomString(Context context);
}
