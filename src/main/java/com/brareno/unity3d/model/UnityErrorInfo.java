package com.brareno.unity3d.model;

import java.util.Map;

/**
 * The "UserInfo" of a UnityError: an ApiFailException's error parameters, code and name. Gson
 * writes the field names as the keys.
 */
public class UnityErrorInfo {
	public Map error_params;
	public String result_code;
	public String result_msg;

	public UnityErrorInfo() {
	}
}
