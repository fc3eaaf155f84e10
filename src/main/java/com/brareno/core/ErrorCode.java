package com.brareno.core;

/**
 * Result codes of the platform API. code is the result_code string the server answers with.
 */
public enum ErrorCode {
	API_OK,
	API_ERR_UNKNOWN,
	API_ERR_AUTH_ACCESS_TOKEN,
	API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE,
	API_ERR_AUTH_ADULT,
	API_ERR_AUTH_EXCEED_SSN_LIMIT,
	API_ERR_AUTH_MEMBER,
	API_ERR_AUTH_NEED_PASSWORD,
	API_ERR_MOBILE_GAMEAUTH,
	API_ERR_MOBILE_SERVER,
	API_ERR_REGISTER_DUP_ACCOUNT,
	API_ERR_REQ_DUP_EMAIL,
	API_ERR_REQ_SNS_MAPPING_FRIENDS,
	API_ERR_REQ_SNS_REGISTER,
	API_ERR_REQ_WRONG,
	API_ERR_ALREADY_HAVE_PRODUCT,
	API_ERR_NOT_EXIST_MEMBER_PAY_INFO,
	API_ERR_NOT_EXIST_PRODUCT,
	API_ERR_EXCEED_PAY_AMOUNT_MEMBER,
	API_ERR_EXCEED_PAY_AMOUNT_APP,
	API_ERR_EXCEED_PAY_AMOUNT_PG;

	public final String code;

	ErrorCode() {
		this.code = name();
	}

	/** The constant for a server result code; API_ERR_UNKNOWN for one this SDK does not know. */
	public static ErrorCode fromCode(String code) {
		for (ErrorCode c : values()) {
			if (c.code.equals(code)) {
				return c;
			}
		}
		return API_ERR_UNKNOWN;
	}
}
