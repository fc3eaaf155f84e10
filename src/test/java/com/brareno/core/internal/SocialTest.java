/*
 * Exercises friendship, friend requests, messages, member search and SNS friend lists through
 * PPCore, switching identity between members with join and as so each side's view can be checked.
 * join signs up a member and leaves them logged in, as logs an existing member back in, and
 * befriend pairs autoAccept with a request so the friendship exists at once. badge() and the
 * friend-page test send several API items in one composite request and read each item's result by
 * its key.
 */
package com.brareno.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brareno.TestSupport;
import com.brareno.TestSupport.Result;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.DailyMessages;
import com.brareno.core.internal.model.FriendCompare;
import com.brareno.core.internal.model.FriendInfo;
import com.brareno.core.internal.model.FriendRequest;
import com.brareno.core.internal.model.FriendRequestResult;
import com.brareno.core.internal.model.Message;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.Messages;
import com.brareno.core.internal.model.SnsRegInfo;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.BasicMember;
import com.brareno.core.model.Friend;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.ScorePostResult;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Friends, requests, member search, SNS friends and messages through PPCore against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * The first page, shared by every list call here.
	 */
	private static final PagingParam FIRST = new PagingParam(0);

	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	private PPCore core;

	@Before
	public void start() {
		core = TestSupport.initCore(null);
	}

	/** Signs up name@example.com on this device; the new member is logged in. Returns its id. */
	private long join(String name) throws Throwable {
		return TestSupport.register(name + "@example.com", name).getMemberId();
	}

	/** Logs in as the member. */
	private void as(String name) throws Throwable {
		TestSupport.login(name + "@example.com");
	}

	/**
	 * Keeps the list's order, so the assertions below check ordering too.
	 */
	private List<String> nicknames(List<? extends BasicMember> members) {
		List<String> names = new ArrayList<String>();
		for (BasicMember m : members) {
			names.add(m.getNickname());
		}
		return names;
	}

	private List<String> friends() throws Throwable {
		Result<PagingList<Friend>> r = new Result<>();
		core.listFriends(r, FIRST);
		return nicknames(r.get().getList());
	}

	/**
	 * Sends a friend request from the logged-in member to memberId and returns the server's
	 * answer.
	 */
	private FriendRequestResult request(long memberId) throws Throwable {
		Result<FriendRequestResult> r = new Result<>();
		core.friendRequestDetail(r, memberId);
		return r.get();
	}

	private List<String> requests() throws Throwable {
		Result<PagingList<FriendRequest>> r = new Result<>();
		core.getFrndReqList(r, FIRST);
		return nicknames(r.get().getList());
	}

	/** The Friend-tab badge: waiting requests plus unread messages, in one composite call. */
	private int badge() throws Throwable {
		CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);
		// Only the total of the request list is read, not its entries.
		req.addReqItem(new CompositeReqItem("f", RequestFactory.FRND_REQUEST_LIST, new PagingParam(0, 0).toMap()));
		req.addReqItem(new CompositeReqItem("m", RequestFactory.MSG_COUNT, Util.<String, Object>newMap("friend_id", "@all")));
		Result<Map<String, CompositeRespItem>> r = new Result<>();
		core.executeCompositeReq(r, req, null);
		Map<String, CompositeRespItem> items = r.get();
		// Adds waiting requests to unread messages; for example 2 waiting requests and 0 messages
		// give 2.
		return (int) ((PagingList<?>) items.get("f").getResultObject()).getTotal() + (Integer) items.get("m").getResultObject();
	}

	/** The logged-in member turns to accepting requests automatically. */
	private void autoAccept() throws Throwable {
		Result<Boolean> auto = new Result<>();
		core.updateFriendAccept(auto, "AUTO");
		assertTrue(auto.get());
	}

	/** The logged-in member turns to accepting automatically; the asker logs in and asks them. */
	private void befriend(String asker) throws Throwable {
		autoAccept();
		// Read before as() switches the login, so it is the id of the member who will accept.
		long self = core.getMemerId();
		as(asker);
		FriendRequestResult r = request(self);
		assertTrue(r.isResult() && r.isAutoAccept());
	}

	@Test
	public void aManualMembersRequestsWaitUntilAcceptedOrDenied() throws Throwable {
		// ann accepts by hand, so cid's request is not auto-accepted; bea's request is accepted as
		// sent.
		long ann = join("ann");
		long cid = join("cid");
		assertFalse(request(ann).isAutoAccept());
		long bea = join("bea");
		assertTrue(request(ann).isResult());

		as("ann");
		assertEquals(Arrays.asList("bea", "cid"), requests());
		// Two waiting requests and no messages make the badge 2.
		assertEquals(2, badge());
		assertTrue(friends().isEmpty());
		Result<Boolean> accept = new Result<>();
		core.acceptFriendRequest(accept, cid);
		assertTrue(accept.get());
		Result<Boolean> deny = new Result<>();
		core.denyFriendRequest(deny, bea);
		assertTrue(deny.get());
		assertTrue(requests().isEmpty());
		// Accepting cid and denying bea empties the list and leaves cid as ann's only friend, seen
		// from both sides below.
		assertEquals(Arrays.asList("cid"), friends());

		as("cid");
		assertEquals(Arrays.asList("ann"), friends());
		as("bea");
		assertTrue(friends().isEmpty());
	}

	@Test
	public void aRequestToAnAutoAcceptMemberIsAFriendshipAtOnceAndDeletingEndsBothSides() throws Throwable {
		long dan = join("dan");
		join("eli");
		// eli, joined last, turns on auto-accept and dan asks, so they are friends at once and eli
		// has no waiting request.
		befriend("dan");
		assertEquals(Arrays.asList("eli"), friends());
		as("eli");
		assertTrue(requests().isEmpty());
		assertEquals(Arrays.asList("dan"), friends());

		Result<Boolean> delete = new Result<>();
		// Deleting from eli's side removes the friendship for dan as well.
		core.deleteFriend(delete, dan);
		assertTrue(delete.get());
		assertTrue(friends().isEmpty());
		as("dan");
		assertTrue(friends().isEmpty());
	}

	private Messages thread(long friendId, Date before) throws Throwable {
		Result<Messages> r = new Result<>();
		// A null before asks for the newest page; a page's getBefore asks for the one older.
		core.getMessage(r, friendId, before);
		return r.get();
	}

	private boolean send(long friendId, String text) throws Throwable {
		Result<Boolean> r = new Result<>();
		core.sendMessage(r, friendId, text);
		return r.get();
	}

	private List<Message> all(Messages page) {
		List<Message> list = new ArrayList<Message>();
		for (DailyMessages day : page.getMessages()) {
			list.addAll(day.getList());
		}
		return list;
	}

	@Test
	public void aMessageShowsInBothThreadsAndIsUnreadUntilRead() throws Throwable {
		long fay = join("fay");
		long gus = join("gus");
		// The logged-in gus is not yet fay's friend, so the send is refused.
		assertFalse(send(fay, "hi")); // not friends yet
		// gus turns on auto-accept and fay asks; fay then sends gus two messages, the second
		// tagged with the test app.
		befriend("fay");
		assertTrue(send(gus, "hello gus"));
		Result<Boolean> sent = new Result<>();
		core.sendMessage(sent, gus, "beat my time", TestSupport.APP_ID);
		assertTrue(sent.get());

		as("gus");
		// No waiting requests and two unread messages give 2.
		assertEquals(2, badge());
		Result<PagingList<Friend>> threads = new Result<>();
		core.listMsgFrnds(threads, FIRST);
		Friend withFay = threads.get().getList().get(0);
		assertEquals(fay, withFay.getMemberId());
		assertEquals(YN.Y, withFay.getNewMsgYn());
		List<Message> got = all(thread(fay, null));
		assertEquals("hello gus", got.get(0).getMessageContent());
		assertTrue(got.get(1).isReceive());
		assertEquals("Sample Racer", got.get(1).getAppTitle());
		// Reading the thread marks both messages read, so the badge drops to 0.
		assertEquals(0, badge());

		as("fay");
		got = all(thread(gus, null));
		assertEquals(2, got.size());
		// fay sees the same two messages, the first marked as sent, not received.
		assertFalse(got.get(0).isReceive());
	}

	@Test
	public void olderMessagesComePageByPageThroughBefore() throws Throwable {
		join("hal");
		long ivy = join("ivy");
		befriend("hal");
		// 21 messages go from hal to ivy.
		for (int i = 1; i <= 21; i++) {
			assertTrue(send(ivy, "m" + i));
		}
		Messages newest = thread(ivy, null);
		assertEquals(20, all(newest).size());
		// The newest page holds the 20 latest, oldest first, so it starts at m2; only m1 is left
		// for the older page.
		assertEquals("m2", all(newest).get(0).getMessageContent());
		Messages older = thread(ivy, newest.getBefore());
		assertEquals(1, all(older).size());
		assertEquals("m1", all(older).get(0).getMessageContent());
		// A null before on the last page means there is nothing older.
		assertNull(older.getBefore());
	}

	private long joinAuto(String name) throws Throwable {
		long id = join(name);
		autoAccept();
		return id;
	}

	/**
	 * Posts to board 1 and waits for the outcome.
	 */
	private void score(long score) throws Throwable {
		Result<ScorePostResult> r = new Result<>();
		assertTrue(core.postScore(new ScorePostParam(1, score), r));
		r.get();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aFriendsPageShowsTheFriendsGamesFriendsNewToTheMemberAndTheComparison() throws Throwable {
		long ann = joinAuto("ann");
		long cy = joinAuto("cy");
		long dee = joinAuto("dee");
		// bob joins last without auto-accept, and his requests to dee, cy and ann each become
		// friendships at once.
		long bob = join("bob");
		request(dee);
		request(cy);
		request(ann);
		score(200);
		Result<Achievement> done = new Result<>();
		assertTrue(core.postAchievement(1, Achievement.Status.DONE, done));
		done.get();
		as("ann");
		request(cy); // bob's friends: ann, cy, dee; ann's: bob, cy
		// ann, now the friend of bob and cy, scores 100 against bob's 200.
		score(100);

		CompositeUrlRequest page = new CompositeUrlRequest(HttpMethod.GET); // as PPFriendInfo asks
		page.setShouldAllRequestSuccess(true);
		page.addReqItem(new CompositeReqItem("info", RequestFactory.FRND_INFO, Util.<String, Object>newMap("frnd_id", bob)));
		page.addReqItem(new CompositeReqItem("common", RequestFactory.FRND_APPS, Util.<String, Object>newMap("frnd_id", bob,
				"selector", "@common")));
		page.addReqItem(new CompositeReqItem("only", RequestFactory.FRND_APPS, Util.<String, Object>newMap("frnd_id", bob,
				"selector", "@friendonly")));
		page.addReqItem(new CompositeReqItem("frnds", RequestFactory.FRND_FRNDS, Util.<String, Object>newMap("frnd_id", bob)));
		page.addReqItem(new CompositeReqItem("cmp", RequestFactory.APP_COMPARE_FRND, Util.<String, Object>newMap("member_id",
				bob, "app_id", TestSupport.APP_ID)));
		Result<Map<String, CompositeRespItem>> r = new Result<>();
		core.executeCompositeReq(r, page, null);
		Map<String, CompositeRespItem> items = r.get();
		assertEquals("bob", ((FriendInfo) items.get("info").getResultObject()).getFriend().getNickname());
		App common = ((PagingList<App>) items.get("common").getResultObject()).getList().get(0);
		assertEquals(TestSupport.APP_ID, common.getAppId());
		assertTrue(common.getLoginDt() != null);
		assertEquals(0, ((PagingList<?>) items.get("only").getResultObject()).getTotal());
		// dee is bob's only friend outside ann's own list and herself.
		assertEquals(Arrays.asList("dee"), nicknames(((PagingList<Friend>) items.get("frnds").getResultObject()).getList()));
		FriendCompare cmp = (FriendCompare) items.get("cmp").getResultObject();
		// Of the two scorers, bob's 200 ranks 1 and ann's 100 ranks 2.
		assertEquals(Arrays.asList(2, 1, 2), Arrays.asList(cmp.getMyRank(), cmp.getFriendRank(), cmp.getRankTotal()));
		assertTrue(cmp.getCompareResult() < 0); // bob wins
		FriendCompare.AchievementCompare first = cmp.getAchvs().get(0);
		// For the first achievement ann has not finished it and bob, who posted it DONE, has.
		assertEquals(Arrays.asList(YN.N, YN.Y), Arrays.asList(first.getDoneYn(), first.getFriendDoneYn()));
		assertEquals(10, ((FriendInfo) items.get("info").getResultObject()).getAchv().getEarnedPoint());

		Result<PagingList<Friend>> players = new Result<>();
		assertTrue(core.getGameFriendList(players, -1, FIRST));
		// ann's two friends, bob and cy, are counted.
		assertEquals(2, players.get().getTotal());
		Result<PagingList<Friend>> notFriend = new Result<>();
		// dee is not ann's friend, so listing dee's friends is refused.
		core.listFriendsOfFriends(notFriend, dee, FIRST);
		assertEquals(ErrorCode.API_ERR_REQ_WRONG, ((ApiFailException) notFriend.error()).resultCode);
	}

	private List<String> search(String keyword, Friend.SearchMembersOption option) throws Throwable {
		Result<PagingList<MemberInfo>> r = new Result<>();
		// searchMembers takes the option's string value; it returns false and sends nothing for an
		// empty keyword.
		assertTrue(core.searchMembers(r, keyword, option.option, FIRST));
		return nicknames(r.get().getList());
	}

	@Test
	public void searchFindsByNicknamePartOrWholeEmail() throws Throwable {
		join("jan");
		join("janet");
		join("kim");
		assertFalse(core.searchMembers(new Result<PagingList<MemberInfo>>(), "", "all", FIRST));
		// A nickname matches on a part and ignores case; an email must match whole, so "jan" finds
		// none by email.
		assertEquals(Arrays.asList("jan", "janet"), search("JAN", Friend.SearchMembersOption.NICKNAME));
		assertEquals(Arrays.asList("janet"), search("janet@example.com", Friend.SearchMembersOption.EMAIL));
		assertTrue(search("jan", Friend.SearchMembersOption.EMAIL).isEmpty());
		assertEquals(Arrays.asList("jan", "janet"), search("jan", Friend.SearchMembersOption.ALL));
		// The searcher, kim, is left out of the results.
		assertTrue(search("kim", Friend.SearchMembersOption.ALL).isEmpty()); // not the searcher
	}

	private void link(SnsService svc, String token) throws Throwable {
		Result<Boolean> r = new Result<>();
		core.registerSnsToken(r, new SnsServiceToken(svc, token, null));
		assertTrue(r.get());
	}

	@Test
	public void snsFriendsAreMembersWhoLinkedTheSameServiceAndContactsOfTheToken() throws Throwable {
		// lee and ned link Facebook and max links Kaixin; ned, joined last, stays logged in.
		join("lee");
		link(SnsService.FB, "fb-lee");
		join("max");
		link(SnsService.KAIXIN, "kx-max");
		join("ned");
		link(SnsService.FB, "fb-ned");

		Result<PagingList<MemberInfo>> members = new Result<>();
		core.listExternPPMember(members, SnsService.FB, FIRST);
		// Of the other members who linked Facebook, only lee is listed, since max linked a
		// different service.
		assertEquals(Arrays.asList("lee"), nicknames(members.get().getList()));
		Result<PagingList<SnsRegInfo>> others = new Result<>();
		core.listExternNonPPMember(others, SnsService.FB, FIRST);
		assertEquals(3, others.get().getTotal());
		Result<PagingList<BasicMember>> recomm = new Result<>();
		core.getRecommFriendList(recomm, "@all", FIRST);
		assertEquals(Arrays.asList("lee"), nicknames(recomm.get().getList()));

		Result<PagingList<MemberInfo>> unlinked = new Result<>();
		core.listExternPPMember(unlinked, SnsService.KAIXIN, FIRST);
		// ned never linked Kaixin, so listing its members fails with API_ERR_REQ_SNS_REGISTER.
		assertEquals(ErrorCode.API_ERR_REQ_SNS_REGISTER, ((ApiFailException) unlinked.error()).resultCode);
	}
}
