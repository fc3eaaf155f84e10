/*
 * Runs one purchase. onCreate reads the product, product type, game auth and recipient from the
 * launching intent, then branches on the configured payment gateway. Anonymous members are sent to
 * an account-merge screen, whose result starts the gateway check again. For the card gateways the
 * server is asked first whether stored payment info exists, which leads to a password prompt, a
 * replace warning or a payment input screen. Every input screen returns through request code
 * 1124001, and its result is passed back to this activity's caller. Dialogs use the showDialog,
 * onCreateDialog and onPrepareDialog IDs, and the fields reqInfo, errorMsgResId and
 * idPaymentFailException carry state from the callbacks into those dialogs.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.plugin.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.model.ProductBase;
import com.brareno.core.model.ProductBase.ProductType;
import com.brareno.core.model.YN;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.dialog.PasswordDiagFactory;
import com.brareno.ui.dialog.PasswordInputDiag;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.util.concurrent.atomic.AtomicBoolean;

public class PPPaymentActivity extends Activity {
	/**
	 * Dialog IDs passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog. The framework keeps one dialog per ID, so each value must stay distinct.
	 */
	private final int DIAG_LOADING = 888;
	private final int DIAG_LOADING_PAYMENT = 892;
	private final int DIAG_ID_PAYMENT_INPUT_PASSWD = 890;
	private final int DIAG_ID_PAYMENT_FIND_PASSWD = 894;
	private final int DIAG_ID_PAYMENT_SEND_PASSWD_FAIL = 896;
	private final int DIAG_PREV_PAYINFO_DELETE_WARN = 908;// 이전에 있던 결제정보를 갱신하시겠습니까?
	private final int DIAG_ERROR = 898; // alert error
	private final int DIAG_ID_PAYMENT_SUCCESS = 906;
	private final int DIAG_ID_PAYMENT_FAIL = 902;
	private final int DIAG_ID_PAYMENT_WRONG_PASSWORD = 904;
	private final int DIAG_LOADING_CHECK_ACCOUNT = 918;
	/**
	 * True from a stored-info payment's onPrepare until its onSuccess or onError. While it is set,
	 * onBackPressed ignores back, so the request cannot be abandoned halfway.
	 */
	private final AtomicBoolean isProcessingPayment = new AtomicBoolean(false);
	/**
	 * Bundle keys used when saving state. A separate null flag is stored because a null reqInfo is
	 * never put into the bundle.
	 */
	private final String isPayRequestInfoNullKey = "is_req_info_null";
	private final String payRequestInfoKey = "req_info";

	private long productId;
	private ProductType productType;
	private String gameAuth;
	private long toMemberId;
	/**
	 * Transaction ID taken from PPImpl once per activity instance. It is reused for every request
	 * and input screen started here, so a retry keeps the same ID.
	 */
	private String tid;

	/**
	 * Either built by initPaymentReqInfo or replaced by the server's first-payment result, which
	 * carries product and quota data. It survives recreation through onSaveInstanceState.
	 */
	private PaymentRequestInfo reqInfo;
	/**
	 * String resource for the next DIAG_ERROR. A negative value is turned into the generic failure
	 * text in prepareErrorDiagMessage.
	 */
	private int errorMsgResId;
	/**
	 * Last error from processIdPayment. It is read when the stored-info failure dialog is built.
	 */
	private Throwable idPaymentFailException;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		// A missing long extra gives -1. A missing TO_MEMBER_ID therefore stays non-positive and
		// is never copied into the request.
		productId = i.getLongExtra("PRODUCT_ID", -1);
		tid = PPImpl.getInstance().getGeneratedTransactionID();
		productType = (ProductType) i.getSerializableExtra("PRODUCT_TYPE");
		gameAuth = i.getStringExtra("GAMEAUTH");

		toMemberId = i.getLongExtra("TO_MEMBER_ID", -1);
		checkPayment();
	}

	/**
	 * Dispatches on the configured gateway. MOBILI, MOP and CHINAPAYMENT check for an anonymous
	 * member here before their input screens open. CYBERPAY and PAYGATE go to the server first and
	 * make that check in FirstPaymentCheckCallback. Any other gateway does nothing, so the
	 * activity stays open with no result set.
	 */
	private void checkPayment() {
		switch (PPCore.getInstance().getConfig().optionalConfig.pg) {
		case MOBILI:
			if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
				showAnonymousMerge();
			} else {
				showPaymentInputView();
			}
			break;
		case CYBERPAY:
			Utility.setBackground(this);
			checkFirstPaymentCybersource();
			break;
		case PAYGATE:
			Utility.setBackground(this);
			checkFirstPaymentPayGate();
			break;
		case MOP:
			if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
				showAnonymousMerge();
			} else {
				showMopPaymentInputView();
			}
			break;
		case CHINAPAYMENT:
			if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
				showAnonymousMerge();
			} else {
				choosePaymentInChina();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Non-cancelable single-choice list with no confirm button; tapping an item acts at once. The
	 * item index picks the provider: 0 starts AliPay, 1 TenPay and 2 YeePay, so the label order
	 * must match the switch.
	 */
	private void choosePaymentInChina() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.hello)).setCancelable(false)
				.setSingleChoiceItems(new String[] {
						getString(R.string.app_name),
						getString(R.string.pplus_tenpay),
						getString(R.string.pplus_payment_method_yeepay) }, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									startAliPayService();
									break;
								case 1:
									startTenPayService();
									break;
								case 2:
									startYeePayService();
									break;
								default:
									break;
								}
							}
						});
		AlertDialog alert = dialogBuilder.create();
		alert.show();
	}

	/**
	 * 1124001 is the request code of every payment input launch. From those, result code 1123898
	 * reopens the standard input screen, and any other result is forwarded unchanged with its data
	 * to this activity's caller. 1123927 is the anonymous-merge request: RESULT_OK runs
	 * checkPayment again, and anything else cancels the purchase. Other request codes are ignored.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (reqCode == 1124001) {
			if (resultCode == 1123898) {
				showPaymentInputView();
			} else {
				setResult(resultCode, data);
				finish();
			}
		} else if (reqCode == 1123927) {
			if (resultCode == Activity.RESULT_OK) {
				checkPayment();
			} else {
				cancelPayment();
			}
		}
	}

	/**
	 * Keeps an existing reqInfo, such as the one returned by the first-payment check, and only
	 * overwrites its game auth, product ID and transaction ID with this activity's values.
	 */
	private void initPaymentReqInfo() {
		if (reqInfo == null) {
			reqInfo = new PaymentRequestInfo();
		}
		reqInfo.setGameAuth(gameAuth);
		reqInfo.setProductId(productId);
		reqInfo.setTransactionId(tid);
	}

	/**
	 * Protected so a subclass can swap the input activity opened by showPaymentInputView.
	 */
	protected Class<? extends Activity> getPayInputActClass() {
		return PPPaymentInputActivity.class;
	}

	/**
	 * Loads the AliPay input activity by name. Any Throwable, including a missing class, ends the
	 * activity with RESULT_CANCELED.
	 */
	private void startAliPayService() {
		try {
			initPaymentReqInfo();
			Class<?> aliPayClass = Class
					.forName("com.brareno.ui.activity.PPPaymentAlipayInputActivity");
			Intent p = new Intent(getApplicationContext(), aliPayClass);
			p.putExtra("PRODUCT_TYPE", productType);
			p.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) reqInfo);
			startActivityForResult(p, 1124001);
		} catch (Throwable e) {
			Log.e("pplus",
					"Failed to load AliPay payment classes: do you include alipay jar to the project classpath?",
					e);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Same flow as startAliPayService, except that a positive recipient member ID is also copied
	 * into the request.
	 */
	private void startTenPayService() {
		try {
			initPaymentReqInfo();
			if (toMemberId > 0) {
				reqInfo.setToMemeberId(toMemberId);
			}

			Class<?> tenPayClass = Class
					.forName("com.brareno.ui.activity.PPPaymentTenpayInputActivity");
			Intent p = new Intent(getApplicationContext(), tenPayClass);
			p.putExtra("PRODUCT_TYPE", productType);
			p.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) reqInfo);
			startActivityForResult(p, 1124001);
		} catch (Throwable e) {
			Log.e("pplus",
					"Failed to load TenPay payment classes: do you include tenpay jar to the project classpath?",
					e);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Same by-name launch and failure handling as startAliPayService, without the recipient ID.
	 */
	private void startYeePayService() {
		try {
			initPaymentReqInfo();
			Class<?> yeePayClass = Class
					.forName("com.brareno.ui.activity.PPPaymentYeepayInputActivity");
			Intent p = new Intent(getApplicationContext(), yeePayClass);
			p.putExtra("PRODUCT_TYPE", productType);
			p.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) reqInfo);
			startActivityForResult(p, 1124001);
		} catch (Throwable e) {
			Log.e("pplus",
					"Failed to load YeePay payment classes: do you include yeepay jar to the project classpath?",
					e);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Asks the server whether stored payment info exists for this product. The flag is true only
	 * for APP products, and FirstPaymentCheckCallback drives what follows.
	 */
	private void checkFirstPaymentPayGate() {
		PPCore.getInstance().checkFirstPayment(
				new FirstPaymentCheckCallback(),
				productId,
				productType == ProductType.APP ? true : false);
	}

	/**
	 * Fingerprint variant, sent with the product's pay type and this activity's transaction ID.
	 * productType must be non-null here because its field is read directly.
	 */
	private void checkFirstPaymentCybersource() {
		PPCore.getInstance().checkFirstPaymentWithFingerprint(
				new FirstPaymentCheckCallback(), productId,
				productType.productPayType, tid);
	}

	/**
	 * Opens the merge screen under request code 1123927, which onActivityResult handles.
	 */
	private void showAnonymousMerge() {
		UIHelper.openAnonymousMerge(this,
				1123927, null, PPCore.getInstance()
						.getLoginMember().getNickname());
	}

	/**
	 * onPrepare shows the account-check spinner, and both outcomes remove it. On success the
	 * server result replaces reqInfo, and checks run in this order: anonymous member, member
	 * quota, app quota, then the result string. "EXIST" asks for the password to pay with the
	 * stored info. "INVALID" warns before replacing the old info. Null or any other string opens
	 * the input screen.
	 */
	class FirstPaymentCheckCallback extends
			ApiCallbackAdapter<PaymentRequestInfo> {

		@Override
		public void onSuccess(PaymentRequestInfo result) {
			removeDialog(DIAG_LOADING_CHECK_ACCOUNT);
			reqInfo = result;
			if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
				showAnonymousMerge();
			} else if (result.getQuotaMember() == YN.Y) {
				showErrorDialog(R.string.pplus_payment_money_over2);
			} else if (result.getQuotaApp() == YN.Y) {
				showErrorDialog(R.string.pplus_payment_money_over3);
			} else {
				if (result.getResult() == null) {
					showPaymentInputView();
				} else if (result.getResult().equals("EXIST")) {
					showDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
				} else if (result.getResult().equals("INVALID")) {
					showDialog(DIAG_PREV_PAYINFO_DELETE_WARN);
				} else {
					showPaymentInputView();
				}
			}
		}

		@Override
		public void onError(Throwable e) {
			removeDialog(DIAG_LOADING_CHECK_ACCOUNT);
			showErrorDialog(-1);
		}

		@Override
		public void onPrepare() {
			showDialog(DIAG_LOADING_CHECK_ACCOUNT);
		}

	}

	/**
	 * Reached from the first launch, the "register other card" button, retry, the replace-warning
	 * confirm and result 1123898. Each path reuses the same reqInfo, adding the recipient only
	 * when it is positive.
	 */
	private void showPaymentInputView() {
		Intent p = new Intent(this, getPayInputActClass());
		initPaymentReqInfo();
		if (toMemberId > 0) {
			reqInfo.setToMemeberId(toMemberId);
		}
		p.putExtra("PRODUCT_TYPE", productType);
		p.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) reqInfo);
		startActivityForResult(p, 1124001);
	}

	/**
	 * By-name launch like the China providers, but only ClassNotFoundException is caught, so other
	 * failures propagate.
	 */
	private void showMopPaymentInputView() {
		try {
			Class<?> mopInputActClass = Class
					.forName("com.brareno.ui.activity.PPPaymentMopInputActivity");
			initPaymentReqInfo();
			Intent p = new Intent(getApplicationContext(), mopInputActClass);
			p.putExtra("PRODUCT_TYPE", productType);
			p.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) reqInfo);
			startActivityForResult(p, 1124001);
		} catch (ClassNotFoundException e) {
			Log.e("pplus",
					"Failed to load MOP payment classes: do you include mop jar to the project classpath?");
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Called once per ID until removeDialog is used. Later showDialog calls reuse the cached
	 * instance after onPrepareDialog. Unknown IDs return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog diag;
		switch (id) {
		case DIAG_LOADING:
			diag = UIHelper.getLoadingDiag(this,
					R.string.pplus_processing_payment);
			break;
		case DIAG_LOADING_PAYMENT:
			diag = UIHelper.getLoadingDiag(this,
					R.string.pplus_payment_processing);
			break;
		// Password prompt for paying with stored info. OK sends the password to processIdPayment,
		// and cancel ends the purchase. The link shows the policy text, the extra button switches
		// to entering a new card, and the find-password ID opens the reset-mail dialog.
		case DIAG_ID_PAYMENT_INPUT_PASSWD:
			PasswordInputDiag idPayInputDiag = PasswordDiagFactory
					.createPasswdInputDiag(this, DIAG_ID_PAYMENT_FIND_PASSWD,
							PPCore.getInstance().getLoginMember().getEmail(),
							true, new PasswordDiagFactory.OnPasswordCheckListener() {
								@Override
								public void onCheck(String pass) {
									processIdPayment(pass);
								}
							},
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dismissDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
									cancelPayment();
								}
							}

					);
			idPayInputDiag.setOptionalLink(R.string.pplus_not_removed_policy,
					new View.OnClickListener() {
						public void onClick(View v) {
							UIHelper.showEula(PPPaymentActivity.this,
									new EulaLinkItem(R.string.pplus_not_removed_policy,
											R.string.pplus_gameid));
						}
					});
			idPayInputDiag.setOptionalButton(
					getString(R.string.pplus_register_other_card),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPaymentInputView();
						}
					});

			idPayInputDiag.setTitle(R.string.pplus_registered_payment_information);
			idPayInputDiag.getOkButton().setText(R.string.pplus_strict_purchase);

			diag = idPayInputDiag;
			break;
		case DIAG_ID_PAYMENT_FIND_PASSWD:
			// Given the IDs to go back to, to show while sending and to show if sending fails.
			diag = PasswordDiagFactory.createSendPasswdMailDiag(this,
					DIAG_ID_PAYMENT_INPUT_PASSWD, DIAG_LOADING,
					DIAG_ID_PAYMENT_SEND_PASSWD_FAIL);
			break;
		case DIAG_ID_PAYMENT_SEND_PASSWD_FAIL:
			diag = UIHelper.makeConfirmDiag(this,
					getString(R.string.pplus_connect_network_fail));
			break;
		// Its text is set on each show by prepareErrorDiagMessage. Closing it always ends the
		// activity with RESULT_CANCELED.
		case DIAG_ERROR:
			diag = UIHelper.makeConfirmDiag(this,
					getString(R.string.pplus_payment_fail), false,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					}, R.string.pplus_close);
			break;
		case DIAG_ID_PAYMENT_FAIL:
			diag = makeIdPaymentErrorDiag();
			break;
		case DIAG_ID_PAYMENT_SUCCESS:
			// Dismissing finishes without setting a result here, because processIdPayment sets
			// RESULT_OK or 1123901 before showing this dialog.
			diag = UIHelper.makeConfirmDiag(this,
					getString(R.string.pplus_payment_complete));
			diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				};
			});
			break;
		case DIAG_ID_PAYMENT_WRONG_PASSWORD:
			diag = UIHelper.makeConfirmDiag(this,
					getString(R.string.pplus_check_new_password_1));
			break;
		case DIAG_PREV_PAYINFO_DELETE_WARN:
			// The positive button opens the input screen, and any other button cancels. Cancelling
			// removes the cached dialog and ends the purchase.
			diag = UIHelper.makeConfirmDiag(this,
					getString(R.string.pplus_delete_prev_account_notice),
					true, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								showPaymentInputView();
								dialog.dismiss();
								break;
							default:
								dialog.cancel();
								break;
							}
						}
					}, R.string.pplus_close);
			diag.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d("pplus_temp", "finish?");
					removeDialog(DIAG_PREV_PAYINFO_DELETE_WARN);
					cancelPayment();
				}
			});
			break;
		case DIAG_LOADING_CHECK_ACCOUNT:
			diag = UIHelper.getLoadingDiag(this,
					R.string.pplus_verifying_account);
			break;
		default:
			diag = null;
		}
		return diag;
	}

	/**
	 * Builds the failure dialog for a stored-info payment. The message is the stored exception's
	 * text, or the generic failure string when there is none. For an ApiFailException with
	 * API_ERR_MOBILE_SERVER, the close button is hidden and the remaining button cancels. For
	 * other API codes, retry reopens the input screen and close cancels. onCreateDialog caches the
	 * dialog, so this setup reflects the exception present when it was first built.
	 */
	private Dialog makeIdPaymentErrorDiag() {
		final Dialog idPayFailDiag = new Dialog(this,
				com.nwi.london2012p.R.plurals.pp_exclusivegames);

		idPayFailDiag.setContentView(com.nwi.london2012p.R.layout.pp_diag);

		((TextView) idPayFailDiag.findViewById(com.nwi.london2012p.R.style.pp_text_red))// title
				.setText(R.string.pplus_error);
		LinearLayout messageLayout = ((LinearLayout) idPayFailDiag
				.findViewById(com.nwi.london2012p.R.style.pp_text_red_small));
		TextView messageView = new TextView(idPayFailDiag.getContext());
		messageLayout.addView(messageView);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 12 dp side margins, converted to pixels for the current screen density.
		int margin = Utility.convertDpToPx(12, getResources());
		layoutParams.setMargins(margin, 0, margin, 0);
		layoutParams.gravity = Gravity.CENTER;

		messageView.setLayoutParams(layoutParams);

		LinearLayout buttonLayout = (LinearLayout) idPayFailDiag
				.findViewById(com.nwi.london2012p.R.style.pp_text_grey);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.LEFT);

		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		inflater.inflate(com.nwi.london2012p.R.layout.pp_diag_payment_btn, buttonLayout);

		final Button retryButton = (Button) idPayFailDiag
				.findViewById(R.id.btnpayaddgamepoint_pp);
		final Button closeButton = (Button) idPayFailDiag
				.findViewById(R.id.btncancelgamepoint_pp);

		final View.OnClickListener retryClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View buttonView) {
				dismissDialog(DIAG_ID_PAYMENT_FAIL);
				showPaymentInputView();
			}
		};

		final View.OnClickListener cancelClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View buttonView) {
				idPayFailDiag.cancel();
			}
		};

		if (idPaymentFailException != null) {
			messageView.setText(idPaymentFailException.getMessage());
		} else {
			messageView.setText(getString(R.string.pplus_payment_fail));
		}
		if (idPaymentFailException != null
				&& idPaymentFailException instanceof ApiFailException) {
			final ApiFailException ex = (ApiFailException) idPaymentFailException;
			if (ex.resultCode == ErrorCode.API_ERR_MOBILE_SERVER) {
				closeButton.setVisibility(View.GONE);
				retryButton.setOnClickListener(cancelClickListener);
			} else {
				retryButton.setOnClickListener(retryClickListener);
				closeButton.setOnClickListener(cancelClickListener);
			}
		}
		// Cancelling by back or by the cancel button ends the purchase with RESULT_CANCELED.
		idPayFailDiag.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismissDialog(DIAG_ID_PAYMENT_FAIL);
				cancelPayment();
			}
		});

		return idPayFailDiag;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog diag) {
		switch (id) {
		case DIAG_ID_PAYMENT_INPUT_PASSWD:
			PasswordInputDiag idPayInputDiag = (PasswordInputDiag) diag;
			ProductBase product = reqInfo.getProduct();
			idPayInputDiag.setTopText(product.getProductName() + "\n"
					+ product.getPriceVat() + " " + product.getCurrency());
			break;
		case DIAG_ERROR:
			prepareErrorDiagMessage(diag);
			break;
		}
	}

	/**
	 * money_over2 is formatted with the member's email and money_over3 with the app name from
	 * reqInfo; any other resource is shown as it is. Example: onError passes -1, the first branch
	 * changes it to pplus_payment_fail, and the final branch sets that text.
	 */
	private void prepareErrorDiagMessage(Dialog dialog) {
		if (errorMsgResId < 0) {
			errorMsgResId = R.string.pplus_payment_fail;
		}

		if (errorMsgResId == R.string.pplus_payment_money_over2) {
			TextView textV = (TextView) dialog.findViewById(DIAG_LOADING);
			textV.setText(getString(errorMsgResId, PPCore.getInstance()
					.getLoginMember().getEmail()));
		} else if (errorMsgResId == R.string.pplus_payment_money_over3) {
			TextView textV = (TextView) dialog.findViewById(DIAG_LOADING);
			textV.setText(getString(errorMsgResId, reqInfo.getAppName()));
		} else {
			((TextView) dialog.findViewById(DIAG_LOADING))
					.setText(errorMsgResId);
		}
	}

	/**
	 * Sends the stored-info payment with the entered password, product, transaction ID, game auth
	 * and recipient. onPrepare shows the payment spinner and sets isProcessingPayment, and both
	 * outcomes clear it. On success the bought product goes to the caller in the "data" extra with
	 * RESULT_OK. The success dialog then finishes the activity when dismissed.
	 */
	protected void processIdPayment(String pass) {
		PPCore.getInstance().processIdPayment(
				new ApiCallbackAdapter<ProductBase>() {

					@Override
					public void onSuccess(ProductBase t) {
						dismissDialog(DIAG_LOADING_PAYMENT);
						dismissDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
						isProcessingPayment.set(false);
						setResult(Activity.RESULT_OK,
								new Intent().putExtra("data", t));
						showDialog(DIAG_ID_PAYMENT_SUCCESS);
					}

					@Override
					public void onError(Throwable e) {
						dismissDialog(DIAG_LOADING_PAYMENT);
						isProcessingPayment.set(false);
						idPaymentFailException = e;
						// Most API codes close the password prompt and show an error dialog.
						// API_ERR_AUTH_MEMBER leaves the prompt open behind the wrong-password
						// notice so the user can try again. API_ERR_MOBILE_GAMEAUTH sets result
						// 1123901 and closes through the success dialog.
						if (e instanceof ApiFailException) {
							ApiFailException ex = (ApiFailException) e;
							switch (ex.resultCode) {
							case API_ERR_MOBILE_GAMEAUTH:
								dismissDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
								setResult(1123901);
								showDialog(DIAG_ID_PAYMENT_SUCCESS);
								break;
							case API_ERR_ALREADY_HAVE_PRODUCT:
								dismissDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
								showErrorDialog(R.string.pplus_payment_money_over4);
								break;
							case API_ERR_NOT_EXIST_MEMBER_PAY_INFO:
								dismissDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
								showErrorDialog(R.string.pplus_payment_fail);
								break;
							case API_ERR_AUTH_MEMBER:
								showDialog(DIAG_ID_PAYMENT_WRONG_PASSWORD);
								break;
							case API_ERR_NOT_EXIST_PRODUCT:
								dismissDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
								showErrorDialog(R.string.pplus_payment_fail);
								break;
							case API_ERR_EXCEED_PAY_AMOUNT_MEMBER:
								dismissDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
								showErrorDialog(R.string.pplus_payment_money_over2);
								break;
							case API_ERR_EXCEED_PAY_AMOUNT_APP:
								dismissDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
								showErrorDialog(R.string.pplus_payment_money_over3);
								break;
							case API_ERR_EXCEED_PAY_AMOUNT_PG:
								dismissDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
								showErrorDialog(R.string.pplus_payment_money_over);
								break;
							default:
								// 결제 실패
								showErrorDialog(2130968912);
								break;
							}
						} else {
							showErrorDialog(2130968912);
						}
					}

					@Override
					public void onPrepare() {
						showDialog(DIAG_LOADING_PAYMENT);
						isProcessingPayment.set(true);
					}
				}, productType.productPayType, productId, pass, tid,
				gameAuth, toMemberId);
	}

	/**
	 * Cancellation exit: the caller receives RESULT_CANCELED with no data.
	 */
	protected void cancelPayment() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * The field must be set before showDialog, because onPrepareDialog reads it while the dialog
	 * is being shown.
	 */
	private void showErrorDialog(int msgResId) {
		this.errorMsgResId = msgResId;
		showDialog(DIAG_ERROR);
	}

	/**
	 * Tells the delegate that the payment UI has gone, on every destroy of this activity.
	 */
	@Override
	protected void onDestroy() {
		PPImpl.getInstance()
				.getDelegate()
				.onBrareNoDisappear(
						PPDelegate.UIType.PAYMENT);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (!isProcessingPayment.get()) {
			removeDialog(DIAG_LOADING);
			removeDialog(DIAG_ID_PAYMENT_INPUT_PASSWD);
			cancelPayment();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(isPayRequestInfoNullKey, reqInfo == null);
		if (reqInfo != null) {
			outState.putParcelable(payRequestInfoKey, reqInfo);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		boolean isNull = savedInstanceState.getBoolean(isPayRequestInfoNullKey);
		if (!isNull) {
			reqInfo = savedInstanceState.getParcelable(payRequestInfoKey);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
}
