package com.brareno.core.model;

import lombok.Getter;

/**
 * One page of a leaderboard: the board, the rankers, and the member's own rank and score
 * (myRanking 0 when not ranked). countyName is the area the ranking was taken in.
 */
@Getter
public class Scores {
	private long boardSrl;
	private long eventSrl;
	private long periodSrl;
	private String unit;
	private long myRanking;
	private long myScore;
	private String countyName;
	private Leaderboard board;
	private PagingList<Ranker> rankers;
}
