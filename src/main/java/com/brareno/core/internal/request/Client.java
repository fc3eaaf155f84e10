/*
 * Lazily creates one HttpClient for the whole process. The method is synchronized, so concurrent
 * first calls build only one client, and the thread-safe connection manager lets that client serve
 * several threads at once.
 */
package com.brareno.core.internal.request;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** The HTTP client every request of the SDK shares. */
public final class Client {
	static final int CONNECT_TIMEOUT_MILLIS = 10000;
	static final int READ_TIMEOUT_MILLIS = 13000;

	private static HttpClient client;

	private Client() {
	}

	public static synchronized HttpClient getClient() {
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			// Ten seconds to connect, then at most 13 seconds without data while reading before
			// the socket times out.
			HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MILLIS);
			HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MILLIS);
			SchemeRegistry schemes = new SchemeRegistry();
			// Ports come from RequestScheme: 80 for http, 443 for https.
			schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), RequestScheme.HTTP.port));
			schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), RequestScheme.HTTPS.port));
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
		}
		return client;
	}
}
