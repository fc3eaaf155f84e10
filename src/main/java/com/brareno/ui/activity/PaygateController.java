package com.brareno.ui.activity;

import android.webkit.WebView;

import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.model.ProductBase;

import java.util.Map;

/**
 * Opens the Paygate (card) entry page: the purchase and the payment request fingerprint the
 * first-payment check answered are posted to the gateway's page on the API host. The payment
 * screen submits the page's form once its terms are agreed.
 */
class PaygateController implements PayController {

	ProductBase.ProductType productType;
	PaymentRequestInfo paymentRequestInfo;

	PaygateController(ProductBase.ProductType productType, PaymentRequestInfo paymentRequestInfo) {
		this.productType = productType;
		this.paymentRequestInfo = paymentRequestInfo;
	}

	@Override
	public void openEntryPage(WebView wv) {
		Map<String, String> fields = PayController.purchaseFields(productType, paymentRequestInfo);
		if (paymentRequestInfo.getPaymentRequestFingerprint() != null) {
			fields.putAll(paymentRequestInfo.getPaymentRequestFingerprint());
		}
		wv.postUrl(PayController.entryUrl("/pg/paygate/entry"), PayController.form(fields));
	}
}
