package com.brareno.ui.dialog.login;

/** The account whose password a first automatic login asks for. */
class FirstRunMemberInfo {
	final String email;
	final String nickname;
	final String profileImageUrl;

	FirstRunMemberInfo(String email, String nickname, String profileImageUrl) {
		this.email = email;
		this.nickname = nickname;
		this.profileImageUrl = profileImageUrl;
	}
}
