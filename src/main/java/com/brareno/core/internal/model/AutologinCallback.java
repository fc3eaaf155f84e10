package com.brareno.core.internal.model;

import com.brareno.core.model.Member;

/** How an automatic login ends. */
public interface AutologinCallback {
	void onLoginSuccess(Member member);

	/** The member must confirm being an adult before the login completes. */
	void onAdultAuthRequired(Member member);

	/** The device's guest account and a member account must be merged first. */
	void onMemberMergeNeeded(String msg, String mergeYn, String nickname);

	/** The member must enter the password of the account (email, nickname, profile image). */
	void onPasswdNeeded(String email, String nickname, String profileImageUrl);

	void onFail(Throwable e);
}
