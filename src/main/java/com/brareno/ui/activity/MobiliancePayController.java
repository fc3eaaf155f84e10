package com.brareno.ui.activity;

import android.webkit.WebView;

import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.model.ProductBase;

/**
 * Opens the Mobiliance (mobile phone billing) entry page: the purchase is posted to the gateway's
 * page on the API host.
 */
class MobiliancePayController implements PayController {

	ProductBase.ProductType productType;
	PaymentRequestInfo paymentRequestInfo;

	MobiliancePayController(ProductBase.ProductType productType, PaymentRequestInfo paymentRequestInfo) {
		this.productType = productType;
		this.paymentRequestInfo = paymentRequestInfo;
	}

	@Override
	public void openEntryPage(WebView wv) {
		wv.postUrl(PayController.entryUrl("/pg/mobilians/entry"),
				PayController.form(PayController.purchaseFields(productType, paymentRequestInfo)));
	}
}
