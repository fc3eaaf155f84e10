package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

/** A payment made through a payment gateway (pgCode); payAmount is decimal text. */
@Getter
public class Payment {
	private String payId;
	private long appId;
	private long memberId;
	private long productId;
	private String pgCode;
	private String payCurrency;
	private String payAmount;
	private String payStatus;
	private String appReceipt;
	private String pgTransactionId;
	private int failoverCount;
	private Date crtDt;
	private Date updDt;
}
