package com.brareno;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.StatusListener;
import com.brareno.core.internal.PPCore;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.PlatformStandIn;

/** What the tests share: the platform stand-in, the SDK's start and waiting for its work. */
public final class TestSupport {
	/** The seeded app. */
	public static final long APP_ID = 101;

	private TestSupport() {
	}

	/** Starts a fresh stand-in on a free loopback port and points the SDK at it. */
	public static PlatformStandIn startStandIn() throws Exception {
		PlatformStandIn standIn = PlatformStandIn.start(0);
		System.setProperty("brareno.api.host", standIn.getHost());
		System.setProperty("brareno.weibo.url", "http://" + standIn.getHost() + "/weibo");
		return standIn;
	}

	public static PPConfig config() {
		return new PPConfig(APP_ID, "key-101", "secret-101", PPConfig.ApiServer.QA, PPConfig.Country.KOREA,
				new PPConfig.OptionalConfig());
	}

	/** Starts the core for the seeded app, as PPImpl.init does. */
	public static PPCore initCore(StatusListener listener) {
		PPCore.init(RuntimeEnvironment.getApplication(), config(), new Handler(Looper.getMainLooper()), listener);
		return PPCore.getInstance();
	}

	/** Runs the main looper until the condition holds (at most 15 s). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A callback whose result a test waits for: get() gives it, or throws the error. */
	public static class Result<T> extends ApiCallbackAdapter<T> {
		private volatile boolean done;
		private T value;
		private Throwable error;

		@Override
		public void onSuccess(T result) {
			value = result;
			done = true;
		}

		@Override
		public void onError(Throwable e) {
			error = e;
			done = true;
		}

		public T get() throws Throwable {
			await(() -> done);
			if (error != null) {
				throw error;
			}
			return value;
		}

		/** The error the call ended in (fails when it succeeded). */
		public Throwable error() {
			await(() -> done);
			assertTrue("succeeded: " + value, error != null);
			return error;
		}
	}
}
