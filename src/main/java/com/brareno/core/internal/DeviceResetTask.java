/*
 * Asks the test server to forget this device, off the main thread. doInBackground posts the device
 * udid as a form field to the reset path and leaves the success work to
 * DeviceResetResponseHandler. Any failure is logged and reported through the callback's onError.
 */
package com.brareno.core.internal;

import android.os.AsyncTask;
import android.util.Log;

import com.brareno.core.ApiCallback;
import com.brareno.core.internal.request.Client;
import com.brareno.core.internal.request.RequestProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

final class DeviceResetTask extends AsyncTask{
	final PPCore core;
	final ApiCallback callback;
	
	DeviceResetTask(PPCore core, ApiCallback callback){
		this.core = core;
		this.callback = callback;
	}
	 
	@Override
	protected final Object doInBackground(Object... params) {
		try {
			// The host comes from the singleton's configured target server, while the udid comes
			// from the core passed to the constructor.
			String url = "http://"+RequestProcessor.ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer).host+"/test/reset";
			HttpPost post = new HttpPost(url);
			List<BasicNameValuePair> pairs=new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair("udid",core.udidManager.udid));

			post.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
			// Blocks until the reply is handled; the handler clears local state and calls
			// onSuccess.
			Client.getClient().execute(post, new DeviceResetResponseHandler(this));
			

		} catch (Exception e) {
			// Any exception lands here, including the HttpResponseException the handler throws for
			// a status of 300 or more.
			Log.w("pplus", "failed unregister device", e);
			
			callback.onError(e);
		}
		return null;
	}
}
