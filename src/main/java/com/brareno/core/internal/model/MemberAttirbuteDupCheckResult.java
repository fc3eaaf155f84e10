package com.brareno.core.internal.model;

/**
 * Whether a value for a member attribute can be taken: AVAILABLE, DUPLICATE (taken), INVALID
 * (bad format), NGWORD (contains a forbidden word).
 */
public enum MemberAttirbuteDupCheckResult {
	AVAILABLE, DUPLICATE, INVALID, NGWORD
}
