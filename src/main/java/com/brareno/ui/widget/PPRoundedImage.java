/*
 * Draws the image inside a rounded rectangle over a translucent dark rounded shadow. On the first
 * draw after an image is set, onDraw rescales the bitmap to the view's size with
 * ImageGetter.resize and sets the result back. setImageBitmap and setImageDrawable clear
 * imageResized, so the next draw rescales again. Both corner radii live in static fields, so every
 * instance shares the values loaded on the first draw.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.nwi.london2012p.R;
import com.brareno.core.LogLevel;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;

public class PPRoundedImage extends ImageView {

	/**
	 * -1 means the radii are not loaded yet; onDraw fills both on its first call.
	 */
	private static int outerRadius = -1;
	private static int innerRadius = -1;
	private boolean imageResized = false;

	public PPRoundedImage(Context context) {
		super(context);
	}

	public PPRoundedImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (outerRadius < 0) {
			outerRadius = getResources().getDimensionPixelSize(R.color.pp_btn_grad_grey_press_start);
			innerRadius = getResources().getDimensionPixelSize(R.color.pp_btn_grad_grey_press_end);
		}

		// onDraw requires the drawable to be a BitmapDrawable, because of this cast.
		Bitmap bmImage = ((BitmapDrawable) getDrawable()).getBitmap();

		// when show this on the list view, this area should be resized by the target size.
		if (!imageResized) {
			if (PPCore.isLoggable(LogLevel.DEBUG)) {
				Log.d("pplus_ui", "PPRoundImage onDraw resize: target coord" +
						getWidth() + "," + getHeight());
			}

			bmImage = ImageGetter.resize(bmImage, null, new int[] { getWidth(), getHeight() });
			setImageBitmap(bmImage);

			// This must follow setImageBitmap, which clears the flag; otherwise the bitmap would
			// be resized on every draw.
			imageResized = true;
		}

		float width = getWidth();
		float height = getHeight();

		Paint paint = new Paint();

		// make the transparent background
		canvas.drawColor(Color.TRANSPARENT);

		// shadow (black transparency)
		paint.setColor(Color.argb(102, 0, 0, 0));
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(0, 0, width, height - 3), outerRadius, outerRadius, paint);

		// round round rect (same weight as shadow)
		int sc = canvas.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG |
				Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
				Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		// Only the alpha of this mask matters, because SRC_IN keeps the bitmap only where the mask
		// was drawn.
		paint.setColor(Color.BLUE);
		canvas.drawRoundRect(new RectF(0, 1, width, height), innerRadius, innerRadius, paint);

		// draw bitmap
		paint.setAntiAlias(false);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmImage, 0, 0, paint);

		// finish
		paint.setXfermode(null);
		// Restoring merges the masked layer onto the canvas over the shadow drawn earlier.
		canvas.restoreToCount(sc);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (PPCore.isLoggable(LogLevel.DEBUG)) {
			Log.d("pplus_ui", "PPRoundImage bm set:coord" + bm.getWidth() + "," +
					bm.getHeight());
		}

		// The next onDraw rescales this bitmap to the view size.
		imageResized = false;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		imageResized = false;
	}
}
