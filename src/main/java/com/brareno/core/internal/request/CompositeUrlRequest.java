/*
 * Bundles several API calls into one request to /composite and splits the answer back by key.
 * putItems serializes each item's key, path and non-null parameters as JSON into the single
 * "items" parameter. It rewrites that parameter on every build or toString, so items added later
 * are included. convert then reads each key's answer with that item's own result type.
 */
package com.brareno.core.internal.request;

import com.brareno.core.exception.PPException;
import com.brareno.core.internal.request.dto.ApiResponse;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Several API calls sent in one request ({"items": [{key, path, params}]}) and answered item by
 * item under the same keys.
 */
public class CompositeUrlRequest extends ApiRequest<Map<String, CompositeRespItem>> {
	private final List<CompositeReqItem> items;
	private boolean shouldAllRequestSuccess;

	public CompositeUrlRequest(HttpMethod method) {
		this(new ArrayList<CompositeReqItem>(), method);
	}

	public CompositeUrlRequest(List<CompositeReqItem> items, HttpMethod method) {
		// resultType is null because convert is overridden; the items' own HTTP methods are not
		// sent, only this one.
		super(method, "/composite", new TreeMap<String, Object>(), null);
		this.items = items;
	}

	public void addReqItem(CompositeReqItem item) {
		items.add(item);
	}

	/** When set, one failed item fails the whole request. */
	public void setShouldAllRequestSuccess(boolean shouldAllRequestSuccess) {
		this.shouldAllRequestSuccess = shouldAllRequestSuccess;
	}

	private void putItems() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (CompositeReqItem item : items) {
			Map<String, String> itemParams = new TreeMap<String, String>();
			for (Map.Entry<String, Object> e : item.params.entrySet()) {
				if (e.getValue() != null) {
					itemParams.put(e.getKey(), toParam(e.getValue()));
				}
			}
			// E.g. key "me", MEMBER_INFO and ids long[] {1, 2} give
			// {"key":"me","path":"/member/info","params":{"ids":"1,2"}}.
			list.add(Util.<String, Object>newMap("key", item.key, "path", item.api.path, "params", itemParams));
		}
		params.put("items", Util.getGson().toJson(list));
	}

	@Override
	protected org.apache.http.client.methods.HttpUriRequest build(String baseUrl) throws java.io.IOException {
		putItems();
		return super.build(baseUrl);
	}

	@Override
	protected Map<String, CompositeRespItem> convert(String raw) throws PPException {
		JsonObject answers = ApiResponse.parse(JsonParser.parseString(raw)).getResult(JsonObject.class);
		Map<String, CompositeRespItem> results = new LinkedHashMap<String, CompositeRespItem>();
		for (CompositeReqItem item : items) {
			JsonElement answer = answers.get(item.key);
			// A key missing from the answer is skipped, so the map can hold fewer entries than
			// items; LinkedHashMap keeps request order.
			if (answer == null) {
				continue;
			}
			try {
				Object result = ApiResponse.parse(answer).getResult(item.api.resultType);
				results.put(item.key, new CompositeRespItem(result, null));
			} catch (PPException e) {
				// The first failing item's exception aborts the rest; otherwise the failure is
				// stored beside a null result.
				if (shouldAllRequestSuccess) {
					throw e;
				}
				results.put(item.key, new CompositeRespItem(null, e));
			}
		}
		return results;
	}

	@Override
	public String toString() {
		putItems();
		return super.toString();
	}
}
