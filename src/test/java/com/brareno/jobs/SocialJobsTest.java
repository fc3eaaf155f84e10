/*
 * Robolectric tests for member search, friend requests, friend lists, comparisons, messages and
 * SNS posts, driven through the PP object, the PPFacade bridge (whose answers arrive as Unity
 * messages) and the screens. start() registers a Unity game host and inits the SDK with a delegate
 * that records callbacks into calls. Members are set up by join, as, auto, ask and link, which
 * call PPCore directly through the done and get helpers; join leaves the new member logged in, so
 * the order of join and as decides who each later call acts for. Screens open through
 * TestSupport.show or open, and shown flattens their text into "|"-separated strings the
 * assertions match.
 */
package com.brareno.jobs;

import static com.brareno.TestSupport.button;
import static com.brareno.TestSupport.started;
import static com.brareno.jobs.GameAndProfileJobsTest.done;
import static com.brareno.jobs.GameAndProfileJobsTest.get;
import static com.brareno.jobs.GameAndProfileJobsTest.open;
import static com.brareno.jobs.GameAndProfileJobsTest.press;
import static com.brareno.jobs.GameAndProfileJobsTest.says;
import static com.brareno.jobs.GameAndProfileJobsTest.shown;
import static com.brareno.jobs.GameAndProfileJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.TestSupport;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.FriendRequest;
import com.brareno.core.internal.model.Messages;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.Friend;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PP;
import com.brareno.ui.activity.PPCompareFriend;
import com.brareno.ui.activity.PPError;
import com.brareno.ui.activity.PPFindPPFriend;
import com.brareno.ui.activity.PPFindSnsFriend;
import com.brareno.ui.activity.PPFriendInfo;
import com.brareno.ui.activity.PPFriendRequested;
import com.brareno.ui.activity.PPFriendsFriends;
import com.brareno.ui.activity.PPMainFriend;
import com.brareno.ui.activity.PPMainGame;
import com.brareno.ui.activity.PPMessageList;
import com.brareno.ui.activity.PPMessageMain;
import com.brareno.ui.activity.PPPostOnSns;
import com.brareno.ui.dialog.PPTwtLogin;
import com.brareno.ui.internal.SnsLoginAdapter;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPTitle;
import com.brareno.ui.widget.PullToRefreshListView;
import com.brareno.unity3d.PPFacade;
import com.google.gson.JsonParser;
import com.nwi.london2012p.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ApiError;

/** Members, friends, messages and SNS posts from their screens, PPImpl and PPFacade. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
	/**
	 * get() returns the server these tests call; stop() makes later calls fail, and route replaces
	 * the answer for a path.
	 */
	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	/**
	 * Delegate callbacks as "name [args]" strings, e.g. "onPostToSns [FB]" after a Facebook post.
	 */
	private final List<String> calls = new ArrayList<String>();
	private PP pp;
	private PPCore core;
	private PPFacade unity;

	@Before
	public void start() {
		// unityGame returns the facade whose results land in UnityPlayer.MESSAGES, which hears
		// reads.
		unity = TestSupport.unityGame(Robolectric.buildActivity(Activity.class).setup().get(), 101);
		pp = TestSupport.initSdk(TestSupport.recordingDelegate(calls));
		core = PPCore.getInstance();
	}

	/** Registers name@example.com on this device; the member stays logged in. */
	private long join(String name) throws Throwable {
		return TestSupport.register(name + "@example.com", name).getMemberId();
	}

	/**
	 * Switches which member later core calls act for; the member must already have been registered
	 * with join.
	 */
	private void as(String name) throws Throwable {
		TestSupport.login(name + "@example.com");
	}

	/** The logged-in member accepts requests by itself from now on. */
	private void auto() throws Throwable {
		// With "AUTO", requests to this member become friendships at once, so no accept step is
		// needed.
		done(r -> core.updateFriendAccept(r, "AUTO"));
	}

	/** The logged-in member asks the member for friendship. */
	private void ask(long memberId) throws Throwable {
		// Sends the logged-in member's friend request to memberId.
		done(r -> core.friendRequestDetail(r, memberId));
	}

	/** Links the SNS for the logged-in member (a Twitter token comes from the platform). */
	private void link(SnsService svc) throws Throwable {
		// Other services get a locally built token "svc-memberId" (member 7 on FB gives "FB-7"); a
		// Twitter token is fetched from the platform with "tw"+memberId and "secret" before being
		// registered.
		SnsServiceToken token = svc != SnsService.TWT ? new SnsServiceToken(svc, svc + "-" + core.getMemerId(), null)
				: GameAndProfileJobsTest.<SnsServiceToken>get(r -> core.getTwitterToken(r, "tw" + core.getMemerId(), "secret"));
		done(r -> core.registerSnsToken(r, token));
	}

	/** The dashboard's Friend tab (started as BrareNoMain starts it) and the screen its row opens. */
	private Activity fromFriendTab(int row, Class<? extends Activity> screen, String counts) throws Exception {
		Activity tab = open(PPMainFriend.class);
		// The tab's flattened text must show the expected counters before the row is tapped.
		assertTrue(shown(tab), shown(tab).contains(counts));
		tap(tab, R.id.lv, row);
		return TestSupport.show(started(tab, screen));
	}

	static void click(View v) {
		v.performClick();
		// settle lets the async work started by the click finish, so callers can assert right
		// after.
		TestSupport.settle();
	}

	/** Waits for Unity's next message; "method message" must match the pattern. */
	static void hears(String pattern) {
		TestSupport.await(() -> !UnityPlayer.MESSAGES.isEmpty());
		// The message is removed, so each hears consumes one message in order; the full "method
		// message" string must match, hence the leading and trailing .* in the patterns.
		UnityPlayer.Message m = UnityPlayer.MESSAGES.remove(0);
		assertTrue(m.method() + " " + m.message(), (m.method() + " " + m.message()).matches(pattern));
	}

	/** Opens the Game tab's find-friend sheet and picks the item. */
	private Activity chooseFromGameTab(int item) throws Exception {
		Activity tab = open(PPMainGame.class);
		tab.findViewById(R.id.pp_summary_addfriends).performClick();
		// Sheet items: 0 opens the keyword search, 1 the Facebook friends and 2 the Twitter login
		// when Twitter isn't linked.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		return tab;
	}

	private void search(Activity find, String keyword) {
		((EditText) find.findViewById(R.id.pp_edittext_find_ppfriend)).setText(keyword);
		click(find.findViewById(R.id.pp_button_search_ppfriend));
	}

	@Test
	public void aMemberFoundByKeywordIsAskedToBeAFriend() throws Throwable {
		long bea = join("bea");
		join("janet");
		join("ann");
		Activity tab = chooseFromGameTab(0);
		Activity find = TestSupport.show(started(tab, PPFindPPFriend.class));
		search(find, "bea");
		assertTrue(shown(find), shown(find).contains("|bea|Add as friend|"));
		click(button(find, R.id.listViewFriend, 0, R.id.pp_btn));
		// Once asked, the member drops out of the results, leaving the list empty.
		assertEquals(0, ((AdapterView<?>) find.findViewById(R.id.listViewFriend)).getAdapter().getCount());
		as("bea");
		// ann was the last to join, so the request bea sees comes from ann.
		PagingList<FriendRequest> asked = get(r -> core.getFrndReqList(r, new PagingParam(0)));
		assertEquals("ann", asked.getList().get(0).getNickname());

		// "JAN" finds janet, so the search ignores case; total 1 means only janet matched.
		unity.searchMembers("JAN", 2, 0, 10);
		hears("didSearchMembers .*\"total\":1.*\"nickname\":\"janet\".*");
		// an SNS not linked yet: its login first
		started(chooseFromGameTab(2), PPTwtLogin.class);
	}

	@Test
	public void anEmptyKeywordOrNoMatchOrAFailedSearch() throws Throwable {
		join("ann");
		// An empty keyword is refused at once with false, while the facade still answers Unity
		// with an empty result.
		assertFalse(pp.searchMembers("", Friend.SearchMembersOption.ALL, 0, 10, null));
		unity.searchMembers("", 0, 0, 10);
		hears("didSearchMembers .*\"total\":0.*");

		Activity find = open(PPFindPPFriend.class);
		search(find, "");
		says(find.getString(R.string.pp_no_keyword));
		// Whitespace alone gives the empty-results view instead of the no-keyword message.
		search(find, "   ");
		assertEquals(View.VISIBLE, find.findViewById(R.id.linearLayoutEmpty).getVisibility());
		standIn.get().stop();
		// With the server stopped, the search opens the error screen.
		search(find, "bea");
		TestSupport.assertStarts(find, PPError.class);
	}

	@Test
	public void snsFriendsAreAskedOrInvited() throws Throwable {
		join("bea");
		link(SnsService.FB);
		join("ann");
		link(SnsService.FB);
		Activity find = TestSupport.show(started(chooseFromGameTab(1), PPFindSnsFriend.class));
		String s = shown(find);
		// bea is on the network and shown to ask; three other Facebook friends are offered for
		// invitation.
		assertTrue(s, s.contains("Find friends|") && s.contains("|1 friend on the network|bea|Add as friend|3 Facebook friends to invite|FB friend "));
		click(button(find, R.id.pp_find_facebook_nonpp_user_list, 0, R.id.pp_btn)); // invite
		click(button(find, R.id.pp_facebook_friends, 0, R.id.pp_btn)); // ask
		s = shown(find);
		// The invite takes one from the 3 invitable friends, leaving 2, and the asked member
		// leaves the list.
		assertTrue(s, s.contains("|2 Facebook friends to invite|") && !s.contains("bea"));
		as("bea");
		PagingList<FriendRequest> asked = get(r -> core.getFrndReqList(r, new PagingParam(0)));
		assertEquals("ann", asked.getList().get(0).getNickname());
	}

	@Test
	public void anUnlinkedSnsOrAFailedInviteSaySo() throws Throwable {
		join("ann");
		link(SnsService.FB);
		Intent twitter = new Intent(RuntimeEnvironment.getApplication(), PPFindSnsFriend.class).putExtra("SNS", SnsService.TWT);
		Activity unlinked = TestSupport.show(twitter);
		// Twitter isn't linked for ann, so the screen fails with an ApiFailException and opens
		// PPError.
		assertEquals("com.brareno.core.exception.ApiFailException",
				started(unlinked, PPError.class).getStringExtra(UIHelper.BUNDLE_KEY_ERROR_TYPE));

		// The same intent is reused with the extra overwritten to Facebook, which ann has linked.
		Activity find = TestSupport.show(twitter.putExtra("SNS", SnsService.FB));
		standIn.get().stop();
		click(button(find, R.id.pp_find_facebook_nonpp_user_list, 0, R.id.pp_btn));
		TestSupport.settle();
		// A failed invite keeps all 3 rows, and the row's button stays usable for a retry.
		assertEquals(3, ((AdapterView<?>) find.findViewById(R.id.pp_find_facebook_nonpp_user_list)).getAdapter().getCount());
		assertTrue(button(find, R.id.pp_find_facebook_nonpp_user_list, 0, R.id.pp_btn).isClickable());
	}

	@Test
	public void anyOtherRefusalOfTheSnsListsOpensTheErrorScreen() throws Throwable {
		join("ann");
		link(SnsService.FB);
		// Every call to this path is refused with a code other than the unlinked-SNS case, which
		// must still open the error screen.
		standIn.get().route("/sns/friends/members", c -> {
			throw new ApiError("API_ERR_REQ_WRONG");
		});
		Activity find = TestSupport.show(new Intent(RuntimeEnvironment.getApplication(), PPFindSnsFriend.class).putExtra("SNS", SnsService.FB));
		assertEquals("com.brareno.core.exception.ApiFailException",
				started(find, PPError.class).getStringExtra(UIHelper.BUNDLE_KEY_ERROR_TYPE));
	}

	@Test
	public void requestsAreSentAnsweredAndBecomeFriendships() throws Throwable {
		long ann = join("ann");
		long bea = join("bea");
		long dee = join("dee");
		// Only dee accepts by herself; the members joined before her don't.
		auto();
		join("cid");
		// cid asks ann, so ann ends up with two requests once bea also asks from the profile
		// below.
		ask(ann);
		as("bea");
		Intent toAnn = new Intent(RuntimeEnvironment.getApplication(), PPFriendInfo.class).putExtra("MEMBER_ID", ann)
				.putExtra("MEMBER_NAME", "ann").putExtra("IS_FRIEND", false).putExtra("LIST_POSITION", 4);
		Activity info = TestSupport.show(toAnn);
		assertTrue(shown(info), shown(info).contains("|ann|Facebook friend|Add as friend|ann is not your friend yet.|"));
		click(info.findViewById(R.id.pp_frnd_info_btn_req));
		// The request button is disabled after sending, so the same request can't be sent twice.
		says("Your friend request has been sent to ann.");
		assertFalse(info.findViewById(R.id.pp_frnd_info_btn_req).isEnabled());
		ShadowDialog.getLatestDialog().dismiss();
		TestSupport.settle();
		info.onBackPressed();
		assertEquals(ann, shadowOf(info).getResultIntent().getLongExtra("REQUEST_FRIEND", 0));
		// On back, the screen returns the requested member and the list position it was given, so
		// the caller can update that row.
		assertEquals(4, shadowOf(info).getResultIntent().getIntExtra("LIST_POSITION", 0));
		// dee accepts by herself: friends at once, and the screen turns to a friend's
		Activity toDee = TestSupport.show(new Intent(toAnn).putExtra("MEMBER_ID", dee).putExtra("MEMBER_NAME", "dee"));
		click(toDee.findViewById(R.id.pp_frnd_info_btn_req));
		says("You and dee are now friends.");
		assertTrue(shown(toDee), shown(toDee).contains("|Send a message to dee|"));

		as("ann");
		Activity requested = fromFriendTab(0, PPFriendRequested.class, "|Friend requests|2|Messages|0|Friends|0|");
		assertTrue(shown(requested), shown(requested).contains("|bea|Decline|Accept|cid|Decline|Accept|"));
		// Rows are newest first, so row 0 is bea; after declining it, row 0 becomes cid.
		click(button(requested, R.id.list, 0, R.id.pp_btn_left)); // bea, the newest: declined
		click(button(requested, R.id.list, 0, R.id.pp_btn_right)); // cid: accepted
		assertTrue(shown(requested), shown(requested).endsWith("|No friend requests.|"));
		PagingList<Friend> friends = get(r -> core.listFriends(r, new PagingParam(0)));
		assertEquals("cid", friends.getList().get(0).getNickname());
		// Only the accepted request became a friendship: cid is the one friend.
		assertEquals(1, friends.getTotal());
	}

	@Test
	public void aRefusedRequestOrAFailedAnswerLeavesTheRowUsable() throws Throwable {
		long ann = join("ann");
		join("bea");
		ask(ann);
		// a request to oneself is refused
		as("ann");
		Activity self = TestSupport.show(new Intent(RuntimeEnvironment.getApplication(), PPFriendInfo.class)
				.putExtra("MEMBER_ID", ann).putExtra("MEMBER_NAME", "ann"));
		click(self.findViewById(R.id.pp_frnd_info_btn_req));
		says(self.getString(R.string.pp_diag_request_friend_fail));
		// A request to oneself is refused and the button stays enabled.
		assertTrue(self.findViewById(R.id.pp_frnd_info_btn_req).isEnabled());

		Activity requested = open(PPFriendRequested.class);
		standIn.get().stop();
		click(button(requested, R.id.list, 0, R.id.pp_btn_right));
		TestSupport.settle();
		// With the server stopped, accepting fails; the request stays listed and its button
		// clickable.
		assertEquals(1, ((AdapterView<?>) requested.findViewById(R.id.list)).getAdapter().getCount());
		assertTrue(button(requested, R.id.list, 0, R.id.pp_btn_right).isClickable());
	}

	/** ann is friends with bea, who accepts by herself; bea's score is better. */
	private long annAndBea() throws Throwable {
		long bea = join("bea");
		// bea posts 500 and ann 300 in game 1, so bea is ahead in every comparison.
		done(r -> core.postScore(new ScorePostParam(1, 500), r));
		auto();
		join("ann");
		done(r -> core.postScore(new ScorePostParam(1, 300), r));
		// bea accepts by herself, so this request makes ann and bea friends at once; ann stays
		// logged in for the caller.
		ask(bea);
		return bea;
	}

	@Test
	public void friendsAndRecommendedMembersAreListed() throws Throwable {
		join("cid");
		link(SnsService.FB);
		long bea = annAndBea();
		// ann links Facebook too, so cid, also on Facebook, is recommended to ann.
		link(SnsService.FB);
		unity.listMyAppFriends(0, 10);
		hears("didListMyAppFriends .*\"total\":1.*\"nickname\":\"bea\".*");
		unity.listMembers(new int[] { (int) bea }, 0);
		hears("didListMembers .*\"nickname\":\"bea\".*");

		Activity friends = fromFriendTab(2, PPFriendsFriends.class, "|Friends|1|");
		String s = shown(friends);
		assertTrue(s, s.contains("|1 member you may know|cid|Add as friend|1 friend|bea|Sample Racer (Today)|"));
		click(button(friends, R.id.list_header, 0, R.id.pp_btn));
		// Asking cid removes cid from the recommendations.
		assertFalse(shown(friends), shown(friends).contains("cid"));
		click(friends.findViewById(R.id.header_button));
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the find-friend sheet
		tap(friends, 2131361943, 0);
		Intent info = started(friends, PPFriendInfo.class);
		assertEquals(bea, info.getLongExtra("MEMBER_ID", 0));
		// The friends list opens PPFriendInfo with IS_FRIEND set.
		assertTrue(info.getBooleanExtra("IS_FRIEND", false));
	}

	@Test
	public void friendAndMemberListsNeedALoginAndMemberIds() throws Throwable {
		unity.listMyAppFriends(0, 10);
		// Without a login, both facade lists fail with the access-token error.
		hears("failedToListMyAppFriends .*API_ERR_AUTH_ACCESS_TOKEN.*");
		unity.listMembers(new int[] { 1001 }, 0);
		hears("failedToListMembers .*API_ERR_AUTH_ACCESS_TOKEN.*");
		join("ann");
		unity.listMembers(new int[0], 0);
		// Logged in, an empty id array is refused as a wrong request.
		hears("failedToListMembers .*API_ERR_REQ_WRONG.*");
	}

	@Test
	public void socialScreensThatCannotLoadOpenTheErrorScreen() throws Throwable {
		long bea = annAndBea();
		standIn.get().stop();
		Intent[] screens = { new Intent(RuntimeEnvironment.getApplication(), PPFriendsFriends.class),
				new Intent(RuntimeEnvironment.getApplication(), PPMessageMain.class), friendInfo(bea),
				compare(bea).putExtra("APP_ID", 101L) };
		for (Intent screen : screens) {
			// Each of the four screens fails to load with the server stopped and must open
			// PPError.
			TestSupport.assertStarts(TestSupport.show(screen), PPError.class);
		}
	}

	/** PPFriendInfo for bea, a friend, as the friend lists start it. */
	private static Intent friendInfo(long bea) {
		return new Intent(RuntimeEnvironment.getApplication(), PPFriendInfo.class).putExtra("MEMBER_ID", bea)
				.putExtra("MEMBER_NAME", "bea").putExtra("IS_FRIEND", true);
	}

	/** PPCompareFriend for bea in Sample Racer, as the Game tab starts it. */
	private static Intent compare(long bea) {
		return new Intent(RuntimeEnvironment.getApplication(), PPCompareFriend.class).putExtra("MEMBER_ID", bea)
				.putExtra("MEMBER_NAME", "bea").putExtra("APP_ID", 101L).putExtra("APP_TITLE", "Sample Racer");
	}

	@Test
	public void aFriendsProfileLeadsOnAndTheFriendshipCanEnd() throws Throwable {
		long dee = join("dee");
		long bea = annAndBea();
		as("dee");
		// dee asks bea, who accepts by herself, so dee is listed as bea's friend with an add
		// button for ann.
		ask(bea);
		as("ann");
		Activity info = TestSupport.show(friendInfo(bea));
		String s = shown(info);
		assertTrue(s, s.contains("|bea||Send a message to bea|Achievements|1 games|0 of 3 achievements done|"));
		assertTrue(s, s.contains("|1 game you both play|Sample Racer|Last played: Today|>|1 friend of bea|dee|Add as friend|"));
		tap(info, R.id.pp_frnd_info_frnd_game_lv, 0);
		Intent compare = started(info, PPCompareFriend.class);
		assertEquals(101, compare.getLongExtra("APP_ID", 0));
		click(info.findViewById(R.id.pp_frnd_info_btn));
		assertEquals(bea, started(info, PPMessageList.class).getLongExtra("MEMBER_ID", 0));
		click(info.findViewById(R.id.pp_frnd_info_delete_btn));
		press(AlertDialog.BUTTON_POSITIVE);
		// Deleting the friend after confirming finishes the screen with this result code and
		// leaves ann with no friends.
		assertEquals(1123888, shadowOf(info).getResultCode());
		assertTrue(info.isFinishing());
		assertEquals(0, GameAndProfileJobsTest.<PagingList<Friend>>get(r -> core.listFriends(r, new PagingParam(0))).getTotal());
	}

	@Test
	public void aReloadedProfileListsEachFriendOfTheFriendOnce() throws Throwable {
		join("dee");
		long bea = annAndBea();
		as("dee");
		ask(bea);
		as("ann");
		Activity info = TestSupport.show(friendInfo(bea));
		tap(info, R.id.pp_frnd_info_frnd_game_lv, 0);
		// RESULT_CODE_UPDATE makes the profile reload; dee must still appear once, so the reload
		// replaces the list instead of appending to it.
		shadowOf(info).receiveResult(started(info, PPCompareFriend.class), UIHelper.RESULT_CODE_UPDATE, null);
		TestSupport.settle();
		assertTrue(shown(info), shown(info).contains("|1 friend of bea|dee|Add as friend|"));
		assertEquals(1, ((AdapterView<?>) info.findViewById(R.id.pp_friend_info_frndfrnd_listview)).getAdapter().getCount());
	}

	@Test
	public void aFailedDeleteKeepsTheFriend() throws Throwable {
		long bea = annAndBea();
		Activity info = TestSupport.show(friendInfo(bea));
		standIn.get().stop();
		click(info.findViewById(R.id.pp_frnd_info_delete_btn));
		press(AlertDialog.BUTTON_POSITIVE);
		says(info.getString(2130968892));
		// The failed delete shows its message and the screen stays open.
		assertFalse(info.isFinishing());
	}

	@Test
	public void aComparisonShowsTheWinnerAndSendsItAsAMessage() throws Throwable {
		long bea = annAndBea();
		Activity compare = TestSupport.show(compare(bea));
		String s = shown(compare);
		// ann's 300 ranks 2 of 2 players and bea's 500 ranks 1.
		assertTrue(s, s.contains("|ann|vs|bea|Best Lap|out of 2 players|Rank 2|Bottom|1|%|Rank 1|Top|50|%|3 achievements|"));
		assertEquals(View.VISIBLE, compare.findViewById(R.style.pp_diag_text_info1_lightgrey).getVisibility()); // bea's medal
		assertEquals(View.GONE, compare.findViewById(R.style.pp_diag_text_info1).getVisibility());
		click(compare.findViewById(R.style.pp_panel));
		Intent send = started(compare, PPMessageList.class);
		assertEquals(101, send.getLongExtra("APP_ID", 0));
		Activity thread = TestSupport.show(send);
		// Confirming the dialog sends the prefilled ranking message, which then appears in the
		// thread.
		press(AlertDialog.BUTTON_POSITIVE); // the prefilled message
		assertTrue(shown(thread), shown(thread).contains("|Ranking: I am in the Bottom 1%, you are in the Top 50%. You are ahead"
				+ " of me!|from Sample Racer|"));
	}

	@Test
	public void aRowReusedForADescribedAchievementShowsTheDescription() throws Throwable {
		long bea = annAndBea();
		// The first achievement has an empty description and the second has one, so reusing the
		// first one's row tests that the description is shown again.
		standIn.get().route("/app/compare", c -> JsonParser.parseString("{\"member_nickname\":\"ann\",\"friend_nickname\":\"bea\","
				+ "\"achvs\":[{\"title\":\"Quiet\",\"desc\":\"\",\"point\":5},{\"title\":\"Loud\",\"desc\":\"Honk twice.\",\"point\":5}]}"));
		ListView list = TestSupport.show(compare(bea)).findViewById(R.style.pp_text);
		// Row 1's view is passed as the convertView for row 2; row 2 must show "Honk twice."
		// despite coming from a row with no description.
		View row = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
		assertTrue(shown(row), shown(row).contains("Loud|Honk twice.|"));
	}

	@Test
	public void aReloadedComparisonListsEachAchievementOnce() throws Throwable {
		long bea = annAndBea();
		Activity compare = TestSupport.show(compare(bea));
		click(compare.findViewById(R.style.pp_panel));
		shadowOf(compare).receiveResult(started(compare, PPMessageList.class), UIHelper.RESULT_CODE_UPDATE, null);
		TestSupport.settle();
		// After a reload the adapter still holds 4 items rather than being doubled.
		assertEquals(4, ((AdapterView<?>) compare.findViewById(R.style.pp_text)).getAdapter().getCount()); // the header and 3 rows
	}

	private void type(Activity thread, String text) {
		((EditText) thread.findViewById(R.id.pp_msg_input)).setText(text);
		click(thread.findViewById(R.id.pp_msg_input_button));
	}

	@Test
	public void messagesAreReadAndAnswered() throws Throwable {
		long cid = join("cid");
		auto();
		long bea = annAndBea();
		long ann = core.getMemerId();
		// cid accepts by herself, so ann and cid become friends and cid's message can be
		// delivered.
		ask(cid);
		for (String from : new String[] { "cid", "bea" }) {
			as(from);
			// The loop variable is effectively final, so the lambda can capture it; cid sends
			// first, so bea's message is the newest.
			done(r -> core.sendMessage(r, ann, "Nice race, " + from + " here"));
		}
		as("ann");
		Activity main = fromFriendTab(1, PPMessageMain.class, "|Messages|2|Friends|2|");
		assertTrue(shown(main), shown(main).contains("|bea|Today, Sample Racer|cid|Today, Sample Racer|"));
		assertEquals(View.VISIBLE, button(main, R.id.pp_id_list_messege, 0, R.id.pp_id_row_messege_newmsg).getVisibility());
		tap(main, R.id.pp_id_list_messege, 0);
		// Tapping the thread hides its new-message marker.
		assertEquals(View.GONE, button(main, R.id.pp_id_list_messege, 0, R.id.pp_id_row_messege_newmsg).getVisibility());
		Activity thread = TestSupport.show(started(main, PPMessageList.class));
		assertTrue(shown(thread), shown(thread).contains("|bea|Nice race, bea here|from Sample Racer|"));
		type(thread, "Thanks bea");
		assertTrue(shown(thread), shown(thread).contains("|bea|Nice race, bea here|from Sample Racer|")
				&& shown(thread).contains("|Thanks bea|from Sample Racer|"));
		// The input is cleared after a successful send.
		assertEquals("", ((EditText) thread.findViewById(R.id.pp_msg_input)).getText().toString());
		PullToRefreshListView list = thread.findViewById(R.id.pp_msg_listview);
		list.setSelection(0); // pulled down: the header shows
		TestSupport.settle();
		// With the header selected, prepareForRefresh must show the refresh spinner.
		list.prepareForRefresh();
		TestSupport.settle();
		assertEquals(View.VISIBLE, list.findViewById(R.id.pp_pull_to_refresh_progress).getVisibility());
		as("bea");
		Messages got = get(r -> core.getMessage(r, ann, null));
		// In bea's first thread the reply follows ann's received message at index 1.
		assertEquals("Thanks bea", got.getMessages().get(0).getList().get(1).getMessageContent());
	}

	@Test
	public void theMessageListShowsChangedRowsAfterLeavingTheWindow() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView list = new PullToRefreshListView(a);
		ArrayAdapter<String> rows = new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, new ArrayList<>(List.of("old")));
		list.setAdapter(rows);
		a.setContentView(list);
		TestSupport.settle();
		// Detaching and reattaching the list must keep its adapter observer working, so the later
		// change repaints the rows.
		a.setContentView(new View(a)); // the list leaves the window and comes back
		a.setContentView(list);
		TestSupport.settle();
		rows.clear();
		rows.add("new");
		TestSupport.settle();
		assertEquals("new", ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString());
	}

	@Test
	public void leavingTheMessagesAnswersOk() throws Throwable {
		join("ann");
		Activity main = open(PPMessageMain.class);
		main.onBackPressed();
		// Leaving the messages screen answers RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
	}

	@Test
	public void anEmptyOrRefusedOrFailedMessageSaysSo() throws Throwable {
		long cid = join("cid");
		annAndBea();
		Activity thread = TestSupport.show(new Intent(RuntimeEnvironment.getApplication(), PPMessageList.class)
				.putExtra("MEMBER_ID", cid).putExtra("MEMBER_NAME", "cid"));
		// A blank message is refused before sending.
		type(thread, "   ");
		says(thread.getString(R.string.pp_empty_send_msg));
		// cid isn't ann's friend, so the send fails.
		type(thread, "Hello cid"); // not a friend
		says(thread.getString(R.string.pp_failed_send_msg));
		standIn.get().stop();
		// Reopening with the server stopped fails to load the thread.
		Activity failed = TestSupport.show(thread.getIntent());
		says(failed.getString(R.string.pp_failed_receive_msg));
	}

	@Test
	public void aPostReachesTheSnsFromUnityPPImplAndTheScreen() throws Throwable {
		join("ann");
		link(SnsService.FB);
		link(SnsService.TWT);
		unity.postToFacebook("Beat my lap!");
		hears("didPostToFacebook ");
		assertTrue(calls.toString(), calls.contains("onPostToSns [FB]"));
		// postToSns returns true at once; the callback comes later, hence the wait on calls.
		assertTrue(pp.postToSns(SnsService.TWT, "Beat my lap!", null));
		TestSupport.await(() -> calls.contains("onPostToSns [TWT]"));

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UIHelper.openSnsPost(host, SnsService.TWT, new SnsLoginAdapter() {
			@Override
			public String getSnsPostContent() {
				return "My best lap: 500";
			}
		});
		Activity post = TestSupport.show(started(host, PPPostOnSns.class));
		// The counter shows what's left of 120 characters: the 16-character text leaves 104.
		assertTrue(shown(post), shown(post).startsWith("Post to Twitter|Post|") && shown(post).endsWith("|My best lap: 500|104|"));
		EditText text = post.findViewById(R.id.pp_ib1);
		View send = ((PPTitle) post.findViewById(R.style.pp_diag_disable_edit_item)).getButton();
		// 121 characters leave -1, which disables the send button.
		text.setText(new String(new char[121]).replace('\0', 'x'));
		assertTrue(shown(post).endsWith("|-1|") && !send.isEnabled());
		text.setText("My best lap: 500!");
		assertTrue(send.isEnabled());
		click(send);
		assertTrue(post.isFinishing());
	}

	@Test
	public void aPostRefusedOrFailedSaysSo() throws Throwable {
		unity.postToFacebook("Beat my lap!");
		hears("failedToPostToFacebook .*API_ERR_AUTH_ACCESS_TOKEN.*");
		join("ann");
		link(SnsService.FB);
		unity.postToTwitter("Beat my lap!");
		// ann has linked Facebook but not Twitter, so the Twitter post is refused.
		hears("failedToPostToTwitter .*API_ERR_REQ_SNS_REGISTER.*");
		standIn.get().stop();
		unity.postToFacebook("Beat my lap!");
		// With the server stopped, the facade reports a timeout.
		hears("failedToPostToFacebook .*timeout.*");
		Activity post = TestSupport.show(new Intent(RuntimeEnvironment.getApplication(), PPPostOnSns.class)
				.putExtra("SNS", SnsService.FB).putExtra("ETC", "Beat my lap!"));
		click(((PPTitle) post.findViewById(R.style.pp_diag_disable_edit_item)).getButton());
		// Posting from the screen with the server stopped shows a failure message.
		says(post.getString(2130968819));
	}
}
