package standin;

import com.google.gson.JsonObject;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sessions: auto-login by device, login, logout, sign-up and adult verification. The rules:
 * <ul>
 * <li>Auto-login: a device the server does not know gets a new guest member (anonymousYn Y); a device
 * bound to a guest logs in as it. A device bound to a registered member logs in only while it is
 * trusted: it signed in with the member's current password and has not logged out since. Otherwise
 * the answer is API_ERR_AUTH_NEED_PASSWORD with the member's email, nickname and profile_img_url.</li>
 * <li>Sign-up: a valid email, nickname and password (MemberApi.check), else API_ERR_REQ_WRONG. A
 * taken email answers API_ERR_REGISTER_DUP_ACCOUNT, or merge-required when the password is the
 * account's and the merge rule below holds. The device's guest member becomes the new member and
 * keeps its games (and may keep its nickname); otherwise a new member is made. The answer lists the
 * member's games.</li>
 * <li>Login: an unknown email or a wrong password answers API_ERR_AUTH_MEMBER.</li>
 * <li>Merge: when the device's member is a guest who played games and the email account has games
 * too, login answers API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE with "apps" (the guest's games) unless
 * merge_yn is Y. With Y, or when the account has no games, the guest's games, friends and SNS links
 * join the account, the guest's sessions end, and the device belongs to the account.</li>
 * <li>Adult verification: members of the apps in ADULT_APPS log in with require_adult_auth until they
 * are verified. Verification takes a name of 2 or more characters and a national id: ssn1 is the
 * birth date YYMMDD, ssn2 seven digits whose first gives the century (1, 2: 1900s; 3, 4: 2000s).
 * Who is 19 or older today passes. Any other try fails with API_ERR_AUTH_ADULT; after
 * SSN_TRY_LIMIT failed tries, every try answers API_ERR_AUTH_EXCEED_SSN_LIMIT.</li>
 * </ul>
 */
class SessionApi {
	/** The apps whose members must pass adult verification: app 102 of seed.json. */
	static final Set<Long> ADULT_APPS = Collections.singleton(102L);
	static final int ADULT_AGE = 19;
	static final int SSN_TRY_LIMIT = 5;

	private final State state;
	/** Member id to the adult verifications that failed. */
	private final Map<Long, Integer> ssnFailures = new HashMap<Long, Integer>();

	SessionApi(PlatformStandIn server) {
		this.state = server.state;
		server.route("/auth/auto", this::autoLogin);
		server.route("/auth/login", this::login);
		server.route("/auth/logout", this::logout);
		server.route("/member/register", this::register);
		server.route("/member/adult", this::authAdult);
	}

	/** Starts the member's session on this device and app; what a login answers. */
	private Map<String, Object> loginResult(Call c, Account a) {
		String token = state.newSession(a, c.udid());
		a.apps.put(c.appId(), a.recentLoginDt);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("session_token", token);
		r.put("member", a);
		r.put("require_adult_auth", ADULT_APPS.contains(c.appId()) && !"Y".equals(a.adultAuthYn));
		r.put("sns_connected", new ArrayList<String>(a.snsTokens.keySet()));
		return r;
	}

	/** The member's seeded games as the SDK's App, each with when the member last played it. */
	private List<JsonObject> appsOf(Account a) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (Map.Entry<Long, Long> e : a.apps.entrySet()) {
			JsonObject app = state.app(e.getKey());
			if (app != null) {
				app.addProperty("login_dt", e.getValue());
				list.add(app);
			}
		}
		return list;
	}

	private Account deviceMember(Call c) {
		Long id = state.devices.get(c.udid());
		return id == null ? null : state.accounts.get(id);
	}

	/** The device's member when it is a guest other than a who played a game, else null. */
	private Account guestToMerge(Call c, Account a) {
		Account g = deviceMember(c);
		return g != null && g != a && "Y".equals(g.anonymousYn) && !g.apps.isEmpty() ? g : null;
	}

	private Object autoLogin(Call c) throws ApiError {
		Account a = deviceMember(c);
		if (a == null) {
			a = state.newAccount();
			a.anonymousYn = "Y";
			a.nickname = "Guest" + a.memberId;
		} else if (!"Y".equals(a.anonymousYn) && !a.trustedDevices.contains(c.udid())) {
			ApiError e = new ApiError("API_ERR_AUTH_NEED_PASSWORD").with("email", a.email).with("nickname", a.nickname);
			throw a.profileImgUrl == null ? e : e.with("profile_img_url", a.profileImgUrl);
		}
		return loginResult(c, a);
	}

	private Object login(Call c) throws ApiError {
		Account a = MemberApi.find(state, "EMAIL", c.required("email"));
		if (a == null || a.passwd == null || !a.passwd.equals(c.required("passwd"))) {
			throw new ApiError("API_ERR_AUTH_MEMBER");
		}
		Account guest = guestToMerge(c, a);
		if (guest != null) {
			if (!a.apps.isEmpty() && !"Y".equals(c.param("merge_yn"))) {
				throw new ApiError("API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE").with("apps", appsOf(guest));
			}
			merge(guest, a);
		}
		a.trustedDevices.add(c.udid());
		return loginResult(c, a);
	}

	/** Joins the guest's games, friends and SNS links into the account; the guest's sessions end. */
	private void merge(Account guest, Account a) {
		for (Map.Entry<Long, Long> e : guest.apps.entrySet()) {
			a.apps.merge(e.getKey(), e.getValue(), Math::max);
		}
		for (long friend : state.friendsOf(guest.memberId)) {
			state.setFriends(guest.memberId, friend, false);
			if (friend != a.memberId) {
				state.setFriends(a.memberId, friend, true);
			}
		}
		for (Map.Entry<String, String> e : guest.snsTokens.entrySet()) {
			a.snsTokens.putIfAbsent(e.getKey(), e.getValue());
		}
		guest.apps.clear();
		guest.snsTokens.clear();
		state.sessions.values().removeIf(id -> id == guest.memberId);
	}

	private Object logout(Call c) throws ApiError {
		Account a = c.member();
		state.sessions.remove(c.header("X-PP-Session"));
		a.trustedDevices.remove(c.udid());
		return true;
	}

	private Object register(Call c) throws ApiError {
		String email = c.required("email");
		String nickname = c.required("nickname");
		String passwd = c.required("passwd");
		Account taken = MemberApi.find(state, "EMAIL", email);
		if (taken != null) {
			Account toMerge = guestToMerge(c, taken);
			if (toMerge != null && passwd.equals(taken.passwd) && !taken.apps.isEmpty()) {
				throw new ApiError("API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE").with("apps", appsOf(toMerge));
			}
			throw new ApiError("API_ERR_REGISTER_DUP_ACCOUNT");
		}
		Account guest = deviceMember(c);
		if (guest != null && !"Y".equals(guest.anonymousYn)) {
			guest = null;
		}
		String[][] values = { { "EMAIL", email }, { "NICKNAME", nickname }, { "PASSWORD", passwd } };
		for (String[] v : values) {
			String check = MemberApi.check(state, v[0], v[1], guest);
			if (!"AVAILABLE".equals(check)) {
				throw new ApiError("API_ERR_REQ_WRONG").with(v[0].toLowerCase(), check);
			}
		}
		Account a = guest != null ? guest : state.newAccount();
		a.email = email;
		a.nickname = nickname;
		a.passwd = passwd;
		a.anonymousYn = "N";
		a.trustedDevices.add(c.udid());
		Map<String, Object> r = loginResult(c, a);
		r.put("apps", appsOf(a));
		return r;
	}

	private Object authAdult(Call c) throws ApiError {
		Account a = c.member();
		if ("Y".equals(a.adultAuthYn)) {
			return a;
		}
		int failures = ssnFailures.getOrDefault(a.memberId, 0);
		if (failures >= SSN_TRY_LIMIT) {
			throw new ApiError("API_ERR_AUTH_EXCEED_SSN_LIMIT");
		}
		LocalDate birth = birthDate(c.required("ssn1"), c.required("ssn2"));
		if (c.required("name").trim().length() < 2 || birth == null
				|| Period.between(birth, LocalDate.now()).getYears() < ADULT_AGE) {
			ssnFailures.put(a.memberId, failures + 1);
			throw new ApiError("API_ERR_AUTH_ADULT");
		}
		a.adultAuthYn = "Y";
		return a;
	}

	/** The birth date the national id gives, or null when it is not one. */
	static LocalDate birthDate(String ssn1, String ssn2) {
		if (!ssn1.matches("\\d{6}") || !ssn2.matches("[1-4]\\d{6}")) {
			return null;
		}
		int century = ssn2.charAt(0) <= '2' ? 1900 : 2000;
		try {
			return LocalDate.of(century + Integer.parseInt(ssn1.substring(0, 2)), Integer.parseInt(ssn1.substring(2, 4)),
					Integer.parseInt(ssn1.substring(4)));
		} catch (DateTimeException e) {
			return null;
		}
	}
}
