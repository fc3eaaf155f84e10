/*
 * The game part of the platform stand-in: the apps and who plays them, scores and leaderboards,
 * achievements, quests, storage, regions, notices and banners. What an app offers comes from
 * game.json beside this file (dates there are yyyy-MM-dd, image paths are served by the stand-in);
 * what members do is kept in memory here, and every answer is computed from it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.io.InputStreamReader;
import java.io.Reader;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Apps, scores, leaderboards, achievements, quests, storage, regions, notices and banners. */
class GameApi {
	/** The ranking periods; a period's srl is its place here plus one. */
	private static final List<String> PERIODS = Arrays.asList("daily", "weekly", "monthly", "total");
	private static final List<String> STATUSES = Arrays.asList("LOCK", "UNLOCK", "DONE");
	private static final ZoneId ZONE = ZoneId.systemDefault();
	private static final long DAY = 24 * 3600 * 1000L;

	/** A posted score. */
	private static class Post {
		long seq, memberId, boardSrl, score, time;
	}

	/** A member's state in an achievement, once it moved from the app's default. */
	private static class AchvState {
		String status;
		Long unlockDt, doneDt;
	}

	/** A member's reports in a quest within one date bucket. */
	private static class Progress {
		long id, reports, amount, crtDt, updDt;
		String dateId;
	}

	private final State state;
	private final JsonObject seed;
	private final List<Post> posts = new ArrayList<Post>();
	/** Member id to the address sent with the member's last score. */
	private final Map<Long, String> areas = new HashMap<Long, String>();
	/** "member:achievement" to the member's state. */
	private final Map<String, AchvState> achvs = new HashMap<String, AchvState>();
	/** "member:quest:dateId" to the member's progress. */
	private final Map<String, Progress> progress = new LinkedHashMap<String, Progress>();
	/** "member:quest:transaction id" of the reports already counted. */
	private final Set<String> transactions = new HashSet<String>();
	/** "app:type[:member]" to its keys and values. */
	private final Map<String, Map<String, String>> storage = new HashMap<String, Map<String, String>>();
	/** Member id to app id to when the member last played it (logged in with it or posted to it). */
	private final Map<Long, Map<Long, Long>> played = new HashMap<Long, Map<Long, Long>>();

	GameApi(PlatformStandIn server) {
		this.state = server.state;
		try (Reader r = new InputStreamReader(GameApi.class.getResourceAsStream("game.json"), "UTF-8")) {
			seed = JsonParser.parseReader(r).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("no game.json", e);
		}
		addImages(seed);
		route(server, "/app/info", this::appInfo);
		route(server, "/apps", c -> c.page(apps(c.optMember(), allAppIds())));
		route(server, "/member/apps", this::memberApps);
		route(server, "/member/app", this::memberAppInfo);
		route(server, "/member/info", this::memberInfo);
		route(server, "/app/leaderboards", this::menus);
		route(server, "/app/leaderboard/global", c -> scores(c, c.optMember(), false));
		route(server, "/app/leaderboard/friends", c -> scores(c, c.member(), true));
		route(server, "/app/leaderboard/global/me", c -> aroundMe(c, false));
		route(server, "/app/leaderboard/friends/me", c -> aroundMe(c, true));
		route(server, "/app/score", this::postScore);
		route(server, "/app/achievements", this::achievements);
		route(server, "/app/achievement", this::postAchievement);
		route(server, "/app/questgroups", c -> {
			c.member();
			return out(items("quest_groups", c.appId()));
		});
		route(server, "/app/quests", this::quests);
		route(server, "/app/quest", c -> quest(c.member(), find(c, "quests", "quest_id", c.longParam("quest_id", 0))));
		route(server, "/app/quest/complete", this::completeQuest);
		route(server, "/app/quests/complete", this::completeQuests);
		route(server, "/app/missions", this::missions);
		route(server, "/storage/save", this::saveValue);
		route(server, "/storage/get", this::getValue);
		route(server, "/storage/keys", c -> new ArrayList<String>(store(c, c.member()).keySet()));
		route(server, "/area/districts", c -> out(seed.get("districts")));
		route(server, "/area/counties", this::counties);
		route(server, "/app/notices", this::notices);
		route(server, "/app/notice", c -> out(find(c, "notices", "notice_id", c.longParam("notice_srl", 0))));
		route(server, "/app/promotion_banners", this::promotionBanners);
		route(server, "/misc/banners", this::miscBanners);
	}

	/** Registers the API; a call with a session counts as the member playing the session's app. */
	private void route(PlatformStandIn server, String path, PlatformStandIn.Api api) {
		server.route(path, c -> {
			Account a = c.optMember();
			String app = c.header("X-PP-App-Id");
			if (a != null && app != null) {
				play(a.memberId, Long.parseLong(app), a.recentLoginDt);
			}
			return api.call(c);
		});
	}

	private void play(long memberId, long appId, long when) {
		played.computeIfAbsent(memberId, k -> new HashMap<Long, Long>()).merge(appId, when, Math::max);
	}

	// ////////////////////////
	// seed

	/** Serves a PNG at every image path of the seed. */
	private void addImages(JsonElement e) {
		if (e.isJsonArray()) {
			e.getAsJsonArray().forEach(this::addImages);
		} else if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> p : e.getAsJsonObject().entrySet()) {
				JsonElement v = p.getValue();
				if (v.isJsonPrimitive() && v.getAsString().startsWith("/image/")) {
					state.images.put(v.getAsString(), State.png(new Color(v.getAsString().hashCode() | 0xff000000)));
				}
				addImages(v);
			}
		}
	}

	/** Seed data as the SDK reads it: dates (keys ending in _dt) in epoch milliseconds, image paths as full addresses. */
	private JsonElement out(JsonElement e) {
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			e.getAsJsonArray().forEach(x -> a.add(out(x)));
			return a;
		}
		if (!e.isJsonObject()) {
			return e;
		}
		JsonObject o = new JsonObject();
		for (Map.Entry<String, JsonElement> p : e.getAsJsonObject().entrySet()) {
			JsonElement v = p.getValue();
			if (v.isJsonPrimitive() && p.getKey().endsWith("_dt")) {
				v = new JsonPrimitive(day(v.getAsString()));
			} else if (v.isJsonPrimitive() && v.getAsString().startsWith("/image/")) {
				v = new JsonPrimitive(state.baseUrl + v.getAsString());
			}
			o.add(p.getKey(), out(v));
		}
		return o;
	}

	private JsonObject out(JsonObject o) {
		return out((JsonElement) o).getAsJsonObject();
	}

	private static String str(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v == null || v.isJsonNull() ? null : v.getAsString();
	}

	private static long num(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v == null || v.isJsonNull() ? 0 : v.getAsLong();
	}

	/** The start of the day, in epoch milliseconds. */
	private static long day(String yyyyMMdd) {
		return LocalDate.parse(yyyyMMdd).atStartOfDay(ZONE).toInstant().toEpochMilli();
	}

	/** Whether the time lies within the item's days (start and end keys; absent ones are open). */
	private static boolean within(JsonObject o, String start, String end, long time) {
		return (str(o, start) == null || time >= day(str(o, start))) && (str(o, end) == null || time < day(str(o, end)) + DAY);
	}

	/** The seed list's items of the app (every item for lists without app_id). */
	List<JsonObject> items(String list, long appId) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonElement e : seed.getAsJsonArray(list)) {
			if (!e.getAsJsonObject().has("app_id") || num(e.getAsJsonObject(), "app_id") == appId) {
				items.add(e.getAsJsonObject());
			}
		}
		return items;
	}

	private List<JsonElement> out(List<JsonObject> items) {
		List<JsonElement> list = new ArrayList<JsonElement>();
		items.forEach(i -> list.add(out(i)));
		return list;
	}

	/** The app's item with that id; API_ERR_REQ_WRONG when there is none. */
	private JsonObject find(Call c, String list, String key, long id) throws ApiError {
		for (JsonObject o : items(list, c.appId())) {
			if (num(o, key) == id) {
				return o;
			}
		}
		throw new ApiError("API_ERR_REQ_WRONG").with(key, id);
	}

	// ////////////////////////
	// apps and members

	private Object appInfo(Call c) throws ApiError {
		Object app = state.app(c.appId());
		if (app == null) {
			throw new ApiError("API_ERR_REQ_WRONG").with("app_id", c.appId());
		}
		return app;
	}

	private List<Long> allAppIds() {
		List<Long> ids = new ArrayList<Long>();
		state.seed.getAsJsonArray("apps").forEach(a -> ids.add(num(a.getAsJsonObject(), "app_id")));
		return ids;
	}

	/** The apps, each with when the member last played it. */
	private List<JsonObject> apps(Account member, List<Long> ids) {
		Map<Long, Long> times = member == null ? null : played.get(member.memberId);
		List<JsonObject> apps = new ArrayList<JsonObject>();
		for (long id : ids) {
			JsonObject app = state.app(id);
			if (app != null) {
				app.addProperty("login_dt", times == null ? null : times.get(id));
				apps.add(app);
			}
		}
		return apps;
	}

	/** The apps the member played, the last played first. */
	private Object memberApps(Call c) throws ApiError {
		Account a = c.memberParam("member_id");
		Map<Long, Long> times = playedBy(a);
		List<Long> ids = new ArrayList<Long>(times.keySet());
		ids.sort(Comparator.comparing(times::get).reversed());
		return c.page(apps(a, ids));
	}

	private Object memberAppInfo(Call c) throws ApiError {
		Account a = c.memberParam("member_id");
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("achv_summary", achvSummary(c.appId(), a));
		info.put("rank_summary", rankSummary(c, a));
		info.put("last_login_dt", playedBy(a).get(c.appId()));
		return info;
	}

	/** The member with the achievement summary of every app the member played. */
	private Object memberInfo(Call c) throws ApiError {
		Account a = c.memberParam("member_id");
		Map<String, Object> info = MemberApi.info(a);
		info.put("summary", summary(a));
		return info;
	}

	/** When the member last played each app. */
	Map<Long, Long> playedBy(Account a) {
		return played.getOrDefault(a.memberId, new HashMap<Long, Long>());
	}

	/** The achievement summary of every app the member played. */
	Map<String, Object> summary(Account a) {
		Map<String, Object> sum = new LinkedHashMap<String, Object>();
		for (String k : Arrays.asList("total_count", "achieved_count", "total_point", "earned_point")) {
			sum.put(k, 0L);
		}
		for (long appId : playedBy(a).keySet()) {
			Map<String, Object> s = achvSummary(appId, a);
			if (s != null) {
				s.forEach((k, v) -> sum.put(k, (Long) sum.get(k) + (Long) v));
			}
		}
		return sum;
	}

	// ////////////////////////
	// leaderboards and scores

	private JsonObject board(long appId, long boardSrl) throws ApiError {
		for (JsonObject b : items("boards", appId)) {
			if (num(b, "board_srl") == boardSrl) {
				return b;
			}
		}
		throw new ApiError("API_ERR_REQ_WRONG").with("board_srl", boardSrl);
	}

	/** The menus under menu_id ("@top": the top ones; absent: all), in their order. */
	private Object menus(Call c) throws ApiError {
		String menuId = c.param("menu_id");
		List<JsonObject> menus = items("leaderboard_menus", c.appId());
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject m : menus) {
			if (menuId == null || num(m, "parent_id") == ("@top".equals(menuId) ? 0 : Long.parseLong(menuId))) {
				JsonObject o = out(m);
				o.addProperty("leaf", menus.stream().noneMatch(x -> num(x, "parent_id") == num(m, "menu_id")));
				o.addProperty("use_geo", num(m, "board_srl") > 0
						&& "Y".equals(str(board(c.appId(), num(m, "board_srl")), "use_geo_yn")));
				list.add(o);
			}
		}
		list.sort(Comparator.comparing(m -> num(m, "list_order")));
		return list;
	}

	/** The event running now that has dates, or null. */
	private static JsonObject activeEvent(JsonObject board) {
		for (JsonElement e : board.getAsJsonArray("events")) {
			JsonObject ev = e.getAsJsonObject();
			if (str(ev, "start_date") != null && within(ev, "start_date", "end_date", System.currentTimeMillis())) {
				return ev;
			}
		}
		return null;
	}

	/** Which scores a ranking counts: a board's event and period, in an area (null: the world). */
	private class Filter {
		final JsonObject board, event;
		final String period;
		String area, countyName;

		/** The board's current event (the active one, else the first) and its default period, worldwide. */
		Filter(JsonObject board) {
			this.board = board;
			JsonObject active = activeEvent(board);
			this.event = active != null ? active : board.getAsJsonArray("events").get(0).getAsJsonObject();
			this.period = str(event, "default_period");
		}

		/** The request's filter: board_srl, event_srl, period_srl, county, addr; absent ones take the defaults. */
		Filter(Call c, Account me) throws ApiError {
			board = board(c.appId(), c.longParam("board_srl", 0));
			long eventSrl = c.longParam("event_srl", -1);
			JsonObject ev = eventSrl < 0 ? new Filter(board).event : null;
			for (JsonElement e : board.getAsJsonArray("events")) {
				if (num(e.getAsJsonObject(), "event_srl") == eventSrl) {
					ev = e.getAsJsonObject();
				}
			}
			if (ev == null) {
				throw new ApiError("API_ERR_REQ_WRONG").with("event_srl", eventSrl);
			}
			event = ev;
			long periodSrl = c.longParam("period_srl", -1);
			period = periodSrl < 0 ? str(event, "default_period")
					: periodSrl >= 1 && periodSrl <= PERIODS.size() ? PERIODS.get((int) periodSrl - 1) : null;
			if (!event.getAsJsonArray("periods").contains(new JsonPrimitive(String.valueOf(period)))) {
				throw new ApiError("API_ERR_REQ_WRONG").with("period_srl", periodSrl);
			}
			long county = c.longParam("county", -1);
			String addr = county == 9999 ? (me == null ? null : areas.get(me.memberId)) : c.param("addr");
			if (county > 0 && county != 9999) {
				JsonObject k = null;
				for (JsonObject o : items("counties", 0)) {
					k = num(o, "county_srl") == county ? o : k;
				}
				if (k == null) {
					throw new ApiError("API_ERR_REQ_WRONG").with("county", county);
				}
				area = "county:" + county;
				countyName = str(k, "county_name");
			} else if (addr != null) {
				area = area(addr);
				countyName = area.startsWith("county:") ? str(countyOf(addr), "county_name") : addr;
			} else if (county == 9999) {
				for (JsonObject d : items("districts", 0)) {
					countyName = num(d, "district_srl") == 9999 ? str(d, "district_name") : countyName;
				}
			}
		}

		boolean counts(Post p) {
			return p.boardSrl == num(board, "board_srl") && within(event, "start_date", "end_date", p.time)
					&& p.time >= periodStart(period) && (area == null || area.equals(area(areas.get(p.memberId))));
		}
	}

	/** The seeded county the address names, or null. */
	private JsonObject countyOf(String addr) {
		for (JsonObject k : items("counties", 0)) {
			if (addr.contains(str(k, "county_name"))) {
				return k;
			}
		}
		return null;
	}

	/** The area an address lies in: its county, else the address itself. */
	private String area(String addr) {
		if (addr == null) {
			return null;
		}
		JsonObject k = countyOf(addr);
		return k == null ? addr : "county:" + num(k, "county_srl");
	}

	/** When the period now running began (0 for total). */
	private static long periodStart(String period) {
		LocalDate d = LocalDate.now(ZONE);
		if ("weekly".equals(period)) {
			d = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		} else if ("monthly".equals(period)) {
			d = d.withDayOfMonth(1);
		} else if (!"daily".equals(period)) {
			return 0;
		}
		return d.atStartOfDay(ZONE).toInstant().toEpochMilli();
	}

	/** Each member's best score that counts, best first; of equal scores the earlier one. among null: everyone. */
	private List<Post> rank(Filter f, Set<Long> among) {
		Map<Long, Post> best = new HashMap<Long, Post>();
		for (Post p : posts) {
			Post b = best.get(p.memberId);
			if (f.counts(p) && (among == null || among.contains(p.memberId)) && (b == null || p.score > b.score)) {
				best.put(p.memberId, p);
			}
		}
		List<Post> rows = new ArrayList<Post>(best.values());
		rows.sort((a, b) -> a.score != b.score ? Long.compare(b.score, a.score) : Long.compare(a.seq, b.seq));
		return rows;
	}

	/** The member and the member's friends. */
	private Set<Long> circle(Account me) {
		Set<Long> ids = state.friendsOf(me.memberId);
		ids.add(me.memberId);
		return ids;
	}

	private static int rankOf(List<Post> rows, Account me) {
		for (int i = 0; me != null && i < rows.size(); i++) {
			if (rows.get(i).memberId == me.memberId) {
				return i + 1;
			}
		}
		return 0;
	}

	private List<Map<String, Object>> rankers(List<Post> rows, Account me) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Post p : rows) {
			Account a = state.accounts.get(p.memberId);
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("member_id", a.memberId);
			r.put("nickname", a.nickname);
			r.put("profile_img_url", a.profileImgUrl);
			r.put("ranking", list.size() + 1);
			r.put("score", p.score);
			r.put("friend_yn", me != null && state.areFriends(me.memberId, a.memberId) ? "Y" : "N");
			list.add(r);
		}
		return list;
	}

	private Map<String, Object> event(JsonObject ev) {
		if (ev == null) {
			return null;
		}
		List<Map<String, Object>> periods = new ArrayList<Map<String, Object>>();
		for (JsonElement name : ev.getAsJsonArray("periods")) {
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("period_srl", PERIODS.indexOf(name.getAsString()) + 1);
			p.put("period_name", name.getAsString());
			p.put("is_default", name.getAsString().equals(str(ev, "default_period")));
			periods.add(p);
		}
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("event_srl", num(ev, "event_srl"));
		e.put("start_date", str(ev, "start_date"));
		e.put("end_date", str(ev, "end_date"));
		e.put("period", periods);
		return e;
	}

	/** A page of the ranking, globally or among the member and friends, with the member's rank and score. */
	private Object scores(Call c, Account me, boolean friends) throws ApiError {
		Filter f = new Filter(c, me);
		List<Post> rows = rank(f, friends ? circle(me) : null);
		int myRank = rankOf(rows, me);
		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
		f.board.getAsJsonArray("events").forEach(e -> events.add(event(e.getAsJsonObject())));
		Map<String, Object> board = new LinkedHashMap<String, Object>();
		board.put("name", str(f.board, "name"));
		board.put("use_geo_yn", str(f.board, "use_geo_yn"));
		board.put("events", events);
		board.put("active_event", event(activeEvent(f.board)));
		board.put("families", null);
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("board_srl", num(f.board, "board_srl"));
		s.put("event_srl", num(f.event, "event_srl"));
		s.put("period_srl", PERIODS.indexOf(f.period) + 1);
		s.put("unit", str(f.board, "unit"));
		s.put("my_ranking", myRank);
		s.put("my_score", myRank > 0 ? rows.get(myRank - 1).score : 0);
		s.put("county_name", f.countyName);
		s.put("board", board);
		s.put("rankers", c.page(rankers(rows, me)));
		return s;
	}

	/** size rankers around the member (none when the member has no rank). */
	private Object aroundMe(Call c, boolean friends) throws ApiError {
		Account me = c.member();
		List<Post> rows = rank(new Filter(c, me), friends ? circle(me) : null);
		int myRank = rankOf(rows, me);
		if (myRank == 0) {
			return new ArrayList<Object>();
		}
		int size = (int) c.longParam("size", 10);
		int from = Math.max(0, Math.min(myRank - 1 - size / 2, rows.size() - size));
		return rankers(rows, me).subList(from, Math.min(rows.size(), from + size));
	}

	/** The member's ranks on the app's default board (current event, default period, the world); null without boards. */
	Map<String, Object> rankSummary(Call c, Account a) throws ApiError {
		List<JsonObject> boards = items("boards", c.appId());
		if (boards.isEmpty()) {
			return null;
		}
		JsonObject board = boards.get(0);
		for (JsonObject m : items("leaderboard_menus", c.appId())) {
			if (m.get("is_default").getAsBoolean()) {
				board = board(c.appId(), num(m, "board_srl"));
			}
		}
		Filter f = new Filter(board);
		List<Post> all = rank(f, null), friends = rank(f, circle(a));
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("global_rank", rankOf(all, a));
		s.put("global_total", all.size());
		s.put("friend_rank", rankOf(friends, a));
		s.put("friend_total", friends.size());
		return s;
	}

	/** Keeps the score (and the address sent with it); answers it with the member's best on the board before it. */
	private Object postScore(Call c) throws ApiError {
		Account me = c.member();
		JsonObject board = board(c.appId(), c.longParam("board_srl", 0));
		Post p = new Post();
		p.seq = posts.size();
		p.memberId = me.memberId;
		p.boardSrl = num(board, "board_srl");
		p.score = Long.parseLong(c.required("score"));
		p.time = System.currentTimeMillis();
		long old = 0;
		for (Post q : posts) {
			old = q.memberId == p.memberId && q.boardSrl == p.boardSrl ? Math.max(old, q.score) : old;
		}
		posts.add(p);
		if (c.param("addr") != null) {
			areas.put(me.memberId, c.param("addr"));
		}
		play(me.memberId, c.appId(), p.time);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("score", p.score);
		r.put("old_score", old);
		return r;
	}

	// ////////////////////////
	// achievements

	/** The member's status: what the member reached, else the app's default (LOCK for a locked one). */
	String status(JsonObject a, Account me) {
		AchvState s = me == null ? null : achvs.get(me.memberId + ":" + num(a, "achievement_id"));
		return s != null ? s.status : "Y".equals(str(a, "lock_yn")) ? "LOCK" : "UNLOCK";
	}

	JsonObject achievement(JsonObject a, Account me) {
		AchvState s = me == null ? null : achvs.get(me.memberId + ":" + num(a, "achievement_id"));
		String status = status(a, me);
		JsonObject o = out(a);
		o.addProperty("status", status);
		o.addProperty("lock_yn", "LOCK".equals(status) ? "Y" : "N");
		o.addProperty("unlock_yn", "LOCK".equals(status) ? "N" : "Y");
		o.addProperty("done_yn", "DONE".equals(status) ? "Y" : "N");
		o.addProperty("unlock_dt", s == null ? null : s.unlockDt);
		o.addProperty("done_dt", s == null ? null : s.doneDt);
		return o;
	}

	private Object achievements(Call c) {
		Account me = c.optMember();
		List<JsonObject> list = new ArrayList<JsonObject>();
		items("achievements", c.appId()).forEach(a -> list.add(achievement(a, me)));
		return list;
	}

	/** Moves the member's status forward to status (lock, unlock or done); it never moves back. */
	private Object postAchievement(Call c) throws ApiError {
		Account me = c.member();
		JsonObject a = find(c, "achievements", "achievement_id", c.longParam("achv_id", 0));
		int to = STATUSES.indexOf(c.required("status").toUpperCase());
		if (to < 0) {
			throw new ApiError("API_ERR_REQ_WRONG").with("status", c.param("status"));
		}
		String from = status(a, me);
		if (to > STATUSES.indexOf(from)) {
			AchvState s = achvs.computeIfAbsent(me.memberId + ":" + num(a, "achievement_id"), k -> new AchvState());
			long now = System.currentTimeMillis();
			s.status = STATUSES.get(to);
			s.unlockDt = "LOCK".equals(from) ? Long.valueOf(now) : s.unlockDt;
			s.doneDt = "DONE".equals(s.status) ? Long.valueOf(now) : null;
		}
		play(me.memberId, c.appId(), System.currentTimeMillis());
		return achievement(a, me);
	}

	/** Counts and points of the app's achievements, of all and of those the member has done; null without any. */
	private Map<String, Object> achvSummary(long appId, Account me) {
		List<JsonObject> list = items("achievements", appId);
		if (list.isEmpty()) {
			return null;
		}
		long done = 0, points = 0, earned = 0;
		for (JsonObject a : list) {
			points += num(a, "point");
			if ("DONE".equals(status(a, me))) {
				done++;
				earned += num(a, "point");
			}
		}
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("total_count", (long) list.size());
		s.put("achieved_count", done);
		s.put("total_point", points);
		s.put("earned_point", earned);
		return s;
	}

	// ////////////////////////
	// quests and missions

	/** The quest's date bucket now: ALL for ONCE, the day for DAILY, the ISO week for WEEKLY. */
	private static String dateId(JsonObject q) {
		LocalDate d = LocalDate.now(ZONE);
		switch (str(q, "type")) {
		case "DAILY":
			return d.format(DateTimeFormatter.BASIC_ISO_DATE);
		case "WEEKLY":
			return String.format("%dW%02d", d.get(IsoFields.WEEK_BASED_YEAR), d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
		default:
			return "ALL";
		}
	}

	/** Completions in a bucket: each complete_amount of reports (COUNT) or of amounts (AMOUNT), at most repeat_count. */
	private static long completions(JsonObject q, Progress p) {
		long done = "AMOUNT".equals(str(q, "complete_type")) ? p.amount : p.reports;
		return Math.min(num(q, "repeat_count"), done / Math.max(1, num(q, "complete_amount")));
	}

	private boolean completedEver(Account me, JsonObject q) {
		String prefix = me.memberId + ":" + num(q, "quest_id") + ":";
		for (Map.Entry<String, Progress> e : progress.entrySet()) {
			if (e.getKey().startsWith(prefix) && completions(q, e.getValue()) > 0) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> progressOut(Account me, JsonObject q, Progress p, String countKey, long count) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("member_id", me.memberId);
		m.put("app_id", num(q, "app_id"));
		m.put("quest_id", num(q, "quest_id"));
		m.put("date_id", p.dateId);
		m.put(countKey, count);
		m.put("crt_dt", p.crtDt);
		m.put("upd_dt", p.updDt);
		return m;
	}

	/** The quest with its groups, the member's completions per bucket and the member's reports in the bucket now. */
	private JsonObject quest(Account me, JsonObject q) {
		JsonObject o = out(q);
		o.remove("quest_group_ids");
		JsonArray groups = new JsonArray();
		for (JsonElement id : q.getAsJsonArray("quest_group_ids")) {
			for (JsonObject g : items("quest_groups", num(q, "app_id"))) {
				if (num(g, "quest_group_id") == id.getAsLong()) {
					groups.add(out(g));
				}
			}
		}
		o.add("quest_group", groups);
		List<Map<String, Object>> memberQuest = new ArrayList<Map<String, Object>>();
		String prefix = me.memberId + ":" + num(q, "quest_id") + ":";
		for (Map.Entry<String, Progress> e : progress.entrySet()) {
			if (e.getKey().startsWith(prefix) && completions(q, e.getValue()) > 0) {
				Map<String, Object> m = progressOut(me, q, e.getValue(), "complete_count", completions(q, e.getValue()));
				m.put("member_quest_id", e.getValue().id);
				memberQuest.add(m);
			}
		}
		o.add("member_quest", PlatformStandIn.GSON.toJsonTree(memberQuest));
		Progress now = progress.get(prefix + dateId(q));
		Map<String, Object> summary = now == null ? null : progressOut(me, q, now, "complete_count", now.reports);
		if (summary != null) {
			summary.put("amount", now.amount);
		}
		o.add("member_quest_log_summary", summary == null ? JsonNull.INSTANCE : PlatformStandIn.GSON.toJsonTree(summary));
		return o;
	}

	private Object quests(Call c) throws ApiError {
		Account me = c.member();
		String group = c.param("quest_group_id"), repeat = c.param("repeat_type"), complete = c.param("complete_type");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject q : items("quests", c.appId())) {
			if ((group == null || q.getAsJsonArray("quest_group_ids").contains(new JsonPrimitive(Long.parseLong(group))))
					&& (repeat == null || repeat.equals(str(q, "type")))
					&& (complete == null || complete.equals(str(q, "complete_type")))) {
				list.add(quest(me, q));
			}
		}
		return list;
	}

	/** A report is refused for a disabled quest, outside its period, of another complete type, or before its prior quest is done. */
	private void checkReport(Call c, Account me, JsonObject q) throws ApiError {
		String type = c.param("complete_type");
		if ("Y".equals(str(q, "disable_yn"))
				|| "Y".equals(str(q, "period_yn")) && !within(q, "start_dt", "end_dt", System.currentTimeMillis())
				|| type != null && !type.equals(str(q, "complete_type"))) {
			throw new ApiError("API_ERR_REQ_WRONG").with("quest_id", num(q, "quest_id"));
		}
		if (num(q, "before_quest_id") > 0 && !completedEver(me, find(c, "quests", "quest_id", num(q, "before_quest_id")))) {
			throw new ApiError("API_ERR_REQ_WRONG").with("before_quest_id", num(q, "before_quest_id"));
		}
	}

	/** Adds the report (one, and amount) to the bucket now; a transaction id counts once per quest. */
	private void report(Call c, Account me, JsonObject q) {
		String tx = c.param("transaction_id");
		String key = me.memberId + ":" + num(q, "quest_id") + ":";
		if (tx != null && !transactions.add(key + tx)) {
			return;
		}
		long now = System.currentTimeMillis();
		Progress p = progress.computeIfAbsent(key + dateId(q), k -> new Progress());
		if (p.id == 0) {
			p.id = progress.size();
			p.dateId = dateId(q);
			p.crtDt = now;
		}
		p.reports++;
		p.amount += c.longParam("amount", 0);
		p.updDt = now;
	}

	private Object completeQuest(Call c) throws ApiError {
		Account me = c.member();
		JsonObject q = find(c, "quests", "quest_id", c.longParam("quest_id", 0));
		checkReport(c, me, q);
		report(c, me, q);
		return quest(me, q);
	}

	/** Reports to every quest, or to none when one of them refuses. */
	private Object completeQuests(Call c) throws ApiError {
		Account me = c.member();
		List<JsonObject> qs = new ArrayList<JsonObject>();
		for (long id : c.longList("quest_ids")) {
			qs.add(find(c, "quests", "quest_id", id));
			checkReport(c, me, qs.get(qs.size() - 1));
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject q : qs) {
			report(c, me, q);
			list.add(quest(me, q));
		}
		return list;
	}

	/** The app's quests as missions. */
	private Object missions(Call c) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JsonObject q : items("quests", c.appId())) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("mission_id", num(q, "quest_id"));
			m.put("title", str(q.getAsJsonObject("quest_local"), "quest_title"));
			list.add(m);
		}
		return c.page(list);
	}

	// ////////////////////////
	// storage

	/** The app's values (type App) or the owner's values in the app (type Member). */
	private Map<String, String> store(Call c, Account owner) throws ApiError {
		String type = c.required("type");
		if (!type.equals("App") && !type.equals("Member")) {
			throw new ApiError("API_ERR_REQ_WRONG").with("type", type);
		}
		String key = c.appId() + ":" + type + (type.equals("Member") ? ":" + owner.memberId : "");
		return storage.computeIfAbsent(key, k -> new LinkedHashMap<String, String>());
	}

	private Object saveValue(Call c) throws ApiError {
		store(c, c.member()).put(c.required("key"), c.required("value"));
		return true;
	}

	/** The value under key, of the app or of member_id ("@self": the member); data null when none is kept. */
	private Object getValue(Call c) throws ApiError {
		Account me = c.member();
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("key", c.required("key"));
		s.put("data", store(c, "Member".equals(c.param("type")) ? c.memberParam("member_id") : me).get(c.param("key")));
		return s;
	}

	// ////////////////////////
	// regions, notices and banners

	private Object counties(Call c) {
		long district = c.longParam("district_srl", 0);
		List<JsonObject> list = new ArrayList<JsonObject>();
		items("counties", 0).forEach(k -> {
			if (num(k, "district_srl") == district) {
				list.add(k);
			}
		});
		return out(list);
	}

	/** The app's notices, the last updated first. */
	private Object notices(Call c) {
		List<JsonObject> list = items("notices", c.appId());
		list.sort(Comparator.comparing((JsonObject n) -> str(n, "upd_dt")).reversed());
		return c.page(out(list));
	}

	/** The app's banners showing now. */
	private Object promotionBanners(Call c) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		items("promotion_banners", c.appId()).forEach(b -> {
			if (within(b, "start_dt", "end_dt", System.currentTimeMillis())) {
				list.add(b);
			}
		});
		return out(list);
	}

	/** The banners of banner_type (every one when absent). */
	private Object miscBanners(Call c) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		items("misc_banners", 0).forEach(b -> {
			if (c.param("banner_type") == null || c.param("banner_type").equals(str(b, "banner_type"))) {
				list.add(b);
			}
		});
		return out(list);
	}
}
