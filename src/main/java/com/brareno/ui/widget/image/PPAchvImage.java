/*
 * Picks the drawable to show for one achievement. A locked achievement gets the lock icon, and one
 * without an image URL gets the default icon. Any other achievement gets the current icon while a
 * single fetch of its URL runs. When that fetch loads, the icon is replaced with a bitmap resized
 * to achvImgCoord and passed to the caller's callback.
 */
package com.brareno.ui.widget.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.nwi.london2012p.R;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.model.Achievement;

import java.util.concurrent.atomic.AtomicReference;

public class PPAchvImage implements PPImage {

	final AtomicReference<BitmapDrawable> icon;
	final AtomicReference<BitmapDrawable> defaultIcon;
	final AtomicReference<BitmapDrawable> lockIcon;
	private Achievement achv;
	private boolean loading = false;
	/**
	 * Read from the app resources when the class is initialized, so PPCore must already hold a
	 * context before this class is first used; both entries come from the same resource.
	 */
	final static int[] achvImgCoord = {
			PPCore.getInstance().getCtx().getResources()
					.getDimensionPixelSize(R.color.pp_btn_grad_red_press_start),
			PPCore.getInstance().getCtx().getResources()
					.getDimensionPixelSize(R.color.pp_btn_grad_red_press_start) };

	public PPAchvImage(BitmapDrawable icon, BitmapDrawable defaultIcon,
			BitmapDrawable lockIcon, Achievement achv) {
		this.icon = new AtomicReference<BitmapDrawable>(icon);
		this.defaultIcon = new AtomicReference<BitmapDrawable>(defaultIcon);
		this.lockIcon = new AtomicReference<BitmapDrawable>(lockIcon);
		this.achv = achv;
	}

	@Override public BitmapDrawable getIcon(final PPImageCallback callback) {
		if (achv.getStatus() == Achievement.Status.LOCK) {
			return lockIcon.get();
		} else if (achv.getImgUrl() == null || achv.getImgUrl().length() < 1) {
			return defaultIcon.get();
		} else {

			// loading is set here and never cleared, so only the first call that reaches this
			// branch starts a fetch; later calls only read icon, and their callbacks are never
			// invoked.
			if (!loading) {
				loading = true;
				ImageGetter.getImage(new ImageCallbackAdapter() {

					@Override public void onLoad(Bitmap bitmap) {
						Bitmap bm = ImageGetter.resize(bitmap, null,
								achvImgCoord);
						icon.set(new BitmapDrawable(bm));
						if (callback != null)
							callback.onImageLoaded(icon.get());
					}

					// On failure icon keeps the drawable given to the constructor and the callback
					// is not called.
					@Override public void onError(Throwable e) {
						// loading image fail. ignore
					}
				}, achv.getImgUrl(), true);
			}
			// Returns whatever icon holds now, which is the constructor's drawable unless onLoad
			// has already stored the resized bitmap.
			return icon.get();
		}
	}
}
