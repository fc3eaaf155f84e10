package com.brareno.core.internal.model;

import com.brareno.core.model.BasicMember;

/** A member who asked to become the member's friend. */
public class FriendRequest extends BasicMember {
}
