/*
 * Builds the HTTP request for one RequestFactory entry and parses its JSON answer into T.
 * RequestProcessor.exec calls build with the base URL, then read on a success status, then
 * convert. Parameters are kept in a key-sorted copy, so the query, the form body and toString
 * always list them in one fixed order.
 */
package com.brareno.core.internal.request;

import com.brareno.core.exception.PPException;
import com.brareno.core.internal.request.dto.ApiResponse;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/** One call of a platform API with its parameters, answered with a result of type T. */
public class ApiRequest<T> extends UrlRequest<T, String> {
	protected final HttpMethod method;
	protected final String path;
	protected final Map<String, Object> params;
	private final Type resultType;

	public ApiRequest(RequestFactory api, Map<String, Object> params) {
		this(api, params, api.resultType);
	}

	public ApiRequest(RequestFactory api, Map<String, Object> params, Type resultType) {
		this(api.method, api.path, params, resultType);
	}

	protected ApiRequest(HttpMethod method, String path, Map<String, Object> params, Type resultType) {
		this.method = method;
		this.path = path;
		// A TreeMap copy, so later changes to the caller's map are not seen. Keys come out sorted:
		// {q=x, page=2} is sent as page=2&q=x. A null key throws here.
		this.params = new TreeMap<String, Object>(params);
		this.resultType = resultType;
	}

	/** A parameter value as sent: arrays and lists as comma-separated values. */
	static String toParam(Object value) {
		// A long[] {3, 5, 8} becomes "3,5,8"; an empty array or list becomes the empty string.
		if (value instanceof long[]) {
			StringBuilder sb = new StringBuilder();
			for (long v : (long[]) value) {
				sb.append(sb.length() > 0 ? "," : "").append(v);
			}
			return sb.toString();
		}
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder();
			for (Object v : (List<?>) value) {
				sb.append(sb.length() > 0 ? "," : "").append(v);
			}
			return sb.toString();
		}
		return String.valueOf(value);
	}

	@Override
	protected HttpUriRequest build(String baseUrl) throws IOException {
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			// Null values are dropped, so the parameter is absent rather than sent as "null".
			if (e.getValue() != null) {
				pairs.add(new BasicNameValuePair(e.getKey(), toParam(e.getValue())));
			}
		}
		if (method == HttpMethod.POST) {
			HttpPost post = new HttpPost(baseUrl + path);
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			return post;
		}
		StringBuilder url = new StringBuilder(baseUrl).append(path);
		// Each name and value is form-encoded (a space becomes "+"), e.g. path?page=2&q=a+b.
		for (int i = 0; i < pairs.size(); i++) {
			url.append(i == 0 ? '?' : '&').append(URLEncoder.encode(pairs.get(i).getName(), "UTF-8"))
					.append('=').append(URLEncoder.encode(pairs.get(i).getValue(), "UTF-8"));
		}
		return new HttpGet(url.toString());
	}

	@Override
	protected String read(HttpEntity entity) throws IOException {
		return EntityUtils.toString(entity, "UTF-8");
	}

	@Override
	protected T convert(String raw) throws PPException {
		// ApiResponse.getResult reads the answer as resultType or throws PPException; malformed
		// JSON already fails in Gson's parser with an unchecked exception.
		return ApiResponse.parse(JsonParser.parseString(raw)).getResult(resultType);
	}

	/** The method, path and parameters: two requests with the same text are the same call. */
	@Override
	public String toString() {
		return method + " " + path + " " + params;
	}
}
