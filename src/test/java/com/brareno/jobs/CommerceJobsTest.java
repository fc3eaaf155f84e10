/*
 * Drives commerce flows end to end from two sides: start builds a bare Activity as the Unity host
 * with a PPFacade on it, and tests also call PPImpl directly as a Java game would. Helpers
 * register a member, buy Gold, list accounts and open payment screens from the intents the flow
 * started. Unity answers are read back as JSON by callback name, and Java answers through
 * TestSupport.Result. Because Unity messages and started intents pile up, helpers clear them
 * before the step whose output they read.
 */
package com.brareno.jobs;

import static com.brareno.TestSupport.answer;
import static com.brareno.TestSupport.confirm;
import static com.brareno.TestSupport.receipt;
import static com.brareno.TestSupport.resultCode;
import static com.brareno.TestSupport.shownMessage;
import static com.brareno.TestSupport.unityPayload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.brareno.TestSupport;
import com.brareno.TestSupport.Result;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.model.GoogleIAPRequest;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.PurchaseResultLog;
import com.brareno.core.model.VaAccount;
import com.brareno.core.model.VaChargeHistory;
import com.brareno.core.model.VaProduct;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPPaymentActivity;
import com.brareno.ui.activity.PPPaymentInputActivity;
import com.brareno.ui.dialog.PasswordInputDiag;
import com.brareno.ui.dialog.login.MemberMergeController;
import com.brareno.ui.internal.UIHelper;
import com.brareno.unity3d.PPFacade;
import com.brareno.unity3d.activity.PPFacadePaymentActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nwi.london2012p.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import standin.Billing;

/**
 * Buying and game currency from their starts (PPFacade as a Unity game calls it, PPImpl as a Java
 * game does, the payment screens as a person uses them) to their answers, against the platform
 * stand-in. Billing stays unpaid unless a test sets it paid through standin.Billing.
 */
@RunWith(RobolectricTestRunner.class)
public class CommerceJobsTest {
	/**
	 * App products, passed to getProduct, openPurchaseProduct and the item purchase and consume
	 * calls.
	 */
	private static final int NITRO = 2001, SHIELD = 2002, RED_RACER = 2003, SEASON_PASS = 2005;
	/**
	 * Game-currency products; GOLD_1000 is sold in Google Play under the id racer.gold.1000.
	 */
	private static final int GOLD_1000 = 3001, GOLD_5000 = 3002, GEMS_10 = 3003;

	/**
	 * JUnit applies this rule around each test; its value, from standIn.get(), is what
	 * Billing.setPaid takes.
	 */
	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	private Activity unity;
	private PPFacade facade;
	private PP pp;

	@Before
	public void start() {
		// Robolectric's setup() brings this Activity to resumed, so the facade can start screens
		// from it and the tests can read them off its shadow.
		unity = Robolectric.buildActivity(Activity.class).setup().get();
		facade = TestSupport.unityGame(unity, 101);
		// Logins made through the facade are visible here, which tests rely on when they await
		// pp::isLogin after facade.autoLogin.
		pp = PPImpl.getInstance();
	}

	/** Registers ann and forgets the messages her login sent. */
	private void member() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		UnityPlayer.MESSAGES.clear();
	}

	/** The result_code of a Unity error payload. */
	private static String code(String method) {
		return resultCode(unityPayload(method).getAsJsonObject());
	}

	/** Billing set paid (tests only), then packs of 1,000 Gold bought in Google Play and registered. */
	private String paidGold(int packs) throws Throwable {
		// Billing goes paid first: the receipt test shows a receipt registered while unpaid is
		// refused with API_ERR_REQ_WRONG.
		Billing.setPaid(standIn.get());
		Result<GoogleIAPRequest> request = new Result<>();
		// The returned transaction id goes into the receipt, tying the registration to this
		// request.
		String tid = pp.getGoogleIAPRequestInfoForGameCurrencyProduct(GOLD_1000, packs, request);
		// Reading the request's result before registering keeps the two steps in order.
		request.get();
		pp.registerProductOfGooglePlayMarket(receipt(tid, "racer.gold.1000"), "sig");
		return tid;
	}

	private List<VaAccount> accounts() throws Throwable {
		Result<List<VaAccount>> r = new Result<>();
		assertTrue(pp.listAccounts(r));
		return r.get();
	}

	/** The screen last started for a result, built and set up as Android would. */
	private static <T extends Activity> T opened(Class<T> type) {
		// The intent comes from the application's record, so a screen started by any Activity is
		// seen; the class check stops the test at once if the flow opened another screen.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The screens started before it are done with: what this one starts is the next to come.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Building from that same intent hands the screen every extra the flow put in it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** PPPaymentActivity once its first-payment check has answered. */
	private PPPaymentActivity checkedPayment(Activity game, boolean app) {
		// Both calls return false without a login, as the refusal test shows, so callers log in
		// first.
		assertTrue(app ? pp.openPurchaseProduct(game, SEASON_PASS, null, 7)
				: pp.openPurchaseGameCurrencyProduct(game, GOLD_5000, 7));
		PPPaymentActivity payment = opened(PPPaymentActivity.class);
		// The first-payment check answers after the screen opens, so the wait ends on either
		// outcome: another screen started for a result, such as the gateway or merge screen, or a
		// message dialog.
		TestSupport.await(() -> shadowOf(payment).peekNextStartedActivityForResult() != null || confirmShown());
		return payment;
	}

	/** A message dialog (UIHelper.makeConfirmDiag) is on screen. */
	private static boolean confirmShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog or one without the message view does not count, so it cannot end a
		// wait early.
		return d != null && d.isShowing() && d.findViewById(UIHelper.CONFIRM_DIAG_MSG_ID) != null;
	}

	// Catalogue

	@Test
	public void aUnityGameBrowsesTheCatalogueWithoutLoggingIn() {
		// None of these calls needs a login; each answers through its did callback.
		facade.listProducts();
		facade.getProduct(NITRO);
		facade.listGameCurrencyProductsByCategory("gold");
		facade.getGameCurrencyProduct(GEMS_10);

		// Five app products in all and two game-currency products in the gold category; Nitro
		// carries three uses at a price of 100.
		assertEquals(5, unityPayload("didListProducts").getAsJsonObject().getAsJsonArray("products").size());
		JsonObject nitro = unityPayload("didGetProduct").getAsJsonObject().getAsJsonObject("product");
		assertEquals("Nitro boost", nitro.get("product_name").getAsString());
		assertEquals(3, nitro.get("use_count").getAsInt());
		assertEquals("100", nitro.get("price_vat").getAsString());
		assertEquals(2, unityPayload("didListGameCurrencyProductsByCategory").getAsJsonObject().getAsJsonArray("products").size());
		JsonObject gems = unityPayload("didGetGameCurrencyProduct").getAsJsonObject().getAsJsonObject("product");
		assertEquals(1, gems.get("payAppCashId").getAsInt());
		assertEquals("10", gems.get("cash").getAsString());

		// An unknown id answers through failedToGetProduct with API_ERR_NOT_EXIST_PRODUCT instead
		// of didGetProduct.
		facade.getProduct(9999);
		assertEquals("API_ERR_NOT_EXIST_PRODUCT", code("failedToGetProduct"));
	}

	// Purchases through the payment screens

	/** Drives the input screen's bridge as the stand-in's decline page does, and hands its result back. */
	private static void declinedByTheGateway(PPPaymentActivity payment) throws Exception {
		PPPaymentInputActivity input = opened(PPPaymentInputActivity.class);
		WebView page = input.findViewById(R.id.wvMain);
		// Robolectric's WebView shadow records interfaces added with addJavascriptInterface, so
		// the test can fetch the one named brareno and call it as the page would.
		Object bridge = shadowOf(page).getJavascriptInterface("brareno");
		Method setData = bridge.getClass().getMethod("setData", boolean.class, String.class);
		// setAccessible lets the reflective call through even when the bridge's class is not
		// public.
		setData.setAccessible(true);
		setData.invoke(bridge, true, "code=ERR&result_code=API_ERR_MOBILE_SERVER");
		assertTrue(input.isFinishing());
		answer(payment, input);
	}

	@Test
	public void aUnityPurchaseCarriesItsGameAuthToTheGatewayAndReportsTheDecline() throws Throwable {
		member();
		// The game auth string is checked at each hop: the bridge's intent to the payment screen,
		// then the PaymentRequestInfo that screen sends on.
		facade.openPurchaseProduct(SEASON_PASS, "{\"order\":\"o-1\"}");
		// The facade starts PPFacadePaymentActivity from the Unity Activity; building it from that
		// intent lets it open the payment screen in turn.
		Activity bridge = Robolectric.buildActivity(PPFacadePaymentActivity.class, shadowOf(unity).getNextStartedActivity())
				.setup().get();
		// Peeking leaves the intent in place for opened() to take next.
		Intent open = shadowOf(bridge).peekNextStartedActivityForResult().intent;
		assertEquals("{\"order\":\"o-1\"}", open.getStringExtra("GAMEAUTH"));

		PPPaymentActivity payment = opened(PPPaymentActivity.class);
		// The payment screen opens the gateway only after its check answers, hence the wait.
		TestSupport.await(() -> shadowOf(payment).peekNextStartedActivityForResult() != null);
		PaymentRequestInfo info = shadowOf(payment).peekNextStartedActivityForResult().intent
				.getParcelableExtra("PAYMENT_REQUEST_INFO");
		assertEquals("{\"order\":\"o-1\"}", info.getGameAuth());
		assertEquals("3300", info.getPaymentRequestFingerprint().get("amount"));
		declinedByTheGateway(payment);
		assertTrue(payment.isFinishing());
		answer(bridge, payment);

		JsonObject error = unityPayload("failedToOpenPurchaseProduct").getAsJsonObject().getAsJsonObject("error");
		// Unity gets result_code 38381 and result_msg RESULT_CANCELED, not the gateway's
		// API_ERR_MOBILE_SERVER.
		assertEquals("38381", error.getAsJsonObject("UserInfo").get("result_code").getAsString());
		assertEquals("RESULT_CANCELED", error.getAsJsonObject("UserInfo").get("result_msg").getAsString());
		assertTrue(bridge.isFinishing());
	}

	@Test
	public void aGuestIsSentToMergeAndLeavingItCancels() {
		// Auto login with no member registered leaves a guest, whom the payment screen sends to
		// merge instead of to the gateway.
		pp.autoLogin();
		TestSupport.await(pp::isLogin);
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		PPPaymentActivity payment = checkedPayment(game, false);

		Intent merge = shadowOf(payment).getNextStartedActivityForResult().intent;
		assertEquals(MemberMergeController.class.getName(), merge.getComponent().getClassName());
		// Cancelling the merge screen is expected to cancel and finish the payment screen as well.
		shadowOf(payment).receiveResult(merge, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		assertTrue(payment.isFinishing());
	}

	@Test
	public void overTheMonthlyLimitTheScreenNamesTheAccountAndCancels() throws Throwable {
		member();
		// 455 packs at 1,100 come to 500,500, just over the limit; 454 packs, at 499,400, would
		// stay under.
		paidGold(455); // 455 x 1,100 KRW: past the member's 500,000 a month
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The next purchase, here of SEASON_PASS, is then refused at the check with a message
		// naming the account's email.
		PPPaymentActivity payment = checkedPayment(game, true);

		assertEquals("The account ann@example.com has reached its spending limit.", shownMessage());
		confirm();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		assertTrue(payment.isFinishing());
	}

	@Test
	public void theStoredCardPasswordIsCheckedAndThePlatformHasNoStoredCard() throws Throwable {
		member();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		PPPaymentActivity payment = checkedPayment(game, true);
		// The stand-in never stores a card (billing), so its check answers no stored card and the
		// password dialog is opened here as an answer "EXIST" would open it.
		payment.showDialog(890);
		PasswordInputDiag password = (PasswordInputDiag) ShadowDialog.getLatestDialog();

		EditText field = password.findViewById(R.style.pp_text_lb_event);
		// The five-character '12345' is refused in the dialog itself, with the general error toast
		// and the dialog left open.
		field.setText("12345");
		password.getOkButton().performClick();
		assertEquals(payment.getString(R.string.pp_error_normal), ShadowToast.getTextOfLatestToast());
		assertTrue(password.isShowing());

		// 'secret1' gets past that check and closes the dialog, and the payment then fails.
		field.setText("secret1");
		password.getOkButton().performClick();
		TestSupport.await(CommerceJobsTest::confirmShown);
		assertFalse(password.isShowing());
		assertEquals("The payment failed.", shownMessage());
		confirm();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		assertTrue(payment.isFinishing());
	}

	// Store receipts

	@Test
	public void aUnityGameRegistersStoreReceiptsWhichCountOnlyOncePaid() {
		// Logs in through the facade, then waits on the Java side, which shares the login.
		facade.autoLogin();
		TestSupport.await(pp::isLogin);
		// 2 packs of GOLD_1000; once paid, the Gold account shows 2000, 1,000 per pack.
		String tid = facade.getGoogleIAPRequestInfoForGameCurrencyProduct(GOLD_1000, 2);
		JsonObject request = unityPayload("didGetGoogleIAPRequestInfoForGameCurrencyProduct").getAsJsonObject().getAsJsonObject("result");
		assertEquals("racer.gold.1000", request.get("inappId").getAsString());
		assertEquals(tid, request.get("transactionId").getAsString());

		// The facade also returns its answer as a JSON string: an error object with UserInfo while
		// unpaid, a result object once paid.
		JsonObject unpaid = JsonParser.parseString(facade.registerProductOfGooglePlayMarket(receipt(tid, "racer.gold.1000"), "sig"))
				.getAsJsonObject().getAsJsonObject("error").getAsJsonObject("UserInfo");
		assertEquals("API_ERR_REQ_WRONG", unpaid.get("result_code").getAsString());
		assertEquals("UNPAID", unpaid.getAsJsonObject("error_params").get("receipt").getAsString());
		// T-store registration is refused the same way until billing is paid, then answers with
		// the season pass product.
		facade.registerProductOfTstore("racer.seasonpass", "guid", "pay-1", "t-tstore");
		assertEquals("API_ERR_REQ_WRONG", code("failedToRegisterProductOfTstore"));

		// Only billing changes between attempts; the same receipt and tid are then accepted.
		Billing.setPaid(standIn.get());
		JsonObject paid = JsonParser.parseString(facade.registerProductOfGooglePlayMarket(receipt(tid, "racer.gold.1000"), "sig"))
				.getAsJsonObject().getAsJsonObject("result");
		assertEquals(tid, paid.get("transactionId").getAsString());
		assertEquals("PAID", paid.get("payStatus").getAsString());
		facade.registerProductOfTstore("racer.seasonpass", "guid", "pay-1", "t-tstore");
		assertEquals(SEASON_PASS, unityPayload("didRegisterProductOfTstore").getAsJsonObject().getAsJsonObject("product")
				.get("product_id").getAsInt());
		facade.listAccounts();
		JsonObject gold = unityPayload("didListAccounts").getAsJsonObject().getAsJsonArray("accounts").get(0).getAsJsonObject();
		assertEquals("2000", gold.get("amt_cash").getAsString());
	}

	// Undelivered payments

	@Test
	public void aUnityGameFindsAnUndeliveredPaymentAndCompletesIt() throws Throwable {
		member();
		// One pack paid and registered but not yet completed is expected to be listed as
		// incomplete with status PAID.
		String tid = paidGold(1);

		facade.listIncompleteTransactions();
		JsonObject open = unityPayload("didListIncompleteTransactions").getAsJsonObject().getAsJsonArray("transactions").get(0)
				.getAsJsonObject();
		assertEquals(tid, open.get("pay_id").getAsString());
		assertEquals("GOOGLE", open.get("pg_code").getAsString());
		assertEquals("PAID", open.get("pay_status").getAsString());

		// Completing it sets COMPLETED, so it drops out of the incomplete list yet stays in the
		// full one.
		facade.completeTransaction(tid, "sig");
		assertTrue(unityPayload("didCompleteTransaction").getAsJsonObject().get("result").getAsBoolean());
		facade.getTransaction(tid);
		assertEquals("COMPLETED", unityPayload("didGetTransaction").getAsJsonObject().getAsJsonObject("transactions")
				.get("pay_status").getAsString());
		// Clearing the messages keeps the lookup from finding the earlier list of one.
		UnityPlayer.MESSAGES.clear();
		facade.listIncompleteTransactions();
		assertEquals(0, unityPayload("didListIncompleteTransactions").getAsJsonObject().getAsJsonArray("transactions").size());
		facade.listTransactions();
		assertEquals(1, unityPayload("didListTransactions").getAsJsonObject().getAsJsonArray("transactions").size());
	}

	// Game currency

	@Test
	public void aJavaGameBuysGemsWithGoldSpendsThemAndReadsTheHistory() throws Throwable {
		member();
		paidGold(1);
		Result<VaProduct> gems = new Result<>();
		// GEMS_10 costs 500 Gold: the 1,000 from one pack drops to 500 and the Gems account gets
		// 10, matching the history's -500 and 10.
		pp.purchaseGameCurrencyProduct(gems, GEMS_10, 0);
		assertEquals(GEMS_10, gems.get().getProductId());

		List<VaAccount> accounts = accounts();
		assertEquals("500", accounts.get(0).getAmtTotal());
		VaAccount gemAccount = accounts.get(1);
		assertEquals("10", gemAccount.getAmtCash());
		Result<VaAccount> deducted = new Result<>();
		// Deducting 4 of the 10 Gems leaves 6.
		assertTrue(pp.deductAccount(gemAccount.getAccountId(), 4, 0, 0, "pit stop", deducted));
		assertEquals("6", deducted.get().getAmtCash());

		Result<PagingList<VaChargeHistory>> history = new Result<>();
		assertTrue(pp.listGameCurrencyProductTransactions(GEMS_10, new PagingParam(0, 10), history));
		List<VaChargeHistory> lines = history.get().getList();
		assertEquals(2, lines.size()); // the Gold spent and the Gems credited
		assertEquals("10", lines.get(0).getCash());
		assertEquals("-500", lines.get(1).getCash());
	}

	// Items bought with game currency

	@Test
	public void aJavaGameBuysItemsWithGoldFindsThemInTheInventoryAndUsesThem() throws Throwable {
		member();
		paidGold(1);
		long gold = accounts().get(0).getAccountId();

		Result<List<PurchaseResultLog>> nitro = new Result<>();
		// Two Nitro at three uses each give a remain count of 6.
		pp.purchaseProductsSingleId(gold, NITRO, 2, "{\"order\":\"o-2\"}", nitro);
		assertEquals(6, nitro.get().get(0).getRemainCount());
		Result<List<PurchaseResultLog>> shield = new Result<>();
		pp.purchaseProductsMultiId(gold, new long[] { SHIELD }, null, shield);
		assertEquals(SHIELD, shield.get().get(0).getProductId());
		// One pack's 1,000 Gold falls to 750, so the two Nitro and one Shield cost 250 together.
		assertEquals("750", accounts().get(0).getAmtTotal());

		Result<Map<String, List<PurchaseResultLog>>> inventory = new Result<>();
		assertTrue(pp.listInventoryItems(inventory));
		assertEquals(2, inventory.get().get("boost").size());
		Result<PurchaseResultLog> used = new Result<>();
		// Using 4 of the 6 Nitro uses leaves 2.
		assertTrue(pp.consumeProduct(NITRO, 4, used));
		assertEquals(2, used.get().getRemainCount());
	}

	// the checks

	@Test
	public void withoutALoginPurchasesAndAccountsAreRefused() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Without a login the Java calls refuse at once by returning false.
		assertFalse(pp.openPurchaseProduct(game, SEASON_PASS, null, 7));
		assertFalse(pp.openPurchaseGameCurrencyProduct(game, GOLD_5000, 7));

		facade.openPurchaseProduct(SEASON_PASS, "{}");
		facade.listTransactions();
		facade.completeTransaction("t1", "sig");
		facade.listAccounts();
		facade.deductAccount(1, 1, 0, 0, "x");
		// These two Unity purchase calls return an empty string when refused and still report
		// through their failedTo callback.
		assertEquals("", facade.purchaseGameCurrencyProduct(GEMS_10, 0));
		assertEquals("", facade.purchaseProductsSingleId(NITRO, 1, 1, "{}"));
		facade.listInventoryItems();
		facade.consumeProduct(NITRO, 1);
		for (String method : new String[] { "failedToOpenPurchaseProduct", "failedToListTransactions",
				"failedToCompleteTransaction", "failedToListAccounts", "failedToDeductAccount",
				"failedToPurchaseGameCurrencyProduct", "failedToPurchaseProductsSingleId",
				"failedToListInventoryItems", "failedToConsumeProduct" }) {
			assertEquals(method, "API_ERR_AUTH_ACCESS_TOKEN", code(method));
		}
		// Nothing was started from the Unity Activity, so the refused openPurchaseProduct never
		// reached the bridge screen.
		assertNull(shadowOf(unity).getNextStartedActivity());
	}

	@Test
	public void tooLittleGameCurrencyIsRefusedAndReportedToUnity() throws Throwable {
		member();
		// The member has bought nothing, so the Gold account starts at 0, which the last line
		// confirms is unchanged.
		long gold = accounts().get(0).getAccountId();

		Result<VaProduct> gems = new Result<>();
		pp.purchaseGameCurrencyProduct(gems, GEMS_10, 0);
		assertEquals(ErrorCode.API_ERR_REQ_WRONG, ((ApiFailException) gems.error()).resultCode);
		// Even a deduction of 1 is refused from the empty account.
		facade.deductAccount((int) gold, 1, 0, 0, "x");
		assertEquals("API_ERR_REQ_WRONG", code("failedToDeductAccount"));
		// Unity's single purchase passes (quantity, productId, option) as (accountId, productId, amount)
		facade.purchaseProductsSingleId(RED_RACER, (int) gold, 1, "{}");
		assertEquals("API_ERR_REQ_WRONG", code("failedToPurchaseProductsSingleId"));
		facade.consumeProduct(NITRO, 1);
		// Consuming Nitro the member never bought is refused the same way.
		assertEquals("API_ERR_REQ_WRONG", code("failedToConsumeProduct"));
		assertEquals("0", accounts().get(0).getAmtTotal());
	}
}
