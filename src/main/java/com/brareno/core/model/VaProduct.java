package com.brareno.core.model;

import com.brareno.core.internal.util.Util;

import java.util.HashMap;

import lombok.Getter;

/**
 * A game-currency product: buying it adds cash, point and mileage (decimal text) to the account
 * of currency appCashId; payAppCashId is the currency it is paid with.
 */
@Getter
public class VaProduct extends ProductBase {
	private static final long serialVersionUID = 1L;

	private String cash;
	private String point;
	private String mileage;
	private long payAppCashId;

	/** As AppProduct.generateFromMap. */
	public static VaProduct generateFromMap(HashMap<String, String> map) {
		return Util.getGson().fromJson(Util.getGson().toJsonTree(map), VaProduct.class);
	}
}
