/*
 * Builds an AppProduct from a payment page's string map and checks the conversions: product_id to
 * long, on_sale to YN, use_count to int, and crt_dt, read as epoch milliseconds, to a Date;
 * price_vat stays the string '1.10'.
 */
package com.brareno.core.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;
import java.util.HashMap;

public class AppProductTest {
	@Test
	public void generatedFromThePaymentPagesParameters() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("code", "API_OK");
		map.put("product_id", "12");
		map.put("price_vat", "1.10");
		map.put("on_sale", "Y");
		map.put("use_count", "3");
		map.put("crt_dt", "1000");

		AppProduct product = AppProduct.generateFromMap(map);
		assertEquals(12L, product.getProductId());
		assertEquals("1.10", product.getPriceVat());
		assertEquals(YN.Y, product.getOnSale());
		assertEquals(3, product.getUseCount());
		assertEquals(new Date(1000L), product.getCrtDt());
	}
}
