package com.brareno.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brareno.TestSupport;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPDialogEditItem;
import com.brareno.unity3d.PPFacade;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the issue-14 job tests share: a Unity game, its messages, and the login controllers' dialogs. */
final class Issue14Support {
	private Issue14Support() {
	}

	/** A Unity game on the activity, started for the app (its key and secret as seeded). */
	static PPFacade unityGame(Activity game, int appId) {
		PPFacade facade = new PPFacade();
		assertTrue(facade.initializeBrareNo(game, "Game", appId, "key-" + appId, "secret-" + appId, false, 1, "KOREA",
				"AUTO", "WARN", "CYBERPAY"));
		return facade;
	}

	/** The Unity messages sent so far, each as "method message". */
	static List<String> unity() {
		List<String> list = new ArrayList<>();
		for (UnityPlayer.Message m : UnityPlayer.MESSAGES) {
			list.add(m.method() + " " + m.message());
		}
		return list;
	}

	static String lastUnity() {
		List<String> list = unity();
		return list.isEmpty() ? "" : list.get(list.size() - 1);
	}

	static void awaitUnity(String method) {
		TestSupport.await(() -> unity().stream().anyMatch(m -> m.startsWith(method + " ")));
	}

	static void type(Activity screen, int field, String text) {
		((PPDialogEditItem) screen.findViewById(field)).getEdit().setText(text);
	}

	/** The message of the confirm dialog shown last ("" if none). */
	static String shownMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog == null ? null : dialog.findViewById(UIHelper.CONFIRM_DIAG_MSG_ID);
		return view == null ? "" : view.getText().toString().trim();
	}

	/** Presses OK on the dialog shown last. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A login or merge controller and the dialogs it opens, one after another. */
	static class Flow {
		final Activity controller;
		private Intent asked;

		Flow(Intent start, Class<? extends Activity> type) {
			assertEquals(type.getName(), start.getComponent().getClassName());
			controller = Robolectric.buildActivity(type, start).setup().get();
		}

		/** The dialog the controller opened last, started. */
		<T extends Activity> T open(Class<T> type) {
			asked = shadowOf(controller).getNextStartedActivityForResult().intent;
			assertEquals(type.getName(), asked.getComponent().getClassName());
			return Robolectric.buildActivity(type, asked).setup().get();
		}

		/** Waits for the dialog to close and hands its result to the controller. */
		void answer(Activity dialog) {
			TestSupport.await(dialog::isFinishing);
			shadowOf(controller).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		}

		/** Answers the controller's last dialog without showing it. */
		void answer(Class<? extends Activity> type, int resultCode) {
			asked = shadowOf(controller).getNextStartedActivityForResult().intent;
			assertEquals(type.getName(), asked.getComponent().getClassName());
			shadowOf(controller).receiveResult(asked, resultCode, null);
		}
	}
}
