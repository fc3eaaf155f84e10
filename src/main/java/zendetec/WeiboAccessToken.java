/*
 * Access token that adds a screen name and a numeric user id, taken from the parameters of the
 * token response parsed by the superclass.
 */
package zendetec;

/**
 * A data class representing OAuth Access Token
 */
public class WeiboAccessToken extends WeiboOAuthToken {
	private static final long serialVersionUID = -8344528374458826291L;
	private String screenName;
	private long userId;

	/**
	 * userId stays 0 when there is no user_id parameter, and a non-numeric value makes parseLong
	 * throw.
	 */
	WeiboAccessToken(String str) {
		super(str);
		screenName = getParameter("screen_name");
		String userIdStr = getParameter("user_id");
		if (userIdStr != null) {
			userId = Long.parseLong(userIdStr);
		}
	}

	/**
	 * Built from a token pair alone, screenName stays null and userId stays 0.
	 */
	public WeiboAccessToken(String token, String tokenSecret) {
		super(token, tokenSecret);
	}

	WeiboAccessToken(WeiboHttpResponse res) throws WeiboException {
		this(res.asString());
	}

	public String getScreenName() {
		return screenName;
	}

	public long getUserId() {
		return userId;
	}
}
