package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

/** The texts of a quest in one language (localCd). */
@Getter
public class QuestLocal {
	private long appId;
	private long questId;
	private String localCd;
	private String questTitle;
	private String preCompleteDesc;
	private String completeDesc;
	private String imageUrl;
	private Date crtDt;
	private Date updDt;
}
