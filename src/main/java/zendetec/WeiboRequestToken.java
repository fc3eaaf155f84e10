package zendetec;

import java.util.Map;
import java.util.TreeMap;

/** A request token: the user authorizes it on the server, then it is exchanged for an access token. */
public class WeiboRequestToken extends WeiboOAuthToken {
	private static final long serialVersionUID = 1L;
	/** The server that issued this token. */
	private final String baseUrl;

	WeiboRequestToken(WeiboHttpResponse res, String baseUrl) throws WeiboException {
		super(res.asString());
		this.baseUrl = baseUrl;
	}

	/** The server's login page for this token; the URL already has a query. */
	public String getAuthenticationURL() {
		return baseUrl + "/authorize?oauth_token=" + Weibo.encode(getToken());
	}

	/** Exchanges this token, with the verifier the login gave back, for an access token. */
	public WeiboAccessToken getAccessToken(String oauthVerifier) throws WeiboException {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("oauth_token", getToken());
		params.put("oauth_verifier", oauthVerifier);
		return new WeiboAccessToken(Weibo.post(baseUrl + "/access_token", params, getTokenSecret()));
	}
}
