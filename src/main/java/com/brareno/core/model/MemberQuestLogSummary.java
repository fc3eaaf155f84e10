package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

/** The sum of a member's progress in a quest within one date bucket (dateId). */
@Getter
public class MemberQuestLogSummary {
	private long memberId;
	private long appId;
	private long questId;
	private String dateId;
	private int completeCount;
	private long amount;
	private Date crtDt;
	private Date updDt;
}
