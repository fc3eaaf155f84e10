/*
 * Opens a purchase screen chosen by the intent extras and reports the outcome back through the
 * static PPFacade callbacks. onCreate reads "type", "productId" and, for items, "gameAuth", then
 * asks the PPImpl singleton to open the matching purchase flow with a request code. If that call
 * returns false, a login error is sent and the activity finishes at once. Otherwise
 * onActivityResult maps the returned result code to a success callback carrying the product as
 * JSON, or to a custom error. It then always finishes.
 */
package com.brareno.unity3d.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.core.ErrorCode;
import com.brareno.core.model.AppProduct;
import com.brareno.core.model.VaProduct;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.unity3d.PPFacade;

import java.util.HashMap;
import java.util.Map;

public class PPFacadePaymentActivity extends Activity {
	/**
	 * The two request codes tell onActivityResult which flow returned, and so whether to cast the
	 * "data" extra to AppProduct or VaProduct.
	 */
	final int REQ_CODE_PAY = 38383;
	final int REQ_CODE_VAPAY = 38384;
	final String ERR_38381_CODE = "38381";
	final String ERR_38381_NAME = "RESULT_CANCELED";
	final String ERR_38382_CODE = "38382";
	final String ERR_38382_NAME = "RESULT_CODE_DISCONNECTED_PURCHASE_TRANSACTION";
	/**
	 * This default name is used only when the type is neither "item" nor "cash". onCreate
	 * overwrites it, so errors sent later name the flow that was opened.
	 */
	String failedMethodName = "failedToOpenPurchase";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Results carrying any other request code send no callback, but the activity still
    	// finishes below.
    	if(requestCode == REQ_CODE_PAY || requestCode == REQ_CODE_VAPAY) {
			if (resultCode == RESULT_OK && requestCode == REQ_CODE_PAY) {
				AppProduct product = (AppProduct) data.getSerializableExtra("data");
				Map<String, Object> successResult = new HashMap<String, Object>();
				successResult.put("product", product);
				
				PPFacade.SendSuc(
						"didOpenPurchaseProduct",
						PPFacade.gson.toJson(successResult));
			} else if (resultCode == RESULT_OK && requestCode == REQ_CODE_VAPAY) {
				VaProduct product = (VaProduct) data.getSerializableExtra("data");
				Map<String, Object> successResult = new HashMap<String, Object>();
				successResult.put("product", product);
				
				PPFacade.SendSuc(
						"didOpenPurchaseGameCurrencyProduct",
						PPFacade.gson.toJson(successResult));
			} else if (resultCode == RESULT_CANCELED) {
				// A cancel in either flow is reported as code 38381 under the callback name chosen
				// in onCreate.
				PPFacade.SendCustomError(
						failedMethodName,
						ERR_38381_CODE,
						ERR_38381_NAME,
						null);
			} else if (resultCode == 1123900) {
				// disconnected purchase transaction
				PPFacade.SendCustomError(
						failedMethodName,
						ERR_38382_CODE,
						ERR_38382_NAME,
						null);
			} else if (resultCode == 1123901) {
				// game authentication failed
				PPFacade.SendCustomError(
						failedMethodName,
						ErrorCode.API_ERR_MOBILE_GAMEAUTH.code,
						ErrorCode.API_ERR_MOBILE_GAMEAUTH.name(),
						null);
			}
    	}
    	// This runs for every result, including result codes matched by no branch, which send
    	// nothing back.
    	finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				PP facade = PPImpl.getInstance();
				String type = bundle.getString("type");
				boolean result = false;
				// An unrecognised type leaves result false, so the error path below runs with the
				// default callback name.
				if (type.equals("item")) {
					long productId = bundle.getLong("productId");
					String gameAuthUrl = bundle.getString("gameAuth");
					result = facade.openPurchaseProduct(this, productId, gameAuthUrl, REQ_CODE_PAY);
					failedMethodName = "failedToOpenPurchaseProduct";
				} else if (type.equals("cash")) {
					long productId = bundle.getLong("productId");
					result = facade.openPurchaseGameCurrencyProduct(this, productId, REQ_CODE_VAPAY);
					failedMethodName = "failedToOpenPurchaseGameCurrencyProduct";
				}
				
				// On success the activity stays open until onActivityResult receives the purchase
				// result.
				if(result) {
					return;
				} else {
					PPFacade.SendLoginError(failedMethodName, null);
				}
			}
		}
		// the purchase screen could not be opened, so close right away
		finish();
	}
    
}
