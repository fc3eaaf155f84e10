package com.brareno;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.StatusListener;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.RegisterResult;
import com.brareno.core.model.Member;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPDelegateImpl;
import com.brareno.ui.PPImpl;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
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

	/** Starts the SDK for the seeded app, as a game does. */
	public static PP initSdk(PPDelegate delegate) {
		return PPImpl.init(config(), delegate, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
	}

	/**
	 * A PPDelegateImpl that also records each callback as "name [args]" (args as
	 * Arrays.toString gives them) in calls.
	 */
	public static PPDelegate recordingDelegate(List<String> calls) {
		PPDelegate target = new PPDelegateImpl();
		return (PPDelegate) Proxy.newProxyInstance(PPDelegate.class.getClassLoader(), new Class<?>[] { PPDelegate.class },
				(proxy, method, args) -> {
					calls.add(method.getName() + " " + Arrays.toString(args));
					try {
						return method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/** Registers a member from this device (password "secret1") and waits until it is logged in. */
	public static Member register(String email, String nickname) throws Throwable {
		Result<RegisterResult> r = new Result<>();
		PPCore.getInstance().register(r, email, nickname, "secret1");
		r.get();
		return PPCore.getInstance().getLoginMember();
	}

	/** Makes this a device the server has not seen: no device id, no stored session. Init again after. */
	public static void newDevice() {
		Context app = RuntimeEnvironment.getApplication();
		app.deleteFile("brareno.uuid");
		app.getSharedPreferences("brareno", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** The next screen an activity, or the SDK through the application, started; null if none. */
	public static Intent nextStarted(Activity from) {
		Intent next = from == null ? null : shadowOf(from).getNextStartedActivity();
		return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the screen the intent names, as Android would, and lets it load. */
	public static Activity show(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Lets background work and the main looper run for a moment. */
	public static void settle() {
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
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
