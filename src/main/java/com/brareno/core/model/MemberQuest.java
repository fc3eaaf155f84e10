package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

/** How often a member completed a quest within one date bucket (dateId). */
@Getter
public class MemberQuest {
	private long memberQuestId;
	private long memberId;
	private long appId;
	private long questId;
	private String dateId;
	private int completeCount;
	private Date crtDt;
	private Date updDt;
}
