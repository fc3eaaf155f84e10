package com.brareno.core.internal.model;

import android.graphics.Bitmap;

/** A picture the member chose, and the file it was saved to for upload. */
public class ImageLibraryItem {
	private final Bitmap bitmap;
	private final String filePath;

	/** orientation is the rotation the picture was taken with; the bitmap is already upright. */
	public ImageLibraryItem(Bitmap bitmap, String filePath, int orientation) {
		this.bitmap = bitmap;
		this.filePath = filePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getFilePath() {
		return filePath;
	}
}
