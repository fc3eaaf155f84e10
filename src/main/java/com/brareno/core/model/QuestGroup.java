/*
 * A group of an app's quests: whether it is shown (showYn) and its texts in one language.
 */
package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

@Getter
public class QuestGroup {
	private long appId;
	private long questGroupId;
	private YN showYn;
	private QuestGroupLocal questGroupLocal;
	private Date crtDt;
	private Date updDt;
}
