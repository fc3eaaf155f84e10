package com.brareno.core.model;

/**
 * What the game needs to start a Google Play purchase: the platform's transaction and product, and
 * the store's product id (inappId) to buy. Handed to Unity whole, so the field names are its keys.
 */
public class GoogleIAPRequest {
	private String transactionId;
	private long productId;
	private String inappId;
}
