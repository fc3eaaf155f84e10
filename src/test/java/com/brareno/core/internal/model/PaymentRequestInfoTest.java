/*
 * Parses a PaymentRequestInfo from JSON with the shared Gson, sets the transaction and member ids
 * by hand, writes it to a Parcel and reads it back through CREATOR. It then checks each field on
 * the copy, including quota_member, which the JSON leaves out and so stays null.
 */
package com.brareno.core.internal.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.brareno.core.internal.util.Util;
import com.brareno.core.model.AppProduct;
import com.brareno.core.model.YN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentRequestInfoTest {
	@Test
	public void survivesAParcel() {
		PaymentRequestInfo info = Util.getGson().fromJson("{\"quota_app\":\"Y\",\"result\":\"EXIST\","
				+ "\"product\":{\"product_name\":\"Sword\",\"price_vat\":\"1.10\"},"
				+ "\"payment_request_fingerprint\":{\"amount\":\"1.10\",\"tid\":\"t1\"}}", PaymentRequestInfo.class);
		info.setTransactionId("t1");
		info.setToMemeberId(42L);

		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		// Rewinding is required: writing leaves the position at the end, where createFromParcel
		// would find nothing to read.
		parcel.setDataPosition(0);
		PaymentRequestInfo back = PaymentRequestInfo.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals("t1", back.getTransactionId());
		assertEquals(42L, back.getToMemeberId());
		assertEquals(YN.Y, back.getQuotaApp());
		assertEquals(null, back.getQuotaMember());
		assertEquals("EXIST", back.getResult());
		assertEquals("Sword", back.getProduct().getProductName());
		assertEquals(info.getPaymentRequestFingerprint(), back.getPaymentRequestFingerprint());
	}
}
