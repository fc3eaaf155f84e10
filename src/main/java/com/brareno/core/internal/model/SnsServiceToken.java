package com.brareno.core.internal.model;

import android.os.Bundle;

import com.brareno.core.model.SnsService;

import lombok.Getter;

/** A social network's access token (and secret, where the network uses one) for the member. */
@Getter
public class SnsServiceToken {
	private SnsService snsService;
	private String token;
	private String secret;

	private SnsServiceToken() {
	}

	public SnsServiceToken(SnsService snsService, String token, String secret) {
		this.snsService = snsService;
		this.token = token;
		this.secret = secret;
	}

	/** The token of a Facebook login dialog's result ("access_token"). */
	public static SnsServiceToken getFBToken(Bundle values) {
		return new SnsServiceToken(SnsService.FB, values.getString("access_token"), null);
	}

	public static SnsServiceToken getChineseSNSToken(SnsService snsService, String token, String secret) {
		return new SnsServiceToken(snsService, token, secret);
	}
}
