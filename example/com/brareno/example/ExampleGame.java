package com.brareno.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.PPConfig;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPDelegateImpl;
import com.brareno.ui.PPImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The game's part, and no more: it starts the SDK for the platform's sample app, logs in with this
 * device and opens the dashboard. Every delegate callback is printed, then handled as the SDK's
 * own PPDelegateImpl does.
 */
public class ExampleGame extends Activity {
	/** The sample app the platform stand-in is seeded with. */
	static final int APP_ID = 101;
	static final String APP_KEY = "key-101";
	static final String APP_SECRET = "secret-101";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PPConfig config = new PPConfig(APP_ID, APP_KEY, APP_SECRET, PPConfig.ApiServer.QA, PPConfig.Country.KOREA,
				new PPConfig.OptionalConfig());
		PP pp = PPImpl.init(config, printing(new PPDelegateImpl()), getApplicationContext(),
				new Handler(Looper.getMainLooper()));
		pp.autoLogin();
		pp.openDashboard(this);
	}

	/** A delegate that prints each callback, then hands it to the given one. */
	static PPDelegate printing(final PPDelegate target) {
		return (PPDelegate) Proxy.newProxyInstance(PPDelegate.class.getClassLoader(), new Class<?>[] { PPDelegate.class },
				(proxy, method, args) -> {
					System.out.println("delegate." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
					try {
						return method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
