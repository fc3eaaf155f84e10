package zendetec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a client of the Weibo sign-in service (HMAC-SHA1 signed POSTs). The server's base URL
 * comes from the system property brareno.weibo.url; the consumer key and secret from the
 * weibo4j.oauth.* properties, which fall back to this app's own.
 */
public class Weibo {
	public static final String CONSUMER_KEY = "brareno-android";
	public static final String CONSUMER_SECRET = "brareno-android-secret";

	private static final String URL_PROPERTY = "brareno.weibo.url";
	private static final String DEFAULT_URL = "http://127.0.0.1:8080/weibo";
	private static final int TIMEOUT_MS = 20000;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Asks for a request token; the server sends the user back to callbackUrl after login. */
	public WeiboRequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
		String baseUrl = System.getProperty(URL_PROPERTY, DEFAULT_URL);
		Map<String, String> params = new TreeMap<String, String>();
		params.put("oauth_callback", callbackUrl);
		return new WeiboRequestToken(post(baseUrl + "/request_token", params, ""), baseUrl);
	}

	/**
	 * Signs the oauth parameters with the consumer secret and tokenSecret, sends them in the
	 * Authorization header of an empty POST, and answers the response of a 200.
	 */
	static WeiboHttpResponse post(String url, Map<String, String> params, String tokenSecret)
			throws WeiboException {
		params.put("oauth_consumer_key", System.getProperty("weibo4j.oauth.consumerKey", CONSUMER_KEY));
		params.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("oauth_version", "1.0");
		StringBuilder normalized = new StringBuilder();
		String sep = "";
		for (Map.Entry<String, String> e : params.entrySet()) {
			normalized.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			sep = "&";
		}
		String baseString = "POST&" + encode(url) + "&" + encode(normalized.toString());
		String key = encode(System.getProperty("weibo4j.oauth.consumerSecret", CONSUMER_SECRET)) + "&"
				+ encode(tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			params.put("oauth_signature", Base64.getEncoder()
					.encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8))));
		} catch (GeneralSecurityException e) {
			throw new WeiboException("cannot sign the request", e);
		}
		StringBuilder header = new StringBuilder("OAuth");
		sep = " ";
		for (Map.Entry<String, String> e : params.entrySet()) {
			header.append(sep).append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
			sep = ", ";
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			con.setRequestMethod("POST");
			con.setRequestProperty("Authorization", header.toString());
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.close();
			WeiboHttpResponse res = new WeiboHttpResponse(con);
			if (res.getStatusCode() != HttpURLConnection.HTTP_OK) {
				throw new WeiboException(res.getStatusCode() + " from " + url + ": " + res.asString());
			}
			return res;
		} catch (IOException e) {
			throw new WeiboException("cannot reach " + url, e);
		}
	}

	/** Percent-encoding of RFC 3986, as OAuth signs with. */
	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
