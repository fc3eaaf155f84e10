package com.brareno.core.internal.model;

import com.brareno.core.model.Friend;
import com.brareno.core.model.MemberAchvSummary;

import lombok.Getter;

/** A friend with the friend's achievement summary. */
@Getter
public class FriendInfo {
	private Friend friend;
	private MemberAchvSummary achv;
}
