package com.brareno.core.internal.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brareno.core.model.ProductBase;
import com.brareno.core.model.YN;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A payment about to be made. The SDK fills in what is bought (product, transaction, recipient,
 * game authentication); the server's check adds the rest: whether the member's or the app's
 * payment limit is reached (quotaMember, quotaApp Y), the stored payment info's state (result:
 * null none, "EXIST", "INVALID"), the product, and the fields to post to the payment page
 * (paymentRequestFingerprint). Parcelable: it travels as an Intent extra.
 */
@Getter
public class PaymentRequestInfo implements Parcelable {
	@Setter
	private String gameAuth;
	@Setter
	private long productId;
	@Setter
	private String transactionId;
	@Setter
	private long toMemeberId;
	private YN quotaMember;
	private YN quotaApp;
	private String result;
	private String appName;
	private ProductBase product;
	private Map<String, String> paymentRequestFingerprint;

	public PaymentRequestInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(gameAuth);
		dest.writeLong(productId);
		dest.writeString(transactionId);
		dest.writeLong(toMemeberId);
		dest.writeSerializable(quotaMember);
		dest.writeSerializable(quotaApp);
		dest.writeString(result);
		dest.writeString(appName);
		dest.writeSerializable(product);
		Bundle fingerprint = null;
		if (paymentRequestFingerprint != null) {
			fingerprint = new Bundle();
			for (Map.Entry<String, String> e : paymentRequestFingerprint.entrySet()) {
				fingerprint.putString(e.getKey(), e.getValue());
			}
		}
		dest.writeBundle(fingerprint);
	}

	public static final Parcelable.Creator<PaymentRequestInfo> CREATOR = new Parcelable.Creator<PaymentRequestInfo>() {
		@Override
		public PaymentRequestInfo createFromParcel(Parcel in) {
			PaymentRequestInfo p = new PaymentRequestInfo();
			p.gameAuth = in.readString();
			p.productId = in.readLong();
			p.transactionId = in.readString();
			p.toMemeberId = in.readLong();
			p.quotaMember = (YN) in.readSerializable();
			p.quotaApp = (YN) in.readSerializable();
			p.result = in.readString();
			p.appName = in.readString();
			p.product = (ProductBase) in.readSerializable();
			Bundle fingerprint = in.readBundle(PaymentRequestInfo.class.getClassLoader());
			if (fingerprint != null) {
				p.paymentRequestFingerprint = new HashMap<String, String>();
				for (String key : fingerprint.keySet()) {
					p.paymentRequestFingerprint.put(key, fingerprint.getString(key));
				}
			}
			return p;
		}

		@Override
		public PaymentRequestInfo[] newArray(int size) {
			return new PaymentRequestInfo[size];
		}
	};
}
