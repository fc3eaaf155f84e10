/*
 * Gives the device a stable id: the constructor reads it from the file and, when that fails, makes
 * a random UUID and tries to save it for later runs.
 */
package com.brareno.core.internal;

import android.content.Context;

import com.brareno.core.internal.util.Util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** This device's id: a UUID made once and kept in the private file brareno.uuid. */
class UdidManager {
	static final String FILE_NAME = "brareno.uuid";

	final String udid;

	UdidManager(Context ctx) {
		String id = read(ctx);
		if (id == null) {
			id = UUID.randomUUID().toString();
			OutputStream out = null;
			try {
				out = ctx.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
				out.write(id.getBytes("UTF-8"));
			} catch (Exception e) {
				// A failed write deletes the file, so a partly written id is not read back later;
				// the new id is still used for this run.
				ctx.deleteFile(FILE_NAME);
			} finally {
				Util.closeQuietly(out);
			}
		}
		udid = id;
	}

	private static String read(Context ctx) {
		InputStream in = null;
		try {
			in = ctx.openFileInput(FILE_NAME);
			byte[] buf = new byte[64];
			// A single read of up to 64 bytes covers a 36-character UUID string; a missing or
			// empty file gives null.
			int n = in.read(buf);
			return n > 0 ? new String(buf, 0, n, "UTF-8") : null;
		} catch (Exception e) {
			return null;
		} finally {
			Util.closeQuietly(in);
		}
	}
}
