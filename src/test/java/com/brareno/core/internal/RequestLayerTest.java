/*
 * Tests PPCore's request plumbing: composite requests built by appInfo, the turning of failed
 * result codes and unreachable hosts into exceptions, unregisterDevice clearing the stored session
 * and device id only on success, and ImageGetter serving a cached image when the server is gone.
 * Tests that need a failing server either stop the standIn server or point the brareno.api.host
 * property elsewhere.
 */
package com.brareno.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.brareno.TestSupport;
import com.brareno.TestSupport.Result;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.Util;

import org.apache.http.client.HttpResponseException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	private PPCore core;

	@Before
	public void start() {
		core = TestSupport.initCore(null);
	}

	/**
	 * One APP_INFO item per id, keyed "app" plus the id, so 101 becomes "app101".
	 */
	private static CompositeUrlRequest appInfo(long... appIds) {
		CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);
		for (long id : appIds) {
			req.addReqItem(new CompositeReqItem("app" + id, RequestFactory.APP_INFO, Util.<String, Object>newMap("app_id", id)));
		}
		return req;
	}

	@Test
	public void aCompositeRequestIsAnsweredItemByItem() throws Throwable {
		Result<Map<String, CompositeRespItem>> r = new Result<>();
		// Without the all-success flag, the unknown app 999 does not fail the request; its item
		// just has a null result.
		core.executeCompositeReq(r, appInfo(101, 999), null);
		Map<String, CompositeRespItem> items = r.get();
		assertEquals("Sample Racer", ((App) items.get("app101").getResultObject()).getAppTitle());
		assertNull(items.get("app999").getResultObject());
	}

	@Test
	public void aFailedCodeBecomesApiFailExceptionWithItsParams() {
		CompositeUrlRequest req = appInfo(101, 999);
		// With the flag set, the failing 999 item fails the whole call, and its app_id comes back
		// in errorParams as the string "999".
		req.setShouldAllRequestSuccess(true);
		Result<Map<String, CompositeRespItem>> r = new Result<>();
		core.executeCompositeReq(r, req, null);
		ApiFailException e = (ApiFailException) r.error();
		assertEquals(ErrorCode.API_ERR_REQ_WRONG, e.resultCode);
		assertEquals("999", e.errorParams.get("app_id"));
	}

	@Test
	public void anUnreachableHostIsANetworkError() {
		// With the server stopped, the request fails as TimeoutException.
		standIn.get().stop();
		Result<Map<String, CompositeRespItem>> r = new Result<>();
		core.executeCompositeReq(r, appInfo(101), null);
		assertTrue(r.error() instanceof TimeoutException);
	}

	@Test
	public void unregisterDeviceForgetsTheSessionAndTheDeviceId() throws Throwable {
		// Keeps the current device id and stores a "member" entry so the reset can be seen to
		// clear both.
		String udid = core.udidManager.udid;
		core.getSharedPref().edit().putString("member", "{}").commit();
		AtomicReference<Boolean> done = new AtomicReference<>();
		assertTrue(core.unregisterDevice(new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				done.set(result);
			}
		}));
		TestSupport.await(() -> done.get() != null);
		// On success every preference is gone, the uuid file is deleted, and a new UdidManager
		// makes a different id.
		assertTrue(core.getSharedPref().getAll().isEmpty());
		assertFalse(new File(core.getCtx().getFilesDir(), "brareno.uuid").exists());
		assertNotEquals(udid, new UdidManager(core.getCtx()).udid);
	}

	@Test
	public void aResetTheServerRefusesKeepsTheSessionAndTheDeviceId() {
		String udid = core.udidManager.udid;
		core.getSharedPref().edit().putString("member", "{}").commit();
		// The stand-in answers 404 on any unknown path.
		System.setProperty("brareno.api.host", standIn.get().getHost() + "/gone");
		Result<Boolean> r = new Result<>();
		core.unregisterDevice(r);
		assertTrue(r.error() instanceof HttpResponseException);
		assertEquals("{}", core.getSharedPref().getString("member", null));
		assertEquals(udid, new UdidManager(core.getCtx()).udid);
	}

	@Test
	public void anImageIsDownloadedCachedAndThenServedFromTheCache() throws Throwable {
		Result<App> app = new Result<>();
		// Reads app 101's image URL through a composite request, passing the App into the Result
		// from onSuccess.
		core.executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
			@Override
			public void onSuccess(Map<String, CompositeRespItem> items) {
				app.onSuccess((App) items.get("app101").getResultObject());
			}
		}, appInfo(101), null);
		String url = app.get().getImgUrl();
		AtomicReference<Bitmap> loaded = new AtomicReference<>();
		ImageCallbackAdapter cb = new ImageCallbackAdapter() {
			@Override
			public void onLoad(Bitmap b) {
				loaded.set(b);
			}
		};
		ImageGetter.getImage(cb, url, true);
		// Waits for both the bitmap and its cache file, so the second load below can only be
		// served from the cache.
		TestSupport.await(() -> loaded.get() != null && Cache.checkAndGetFileStream(Cache.getCacheFileName(url)) != null);
		assertEquals(48, loaded.get().getWidth());

		// With the server stopped, a second load still delivers a bitmap, which must come from the
		// file cached above.
		standIn.get().stop();
		loaded.set(null);
		ImageGetter.getImage(cb, url, true);
		TestSupport.await(() -> loaded.get() != null);
	}
}
