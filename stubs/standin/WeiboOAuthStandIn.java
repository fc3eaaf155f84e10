/*
 * Stand-in for the Weibo OAuth 1.0a sign-in server (the real service is retired and can't be
 * reached from here). An HttpHandler for the paths under /weibo/: request_token, authorize and
 * access_token. It knows one app, the SDK's own (zendetec.Weibo's consumer key and secret), keeps
 * the request tokens it issues in memory, checks the HMAC-SHA1 signature of each token request and the
 * verifier it gave out, and answers form bodies. The login page signs in at once: it redirects to
 * the app's callback with the token and a fresh verifier. Each access token is a new stand-in user.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import zendetec.Weibo;

public class WeiboOAuthStandIn implements HttpHandler {
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** A request token issued and not yet exchanged. */
	private static class Grant {
		final String secret;
		final String callback;
		volatile String verifier;

		Grant(String secret, String callback) {
			this.secret = secret;
			this.callback = callback;
		}
	}

	private final Map<String, Grant> requestTokens = new ConcurrentHashMap<String, Grant>();
	private final AtomicLong users = new AtomicLong(10000);
	private final SecureRandom random = new SecureRandom();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "request_token":
				requestToken(ex);
				break;
			case "authorize":
				authorize(ex);
				break;
			case "access_token":
				accessToken(ex);
				break;
			default:
				reply(ex, 404, "error=not_found");
			}
		} finally {
			ex.close();
		}
	}

	private void requestToken(HttpExchange ex) throws IOException {
		Map<String, String> p = oauthParams(ex);
		String callback = p.get("oauth_callback");
		if (callback == null || !signed(ex, p, "")) {
			reply(ex, 401, "error=signature_invalid");
			return;
		}
		String token = newSecret();
		Grant grant = new Grant(newSecret(), callback);
		requestTokens.put(token, grant);
		reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + grant.secret
				+ "&oauth_callback_confirmed=true");
	}

	private void authorize(HttpExchange ex) throws IOException {
		String token = queryParams(ex.getRequestURI().getRawQuery()).get("oauth_token");
		Grant grant = token == null ? null : requestTokens.get(token);
		if (grant == null) {
			reply(ex, 400, "error=token_rejected");
			return;
		}
		grant.verifier = newSecret();
		ex.getResponseHeaders().set("Location", grant.callback + (grant.callback.contains("?") ? "&" : "?")
				+ "oauth_token=" + encode(token) + "&oauth_verifier=" + grant.verifier);
		ex.sendResponseHeaders(302, -1);
	}

	private void accessToken(HttpExchange ex) throws IOException {
		Map<String, String> p = oauthParams(ex);
		String token = p.get("oauth_token");
		Grant grant = token == null ? null : requestTokens.get(token);
		if (grant == null || !signed(ex, p, grant.secret)) {
			reply(ex, 401, "error=signature_invalid");
			return;
		}
		if (grant.verifier == null || !grant.verifier.equals(p.get("oauth_verifier"))
				|| !requestTokens.remove(token, grant)) {
			reply(ex, 401, "error=verifier_invalid");
			return;
		}
		long userId = users.incrementAndGet();
		reply(ex, 200, "oauth_token=" + newSecret() + "&oauth_token_secret=" + newSecret() + "&user_id=" + userId
				+ "&screen_name=weibo" + userId);
	}

	/** The oauth_* parameters of the Authorization header, decoded. */
	private static Map<String, String> oauthParams(HttpExchange ex) {
		Map<String, String> p = new TreeMap<String, String>();
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = HEADER_PARAM.matcher(header);
			while (m.find()) {
				p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		p.remove("realm");
		return p;
	}

	private static Map<String, String> queryParams(String rawQuery) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	/** Whether p carries the app's consumer key and the signature made with tokenSecret. */
	private static boolean signed(HttpExchange ex, Map<String, String> p, String tokenSecret) {
		String signature = p.remove("oauth_signature");
		if (signature == null || !Weibo.CONSUMER_KEY.equals(p.get("oauth_consumer_key"))) {
			return false;
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			normalized.append(normalized.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=')
					.append(encode(e.getValue()));
		}
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
		String base = ex.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
		String key = encode(Weibo.CONSUMER_SECRET) + "&" + encode(tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return signature.equals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private String newSecret() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
