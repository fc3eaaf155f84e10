package com.brareno.core.internal.request.dto;

import com.brareno.core.internal.model.App;
import com.brareno.core.model.Member;

import java.util.ArrayList;
import java.util.List;

/** What a login, auto-login or sign-up answers: the session and its member. */
public class LoginResult {
	public String sessionToken;
	public Member member;
	/** Adult verification is still pending for this member. */
	public boolean requireAdultAuth;
	/** The SNS services (SnsService names) the member has linked. */
	public List<String> snsConnected = new ArrayList<String>();
	/** On sign-up: the member's apps. */
	public ArrayList<App> apps;
}
