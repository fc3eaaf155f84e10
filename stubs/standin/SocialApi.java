package standin;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Member search, friends, friend requests, SNS friends and messages. The rules:
 * <ul>
 * <li>Search finds registered members (guests are not found) other than the searcher: option
 * "email" matches a whole email, "nickname" a part of a nickname, "all" either; in any case.
 * Lists of members are in nickname order, except a game's friends (latest player first), message
 * friends (latest message first) and requests (newest first).</li>
 * <li>A friend request to a member who accepts automatically (friendAcceptCd AUTO), or who asked
 * the sender first, or who is a friend already, is a friendship at once (auto_accept true);
 * otherwise it waits in the member's request list (newest first) until accepted (a friendship) or
 * denied (none). Accepting, denying or deleting what is not there answers API_ERR_REQ_WRONG.</li>
 * <li>A friend's data (info, games, friends, comparison) is only for friends, else
 * API_ERR_REQ_WRONG. A friend's friends leave out the asker and the asker's friends. A Friend's
 * status_cd is the asker's tie to the member: FRIEND, REQUESTED (asked, waiting) or NONE.</li>
 * <li>A member's games are the apps the member signed in to or played (GameApi), latest first;
 * "@common" are those the asker plays too, "@friendonly" the others. A friend's summary is GameApi's
 * (all games). The comparison in an app: both global ranks on the app's default board (GameApi's
 * rank summary, 0 unranked) out of its ranked members, every achievement with both states; the
 * better rank wins (a rank beats none), and without ranks the one with more achievements done.</li>
 * <li>SNS: members who linked the same service are SNS friends of each other; each link also
 * brings CONTACTS people who are not members, made from the token. Listing the SNS friends of a
 * service the member has not linked answers API_ERR_REQ_SNS_REGISTER. Members found through an
 * SNS and recommended ones ("@all": through any linked service) leave out the member, friends and
 * members already asked.</li>
 * <li>A message goes only to a friend and must not be blank (else the answer is false); it carries
 * the app it was sent for (app_id, else the calling app). A thread is read newest first,
 * MESSAGE_PAGE messages at a time, oldest first within the page and grouped by day; "before"
 * is the time of the page's oldest message while older ones exist. Reading a thread marks the
 * friend's messages in it read; the count is of unread messages to the member (from one friend or
 * "@all").</li>
 * </ul>
 */
class SocialApi {
	static final int CONTACTS = 3;
	static final int MESSAGE_PAGE = 20;
	private static final List<String> SEARCH_OPTIONS = Arrays.asList("all", "email", "nickname");
	private static final Comparator<Account> BY_NICKNAME = Comparator.comparing(a -> a.nickname == null ? "" : a.nickname,
			String.CASE_INSENSITIVE_ORDER);

	/** A message; time is unique and grows with each message. */
	private static class Msg {
		long from, to, appId, time;
		String text;
		boolean read;
	}

	private final State state;
	private final GameApi game;
	/** Waiting friend requests, "from:to", in the order they were made. */
	private final Set<String> requests = new LinkedHashSet<String>();
	private final List<Msg> messages = new ArrayList<Msg>();

	SocialApi(PlatformStandIn server, GameApi game) {
		this.state = server.state;
		this.game = game;
		server.route("/members", this::members);
		server.route("/members/search", this::search);
		server.route("/friends", c -> c.page(friends(c.member(), c.member())));
		server.route("/member/app/friends", this::appFriends);
		server.route("/friend/info", this::friendInfo);
		server.route("/friend/apps", this::friendApps);
		server.route("/friend/friends", c -> c.page(friends(c.member(), friendOf(c, "frnd_id"))));
		server.route("/app/compare", this::compare);
		server.route("/friend/request", this::request);
		server.route("/friend/requests", this::requestList);
		server.route("/friend/accept", c -> answerRequest(c, true));
		server.route("/friend/deny", c -> answerRequest(c, false));
		server.route("/friend/delete", this::delete);
		server.route("/message/friends", this::messageFriends);
		server.route("/message/list", this::thread);
		server.route("/message/send", this::send);
		server.route("/message/count", this::count);
		server.route("/sns/friends/members", c -> c.page(infos(snsFriends(c.member(), snsOf(c)))));
		server.route("/sns/friends/others", this::contacts);
		server.route("/sns/friends/recommended", c -> c.page(infos(snsFriends(c.member(), snsOf(c)))));
	}

	/** The member the parameter names, not the session's member; API_ERR_REQ_WRONG otherwise. */
	private Account other(Call c, String name) throws ApiError {
		Account a = c.memberParam(name);
		if (a == c.member()) {
			throw new ApiError("API_ERR_REQ_WRONG").with(name, c.param(name));
		}
		return a;
	}

	/** The friend the parameter names; API_ERR_REQ_WRONG for a member who is not a friend. */
	private Account friendOf(Call c, String name) throws ApiError {
		Account a = other(c, name);
		if (!state.areFriends(c.member().memberId, a.memberId)) {
			throw new ApiError("API_ERR_REQ_WRONG").with(name, c.param(name));
		}
		return a;
	}

	private static String request(Account from, Account to) {
		return from.memberId + ":" + to.memberId;
	}

	private static List<Map<String, Object>> infos(Collection<Account> accounts) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Account a : accounts) {
			list.add(MemberApi.info(a));
		}
		return list;
	}

	private String appTitle(long appId) {
		JsonObject app = state.app(appId);
		return app == null ? null : app.get("app_title").getAsString();
	}

	/** A member as the SDK's Friend, seen by the viewer. */
	private Map<String, Object> friend(Account viewer, Account a) {
		Map<String, Object> m = MemberApi.info(a);
		m.put("email", a.email);
		m.put("anonymous_yn", a.anonymousYn);
		m.put("adult_auth_yn", a.adultAuthYn);
		m.put("adult_auth_dt", null);
		m.put("recent_login_dt", a.recentLoginDt);
		List<Long> games = new ArrayList<Long>(games(a).keySet());
		long app = games.isEmpty() ? 0 : games.get(0);
		m.put("recent_app_id", app);
		m.put("recent_app_title", appTitle(app));
		Msg last = null;
		for (Msg msg : messages) {
			if (between(msg, viewer, a)) {
				last = msg;
			}
		}
		m.put("last_msg_dt", last == null ? null : last.time);
		m.put("new_msg_yn", unread(viewer, a) > 0 ? "Y" : "N");
		m.put("status_cd", state.areFriends(viewer.memberId, a.memberId) ? "FRIEND"
				: requests.contains(request(viewer, a)) ? "REQUESTED" : "NONE");
		m.put("crt_dt", a.crtDt);
		m.put("upd_dt", null);
		return m;
	}

	private List<Map<String, Object>> friendList(Account viewer, List<Account> accounts) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Account a : accounts) {
			list.add(friend(viewer, a));
		}
		return list;
	}

	private List<Account> accounts(Collection<Long> ids) {
		List<Account> list = new ArrayList<Account>();
		for (long id : ids) {
			list.add(state.accounts.get(id));
		}
		return list;
	}

	/** The member's friends; for another viewer without the viewer and the viewer's friends. */
	private List<Map<String, Object>> friends(Account viewer, Account of) {
		List<Account> list = accounts(state.friendsOf(of.memberId));
		if (viewer != of) {
			list.removeIf(a -> a == viewer || state.areFriends(viewer.memberId, a.memberId));
		}
		list.sort(BY_NICKNAME);
		return friendList(viewer, list);
	}

	// members

	private Object members(Call c) throws ApiError {
		c.member();
		List<Account> list = new ArrayList<Account>();
		for (long id : c.longList("member_ids")) {
			if (state.accounts.containsKey(id)) {
				list.add(state.accounts.get(id));
			}
		}
		return infos(list);
	}

	private Object search(Call c) throws ApiError {
		Account me = c.member();
		String keyword = c.required("keyword").toLowerCase(Locale.ROOT);
		String option = c.param("option") == null ? "all" : c.param("option");
		if (!SEARCH_OPTIONS.contains(option)) {
			throw new ApiError("API_ERR_REQ_WRONG").with("option", option);
		}
		List<Account> found = new ArrayList<Account>();
		for (Account a : state.accounts.values()) {
			boolean email = !"nickname".equals(option) && keyword.equalsIgnoreCase(a.email);
			boolean nickname = !"email".equals(option) && a.nickname != null
					&& a.nickname.toLowerCase(Locale.ROOT).contains(keyword);
			if (a != me && !"Y".equals(a.anonymousYn) && (email || nickname)) {
				found.add(a);
			}
		}
		found.sort(BY_NICKNAME);
		return c.page(infos(found));
	}

	// friends

	/** The apps the member signed in to or played, each with when the member last did, latest first. */
	private Map<Long, Long> games(Account a) {
		Map<Long, Long> times = new HashMap<Long, Long>(a.apps);
		game.playedBy(a).forEach((id, t) -> times.merge(id, t, Math::max));
		List<Long> ids = new ArrayList<Long>(times.keySet());
		ids.sort(Comparator.comparing((Long id) -> times.get(id)).reversed());
		Map<Long, Long> games = new LinkedHashMap<Long, Long>();
		ids.forEach(id -> games.put(id, times.get(id)));
		return games;
	}

	private Object appFriends(Call c) throws ApiError {
		Account viewer = c.member();
		Account of = c.memberParam("member_id");
		long app = c.appId();
		List<Account> list = accounts(state.friendsOf(of.memberId));
		list.removeIf(a -> a == viewer || !games(a).containsKey(app));
		list.sort(Comparator.comparing((Account a) -> games(a).get(app)).reversed());
		return c.page(friendList(viewer, list));
	}

	private Object friendInfo(Call c) throws ApiError {
		Account f = friendOf(c, "frnd_id");
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("friend", friend(c.member(), f));
		r.put("achv", game.summary(f));
		return r;
	}

	private Object friendApps(Call c) throws ApiError {
		Account me = c.member();
		Account f = friendOf(c, "frnd_id");
		String selector = c.required("selector");
		if (!"@common".equals(selector) && !"@friendonly".equals(selector)) {
			throw new ApiError("API_ERR_REQ_WRONG").with("selector", selector);
		}
		Set<Long> mine = games(me).keySet();
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (Map.Entry<Long, Long> e : games(f).entrySet()) {
			JsonObject app = state.app(e.getKey());
			if (app != null && mine.contains(e.getKey()) == "@common".equals(selector)) {
				app.addProperty("login_dt", e.getValue());
				list.add(app);
			}
		}
		return c.page(list);
	}

	private Object compare(Call c) throws ApiError {
		Account me = c.member();
		Account f = friendOf(c, "member_id");
		Map<String, Object> mine = game.rankSummary(c, me), theirs = game.rankSummary(c, f);
		int myRank = mine == null ? 0 : ((Number) mine.get("global_rank")).intValue();
		int friendRank = theirs == null ? 0 : ((Number) theirs.get("global_rank")).intValue();
		int myDone = 0, friendDone = 0;
		List<JsonObject> achvs = new ArrayList<JsonObject>();
		for (JsonObject a : game.items("achievements", c.appId())) {
			JsonObject o = game.achievement(a, me);
			boolean friendDid = "DONE".equals(game.status(a, f));
			o.addProperty("friend_done_yn", friendDid ? "Y" : "N");
			myDone += "DONE".equals(game.status(a, me)) ? 1 : 0;
			friendDone += friendDid ? 1 : 0;
			achvs.add(o);
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("my_rank", myRank);
		r.put("friend_rank", friendRank);
		r.put("rank_total", mine == null ? 0 : mine.get("global_total"));
		r.put("compare_result", myRank == friendRank ? Integer.compare(myDone, friendDone)
				: myRank == 0 ? -1 : friendRank == 0 ? 1 : Integer.compare(friendRank, myRank));
		r.put("member_nickname", me.nickname);
		r.put("friend_nickname", f.nickname);
		r.put("friend_profile_img_url", f.profileImgUrl);
		r.put("achvs", achvs);
		return r;
	}

	private Object request(Call c) throws ApiError {
		Account me = c.member();
		Account to = other(c, "frnd_id");
		boolean now = state.areFriends(me.memberId, to.memberId) || requests.remove(request(to, me))
				|| "AUTO".equals(to.friendAcceptCd);
		if (now) {
			state.setFriends(me.memberId, to.memberId, true);
			requests.remove(request(me, to));
		} else {
			requests.add(request(me, to));
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("result", true);
		r.put("auto_accept", now);
		return r;
	}

	private Object requestList(Call c) throws ApiError {
		Account me = c.member();
		List<Account> from = new ArrayList<Account>();
		for (String r : requests) {
			String[] p = r.split(":");
			if (Long.parseLong(p[1]) == me.memberId) {
				from.add(0, state.accounts.get(Long.parseLong(p[0])));
			}
		}
		return c.page(infos(from));
	}

	private Object answerRequest(Call c, boolean accept) throws ApiError {
		Account me = c.member();
		Account from = other(c, "member_id");
		if (!requests.remove(request(from, me))) {
			throw new ApiError("API_ERR_REQ_WRONG").with("member_id", from.memberId);
		}
		if (accept) {
			state.setFriends(me.memberId, from.memberId, true);
		}
		return true;
	}

	private Object delete(Call c) throws ApiError {
		state.setFriends(c.member().memberId, friendOf(c, "frnd_id").memberId, false);
		return true;
	}

	// SNS

	/** The service the call names, which the member must have linked; null for "@all". */
	private static String snsOf(Call c) throws ApiError {
		if ("@all".equals(c.param("sns_cd"))) {
			return null;
		}
		String svc = MemberApi.sns(c);
		if (!c.member().snsTokens.containsKey(svc)) {
			throw new ApiError("API_ERR_REQ_SNS_REGISTER").with("sns_cd", svc);
		}
		return svc;
	}

	/** Members who linked the service (null: any service the member linked), to be asked for friendship. */
	private List<Account> snsFriends(Account me, String svc) {
		Set<String> services = svc == null ? me.snsTokens.keySet() : Collections.singleton(svc);
		List<Account> list = new ArrayList<Account>();
		for (Account a : state.accounts.values()) {
			if (a != me && !state.areFriends(me.memberId, a.memberId) && !requests.contains(request(me, a))
					&& !Collections.disjoint(services, a.snsTokens.keySet())) {
				list.add(a);
			}
		}
		list.sort(BY_NICKNAME);
		return list;
	}

	private Object contacts(Call c) throws ApiError {
		String svc = snsOf(c);
		if (svc == null) {
			throw new ApiError("API_ERR_REQ_WRONG").with("sns_cd", "@all");
		}
		String token = c.member().snsTokens.get(svc);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 1; i <= CONTACTS; i++) {
			String id = UUID.nameUUIDFromBytes((svc + ":" + token + ":" + i).getBytes()).toString().substring(0, 8);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("sns_user_srl", svc.toLowerCase(Locale.ROOT) + "-" + id);
			m.put("sns_name", svc + " friend " + id);
			m.put("sns_profile_img_url", null);
			list.add(m);
		}
		return c.page(list);
	}

	// messages

	private static boolean between(Msg m, Account a, Account b) {
		return m.from == a.memberId && m.to == b.memberId || m.from == b.memberId && m.to == a.memberId;
	}

	/** Unread messages to the member, from one member (null: from anyone). */
	private int unread(Account to, Account from) {
		int n = 0;
		for (Msg m : messages) {
			if (!m.read && m.to == to.memberId && (from == null || m.from == from.memberId)) {
				n++;
			}
		}
		return n;
	}

	private Object send(Call c) throws ApiError {
		Account me = c.member();
		Account to = other(c, "friend_id");
		String text = c.required("msg");
		if (!state.areFriends(me.memberId, to.memberId) || text.trim().isEmpty()) {
			return false;
		}
		Msg m = new Msg();
		m.from = me.memberId;
		m.to = to.memberId;
		m.text = text;
		m.appId = c.appId();
		m.time = Math.max(System.currentTimeMillis(), messages.isEmpty() ? 0 : messages.get(messages.size() - 1).time + 1);
		messages.add(m);
		return true;
	}

	private Object count(Call c) throws ApiError {
		Account me = c.member();
		String id = c.param("friend_id");
		return unread(me, id == null || "@all".equals(id) ? null : other(c, "friend_id"));
	}

	private Object messageFriends(Call c) throws ApiError {
		Account me = c.member();
		List<Account> list = new ArrayList<Account>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Msg m = messages.get(i);
			Account a = state.accounts.get(m.from == me.memberId ? m.to : m.from);
			if (between(m, me, a) && !list.contains(a) && state.areFriends(me.memberId, a.memberId)) {
				list.add(a);
			}
		}
		return c.page(friendList(me, list));
	}

	private Object thread(Call c) throws ApiError {
		Account me = c.member();
		Account f = other(c, "friend_id");
		long before = c.longParam("before", Long.MAX_VALUE);
		List<Msg> thread = new ArrayList<Msg>();
		for (Msg m : messages) {
			if (between(m, me, f) && m.time < before) {
				thread.add(m);
			}
			if (m.from == f.memberId && m.to == me.memberId) {
				m.read = true;
			}
		}
		List<Msg> page = thread.subList(Math.max(0, thread.size() - MESSAGE_PAGE), thread.size());
		Map<LocalDate, List<Map<String, Object>>> days = new LinkedHashMap<LocalDate, List<Map<String, Object>>>();
		for (Msg m : page) {
			Map<String, Object> msg = new LinkedHashMap<String, Object>();
			msg.put("receive", m.from == f.memberId);
			msg.put("message_content", m.text);
			msg.put("app_title", appTitle(m.appId));
			msg.put("crt_dt", m.time);
			days.computeIfAbsent(Instant.ofEpochMilli(m.time).atZone(ZoneId.systemDefault()).toLocalDate(),
					d -> new ArrayList<Map<String, Object>>()).add(msg);
		}
		List<Map<String, Object>> daily = new ArrayList<Map<String, Object>>();
		for (Map.Entry<LocalDate, List<Map<String, Object>>> e : days.entrySet()) {
			Map<String, Object> day = new LinkedHashMap<String, Object>();
			day.put("date", e.getKey().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
			day.put("list", e.getValue());
			daily.add(day);
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("friend_profile_img_url", f.profileImgUrl);
		r.put("messages", daily);
		r.put("before", page.size() < thread.size() ? page.get(0).time : null);
		return r;
	}
}
