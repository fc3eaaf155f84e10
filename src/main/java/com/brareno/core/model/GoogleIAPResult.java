package com.brareno.core.model;

/**
 * The platform's answer to a Google Play receipt: the transaction it was booked under, its product
 * and its pay status. Handed to Unity whole, so the field names are its keys.
 */
public class GoogleIAPResult {
	private String transactionId;
	private long productId;
	private String payStatus;
}
