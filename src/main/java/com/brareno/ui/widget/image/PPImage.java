package com.brareno.ui.widget.image;

import android.graphics.drawable.BitmapDrawable;

/** An image that may arrive later: getIcon returns what is there now, the callback the rest. */
public interface PPImage {
	BitmapDrawable getIcon(PPImageCallback callback);
}
