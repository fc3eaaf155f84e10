package com.brareno.core.exception;

import com.brareno.core.ErrorCode;

import java.util.HashMap;
import java.util.Map;

/** The server answered with a result code other than OK. */
public class ApiFailException extends PPException {
	public final ErrorCode resultCode;
	public final Map<String, String> errorParams;

	public ApiFailException(ErrorCode resultCode, Map<String, String> errorParams) {
		super(resultCode.name());
		this.resultCode = resultCode;
		this.errorParams = errorParams != null ? errorParams : new HashMap<String, String>();
	}
}
