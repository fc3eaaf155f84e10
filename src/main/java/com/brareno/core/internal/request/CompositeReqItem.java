package com.brareno.core.internal.request;

import java.util.Map;

/** One API call inside a composite request, answered under its key. */
public class CompositeReqItem {
	final String key;
	final RequestFactory api;
	final Map<String, Object> params;

	public CompositeReqItem(String key, RequestFactory api, Map<String, Object> params) {
		this.key = key;
		this.api = api;
		this.params = params;
	}
}
