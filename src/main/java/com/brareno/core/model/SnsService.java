package com.brareno.core.model;

/** The social networks a member can connect; the name is the server's code for it. */
public enum SnsService {
	FB, TWT, WEIBO, KAIXIN
}
