package com.brareno.ui.activity;

import android.webkit.WebView;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.RequestScheme;
import com.brareno.core.model.ProductBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens the entry page of a payment gateway in the payment screen's WebView. The page reports
 * back through the screen's "brareno" script bridge.
 */
interface PayController {

	void openEntryPage(WebView wv);

	/** A gateway page on the API host: http on QA, https otherwise. */
	static String entryUrl(String path) {
		PPConfig.ApiServer server = PPCore.getInstance().getConfig().targetServer;
		RequestScheme scheme = server == PPConfig.ApiServer.QA ? RequestScheme.HTTP : RequestScheme.HTTPS;
		return scheme.name().toLowerCase() + "://" + RequestProcessor.ApiHost.getHostByApiServer(server).host + path;
	}

	/** What is bought and by whom, as the fields of the entry page's form. */
	static Map<String, String> purchaseFields(ProductBase.ProductType productType, PaymentRequestInfo info) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("app_id", Long.toString(PPCore.getInstance().getConfig().appId));
		fields.put("member_id", Long.toString(PPCore.getInstance().getMemerId()));
		fields.put("product_type", productType.name());
		fields.put("product_id", Long.toString(info.getProductId()));
		fields.put("transaction_id", info.getTransactionId());
		if (info.getToMemeberId() > 0) {
			fields.put("to_member_id", Long.toString(info.getToMemeberId()));
		}
		if (info.getGameAuth() != null) {
			fields.put("game_auth", info.getGameAuth());
		}
		return fields;
	}

	/** The fields form-encoded in UTF-8; null values are left out. */
	static byte[] form(Map<String, String> fields) {
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (field.getValue() != null) {
					form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "utf-8"))
							.append('=').append(URLEncoder.encode(field.getValue(), "utf-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return form.toString().getBytes(StandardCharsets.UTF_8);
	}
}
