package zendetec;

/** A failed exchange with the Weibo sign-in service. */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}

	public WeiboException(String message, Throwable cause) {
		super(message, cause);
	}
}
