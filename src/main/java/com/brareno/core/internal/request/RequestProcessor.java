package com.brareno.core.internal.request;

import com.brareno.core.PPConfig;
import com.brareno.core.exception.PPException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.task.ApiTask;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/** Sends requests to the API host of one server and turns the answers into results. */
public class RequestProcessor {
	/**
	 * The host (host[:port]) of an API server. The system property brareno.api.host.qa (.real,
	 * .real_global), else brareno.api.host, points it at another machine, such as a stand-in on
	 * this one.
	 */
	public static class ApiHost {
		public final String host;

		ApiHost(String host) {
			this.host = host;
		}

		public static ApiHost getHostByApiServer(PPConfig.ApiServer server) {
			String name = server.name().toLowerCase();
			String defaultHost = "api-" + name.replace('_', '-') + ".brareno.example";
			return new ApiHost(System.getProperty("brareno.api.host." + name,
					System.getProperty("brareno.api.host", defaultHost)));
		}
	}

	private final PPConfig.ApiServer server;
	private final Map<String, String> headers = new ConcurrentHashMap<String, String>();

	public RequestProcessor(PPConfig.ApiServer server) {
		this.server = server;
	}

	/** Sends the header with every request from now on; null stops sending it. */
	public void setHeader(String name, String value) {
		if (value == null) {
			headers.remove(name);
		} else {
			headers.put(name, value);
		}
	}

	/**
	 * Runs the request. An HTTP error status gives RequestFailException, a network failure
	 * TimeoutException. task is the task running the request, or null.
	 */
	public <T, R> T exec(UrlRequest<T, R> request, ApiTask<?, ?> task) throws PPException {
		R raw;
		try {
			HttpUriRequest httpRequest = request.build("http://" + ApiHost.getHostByApiServer(server).host);
			for (Map.Entry<String, String> h : headers.entrySet()) {
				httpRequest.setHeader(h.getKey(), h.getValue());
			}
			HttpResponse response = Client.getClient().execute(httpRequest);
			if (response.getStatusLine().getStatusCode() >= 300) {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				throw new RequestFailException(response.getStatusLine());
			}
			raw = request.read(response.getEntity());
		} catch (IOException e) {
			throw new TimeoutException(e.toString());
		}
		return request.convert(raw);
	}
}
