package zendetec;

/** The process-wide state of the Weibo sign-in: the client and the tokens of the flow under way. */
public class WeiboOAuthConstant {
	private static final WeiboOAuthConstant INSTANCE = new WeiboOAuthConstant();

	private final Weibo weibo = new Weibo();
	private WeiboRequestToken requestToken;
	private WeiboAccessToken accessToken;

	private WeiboOAuthConstant() {
	}

	public static WeiboOAuthConstant getInstance() {
		return INSTANCE;
	}

	public Weibo getWeibo() {
		return weibo;
	}

	public WeiboRequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(WeiboRequestToken requestToken) {
		this.requestToken = requestToken;
	}

	public void setAccessToken(WeiboAccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
