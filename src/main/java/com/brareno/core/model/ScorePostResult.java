package com.brareno.core.model;

/**
 * The answer to a posted score: the score and the member's best score on the board before it
 * (0 when there was none). Handed to Unity whole, so the field names are its keys.
 */
public class ScorePostResult {
	private long score;
	private long oldScore;
}
