/*
 * Lets the user choose a profile picture from a grid and returns the chosen bitmap to the caller.
 * init first loads the default user icon and every numbered emoticon drawable into one array, each
 * resized to the profile image size. It then builds the grid, whose adapter serves that array by
 * position. Tapping a cell puts that position's bitmap in the result under "data" and finishes.
 * Cells are RoundedImageView instances that draw a rounded border and clip the image to an inner
 * rounded rectangle. A pressed cell gets a thicker, coloured border.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nwi.london2012p.R;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.internal.Utility;

public class PPChooseEmoticon extends PPTitleActivity {

	/**
	 * Static, so it is read once from the core context when the class loads. It sets both the cell
	 * width and the size every bitmap is resized to.
	 */
	private static int profileImgSize = PPCore.getInstance().getCtx().getResources()
			.getDimensionPixelSize(2131165267);

	/**
	 * The number of emoticons. The grid shows one cell more: position 0 is the default user image
	 * and later positions are emoticons.
	 */
	int emoticonCount = 40;
	int selected = -1;

	GridView grid;
	/**
	 * Holds emoticonCount + 1 entries, with the default image at index 0, so array indices equal
	 * grid positions.
	 */
	Bitmap[] bitmaps;

	public class EmoticonAdapter extends BaseAdapter {
		@Override
		public final int getCount() {
			// With 40 emoticons this gives 41 cells, positions 0 to 40.
			return emoticonCount + 1;
		}

		@Override
		public final Object getItem(int position) {
			return bitmaps[position];
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RoundedImageView view;
			if (convertView == null) {
				view = new RoundedImageView(PPChooseEmoticon.this);
				// Each cell is square in width but 4.6 dp, converted to pixels, taller than
				// profileImgSize.
				view.setLayoutParams(new AbsListView.LayoutParams(profileImgSize,
						profileImgSize + Utility.convertDpToPx(4.6f, PPChooseEmoticon.this.getResources()) ));

				// Invalidating on every touch event makes onDraw run again with the new pressed
				// state. Returning false leaves the event to the grid, so item clicks still fire.
				view.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						v.invalidate();
						return false;
					}
				});

			} else {
				view = (RoundedImageView) convertView;
			}
			view.setImageBitmap((Bitmap) getItem(position));
			view.selected = view.isPressed();

			return view;
		}
	}

	static class RoundedImageView extends ImageView {

		/**
		 * Shared by all cells. The first constructor call finds -1 and loads all three dimensions,
		 * and later cells reuse them.
		 */
		static int outerRadius = -1;
		static int innerRadius = -1;
		static int pad = -1;

		static final int borderWidthNorm = 2;
		static final int borderWidthSelected = 4;

		boolean selected;

		public RoundedImageView(Context context) {
			super(context);
			if (pad < 0 || outerRadius < 0 || innerRadius < 0) {
				outerRadius = getResources().getDimensionPixelSize(
						R.color.pp_btn_grad_grey_press_start);
				innerRadius = getResources().getDimensionPixelSize(
						R.color.pp_btn_grad_grey_press_end);
				pad = getResources().getDimensionPixelSize(
						2131165265);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {

			// A pressed cell gets a 4 px border instead of 2 px, and black is replaced by the
			// pressed colour below.
			int borderWidth = isPressed() ? borderWidthSelected : borderWidthNorm;

			// Black is the normal border color.
			int outsideColor = Color.BLACK;

			if (isPressed()) {
				outsideColor = getResources().getColor(R.array.pp_yeepay_array_name);
			}

			// Assumes the drawable is a BitmapDrawable, which setImageBitmap in getView provides.
			Bitmap orig = ((BitmapDrawable) getDrawable()).getBitmap();
			Paint paint = new Paint();

			canvas.drawColor(Color.TRANSPARENT);

			// Border/background color
			paint.setColor(outsideColor);
			paint.setAntiAlias(true);
			// The outer rounded rectangle is filled with the border colour. It spans the full
			// width and leaves pad pixels clear at the top and bottom.
			RectF outerRect = new RectF(0, pad, getWidth(), getHeight() - pad);
			canvas.drawRoundRect(outerRect, outerRadius, outerRadius, paint);

			// Clipping mask
			int layerCount = canvas.saveLayer(0, pad, getWidth(), getHeight()
					- pad, null, Canvas.ALL_SAVE_FLAG);
			// Any opaque colour works here, because SRC_IN uses only the destination alpha.
			paint.setColor(0xff0000ff);
			RectF innerRect = new RectF(borderWidth, pad + borderWidth,
					getWidth() - borderWidth, getHeight() - borderWidth - pad);
			canvas.drawRoundRect(innerRect, innerRadius, innerRadius, paint);

			// Image
			paint.setAntiAlias(false);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(orig, 0, pad, paint);
			paint.setXfermode(null);
			// Restoring the layer composites the clipped image onto the border drawn earlier.
			canvas.restoreToCount(layerCount);
		}
	}

	@Override
	int getContentId() {
		return -1;
	}

	@Override
	void init() {
		setTitle(getString(2130968744));

		loadBitmaps();
		loadData();
	}

	private void loadData() {

		grid = (GridView) findViewById(R.style.pp_diag_edit_text);

		EmoticonAdapter adapter = new EmoticonAdapter();

		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				itemView.invalidate();

				// The chosen bitmap travels back as a Parcelable extra, with RESULT_OK.
				Intent intent = new Intent().putExtra("data", bitmaps[position]);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		grid.setPadding(0, 0, 0, 0);

		stopLoadingSplash();
	}

	private void loadBitmaps() {
		bitmaps = new Bitmap[emoticonCount + 1];

		// load profile default blue user image
		int[] xyPxl = new int[] { profileImgSize, profileImgSize };
		// Position 0 is the large user icon, resized to a profileImgSize square like the
		// emoticons.
		bitmaps[0] = ImageGetter.resize(BitmapFactory.decodeResource(getResources(),
				R.drawable.pp_user_icon_large), 0, xyPxl);

		int resourceId;
		for (int i = 1; i <= emoticonCount; i++) {
			// %02d zero-pads the index, so i=7 gives "pp_emoticon07" and i=40 gives
			// "pp_emoticon40". getIdentifier then looks that name up among the app package's
			// drawables.
			String emoticonName = String.format("pp_emoticon%02d", i);

			resourceId = getResources().getIdentifier(emoticonName, "drawable",
					getApplicationContext().getPackageName());

			bitmaps[i] = ImageGetter.resize(BitmapFactory.decodeResource(getResources(), resourceId),
					0, xyPxl);
		}
	}

	@Override
	boolean useContent() {
		return false;
	}

	@Override
	boolean useFooter() {
		return false;
	}

	@Override
	protected void reloadData() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.pp_choose_emoticon;
		super.onCreate(savedInstanceState);
	}
}
