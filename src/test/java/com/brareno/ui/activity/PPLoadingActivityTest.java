/*
 * Tests PPLoadingActivity's error path with a subclass that only counts reloadData calls.
 * gotoError clears the loading flag and starts PPError for a result, with the exception's class
 * name under "ERROR_TYPE". A canceled result from that screen leaves the count unchanged, while
 * the other result code tested triggers exactly one reload.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brareno.TestSupport;
import com.brareno.core.exception.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PPLoadingActivityTest {
	/**
	 * Counting reloads instead of fetching data lets the test see whether a returned result
	 * started a reload.
	 */
	public static class Screen extends PPLoadingActivity {
		int reloads;

		@Override
		protected void reloadData() {
			reloads++;
		}
	}

	@Test
	public void theErrorScreensRetryReloads() {
		TestSupport.initCore(null);
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// The loading flag and the splash are set first, so gotoError has a loading state to
		// clear.
		screen.isLoadingData.set(true);
		screen.showLoadingSplash();

		screen.gotoError(new TimeoutException("slow"));
		assertFalse(screen.isLoadingData.get());
		ShadowActivity.IntentForResult error = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PPError.class.getName(), error.intent.getComponent().getClassName());
		assertEquals(TimeoutException.class.getName(), error.intent.getStringExtra("ERROR_TYPE"));

		// RESULT_CANCELED does not reload, but result code 1123888 does. After both, the count is
		// 1.
		shadowOf(screen).receiveResult(error.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, screen.reloads);
		shadowOf(screen).receiveResult(error.intent, 1123888, null);
		assertEquals(1, screen.reloads);
	}
}
