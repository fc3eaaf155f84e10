package com.brareno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.brareno.unity3d.PPFacade;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.PlatformStandIn;

/**
 * Hosts the SDK under Robolectric, as a game's Android host would: starts the platform stand-in on
 * loopback, runs ExampleGame, starts each screen the SDK asks for and saves a screenshot of it under
 * target/screenshots, then drives the Unity side (PPFacade) through the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
	private final File shots = new File("target/screenshots");
	private int shot;

	@Test
	public void run() throws Exception {
		PlatformStandIn standIn = PlatformStandIn.start(0);
		System.setProperty("brareno.api.host", standIn.getHost());
		System.setProperty("brareno.weibo.url", "http://" + standIn.getHost() + "/weibo");
		shots.mkdirs();
		try {
			Activity game = Robolectric.buildActivity(ExampleGame.class).setup().get();
			settle();
			showStartedScreens(game, 5);

			System.out.println("--- Unity side");
			PPFacade facade = new PPFacade();
			facade.initializeBrareNo(game, "BrareNoObject", ExampleGame.APP_ID, ExampleGame.APP_KEY,
					ExampleGame.APP_SECRET, false, 1, "KOREA", "AUTO", "WARN", "CYBERPAY");
			facade.autoLogin();
			for (int i = 0; i < 100 && UnityPlayer.MESSAGES.isEmpty(); i++) {
				settle();
			}
			facade.myProfile();
			settle();
		} finally {
			standIn.stop();
		}
	}

	/** Lets the SDK's background work and the main looper run for a moment. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** Starts the screens the SDK asked for, one after another, each from the one before. */
	private void showStartedScreens(Activity from, int max) throws Exception {
		for (int i = 0; i < max; i++) {
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (next == null) {
				return;
			}
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("--- screen " + type.getSimpleName());
			from = Robolectric.buildActivity(type, next).setup().get();
			settle();
			save(from);
		}
	}

	private void save(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(shots, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot " + file);
	}
}
