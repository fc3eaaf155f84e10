package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Sessions: auto-login by device, login, logout and sign-up. */
class SessionApi {
	private final State state;

	SessionApi(PlatformStandIn server) {
		this.state = server.state;
		server.route("/auth/auto", this::autoLogin);
	}

	/** What a login answers: the new session and its member. */
	Map<String, Object> loginResult(Account a, String token) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("session_token", token);
		r.put("member", a);
		r.put("require_adult_auth", false);
		r.put("sns_connected", new ArrayList<String>(a.snsTokens.keySet()));
		return r;
	}

	/** The device's member logs in; a device the server does not know gets a new guest member. */
	private Object autoLogin(Call c) throws ApiError {
		Long id = state.devices.get(c.udid());
		Account a = id == null ? null : state.accounts.get(id);
		if (a == null) {
			a = state.newAccount();
			a.anonymousYn = "Y";
			a.nickname = "Guest" + a.memberId;
		}
		return loginResult(a, state.newSession(a, c.udid()));
	}
}
