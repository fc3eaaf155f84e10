package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

/** A member's account of one game currency (appCashId); amounts are decimal text. */
@Getter
public class VaAccount {
	private long accountId;
	private String type;
	private long appId;
	private long appCashId;
	private long memberId;
	private String appCashName;
	private String appCashDetail;
	private String amtCash;
	private String amtPoint;
	private String amtMileage;
	private String amtTotal;
	private Date crtDt;
	private Date updDt;
}
