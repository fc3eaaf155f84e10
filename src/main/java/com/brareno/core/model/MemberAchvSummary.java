package com.brareno.core.model;

import lombok.Getter;

/** How far a member is in an app's achievements: counts and points, achieved of total. */
@Getter
public class MemberAchvSummary {
	private int totalCount;
	private int achievedCount;
	private int totalPoint;
	private int earnedPoint;

	public MemberAchvSummary() {
	}
}
