/*
 * Handles the reply to the device reset POST made by DeviceResetTask, reaching the core and
 * callback through that task's fields.
 */
package com.brareno.core.internal;

import android.content.SharedPreferences;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

final class DeviceResetResponseHandler implements ResponseHandler<String> {
	private final DeviceResetTask task;
	
	DeviceResetResponseHandler(DeviceResetTask task){
		this.task = task;
	}
	
	@Override
	public final String handleResponse(HttpResponse response) throws HttpResponseException {
		// An error status fails the reset; any other response wipes all shared preferences and the
		// stored uuid file.
		if (response.getStatusLine().getStatusCode() >= 300) {
			// The exception leaves execute in DeviceResetTask.doInBackground, whose catch reports
			// it through callback.onError.
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), String.valueOf(response.getStatusLine()));
		}
		SharedPreferences.Editor editor = task.core.getSharedPref().edit();
		editor.clear();
		// commit writes synchronously; the handler runs on the AsyncTask's background thread.
		editor.commit();

		task.core.ctx.deleteFile(UdidManager.FILE_NAME);
		Log.w("pplus", "succeeded unregister device");

		// onSuccess is called on that background thread, not the UI thread.
		task.callback.onSuccess(true);
		return null;
	}
}
