package com.brareno.core.model;

import java.util.Date;
import java.util.List;

import lombok.Getter;

/**
 * A quest of an app with its texts (questLocal), the member's progress (memberQuest,
 * memberQuestLogSummary) and its groups. The reward (accountCash, accountPoint, accountMileage
 * of currency appCashId) is decimal text.
 */
@Getter
public class Quest {
	private long appId;
	private long questId;
	private QuestRepeatType type;
	private int repeatCount;
	private QuestCompleteType completeType;
	private long completeAmount;
	private int listOrder;
	private long beforeQuestId;
	private YN disableYn;
	private YN periodYn;
	private Date startDt;
	private Date endDt;
	private String completeUserScript;
	private long appCashId;
	private String accountCash;
	private String accountPoint;
	private String accountMileage;
	private int displayChance;
	private QuestLocal questLocal;
	private List<MemberQuest> memberQuest;
	private List<QuestGroup> questGroup;
	private MemberQuestLogSummary memberQuestLogSummary;
	private Date crtDt;
	private Date updDt;
}
