package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

/**
 * One line of a currency account's history: what was added (or taken), why, and by which payment
 * or achievement. Amounts are decimal text.
 */
@Getter
public class VaChargeHistory {
	private long cashAccountHistoryId;
	private long memberId;
	private long appId;
	private long accountId;
	private String cash;
	private String point;
	private String mileage;
	private String payId;
	private long achievementId;
	private String reason;
	private YN isCanceled;
	private Date crtDt;
	private Date updDt;
}
