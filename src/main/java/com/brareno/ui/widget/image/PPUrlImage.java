/*
 * Fetches one image from a URL. It returns a placeholder drawable at once and swaps in the result
 * when the fetch ends. getIcon resizes the result to the custom or default dimensions.
 * getPromotionBannerImg keeps the full-size bitmap and lets a timed-out fetch be started again.
 * Both methods share the loading flag, the completed flag and loadingIcon, so a call to either one
 * starts a fetch only while loading is false.
 */
package com.brareno.ui.widget.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageCallbackAdapter;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.conn.ConnectTimeoutException;

public class PPUrlImage implements PPImage {

	final BitmapDrawable defaultIcon;
	final AtomicReference<BitmapDrawable> loadingIcon;

	/**
	 * loading is true from the moment a fetch starts and is cleared only on a timeout in
	 * getPromotionBannerImg; isloadingCompleted is set on success or on a non-timeout failure and
	 * is never cleared.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);
	private AtomicBoolean isloadingCompleted = new AtomicBoolean(false);

	/**
	 * Evaluated at class initialization, so PPCore must already hold a context; both entries read
	 * the same dimension.
	 */
	final static int[] defaultImgCoord = {
			PPCore.getInstance().getCtx().getResources()
					.getDimensionPixelSize(2131165266),
			PPCore.getInstance().getCtx().getResources()
					.getDimensionPixelSize(2131165266) };
	final String imgUrl;

	/**
	 * Null means onLoad falls back to defaultImgCoord; the field is read inside onLoad, so a value
	 * set before the load finishes still takes effect.
	 */
	int[] customImgCoord = null;

	public PPUrlImage(BitmapDrawable icon, BitmapDrawable defaultIcon,
			String imgUrl) {
		this.loadingIcon = new AtomicReference<BitmapDrawable>(icon);
		this.defaultIcon = defaultIcon;
		this.imgUrl = imgUrl;
	}

	@Override
	public BitmapDrawable getIcon(final PPImageCallback callback) {
		if (!loading.get()) {
			loading.set(true);
			ImageGetter.getImage(new ImageCallbackAdapter() {
				@Override
				public void onLoad(Bitmap bitmap) {
					// The completed flag is set before resizing, so isLoadingComplete can report
					// true a moment before loadingIcon changes.
					isloadingCompleted.set(true);
					Bitmap bm = ImageGetter.resize(bitmap, null,
							customImgCoord != null ? customImgCoord
									: defaultImgCoord);
					// The callback receives a second BitmapDrawable over the same bitmap, not the
					// instance stored in loadingIcon.
					loadingIcon.set(new BitmapDrawable(bm));
					if (callback != null)
						callback.onImageLoaded(new BitmapDrawable(bm));
				}

				@Override
				public void onError(Throwable e) {
					// Any error ends the load for good here: the placeholder is replaced by
					// defaultIcon and the caller is told as if an image had loaded.
					isloadingCompleted.set(true);
					loadingIcon.set(defaultIcon);
					if (callback != null)
						callback.onImageLoaded(defaultIcon);
					// ignore error
				}
			}, imgUrl, true);
		}
		return loadingIcon.get();
	}

	public BitmapDrawable getPromotionBannerImg(
			final PPImageCallbackTimeOut callback) {
		if (!loading.get()) {
			loading.set(true);
			ImageGetter.getImage(new ImageCallbackAdapter() {
				@Override
				public void onLoad(Bitmap bitmap) {
					isloadingCompleted.set(true);
					// No resize here, so customImgCoord and defaultImgCoord have no effect on
					// banner images.
					loadingIcon.set(new BitmapDrawable(bitmap));
					if (callback != null)
						callback.onImageLoaded(new BitmapDrawable(bitmap));
				}

				@Override
				public void onError(Throwable e) {
					// on timeout, allow a later retry instead of falling back to the default icon
					if (e instanceof TimeoutException
							|| e instanceof SocketTimeoutException
							|| e instanceof ConnectTimeoutException) {
						if (callback != null)
							callback.onTimeOut();
						// Only loading is reset; isloadingCompleted stays false and loadingIcon
						// keeps its current drawable, so the next call to either method starts a
						// new fetch of imgUrl.
						loading.set(false);
					} else {
						isloadingCompleted.set(true);
						loadingIcon.set(defaultIcon);
						if (callback != null)
							callback.onImageLoaded(defaultIcon);
						// ignore error
					}
				}
			}, imgUrl, true);
		}
		return loadingIcon.get();
	}

	public boolean isLoadingComplete() {
		return isloadingCompleted.get();
	}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public PPUrlImage setCustomImageCoord(int[] coord) {
		customImgCoord = coord;
		return this;
	}
}
