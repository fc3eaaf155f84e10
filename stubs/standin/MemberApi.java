package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The member's own data and SNS links. The rules:
 * <ul>
 * <li>Formats: email name@domain.tld; nickname 1 to 12 characters without spaces and without an NG
 * word (NG_WORDS, any case); password 6 characters or more. Emails and nicknames are unique, in any
 * case.</li>
 * <li>A change of email or password needs the current password (else API_ERR_AUTH_MEMBER); a taken
 * email answers API_ERR_REQ_DUP_EMAIL, another bad value API_ERR_REQ_WRONG. After a password change
 * only the device that made it stays trusted for auto-login.</li>
 * <li>A password reset for a known email is recorded (no mail is sent); an unknown one answers
 * API_ERR_REQ_WRONG.</li>
 * <li>A profile picture must be a PNG; it is served at /image/profile/&lt;memberId&gt;-&lt;n&gt;.png.</li>
 * <li>SNS tokens are kept per member. A Twitter token is made for an id and password: the first
 * password used for an id is remembered, and another one later answers HTTP 401. Only tokens made
 * here register for Twitter. Posts and invitations need the service linked (else
 * API_ERR_REQ_SNS_REGISTER) and are recorded.</li>
 * </ul>
 */
class MemberApi {
	static final List<String> NG_WORDS = Arrays.asList("admin", "operator", "fuck", "shit", "bitch");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
	private static final Pattern NICKNAME = Pattern.compile("\\S{1,12}");
	private static final List<String> SNS = Arrays.asList("FB", "TWT", "WEIBO", "KAIXIN");
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	private final State state;
	/** The emails a password reset was asked for, in order. */
	final List<String> passwordResets = new ArrayList<String>();
	/** Twitter id to the password first used with it. */
	private final Map<String, String> twitterPasswords = new HashMap<String, String>();
	/** Twitter tokens made here, to their Twitter id. */
	private final Map<String, String> twitterTokens = new HashMap<String, String>();
	/** SNS posts and invitations sent, each as member_id, sns_cd and what was sent. */
	final List<Map<String, Object>> snsPosts = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> snsInvites = new ArrayList<Map<String, Object>>();
	private int profileImages;

	MemberApi(PlatformStandIn server) {
		this.state = server.state;
		server.route("/member/dup", this::checkDuplicate);
		server.route("/member/passwd/check", this::checkPassword);
		server.route("/member/passwd/reset", this::resetPassword);
		server.route("/member/attr", this::updateAttr);
		server.route("/member/feeling", this::updateFeeling);
		server.route("/member/friend_accept", this::updateFriendAccept);
		server.route("/member/image", this::uploadImage);
		server.route("/sns/register", this::registerSns);
		server.route("/sns/unregister", this::unregisterSns);
		server.route("/sns/post", c -> record(snsPosts, c, "msg"));
		server.route("/sns/invite", c -> record(snsInvites, c, "sns_user_srl"));
		server.route("/sns/twitter/token", this::twitterToken);
	}

	/** The member whose EMAIL or NICKNAME is the value, in any case; null if none. */
	static Account find(State state, String attr, String value) {
		for (Account a : state.accounts.values()) {
			if (value.equalsIgnoreCase("EMAIL".equals(attr) ? a.email : a.nickname)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Whether the value can be taken for the attribute: AVAILABLE, DUPLICATE (another member's),
	 * INVALID or NGWORD. self (may be null) is the member who would take it; /member/dup answers
	 * for no one, so a member's own values are DUPLICATE there.
	 */
	static String check(State state, String attr, String value, Account self) {
		switch (attr) {
		case "EMAIL":
			return !EMAIL.matcher(value).matches() ? "INVALID" : taken(state, attr, value, self) ? "DUPLICATE" : "AVAILABLE";
		case "NICKNAME":
			if (!NICKNAME.matcher(value).matches()) {
				return "INVALID";
			}
			for (String ng : NG_WORDS) {
				if (value.toLowerCase(Locale.ROOT).contains(ng)) {
					return "NGWORD";
				}
			}
			return taken(state, attr, value, self) ? "DUPLICATE" : "AVAILABLE";
		case "PASSWORD":
			return value.length() >= 6 ? "AVAILABLE" : "INVALID";
		default:
			return "INVALID";
		}
	}

	private static boolean taken(State state, String attr, String value, Account self) {
		Account a = find(state, attr, value);
		return a != null && a != self;
	}

	/** A member as the SDK's MemberInfo. */
	static Map<String, Object> info(Account a) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("member_id", a.memberId);
		m.put("nickname", a.nickname);
		m.put("profile_img_url", a.profileImgUrl);
		m.put("feeling", a.feeling);
		m.put("friend_accept_cd", a.friendAcceptCd);
		return m;
	}

	private Object checkDuplicate(Call c) throws ApiError {
		return check(state, c.required("attr"), c.required("value"), null);
	}

	private Object checkPassword(Call c) throws ApiError {
		Account a = c.member();
		return a.passwd != null && a.passwd.equals(c.required("passwd"));
	}

	private Object resetPassword(Call c) throws ApiError {
		String email = c.required("email");
		if (find(state, "EMAIL", email) == null) {
			throw new ApiError("API_ERR_REQ_WRONG").with("email", email);
		}
		passwordResets.add(email);
		return true;
	}

	private Object updateAttr(Call c) throws ApiError {
		Account a = c.member();
		String attr = c.required("attr");
		String value = c.required("value");
		if (!"NICKNAME".equals(attr) && (a.passwd == null || !a.passwd.equals(c.param("passwd")))) {
			throw new ApiError("API_ERR_AUTH_MEMBER");
		}
		String check = check(state, attr, value, a);
		if ("EMAIL".equals(attr) && "DUPLICATE".equals(check)) {
			throw new ApiError("API_ERR_REQ_DUP_EMAIL");
		}
		if (!"AVAILABLE".equals(check)) {
			throw new ApiError("API_ERR_REQ_WRONG").with(attr.toLowerCase(Locale.ROOT), check);
		}
		if ("EMAIL".equals(attr)) {
			a.email = value;
		} else if ("NICKNAME".equals(attr)) {
			a.nickname = value;
		} else {
			a.passwd = value;
			a.trustedDevices.retainAll(Collections.singleton(c.udid()));
		}
		return a;
	}

	private Object updateFeeling(Call c) throws ApiError {
		Account a = c.member();
		a.feeling = c.param("feeling");
		return a;
	}

	private Object updateFriendAccept(Call c) throws ApiError {
		Account a = c.member();
		String cd = c.required("friend_accept_cd");
		if (!"AUTO".equals(cd) && !"MANUAL".equals(cd)) {
			throw new ApiError("API_ERR_REQ_WRONG").with("friend_accept_cd", cd);
		}
		a.friendAcceptCd = cd;
		return true;
	}

	private Object uploadImage(Call c) throws ApiError {
		Account a = c.member();
		byte[] image;
		try {
			image = Base64.getDecoder().decode(c.required("image"));
		} catch (IllegalArgumentException e) {
			image = new byte[0];
		}
		if (image.length <= PNG.length || !Arrays.equals(Arrays.copyOf(image, PNG.length), PNG)) {
			throw new ApiError("API_ERR_REQ_WRONG").with("image", "not a PNG");
		}
		String path = "/image/profile/" + a.memberId + "-" + (++profileImages) + ".png";
		state.images.put(path, image);
		a.profileImgUrl = state.baseUrl + path;
		return a;
	}

	static String sns(Call c) throws ApiError {
		String svc = c.required("sns_cd");
		if (!SNS.contains(svc)) {
			throw new ApiError("API_ERR_REQ_WRONG").with("sns_cd", svc);
		}
		return svc;
	}

	private Object registerSns(Call c) throws ApiError {
		Account a = c.member();
		String svc = sns(c);
		String token = c.required("token");
		if (token.isEmpty() || "TWT".equals(svc) && !twitterTokens.containsKey(token)) {
			throw new ApiError("API_ERR_REQ_SNS_REGISTER").with("sns_cd", svc);
		}
		a.snsTokens.put(svc, token);
		return true;
	}

	private Object unregisterSns(Call c) throws ApiError {
		c.member().snsTokens.remove(sns(c));
		return true;
	}

	/** Records a post or an invitation (the parameter "required" must be sent) through a linked service. */
	private Object record(List<Map<String, Object>> list, Call c, String required) throws ApiError {
		Account a = c.member();
		String svc = sns(c);
		if (!a.snsTokens.containsKey(svc)) {
			throw new ApiError("API_ERR_REQ_SNS_REGISTER").with("sns_cd", svc);
		}
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("member_id", a.memberId);
		entry.put("sns_cd", svc);
		c.required(required);
		entry.put("sns_user_srl", c.param("sns_user_srl"));
		entry.put("msg", c.param("msg"));
		list.add(entry);
		return true;
	}

	private Object twitterToken(Call c) throws ApiError {
		c.member();
		String id = c.required("id");
		String passwd = c.required("passwd");
		String known = twitterPasswords.putIfAbsent(id, passwd);
		if (known != null && !known.equals(passwd)) {
			throw new HttpStatusError(401);
		}
		String token = "twt-" + UUID.randomUUID();
		twitterTokens.put(token, id);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("sns_service", "TWT");
		r.put("token", token);
		r.put("secret", UUID.randomUUID().toString());
		return r;
	}
}
