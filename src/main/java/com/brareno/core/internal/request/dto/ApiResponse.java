package com.brareno.core.internal.request.dto;

import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.PPException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.util.Util;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/** The platform's answer: {"result_code", "result_msg", "result", "error_params"}. */
public class ApiResponse {
	public String resultCode;
	public String resultMsg;
	public JsonElement result;
	public JsonElement errorParams;

	public static ApiResponse parse(JsonElement json) {
		return Util.getGson().fromJson(json, ApiResponse.class);
	}

	/**
	 * The result read as type when the code is OK. A missing or stale session gives
	 * TokenExpiredException, any other code ApiFailException with its error parameters as strings.
	 */
	public <T> T getResult(Type type) throws PPException {
		ErrorCode code = ErrorCode.fromCode(resultCode);
		if (code == ErrorCode.API_OK) {
			return Util.getGson().fromJson(result, type);
		}
		if (code == ErrorCode.API_ERR_AUTH_ACCESS_TOKEN) {
			throw new TokenExpiredException(resultMsg);
		}
		Map<String, String> params = new HashMap<String, String>();
		if (errorParams != null && errorParams.isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : errorParams.getAsJsonObject().entrySet()) {
				JsonElement v = e.getValue();
				params.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
			}
		}
		throw new ApiFailException(code, params);
	}
}
