package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

/**
 * An achievement of an app and the member's state in it. The reward (accountCash, accountPoint,
 * accountMileage of currency appCashId) is decimal text.
 */
@Getter
public class Achievement {
	private long achievementId;
	private long appId;
	private String title;
	private String desc;
	private int point;
	private int listOrder;
	private String imgUrl;
	private Status status;
	private YN disableYn;
	private YN lockYn;
	private YN doneYn;
	private YN unlockYn;
	private Date unlockDt;
	private Date doneDt;
	private Date crtDt;
	private Date updDt;
	private long appCashId;
	private String accountCash;
	private String accountPoint;
	private String accountMileage;
	private String userData;

	protected Achievement() {
	}

	/** An achievement's new state, kept until it can be sent. */
	public Achievement(long achievementId, Status status) {
		this.achievementId = achievementId;
		this.status = status;
	}

	/** The member's state in an achievement; sent to the server as the lower-case name. */
	public static enum Status {
		LOCK, UNLOCK, DONE
	}
}
