package com.brareno.core.internal.model;

import android.graphics.Bitmap;

/** Hears how an image download goes. */
public interface ImageCallback {
	void onPrepare();

	void onLoad(Bitmap bitmap);

	void onError(Throwable e);
}
