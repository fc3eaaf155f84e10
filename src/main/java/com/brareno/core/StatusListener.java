package com.brareno.core;

import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;

/** Hears the session and member changes the core makes. */
public interface StatusListener {
	void onLogin(Member member);

	void onLoginFail(boolean isAutoLogin, Throwable e);

	void onLogout();

	void onMemberInfoChanged(Member member);

	void onSnsConnectStatusChanged(SnsService service, boolean connected);
}
