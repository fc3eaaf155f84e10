package com.brareno.core.model;

import lombok.Getter;

/** What every member-like model shares: the member's id, nickname and profile image. */
@Getter
public class BasicMember {
	private long memberId;
	private String nickname;
	private String profileImgUrl;

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
