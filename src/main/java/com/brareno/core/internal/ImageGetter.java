/*
 * Loads images by URL in the background and offers bitmap helpers for decoding, temp PNG files and
 * resizing. getImage hands an ImageFetchTask to a shared pool of 20 threads. The task reads the
 * cache or downloads through a fixed RequestProcessor, then posts the result to the core's
 * handler. There ImageApiCallback decodes the download at a reduced size, delivers it, and either
 * caches or deletes the temp file. The static set of failed URLs is shared by every call until
 * resetNotExistUrlSet clears it.
 */
package com.brareno.core.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;

import com.brareno.core.ApiCallback;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.PPException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.model.ImageCallback;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.UrlFileGetRequest;
import com.brareno.core.internal.request.dto.UrlFile;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.ConnectTimeoutException;

public class ImageGetter {
	/**
	 * URLs whose fetch failed with an error other than a timeout; getImage fails them at once
	 * without a new request.
	 */
	private static HashSet<String> notExistFileSet = new HashSet<String>();
	private static ExecutorService exec=null;
	static {
		resetExecutor();
	}
	
	/**
	 * Stores the file under the cache name derived from the URL, so a later cacheable getImage for
	 * that URL reads it; a null URL stores nothing.
	 */
	public static void putProfileImage(File file, String imgUrl) {
		if(imgUrl != null) {
			Cache.saveFile(Cache.getCacheFileName(imgUrl), file);
		}		
	}

	/**
	 * Returns the temp file even if compressing failed after it was created, and null if it could
	 * not be created.
	 */
	public static File createTempPngFile(Bitmap bitmap) {
		OutputStream os = null;
		OutputStream bufOs = null;
		File saveFile = null;
		try {
			saveFile = File.createTempFile("upload_img", ".png", Cache.getTmpDir());
			os = new FileOutputStream(saveFile);
			bufOs = new BufferedOutputStream(os);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufOs);
			bufOs.flush();
		} catch (Exception e) {
			Log.w("pplus", "create resized temp image file failed", e);
		} finally {
			Util.closeQuietly(bufOs);
			Util.closeQuietly(os);
		}

		return saveFile;
	}

	/**
	 * Two streams are opened because decodeStream reads the size from one and the pixels from the
	 * other; a single stream would already be consumed.
	 */
	public static Bitmap decodeFile(File file) {
		InputStream fis1 = null;
		InputStream fis2 = null;
		try {
			fis1 = new FileInputStream(file);
			fis2 = new FileInputStream(file);

			return decodeStream(fis1, fis2);
		} catch (Exception e) {
			throw rethrowUnchecked(e);
		} finally {
			Util.closeQuietly(fis1);
			Util.closeQuietly(fis2);
		}
	}

	public static Bitmap decodeStream(InputStream bitmapMetaSeekedInputStream, InputStream bitmapSeekedInputStream) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(bitmapMetaSeekedInputStream, null, option);
		
		if (PPCore.isLoggable(LogLevel.DEBUG)) {
			Log.d("pplus_ui", "decodeFile before:" + option.outWidth + "," + option.outHeight);
		}
		
		int scale=1;

		// With a 4000x3000 image: 972/4000 = 0.243, log base 0.5 of that is about 2.04, rounded to
		// 2, so scale is 4 and the result is 1000x750. A 1500x1000 image gives about 0.63, rounded
		// to 1, so scale is 2.
		if (option.outHeight > DEFAULT_PROCESS_COOR[1] || option.outWidth > DEFAULT_PROCESS_COOR[0]) {
			scale = (int)Math.pow(2, 
					(int) Math.round(Math.log(DEFAULT_PROCESS_COOR[0] / (double) Math.max(option.outHeight, option.outWidth)) / Math.log(0.5)));
		}
        
		// A fresh Options object, so the second decode reads pixels instead of bounds only.
		option = new BitmapFactory.Options();
		option.inSampleSize = scale;

		Bitmap b = BitmapFactory.decodeStream(bitmapSeekedInputStream, null, option);

		if (PPCore.isLoggable(LogLevel.DEBUG)) {
			Log.d("pplus_ui", "on decodeFile, image:" + b.getWidth() + "," + b.getHeight() + ",scale?" + scale);
		}

		return b;
	}

	/**
	 * A null URL returns without any callback; a URL in the failed set gets onError on the
	 * caller's thread.
	 */
	public static void getImage(final ImageCallback cb, String url, boolean cacheable) {
		if(url == null)
			return;
		
        if(notExistFileSet.contains(url)) {
        	cb.onError(new PPException("not exist url:"+url));
        	return;
        }
        
        ImageApiCallback imageCb = new ImageApiCallback(cb, url, cacheable);
		// The handler is taken from the core now; all results are posted to it.
		exec.execute(new ImageFetchTask(url, cacheable, imageCb, PPCore.getInstance().getHandler()));

	}

	private static final int IMAGE_MAX_SIZE = 108;
	private static final int[] DEFAULT_COOR = new int[]{IMAGE_MAX_SIZE, IMAGE_MAX_SIZE};
	/**
	 * 108 * 9 = 972 pixels is the size above which decodeStream samples down.
	 */
	private static final int[] DEFAULT_PROCESS_COOR = {IMAGE_MAX_SIZE * 9, IMAGE_MAX_SIZE * 9};

	/**
	 * Image downloads always use the REAL server setting, whatever target server the config names.
	 */
	static RequestProcessor processor = new RequestProcessor(PPConfig.ApiServer.REAL);

	/**
	 * Receives the outcome of one ImageFetchTask on the handler's thread and passes it to the
	 * image callback.
	 */
	static class ImageApiCallback implements ApiCallback<UrlFile> {
		final String url;
		final boolean cacheable;
		ImageCallback callback;

		ImageApiCallback(ImageCallback cb, String url, boolean cacheable) {
			this.callback = cb;
			this.url = url;
			this.cacheable = cacheable;
		}

		@Override
		public void onAlreadyRunning() {
		}

		@Override
		public void onError(Throwable e) {
			// Timeouts are not recorded, so the same URL can be tried again later.
			if (!(e instanceof TimeoutException ||
					e instanceof SocketTimeoutException ||
					e instanceof ConnectTimeoutException)) {
				notExistFileSet.add(url);
			}

			callback.onError(e);
		}

		@Override
		public void onPrepare() {
			callback.onPrepare();
		}

		@Override
		public void onSuccess(final UrlFile urlFile) {
			try {
				Bitmap resized = ImageGetter.decodeFile(urlFile.getTempFile());

				callback.onLoad(resized);

				// Caching runs on its own thread and deletes the temp file only after saving;
				// without caching the file is deleted right away.
				if (cacheable) {
					// save to cache off the calling thread
					new Thread(new Runnable() {
						public void run() {
							Cache.saveFile(urlFile.getFileName(), urlFile.getTempFile());

							if (PPCore.isLoggable(LogLevel.DEBUG)) {
								Log.d("pplus_ui", "delete temp file after save file");
							}

							urlFile.getTempFile().delete();
						}
					}).start();
				} else {
					urlFile.getTempFile().delete();
				}
			} catch (Exception e) {
				// Decode failures go straight to the image callback, so the URL is not added to
				// the failed set.
				callback.onError(e);
				urlFile.getTempFile().delete();
			}
		}
	}

	static final class ImageFetchTask implements Runnable {
		private String url;
		private boolean cacheable;
		private Handler handler;
		final ImageApiCallback callback;

		public ImageFetchTask(String url, boolean cacheable, ImageApiCallback cb, Handler handler) {
			this.url = url;
			this.cacheable = cacheable;

			this.callback = cb;
			this.handler = handler;
		}

		public final void run() {
			try {
				// A cache hit is decoded at full size with no sampling; if decoding returns null,
				// the code falls through to a download.
				if (cacheable) {
					InputStream is = Cache.checkAndGetFileStream(Cache.getCacheFileName(url));

					if (is != null) {
						final Bitmap cached;
						try {
							cached = BitmapFactory.decodeStream(is);
						} finally {
							Util.closeQuietly(is);
						}

						if (cached != null) {
							handler.post(new Runnable() {
								public void run() {
									// Skips ImageApiCallback.onSuccess, so a cached image is not
									// saved again.
									callback.callback.onLoad(cached);
								}
							});

							return;
						}
					}
				}

				// A blocking download on the pool thread; the file is decoded later on the
				// handler's thread.
				final UrlFile urlFile = processor.exec(new UrlFileGetRequest(url), null);

				handler.post(new Runnable() {
					public void run() {
						callback.onSuccess(urlFile);
					}
				});
			} catch (final Throwable e) {
				StringBuilder msg = new StringBuilder("get image error. url:").append(url);
				if (e instanceof RequestFailException) {
					msg.append(",status line:").append(e.getMessage());
				}

				if (PPCore.isLoggable(LogLevel.WARN)) {
					Log.w("pplus_ui", msg.toString());
				}

				// Every Throwable, including errors, is reported through the callback's onError,
				// which may add the URL to the failed set.
				handler.post(new Runnable() {
					public void run() {
						callback.onError(e);
					}
				});
			}
		}
	}

	/**
	 * Centre-crops the bitmap to the target aspect ratio, scales it to coor (default 108x108) and
	 * rotates it by degree; an unrotated bitmap whose ratio already matches is only scaled.
	 */
	public static Bitmap resize(Bitmap orig, Integer degree, int[] coor) {
		if(orig == null)
			return null;

		if (degree == null) {
			degree = 0;
		}

		int originW = orig.getWidth();
		int originH = orig .getHeight();

		if (coor == null) {
			coor = DEFAULT_COOR;
		}

		int targetW = coor[0];
		int targetH = coor[1];

		// The cross products compare aspect ratios without division: originRatio > targetRatio
		// means the image is taller than the target.
		int originRatio = originH * targetW;
		int targetRatio = originW * targetH;

		if (degree == 0) {
			if (originW == targetW && originH == targetH) {
				return orig;
			} else if (originRatio == targetRatio) {
				return Bitmap.createScaledBitmap(orig, targetW, targetH, false);
			}

			// Ratios within 1% of originH * targetH are treated as equal and stretched rather than
			// cropped.
			if (Math.abs(originRatio-targetRatio) < 0.01 * (originH * targetH)) {
				return Bitmap.createScaledBitmap(orig, targetW, targetH, false);
			}
		}

		Matrix matrix = new Matrix();
		float scale = 0;

		float x = 0;
		float y = 0;
		
		if (originRatio > targetRatio) {
			scale = (float) targetW / originW;
			float newHeight = targetH / scale;
			// Example: 100x200 to 108x108 gives scale 1.08, newHeight 100, y = 50, so rows 50 to
			// 150 are kept.
			y = (originH - newHeight) * 0.5f;
			
		} else {
			scale = (float) targetH / originH;
			float newWidth = targetW / scale;
			x = (originW - newWidth) * 0.5f;
		}
		matrix.setScale(scale, scale);
		matrix.postRotate(degree);
		
		if (PPCore.isLoggable(LogLevel.DEBUG)) {
			Log.d("pplus_ui", "ImageGetter.resize: orig coor:" + originW + "," + originH + " ==> target coor:" + targetW + "," + targetH);
		}
		
		// Adding 0.4 before truncating rounds the crop offset; the width and height remove the
		// same margin from both sides.
		orig = Bitmap.createBitmap(orig, (int)(x+0.4f), (int)(y+0.4f), (int)(originW-x*2), (int)(originH-y*2), matrix, false);
		
		if (PPCore.isLoggable(LogLevel.DEBUG)) {
			Log.d("pplus_ui", "ImageGetter.resize result: coor:" + orig.getWidth() + "," + orig.getHeight());
		}
		return orig;
	}

	/**
	 * shutdownNow interrupts fetches still running, and their callbacks may never fire;
	 * synchronized keeps two resets from building two pools.
	 */
	public static synchronized void resetExecutor() {
		if (exec != null && !exec.isShutdown()) {
			exec.shutdownNow();
		}

		exec = Executors.newFixedThreadPool(20);
	}

	/**
	 * Lets URLs that failed before be fetched again.
	 */
	public static void resetNotExistUrlSet() {
		notExistFileSet.clear();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the checked exception passes the
		// compiler, and the erased cast throws it unchanged; the call never returns, which is why
		// decodeFile can write throw before it.
		throw (T) thrown;
	}
}
