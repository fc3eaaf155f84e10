package com.brareno.core.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;

/**
 * What every product sold through the platform has. Prices are decimal text. Serializable (not
 * Parcelable): a bought product is returned as the Intent extra "data".
 */
@Getter
public class ProductBase implements Serializable {
	private static final long serialVersionUID = 1L;

	private long productId;
	private long appId;
	private long appCashId;
	private String inappId;
	private String productName;
	private String productDetail;
	private String productCategory;
	private String payType;
	private String useType;
	private String currency;
	private String priceOrg;
	private String priceVat;
	private String stdPriceOrg;
	private String stdPriceVat;
	private String salePriceOrg;
	private String salePriceVat;
	private YN onSale;
	private Date saleStartDt;
	private Date saleEndDt;
	private YN displayYn;
	private YN boDisplayYn;
	private Date crtDt;
	private Date updDt;

	/**
	 * The two kinds of product: APP an item of the game (AppProduct), VCASH game currency
	 * (VaProduct). productPayType names the kind in payment requests.
	 */
	public static enum ProductType {
		APP("item"), VCASH("cash");

		public final String productPayType;

		ProductType(String productPayType) {
			this.productPayType = productPayType;
		}
	}
}
