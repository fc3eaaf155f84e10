package com.brareno.core.model;

import com.brareno.core.internal.util.Util;

import java.util.HashMap;

import lombok.Getter;

/** An item of the game for sale: usable for usePeriod days or useCount times. */
@Getter
public class AppProduct extends ProductBase {
	private static final long serialVersionUID = 1L;

	private int usePeriod;
	private int useCount;

	/**
	 * The product named by the payment page's result parameters, which use the product's JSON
	 * names (product_id, price_vat, ...); other parameters are ignored.
	 */
	public static AppProduct generateFromMap(HashMap<String, String> map) {
		return Util.getGson().fromJson(Util.getGson().toJsonTree(map), AppProduct.class);
	}
}
