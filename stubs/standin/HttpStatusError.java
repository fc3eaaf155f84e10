package standin;

/** Answers the request with an HTTP error status instead of a result. */
public class HttpStatusError extends RuntimeException {
	final int status;

	public HttpStatusError(int status) {
		super("HTTP " + status);
		this.status = status;
	}
}
