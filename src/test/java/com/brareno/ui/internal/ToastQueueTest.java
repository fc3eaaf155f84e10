/*
 * Tests how ExtendedToastQueueHelper treats achievement toasts from PPDelegateImpl's unlock
 * callback, by banner type 2's display state. setUp drains type 2's queue before each test,
 * because the helper is a singleton that would otherwise carry queued toasts from one test into
 * the next. Toasts are counted with ShadowToast, and the main looper is advanced by hand to let a
 * queued toast follow the one before it.
 */
package com.brareno.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brareno.TestSupport;
import com.brareno.core.model.Achievement;
import com.brareno.ui.PPDelegateImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Achievement toasts (banner type 2): state 0 shows, 1 queues until 0, anything else drops. */
@RunWith(RobolectricTestRunner.class)
public class ToastQueueTest {
	private final PPDelegateImpl delegate = new PPDelegateImpl();
	private final ExtendedToastQueueHelper helper = ExtendedToastQueueHelper.getInstance();

	@Before
	public void setUp() {
		TestSupport.initCore(null);
		helper.setQueueTypes(2);
		// pollToast takes queued toasts out until it returns null, leaving type 2's queue empty.
		while (helper.pollToast(2) != null) {
		}
	}

	private void unlock() {
		delegate.onPostAchievementStatus(new Achievement(1, Achievement.Status.UNLOCK));
	}

	private static void waitToastEnd() {
		// Advances the main looper by 2.1 s. In these tests that is enough for a shown toast to
		// end and the next queued one to appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	@Test
	public void stateZeroShowsAtOnce() {
		helper.updateToastBannerDisplayState(delegate, 2, 0);
		unlock();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void queuedToastsShowOneAfterAnotherOnceTheStateIsZero() {
		helper.updateToastBannerDisplayState(delegate, 2, 1);
		unlock();
		unlock();
		assertEquals(0, ShadowToast.shownToastCount());

		// Switching to 0 shows the first queued toast at once, and the second after one wait. A
		// further wait adds nothing, because only two were queued.
		helper.updateToastBannerDisplayState(delegate, 2, 0);
		assertEquals(1, ShadowToast.shownToastCount());
		waitToastEnd();
		assertEquals(2, ShadowToast.shownToastCount());
		waitToastEnd();
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void anotherStateDropsTheToast() {
		helper.updateToastBannerDisplayState(delegate, 2, 2);
		unlock();
		// Under state 2 the unlock's toast is dropped, not queued, so switching to 0 afterwards
		// shows nothing.
		helper.updateToastBannerDisplayState(delegate, 2, 0);
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
