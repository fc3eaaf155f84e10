/*
 * Builds ApiTask subclasses whose process waits on a CountDownLatch, so each test decides when the
 * work finishes, and logs every callback in order in a Recorder. The tests expect a result or a
 * thrown PPException to reach the callback, and a task still blocked past its timeout to report a
 * TimeoutException. A second task of the same task name, started while the first runs, should get
 * onAlreadyRunning and nothing more, while a third started after the first finished runs normally.
 */
package com.brareno.core.internal.task;

import static com.brareno.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.PPException;
import com.brareno.core.exception.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ApiTaskTest {
	/** Records what the callback heard, in order. */
	static class Recorder extends ApiCallbackAdapter<String> {
		final List<Object> heard = new ArrayList<Object>();

		@Override
		public void onSuccess(String result) {
			heard.add(result);
		}

		@Override
		public void onError(Throwable e) {
			heard.add(e);
		}

		@Override
		public void onAlreadyRunning() {
			heard.add("already running");
		}
	}

	static ApiTask<String, String> task(Recorder cb, int timeout, final CountDownLatch hold) {
		return new ApiTask<String, String>(cb, timeout) {
			@Override
			protected String process(String param) throws PPException {
				try {
					// A latch of 0 lets process run straight through; a latch of 1 holds it until
					// the test calls countDown.
					hold.await();
				} catch (InterruptedException e) {
					return null;
				}
				if (param == null) {
					throw new PPException("no param");
				}
				return param.toUpperCase();
			}

			@Override
			public String getTaskName() {
				// All tasks built here share this name, which is what makes the third test's tasks
				// collide.
				return "test";
			}
		};
	}

	@Test
	public void successAndErrorReachTheCallback() {
		Recorder ok = new Recorder(), failed = new Recorder();
		task(ok, 5000, new CountDownLatch(0)).start("a");
		await(() -> ok.heard.size() == 1);
		task(failed, 5000, new CountDownLatch(0)).start(null);
		await(() -> failed.heard.size() == 1);
		assertEquals("A", ok.heard.get(0));
		assertEquals("no param", ((PPException) failed.heard.get(0)).getMessage());
	}

	@Test
	public void aSlowTaskTimesOut() {
		Recorder cb = new Recorder();
		task(cb, 100, new CountDownLatch(1)).start("a");
		await(() -> cb.heard.size() == 1);
		assertTrue(cb.heard.get(0) instanceof TimeoutException);
	}

	@Test
	public void aTaskOfTheSameNameWaitsItsTurn() {
		CountDownLatch hold = new CountDownLatch(1);
		Recorder first = new Recorder(), second = new Recorder(), third = new Recorder();
		task(first, 5000, hold).start("a");
		task(second, 5000, hold).start("b");
		// Read without an await, so the already-running answer is expected before start returns.
		assertEquals("already running", second.heard.get(0));
		hold.countDown();
		await(() -> first.heard.size() == 1);
		task(third, 5000, hold).start("c");
		await(() -> third.heard.size() == 1);
		assertEquals("C", third.heard.get(0));
		assertEquals(1, second.heard.size());
	}
}
