/*
 * Error object whose field names and "Error Domain" annotation set the JSON shape when serialised
 * with Gson.
 */
package com.brareno.unity3d.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class UnityError {
	static final public String ERR_TIMEOUT 		= "timeout";
	static final public String ERR_REQUEST_FAIL = "request fail";
	static final public String ERR_DONT_CARE 	= "don't care";
	
	@SerializedName("Error Domain")
	public String ErrorDomain	= ERR_DONT_CARE;
	public String Code			= "";
	public UnityErrorInfo UserInfo	= new UnityErrorInfo();
	
	public UnityError(){
	}
	
	/**
	 * This constructor fills only UserInfo, so ErrorDomain keeps its "don't care" default and Code
	 * stays empty.
	 */
	public UnityError(Map error_params, String result_code, String result_msg){
		UserInfo.error_params	= error_params;
		UserInfo.result_code	= result_code;
		UserInfo.result_msg		= result_msg;
	}
}
