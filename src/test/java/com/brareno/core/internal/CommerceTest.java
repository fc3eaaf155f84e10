/*
 * Exercises the purchase side of PPCore against the server held by the standIn rule: buying Gold
 * through a Google Play receipt, spending it on items, consuming items, listing and completing
 * transactions, and refusing all of these without a session. Each test logs in, turns billing to
 * paid with Billing.setPaid where it needs credit, then reads the effect back through gold(), the
 * inventory or the transaction lists. Every callback is a TestSupport.Result; get() yields the
 * delivered value and error() the delivered failure.
 */
package com.brareno.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brareno.TestSupport;
import com.brareno.TestSupport.Result;
import com.brareno.core.ApiCallback;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.Payment;
import com.brareno.core.model.ProductBase;
import com.brareno.core.model.PurchaseResultLog;
import com.brareno.core.model.VaAccount;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import standin.Billing;

@RunWith(RobolectricTestRunner.class)
public class CommerceTest {
	/**
	 * Product ids handed to the core: the Gold pack that buyGold buys, and two items bought with
	 * that Gold.
	 */
	private static final long GOLD_1000 = 3001, NITRO = 2001, RED_RACER = 2003;

	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	/**
	 * Re-created for each test by start(), so no test sees another's login.
	 */
	private PPCore core;

	@Before
	public void start() {
		core = TestSupport.initCore(null);
	}

	/**
	 * autoLogin only starts the login; waiting on isLoggedIn makes sure later calls find a
	 * session.
	 */
	private void login() {
		TestSupport.autoLogin(core);
		TestSupport.await(core::isLoggedIn);
	}

	/** Prepares a Google Play purchase of packs of 1,000 Gold and registers its receipt. */
	private void buyGold(String tid, int packs) throws Throwable {
		// The request info must come back (request.get()) before the receipt with the same tid is
		// registered; the unpaid test expects an ApiFailException to escape this method.
		Result<Object> request = new Result<>();
		core.getGoogleIAPRequestInfo(GOLD_1000, tid, null, ProductBase.ProductType.VCASH, packs, cb(request));
		request.get();
		core.registerProductOfGooglePlayMarket(TestSupport.receipt(tid, "racer.gold.1000"), "sig");
	}

	/**
	 * Lets one Result serve as the callback for any result type; a caller must read only the type
	 * the core actually delivers.
	 */
	@SuppressWarnings("unchecked")
	private static <T> ApiCallback<T> cb(Result<?> r) {
		return (ApiCallback<T>) r;
	}

	/**
	 * listAccounts returns false when it refuses the call; the first listed account is read as the
	 * Gold account.
	 */
	private VaAccount gold() throws Throwable {
		Result<List<VaAccount>> r = new Result<>();
		assertTrue(core.listAccounts(r));
		return r.get().get(0);
	}

	@Test
	public void aReceiptIsRefusedWhileUnpaidAndCreditsOnceWhenPaid() throws Throwable {
		login();
		try {
			buyGold("t1", 2);
			fail("an unpaid receipt was accepted");
		} catch (ApiFailException e) {
			assertEquals(ErrorCode.API_ERR_REQ_WRONG, e.resultCode);
		}
		Result<Object> tstore = new Result<>();
		// The TStore path is refused the same way, but reports the failure through its callback
		// instead of throwing.
		core.registerGameCurrencyProductOfTstore(cb(tstore), "racer.gold.1000", "guid", "pay-1", "t2", 0);
		assertEquals(ErrorCode.API_ERR_REQ_WRONG, ((ApiFailException) tstore.error()).resultCode);
		assertEquals("0", gold().getAmtTotal());

		// Once paid, the same tid "t1" is registered twice: 2 packs × 1000 gives "2000", so the
		// repeat adds nothing.
		Billing.setPaid(standIn.get());
		buyGold("t1", 2);
		buyGold("t1", 2);
		assertEquals("2000", gold().getAmtCash());
	}

	@Test
	public void aPurchaseNeedsTheBalanceAndLowersItAndAddsTheItem() throws Throwable {
		login();
		Billing.setPaid(standIn.get());
		buyGold("t1", 1);
		long account = gold().getAccountId();

		// Two RED_RACER cost more than the 1000 Gold just bought, and the refused purchase leaves
		// the balance at "1000".
		Result<List<PurchaseResultLog>> tooDear = new Result<>();
		core.purchaseProductsSingleId(account, RED_RACER, 2, "t2", null, tooDear);
		assertEquals(ErrorCode.API_ERR_REQ_WRONG, ((ApiFailException) tooDear.error()).resultCode);
		assertEquals("1000", gold().getAmtTotal());

		Result<PurchaseResultLog> bought = new Result<>();
		// This overload takes no quantity and returns a single log; one NITRO purchase gives 3
		// uses and takes 1000 down to 900.
		core.purchaseProductsSingleId(account, NITRO, "t3", "{}", bought);
		assertEquals(3, bought.get().getRemainCount());
		assertEquals("900", gold().getAmtTotal());
		Result<Map<String, List<PurchaseResultLog>>> inventory = new Result<>();
		assertTrue(core.listInventoryItems(inventory));
		assertEquals(NITRO, inventory.get().get("boost").get(0).getProductId());
	}

	@Test
	public void consumingLowersTheRemainingCount() throws Throwable {
		login();
		Billing.setPaid(standIn.get());
		buyGold("t1", 1);
		Result<List<PurchaseResultLog>> bought = new Result<>();
		core.purchaseProductsSingleId(gold().getAccountId(), NITRO, 1, "t2", null, bought);
		bought.get();

		Result<PurchaseResultLog> used = new Result<>();
		// The purchase gave 3 uses (as in the previous test), so consuming 2 leaves 1, and asking
		// for 2 more exceeds it.
		assertTrue(core.consumeProduct(NITRO, 2, used));
		assertEquals(1, used.get().getRemainCount());
		Result<PurchaseResultLog> tooMany = new Result<>();
		core.consumeProduct(NITRO, 2, tooMany);
		assertEquals(ErrorCode.API_ERR_REQ_WRONG, ((ApiFailException) tooMany.error()).resultCode);
	}

	@Test
	public void aCompletedTransactionLeavesTheIncompleteList() throws Throwable {
		login();
		Billing.setPaid(standIn.get());
		buyGold("t1", 1);
		// A registered purchase stays in the incomplete list until completeTransaction, after
		// which its status reads "COMPLETED".
		Result<List<Payment>> before = new Result<>();
		assertTrue(core.listIncompleteTransactions(before));
		assertEquals("t1", before.get().get(0).getPayId());

		Result<Boolean> done = new Result<>();
		assertTrue(core.completeTransaction(done, "t1", "{}"));
		assertTrue(done.get());
		Result<List<Payment>> after = new Result<>();
		core.listIncompleteTransactions(after);
		assertTrue(after.get().isEmpty());
		Result<Payment> payment = new Result<>();
		core.getTransaction(payment, "t1");
		assertEquals("COMPLETED", payment.get().getPayStatus());
	}

	@Test
	public void withoutASessionPurchaseCallsAreRefused() throws Throwable {
		// No login here: each boolean call returns false, while purchaseProductsSingleId reports
		// TokenExpiredException through its callback and registerProductOfGooglePlayMarket throws
		// it.
		Result<Object> never = new Result<>();
		assertFalse(core.listAccounts(cb(never)));
		assertFalse(core.deductAccount(cb(never), 1, 1, 0, 0, "x"));
		assertFalse(core.listGameCurrencyProductTransactions(GOLD_1000, new PagingParam(0), cb(never)));
		assertFalse(core.listInventoryItems(cb(never)));
		assertFalse(core.consumeProduct(NITRO, 1, cb(never)));
		assertFalse(core.listTransactions(cb(never)));
		assertFalse(core.listIncompleteTransactions(cb(never)));
		assertFalse(core.getTransaction(cb(never), "t1"));
		assertFalse(core.completeTransaction(cb(never), "t1", null));

		Result<List<PurchaseResultLog>> purchase = new Result<>();
		core.purchaseProductsSingleId(1, NITRO, 1, "t2", null, purchase);
		assertTrue(purchase.error() instanceof TokenExpiredException);
		try {
			core.registerProductOfGooglePlayMarket("{}", "sig");
			fail("registered without a session");
		} catch (TokenExpiredException expected) {
		}
	}
}
