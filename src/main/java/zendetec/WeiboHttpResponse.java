package zendetec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** A response of the Weibo sign-in service; the body is read once, when first asked for. */
public class WeiboHttpResponse {
	private final HttpURLConnection con;
	private final int statusCode;
	private String body;

	WeiboHttpResponse(HttpURLConnection con) throws IOException {
		this.con = con;
		this.statusCode = con.getResponseCode();
	}

	int getStatusCode() {
		return statusCode;
	}

	public String asString() throws WeiboException {
		if (body == null) {
			try {
				InputStream in = statusCode < 400 ? con.getInputStream() : con.getErrorStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				if (in != null) {
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) != -1;) {
						bytes.write(buf, 0, n);
					}
					in.close();
				}
				body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new WeiboException("cannot read the response", e);
			} finally {
				con.disconnect();
			}
		}
		return body;
	}
}
