/*
 * Default ports the shared HTTP client registers for http, https.
 */
package com.brareno.core.internal.request;

public enum RequestScheme {
	HTTP(80), HTTPS(443);

	public final int port;

	RequestScheme(int port) {
		this.port = port;
	}
}
