package com.brareno.core.internal.model;

import lombok.Getter;

/** The answer to a friend request: sent, and whether the other member accepted it at once. */
@Getter
public class FriendRequestResult {
	private boolean result;
	private boolean autoAccept;
}
