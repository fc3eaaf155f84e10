package com.brareno.core.internal.model;

import com.brareno.core.model.Achievement;
import com.brareno.core.model.YN;

import java.util.List;

import lombok.Getter;

/**
 * The member against a friend in one app: both ranks (0 when not ranked) out of rankTotal, the
 * outcome (above 0 the member leads, below 0 the friend, 0 a draw) and both sides of every
 * achievement.
 */
@Getter
public class FriendCompare {
	private int myRank;
	private int friendRank;
	private int rankTotal;
	private int compareResult;
	private String memberNickname;
	private String friendNickname;
	private String friendProfileImgUrl;
	private List<AchievementCompare> achvs;

	/** An achievement with the friend's state beside the member's (doneYn). */
	@Getter
	public static class AchievementCompare extends Achievement {
		private YN friendDoneYn;
	}
}
