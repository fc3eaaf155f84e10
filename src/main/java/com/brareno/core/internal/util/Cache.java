package com.brareno.core.internal.util;

import com.brareno.core.internal.PPCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/** A file cache for downloaded images, in the app's cache directory. */
public final class Cache {
	/** Files older than this are stale: not served, and removed by cleanup. */
	static final long MAX_AGE_MILLIS = 3L * 24 * 60 * 60 * 1000;

	private Cache() {
	}

	private static File dir(String name) {
		File dir = new File(PPCore.getInstance().getCtx().getCacheDir(), name);
		dir.mkdirs();
		return dir;
	}

	private static File getCacheDir() {
		return dir("pp_cache");
	}

	public static File getTmpDir() {
		return dir("pp_tmp");
	}

	/** The name a URL is cached under: the hex SHA-1 of the URL. */
	public static String getCacheFileName(String url) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies src into the cache under cacheName. A failed copy leaves no entry. */
	public static void saveFile(String cacheName, File src) {
		File dest = new File(getCacheDir(), cacheName);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			dest.delete();
		} finally {
			Util.closeQuietly(in);
			Util.closeQuietly(out);
		}
	}

	/** The cached file's stream, or null when it is absent or stale. */
	public static InputStream checkAndGetFileStream(String cacheName) {
		File f = new File(getCacheDir(), cacheName);
		if (!f.isFile() || isStale(f)) {
			return null;
		}
		try {
			return new FileInputStream(f);
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isStale(File f) {
		return System.currentTimeMillis() - f.lastModified() > MAX_AGE_MILLIS;
	}

	/** Removes the stale files of the cache and of the temp directory. */
	public static void cleanup() {
		for (File dir : new File[] { getCacheDir(), getTmpDir() }) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (isStale(files[i])) {
					files[i].delete();
				}
			}
		}
	}
}
