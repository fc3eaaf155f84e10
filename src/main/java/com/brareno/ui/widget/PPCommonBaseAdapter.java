package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;

/**
 * A PPListAdapter whose rows are one layout: the row is inflated once and reused as it is, and
 * subclasses (in any package) fill it in setItemContent.
 */
public abstract class PPCommonBaseAdapter<T> extends PPListAdapter<T> {
	private final int rowRes;

	public PPCommonBaseAdapter(Context context, int rowRes) {
		super(context, rowRes);
		this.rowRes = rowRes;
	}

	@Override
	View getItemView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : layoutInflater.inflate(rowRes, parent, false);
		setItemContent(position, v, getItem(position));
		return v;
	}

	/** Fills the row v with item. A recycled row still shows the last item it was given. */
	protected abstract void setItemContent(int position, View v, T item);

	/** Shows the item's icon; an image that arrives later redraws the list, which then finds it loaded. */
	protected void setIcon(ImageView icon, PPCommonBaseItem item) {
		PPImage image = item.getIcon();
		icon.setImageDrawable(image == null ? null : image.getIcon(new PPImageCallback() {
			@Override
			public void onImageLoaded(BitmapDrawable loaded) {
				notifyDataSetInvalidated();
			}
		}));
	}
}
