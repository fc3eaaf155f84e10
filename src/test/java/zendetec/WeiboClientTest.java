package zendetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.WeiboOAuthStandIn;

public class WeiboClientTest {
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port; the real one is read back when building the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/weibo/", new WeiboOAuthStandIn());
		server.start();
		System.setProperty("brareno.weibo.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/weibo");
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("brareno.weibo.url");
		// The signing test sets this property; leaving it would make later tests sign with the
		// wrong secret.
		System.clearProperty("weibo4j.oauth.consumerSecret");
	}

	@Test
	public void parsesTheFormBodyOfAToken() {
		// The values need decoding: %2F becomes "/", "+" becomes a space, and 2147483648 is one
		// past the int maximum, so the user id must be read as a long.
		WeiboAccessToken token = new WeiboAccessToken(
				"oauth_token=a%2Fb&oauth_token_secret=s+1&user_id=2147483648&screen_name=%E5%BE%AE%E5%8D%9A");
		assertEquals("a/b", token.getToken());
		assertEquals("s 1", token.getTokenSecret());
		assertEquals("\u5fae\u535a", token.getScreenName());
		assertEquals(2147483648L, token.getUserId());
		assertNull(token.getParameter("oauth_verifier"));
	}

	@Test
	public void exchangesAnAuthorizedRequestTokenOnceForAnAccessToken() throws Exception {
		WeiboRequestToken requestToken = WeiboOAuthConstant.getInstance().getWeibo()
				.getOAuthRequestToken("brareno://weibo");
		HttpURLConnection login = (HttpURLConnection) new URL(requestToken.getAuthenticationURL() + "&from=android")
				.openConnection();
		login.setInstanceFollowRedirects(false);
		assertEquals(302, login.getResponseCode());
		URI callback = URI.create(login.getHeaderField("Location"));
		assertEquals("brareno", callback.getScheme());
		assertTrue(callback.getQuery().startsWith("oauth_token=" + requestToken.getToken() + "&"));
		String verifier = callback.getQuery().replaceFirst(".*oauth_verifier=", "");

		try {
			// A failed exchange with a wrong verifier must not use up the request token, because
			// the next exchange still has to succeed.
			requestToken.getAccessToken(verifier + "0");
			fail("a wrong verifier was accepted");
		} catch (WeiboException expected) {
		}
		WeiboAccessToken accessToken = requestToken.getAccessToken(verifier);
		assertNotEquals(requestToken.getToken(), accessToken.getToken());
		assertTrue(accessToken.getTokenSecret().length() > 0);
		assertTrue(accessToken.getUserId() > 0);
		assertEquals("weibo" + accessToken.getUserId(), accessToken.getScreenName());
		try {
			requestToken.getAccessToken(verifier);
			fail("a request token was exchanged twice");
		} catch (WeiboException expected) {
		}
	}

	@Test(expected = WeiboException.class)
	public void aRequestSignedWithAnotherSecretIsRefused() throws Exception {
		System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET + "x");
		new Weibo().getOAuthRequestToken("brareno://weibo");
	}
}
