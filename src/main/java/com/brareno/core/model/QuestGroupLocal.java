package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

/** The texts of a quest group in one language (localCd). */
@Getter
public class QuestGroupLocal {
	private long appId;
	private long questGroupId;
	private String localCd;
	private String groupName;
	private String groupDetail;
	private Date crtDt;
	private Date updDt;
}
