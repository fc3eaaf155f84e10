/*
 * Posts the payment request's fingerprint to a payment web page inside a WebView. makeURL picks
 * the scheme from the configured API server, with plain HTTP for QA and HTTPS for the rest, and
 * appends a fixed page path to that server's host. openEntryPage turns every fingerprint entry
 * into a URL-encoded key=value pair joined by '&'. It logs the body and the URL at debug level,
 * then posts the UTF-8 bytes of the body to that URL.
 */
package com.brareno.ui.activity;

import android.util.Log;
import android.webkit.WebView;

import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.RequestScheme;
import com.brareno.core.model.ProductBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.util.EncodingUtils;

class CyberpayController implements PayController {

	ProductBase.ProductType productType;
	PaymentRequestInfo paymentRequestInfo;

	CyberpayController(ProductBase.ProductType productType,
			PaymentRequestInfo paymentRequestInfo) {
		this.productType = productType;
		this.paymentRequestInfo = paymentRequestInfo;
	}

	/**
	 * The result is the lowercased scheme, "://", then the host with "/m/rds.page" appended.
	 * getHostName gives back that combined string, so the port passed to HttpHost never appears in
	 * the URL.
	 */
	private String makeURL() {
		PPConfig.ApiServer server = PPCore.getInstance().getConfig().targetServer;
		RequestScheme scheme = server == PPConfig.ApiServer.QA ? RequestScheme.HTTP
				: RequestScheme.HTTPS;
		
		if (server == PPConfig.ApiServer.QA) {
		}
		HttpHost host = new HttpHost(RequestProcessor.ApiHost.getHostByApiServer(server).host + "/m/rds.page", scheme.port, scheme.name());
		return scheme.name().toLowerCase() + "://" + host.getHostName(); 
	}

	@Override
	public void openEntryPage(WebView wv) {
		// urlencoded data
		StringBuilder urlEncodedDataBuff = new StringBuilder();
		Set<Entry<String, String>> entrySet = paymentRequestInfo
				.getPaymentRequestFingerprint().entrySet();
		for (Entry<String, String> entry : entrySet) {
			try {
				urlEncodedDataBuff.append((String) entry.getKey() + "=")
						.append(URLEncoder.encode((String) entry.getValue(),
								"utf-8")).append("&");
			} catch (UnsupportedEncodingException e) {
				Log.w("pplus", "encoding error:" + entry.getValue());
			}
		}
		// Removes the '&' left after the last pair. This relies on at least one entry having been
		// appended.
		urlEncodedDataBuff.deleteCharAt(urlEncodedDataBuff.length() - 1);
		if (PPCore.isLoggable(LogLevel.DEBUG)) {
			Log.d("pplus_temp", "postdata:" + urlEncodedDataBuff);
			Log.d("pplus_temp", "url:" + makeURL());
		}
		// makeURL is called again here, so it reads the current config target server at the moment
		// of posting.
		wv.postUrl(makeURL(),
				EncodingUtils.getBytes(urlEncodedDataBuff.toString(), "utf-8"));
	}
}
