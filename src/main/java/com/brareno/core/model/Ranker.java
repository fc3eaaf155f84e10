package com.brareno.core.model;

import lombok.Getter;

/** One row of a leaderboard: a member with rank and score. */
@Getter
public class Ranker extends BasicMember {
	private long ranking;
	private long score;
	/** Y when the ranker is already a friend of the member. */
	private YN friendYn;
}
