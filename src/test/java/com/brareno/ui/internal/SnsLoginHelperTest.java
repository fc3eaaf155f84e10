/*
 * Tests SnsLoginHelper's two halves. openSnsLogin starts a service's login screen for a result.
 * handleActivityResult then routes the returned result by request code: 1123401 goes on to the
 * post screen and 1123403 to the friend search. The listener supplies the post text and counts
 * onMoveToFindScreen calls. Each test uses a fresh host activity whose shadow records what was
 * started.
 */
package com.brareno.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brareno.core.model.SnsService;
import com.brareno.ui.activity.PPFindSnsFriend;
import com.brareno.ui.activity.PPPostOnSns;
import com.brareno.ui.dialog.PPChineseSnsLogin;
import com.brareno.ui.dialog.PPFbLogin;
import com.brareno.ui.dialog.PPTwtLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SnsLoginHelperTest {
	private Activity act;
	private ShadowActivity shadow;
	/**
	 * Counts onMoveToFindScreen calls. The post route raises it to 1, and a canceled or unknown
	 * result leaves it at 0.
	 */
	private int moves;
	private final SnsLoginListener listener = new SnsLoginAdapter() {
		@Override
		public String getSnsPostContent() {
			return "my score";
		}

		@Override
		public void onMoveToFindScreen() {
			moves++;
		}
	};

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		shadow = shadowOf(act);
	}

	private ShadowActivity.IntentForResult opened() {
		return shadow.getNextStartedActivityForResult();
	}

	@Test
	public void eachSnsOpensItsLoginScreen() {
		SnsLoginHelper.openSnsLogin(act, SnsService.FB, 1123401);
		ShadowActivity.IntentForResult fb = opened();
		assertEquals(PPFbLogin.class.getName(), fb.intent.getComponent().getClassName());
		assertEquals(1123401, fb.requestCode);

		SnsLoginHelper.openSnsLogin(act, SnsService.TWT, 1123403);
		assertEquals(PPTwtLogin.class.getName(), opened().intent.getComponent().getClassName());

		// KAIXIN uses the shared PPChineseSnsLogin screen and passes the service name as a String
		// "SNS" extra, whereas FB and TWT each have their own screen.
		SnsLoginHelper.openSnsLogin(act, SnsService.KAIXIN, 1123403);
		Intent kaixin = opened().intent;
		assertEquals(PPChineseSnsLogin.class.getName(), kaixin.getComponent().getClassName());
		assertEquals("KAIXIN", kaixin.getStringExtra("SNS"));
	}

	private static Intent loggedIn(SnsService sns) {
		// The result intent carries the logged-in service as a serializable "SNS" extra, which
		// handleActivityResult passes on to the next screen.
		return new Intent().putExtra("SNS", sns);
	}

	@Test
	public void aLoginForAPostGoesOnToThePostScreen() {
		// With request code 1123401 and RESULT_OK, the result is handled (true). PPPostOnSns opens
		// with the service under "SNS" and the listener's post content under "ETC".
		assertTrue(SnsLoginHelper.handleActivityResult(1123401, Activity.RESULT_OK, loggedIn(SnsService.TWT), act, listener));
		Intent post = opened().intent;
		assertEquals(PPPostOnSns.class.getName(), post.getComponent().getClassName());
		assertEquals(SnsService.TWT, post.getSerializableExtra("SNS"));
		assertEquals("my score", post.getStringExtra("ETC"));
		assertEquals(1, moves);
	}

	@Test
	public void aLoginForFriendsGoesOnToTheFindScreen() {
		assertTrue(SnsLoginHelper.handleActivityResult(1123403, Activity.RESULT_OK, loggedIn(SnsService.FB), act, listener));
		Intent find = opened().intent;
		assertEquals(PPFindSnsFriend.class.getName(), find.getComponent().getClassName());
		assertEquals(SnsService.FB, find.getSerializableExtra("SNS"));
	}

	@Test
	public void aCancelledLoginOrAnotherRequestOpensNothing() {
		// A canceled result for a known request code still counts as handled but opens nothing. An
		// unknown code, 1123777, returns false.
		assertTrue(SnsLoginHelper.handleActivityResult(1123403, Activity.RESULT_CANCELED, loggedIn(SnsService.FB), act, listener));
		assertFalse(SnsLoginHelper.handleActivityResult(1123777, Activity.RESULT_OK, loggedIn(SnsService.FB), act, listener));
		assertNull(shadow.getNextStartedActivity());
		assertEquals(0, moves);
	}
}
