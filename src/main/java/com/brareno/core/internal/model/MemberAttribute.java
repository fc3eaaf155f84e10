package com.brareno.core.internal.model;

/** The attributes of a member that the member can change. */
public enum MemberAttribute {
	EMAIL, NICKNAME, PASSWORD
}
