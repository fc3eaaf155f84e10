package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

/** An item the member owns: bought by payment payId, usable remainCount more times until endDt. */
@Getter
public class PurchaseResultLog {
	private long appId;
	private long memberId;
	private long productId;
	private String payId;
	private long buyId;
	private int remainCount;
	private Date startDt;
	private Date endDt;
	private Date crtDt;
	private Date updDt;
}
