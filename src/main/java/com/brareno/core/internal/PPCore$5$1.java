package com.brareno.core.internal;

import android.content.SharedPreferences;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

final class PPCore$5$1 implements ResponseHandler<String> {
	private final PPCore$5 task;
	
	PPCore$5$1(PPCore$5 task){
		this.task = task;
	}
	
	@Override
	public final String handleResponse(HttpResponse response) {
		// Runs for any response that arrives, whatever its status. It wipes all shared preferences
		// and the stored uuid file.
		SharedPreferences.Editor editor = task.core.getSharedPref().edit();
		editor.clear();
		editor.commit();

		task.core.ctx.deleteFile("brareno.uuid");
		Log.w("pplus", "succeeded unregister device");

		// Called on the background thread that executed the request.
		task.callback.onSuccess(true);
		return null;
	}
}
