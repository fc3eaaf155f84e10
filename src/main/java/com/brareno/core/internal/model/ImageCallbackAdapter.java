package com.brareno.core.internal.model;

import android.graphics.Bitmap;

/** An ImageCallback that does nothing; override what is wanted. */
public class ImageCallbackAdapter implements ImageCallback {
	@Override
	public void onPrepare() {
	}

	@Override
	public void onLoad(Bitmap bitmap) {
	}

	@Override
	public void onError(Throwable e) {
	}
}
