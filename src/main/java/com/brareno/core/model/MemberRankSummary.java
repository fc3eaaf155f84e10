package com.brareno.core.model;

import lombok.Getter;

/** A member's rank among everyone and among friends; a rank of 0 or less means not ranked. */
@Getter
public class MemberRankSummary {
	private int globalRank;
	private int globalTotal;
	private int friendRank;
	private int friendTotal;
}
