package standin;

import com.sun.net.httpserver.Headers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One API call: its parameters, headers and session, as the stand-in sees them. */
public class Call {
	final State state;
	final Headers headers;
	final Map<String, String> params;

	Call(State state, Headers headers, Map<String, String> params) {
		this.state = state;
		this.headers = headers;
		this.params = params;
	}

	/** The parameter, or null when it was not sent. */
	String param(String name) {
		return params.get(name);
	}

	/** The parameter; API_ERR_REQ_WRONG when it was not sent. */
	String required(String name) throws ApiError {
		String v = params.get(name);
		if (v == null) {
			throw new ApiError("API_ERR_REQ_WRONG").with("param", name);
		}
		return v;
	}

	long longParam(String name, long defaultValue) {
		String v = params.get(name);
		return v == null || v.isEmpty() ? defaultValue : Long.parseLong(v);
	}

	/** Comma-separated ids. */
	List<Long> longList(String name) {
		List<Long> list = new ArrayList<Long>();
		String v = params.get(name);
		if (v != null && !v.isEmpty()) {
			for (String s : v.split(",")) {
				list.add(Long.parseLong(s.trim()));
			}
		}
		return list;
	}

	public String header(String name) {
		return headers.getFirst(name);
	}

	String udid() {
		return header("X-PP-Udid");
	}

	long appId() {
		String v = params.get("app_id");
		return v != null ? Long.parseLong(v) : Long.parseLong(header("X-PP-App-Id"));
	}

	/** The session's member, or null. */
	Account optMember() {
		String token = header("X-PP-Session");
		Long id = token == null ? null : state.sessions.get(token);
		return id == null ? null : state.accounts.get(id);
	}

	/** The session's member; API_ERR_AUTH_ACCESS_TOKEN when the session is missing or stale. */
	Account member() throws ApiError {
		Account a = optMember();
		if (a == null) {
			throw new ApiError("API_ERR_AUTH_ACCESS_TOKEN");
		}
		return a;
	}

	/** The member a parameter names: "@self" (or absent) is the session's member. */
	Account memberParam(String name) throws ApiError {
		String v = params.get(name);
		if (v == null || "@self".equals(v)) {
			return member();
		}
		Account a = state.accounts.get(Long.parseLong(v));
		if (a == null) {
			throw new ApiError("API_ERR_REQ_WRONG").with(name, v);
		}
		return a;
	}

	/** A page of the list, as the SDK's PagingList: {start, next, total, has_more, list}. */
	Map<String, Object> page(List<?> all) {
		int start = (int) Math.min(longParam("start", 0), all.size());
		int end = (int) Math.min(all.size(), start + longParam("size", 20));
		Map<String, Object> page = new java.util.LinkedHashMap<String, Object>();
		page.put("start", start);
		page.put("next", end);
		page.put("total", all.size());
		page.put("has_more", end < all.size());
		page.put("list", new ArrayList<Object>(all.subList(start, end)));
		return page;
	}
}
