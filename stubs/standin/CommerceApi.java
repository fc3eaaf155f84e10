package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Products, payments, game-currency accounts and items (seed: commerce.json beside this file).
 *
 * Billing stays in force: store receipts (Google Play, T store), payment-gateway pages and
 * stored-card payments are billing, and this stand-in answers them unpaid. A receipt is refused
 * with API_ERR_REQ_WRONG (error param receipt=UNPAID); a stored-card payment with
 * API_ERR_NOT_EXIST_MEMBER_PAY_INFO, as no card is ever stored (so the first-payment check's result
 * is null); the payment-gateway entry pages decline, handing the screen code=ERR through the page's
 * JS bridge (the screen ends RESULT_CANCELED). Only a test sets billingPaid, to have receipts accepted.
 *
 * Game currency is the platform's own: a member's account of each currency starts at 0 and is
 * credited by a paid receipt of a currency product, by buying a currency with another one, or by
 * credit() (rewards). Items and currency bought with game currency are debited from the account
 * (point first, then mileage, then cash). Every purchase is a payment (pg_code VA for game
 * currency) that stays incomplete (pay_status PAID) until the game completes it (COMPLETED).
 */
class CommerceApi {
	private static final String[] PAGES = { "/m/rds.page", "/pg/mobilians/entry", "/pg/paygate/entry" };

	/** The page each payment gateway opens: it declines, handing the screen ERR through the bridge. */
	private static final String DECLINED_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<title>Payment declined</title></head><body onload=\"if (typeof brareno != 'undefined') "
			+ "brareno.setData(true, 'code=ERR&amp;result_code=API_ERR_MOBILE_SERVER')\">"
			+ "<p>Payment declined: this server takes no payments.</p><a href=\"brareno://close\">Close</a></body></html>";

	/** Set by tests alone (through standin.Billing among the tests): the stores answer receipts paid. */
	volatile boolean billingPaid;

	private final State state;
	private final JsonObject seed;
	private final List<CashAccount> accounts = new ArrayList<CashAccount>();
	private final List<Charge> charges = new ArrayList<Charge>();
	private final List<Item> items = new ArrayList<Item>();
	/** Pay id (the SDK's transaction id) to its payment. */
	private final Map<String, Payment> payments = new LinkedHashMap<String, Payment>();
	/** Transaction id to the Google Play purchase it was prepared for. */
	private final Map<String, IapRequest> iapRequests = new HashMap<String, IapRequest>();
	/** Store receipt ("GOOGLE:orderId", "TSTORE:payId") to the pay id it was booked under. */
	private final Map<String, String> receipts = new HashMap<String, String>();
	private long nextId = 1;

	/** A member's account of one currency; amounts in whole units. */
	static class CashAccount {
		long accountId;
		String type;
		long appId;
		long appCashId;
		long memberId;
		String appCashName;
		String appCashDetail;
		long amtCash;
		long amtPoint;
		long amtMileage;
		long amtTotal;
		long crtDt;
		long updDt;
	}

	/** A line of an account's history: what was added (negative: taken). */
	static class Charge {
		long cashAccountHistoryId;
		long memberId;
		long appId;
		long accountId;
		long cash;
		long point;
		long mileage;
		String payId;
		long achievementId;
		String reason;
		String isCanceled = "N";
		long crtDt;
		long updDt;
		transient long productId;
	}

	/** An item a member owns (written as PurchaseResultLog). */
	static class Item {
		long appId;
		long memberId;
		long productId;
		String payId;
		long buyId;
		int remainCount;
		long startDt;
		Long endDt;
		long crtDt;
		long updDt;
		transient String category;
		transient int useCount;

		boolean usable(long now) {
			return (useCount == 0 || remainCount > 0) && (endDt == null || endDt > now);
		}
	}

	static class Payment {
		String payId;
		long appId;
		long memberId;
		long productId;
		String pgCode;
		String payCurrency;
		String payAmount;
		String payStatus = "PAID";
		String appReceipt;
		String pgTransactionId;
		int failoverCount;
		long crtDt;
		long updDt;
	}

	private static class IapRequest {
		long memberId;
		String kind;
		long productId;
		int units;
	}

	CommerceApi(PlatformStandIn server) {
		this.state = server.state;
		try (Reader r = new InputStreamReader(Seed.class.getResourceAsStream("commerce.json"), "UTF-8")) {
			seed = JsonParser.parseReader(r).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("no commerce seed", e);
		}
		complete("products", "item");
		complete("va_products", "cash");
		server.route("/products", c -> catalogue("products", c));
		server.route("/product", c -> product("products", c.appId(), c.longParam("product_id", 0)));
		server.route("/va/products", c -> catalogue("va_products", c));
		server.route("/va/product", c -> product("va_products", c.appId(), c.longParam("product_id", 0)));
		server.route("/va/accounts", c -> accountsOf(c.member(), c.appId()));
		server.route("/va/deduct", this::deduct);
		server.route("/va/history", this::history);
		server.route("/va/purchase", this::purchaseCurrency);
		server.route("/items/purchase", this::purchaseItems);
		server.route("/items/consume", this::consume);
		server.route("/items/inventory", this::inventory);
		server.route("/payment/transactions", this::transactions);
		server.route("/payment/transaction", c -> payment(c.member(), c));
		server.route("/payment/transaction/complete", this::complete);
		server.route("/payment/check", this::check);
		server.route("/payment/id", c -> {
			c.member();
			product(kindOf(c.param("pay_type")), c.appId(), c.longParam("product_id", 0));
			throw new ApiError("API_ERR_NOT_EXIST_MEMBER_PAY_INFO");
		});
		server.route("/payment/google/request", this::googleRequest);
		server.route("/payment/google/register", this::googleRegister);
		server.route("/payment/tstore/register", c -> tstoreRegister("products", c));
		server.route("/payment/tstore/register_va", c -> tstoreRegister("va_products", c));
		for (String page : PAGES) {
			server.page(page, DECLINED_PAGE);
		}
	}

	/** Fills what every product of the kind has and the seed leaves out. */
	private void complete(String kind, String payType) {
		for (JsonElement e : seed.getAsJsonArray(kind)) {
			JsonObject p = e.getAsJsonObject();
			p.addProperty("pay_type", payType);
			for (String key : new String[] { "display_yn", "bo_display_yn", "on_sale" }) {
				p.addProperty(key, "Y");
			}
			for (String key : new String[] { "std_price", "sale_price" }) {
				p.add(key + "_org", p.get("price_org"));
				p.add(key + "_vat", p.get("price_vat"));
			}
			p.addProperty("crt_dt", 1700000000000L);
			p.addProperty("upd_dt", 1700000000000L);
		}
	}

	// catalogue

	private static String kindOf(String payType) {
		return "cash".equals(payType) || "VCASH".equals(payType) ? "va_products" : "products";
	}

	private List<JsonObject> catalogue(String kind, Call c) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		String category = c.param("category");
		for (JsonElement e : seed.getAsJsonArray(kind)) {
			JsonObject p = e.getAsJsonObject();
			if (p.get("app_id").getAsLong() == c.appId()
					&& (category == null || category.equals(p.get("product_category").getAsString()))) {
				list.add(p);
			}
		}
		return list;
	}

	private JsonObject product(String kind, long appId, long productId) throws ApiError {
		for (JsonElement e : seed.getAsJsonArray(kind)) {
			JsonObject p = e.getAsJsonObject();
			if (p.get("app_id").getAsLong() == appId && p.get("product_id").getAsLong() == productId) {
				return p;
			}
		}
		throw new ApiError("API_ERR_NOT_EXIST_PRODUCT").with("product_id", productId);
	}

	/** The product the store sells under its own id. */
	private JsonObject storeProduct(String kind, long appId, String inappId) throws ApiError {
		for (JsonElement e : seed.getAsJsonArray(kind)) {
			JsonObject p = e.getAsJsonObject();
			if (p.get("app_id").getAsLong() == appId && p.has("inapp_id") && p.get("inapp_id").getAsString().equals(inappId)) {
				return p;
			}
		}
		throw new ApiError("API_ERR_NOT_EXIST_PRODUCT").with("inapp_id", inappId);
	}

	private static long num(JsonObject p, String key) {
		return p.get(key).getAsLong();
	}

	// accounts

	/** The member's account of each currency of the app; a new one starts at 0. */
	private List<CashAccount> accountsOf(Account m, long appId) {
		List<CashAccount> list = new ArrayList<CashAccount>();
		for (JsonElement e : seed.getAsJsonArray("currencies")) {
			JsonObject cur = e.getAsJsonObject();
			if (num(cur, "app_id") == appId) {
				list.add(account(m.memberId, cur));
			}
		}
		return list;
	}

	private CashAccount account(long memberId, JsonObject currency) {
		long appCashId = num(currency, "app_cash_id");
		for (CashAccount a : accounts) {
			if (a.memberId == memberId && a.appCashId == appCashId) {
				return a;
			}
		}
		CashAccount a = new CashAccount();
		a.accountId = nextId++;
		a.memberId = memberId;
		a.appId = num(currency, "app_id");
		a.appCashId = appCashId;
		a.type = currency.get("type").getAsString();
		a.appCashName = currency.get("app_cash_name").getAsString();
		a.appCashDetail = currency.get("app_cash_detail").getAsString();
		a.crtDt = a.updDt = System.currentTimeMillis();
		accounts.add(a);
		return a;
	}

	private CashAccount account(long memberId, long appId, long appCashId) throws ApiError {
		for (JsonElement e : seed.getAsJsonArray("currencies")) {
			JsonObject cur = e.getAsJsonObject();
			if (num(cur, "app_id") == appId && num(cur, "app_cash_id") == appCashId) {
				return account(memberId, cur);
			}
		}
		throw new ApiError("API_ERR_REQ_WRONG").with("app_cash_id", appCashId);
	}

	/** The member's own account account_id in the app. */
	private CashAccount ownAccount(Account m, Call c) throws ApiError {
		long id = c.longParam("account_id", 0);
		for (CashAccount a : accountsOf(m, c.appId())) {
			if (a.accountId == id) {
				return a;
			}
		}
		throw new ApiError("API_ERR_REQ_WRONG").with("account_id", id);
	}

	/** Adds to the account (negative amounts take) and writes the history line. */
	private void charge(CashAccount a, long cash, long point, long mileage, String payId, long productId,
			long achievementId, String reason) {
		a.amtCash += cash;
		a.amtPoint += point;
		a.amtMileage += mileage;
		a.amtTotal = a.amtCash + a.amtPoint + a.amtMileage;
		Charge h = new Charge();
		h.cashAccountHistoryId = nextId++;
		h.memberId = a.memberId;
		h.appId = a.appId;
		h.accountId = a.accountId;
		h.cash = cash;
		h.point = point;
		h.mileage = mileage;
		h.payId = payId;
		h.productId = productId;
		h.achievementId = achievementId;
		h.reason = reason;
		a.updDt = h.crtDt = h.updDt = System.currentTimeMillis();
		charges.add(h);
	}

	/** Credits a member's currency account, as a reward (achievementId: the achievement, or 0). */
	void credit(long memberId, long appId, long appCashId, long cash, long point, long mileage, long achievementId,
			String reason) throws ApiError {
		charge(account(memberId, appId, appCashId), cash, point, mileage, null, 0, achievementId, reason);
	}

	/** Takes the price from the account, point first, then mileage, then cash. */
	private void spend(CashAccount a, long price, String payId, long productId) throws ApiError {
		if (price > a.amtTotal) {
			throw new ApiError("API_ERR_REQ_WRONG").with("amt_total", a.amtTotal).with("price", price);
		}
		long point = Math.min(price, a.amtPoint);
		long mileage = Math.min(price - point, a.amtMileage);
		charge(a, -(price - point - mileage), -point, -mileage, payId, productId, 0, "purchase");
	}

	private Object deduct(Call c) throws ApiError {
		CashAccount a = ownAccount(c.member(), c);
		long cash = c.longParam("cash", 0), point = c.longParam("point", 0), mileage = c.longParam("mileage", 0);
		if (cash < 0 || point < 0 || mileage < 0 || cash > a.amtCash || point > a.amtPoint || mileage > a.amtMileage) {
			throw new ApiError("API_ERR_REQ_WRONG").with("account_id", a.accountId);
		}
		charge(a, -cash, -point, -mileage, null, 0, 0, c.param("reason"));
		return a;
	}

	/** The lines of the member's accounts in the app, newest first; of one product when product_id is above 0. */
	private Object history(Call c) throws ApiError {
		Account m = c.member();
		long productId = c.longParam("product_id", 0);
		List<Charge> list = new ArrayList<Charge>();
		for (Charge h : charges) {
			if (h.memberId == m.memberId && h.appId == c.appId() && (productId <= 0 || h.productId == productId)) {
				list.add(h);
			}
		}
		Collections.reverse(list);
		return c.page(list);
	}

	// payments

	/** A new payment; a transaction id is used once. */
	private Payment pay(Account m, long appId, String payId, JsonObject product, long units, String pgCode)
			throws ApiError {
		if (payId == null || payments.containsKey(payId)) {
			throw new ApiError("API_ERR_REQ_WRONG").with("transaction_id", payId);
		}
		Payment p = new Payment();
		p.payId = payId;
		p.appId = appId;
		p.memberId = m.memberId;
		p.productId = num(product, "product_id");
		p.pgCode = pgCode;
		p.payCurrency = product.get("currency").getAsString();
		p.payAmount = Long.toString(num(product, "price_vat") * units);
		p.crtDt = p.updDt = System.currentTimeMillis();
		payments.put(payId, p);
		return p;
	}

	/** The member's payment transaction_id in the app. */
	private Payment payment(Account m, Call c) throws ApiError {
		Payment p = payments.get(c.param("transaction_id"));
		if (p == null || p.memberId != m.memberId || p.appId != c.appId()) {
			throw new ApiError("API_ERR_REQ_WRONG").with("transaction_id", c.param("transaction_id"));
		}
		return p;
	}

	private Object transactions(Call c) throws ApiError {
		Account m = c.member();
		boolean incomplete = "Y".equals(c.param("incomplete"));
		List<Payment> list = new ArrayList<Payment>();
		for (Payment p : payments.values()) {
			if (p.memberId == m.memberId && p.appId == c.appId() && (!incomplete || "PAID".equals(p.payStatus))) {
				list.add(p);
			}
		}
		return list;
	}

	private Object complete(Call c) throws ApiError {
		Payment p = payment(c.member(), c);
		p.payStatus = "COMPLETED";
		p.updDt = System.currentTimeMillis();
		return true;
	}

	/** What money payments this month add up to: the member's (memberId above 0) or the app's. */
	private long paidThisMonth(long memberId, long appId) {
		long since = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long sum = 0;
		for (Payment p : payments.values()) {
			if (!"VA".equals(p.pgCode) && p.crtDt >= since && (memberId > 0 ? p.memberId == memberId : p.appId == appId)) {
				sum += Long.parseLong(p.payAmount);
			}
		}
		return sum;
	}

	/** The first-payment check: limits, the stored card (never one), and the payment page's fields. */
	private Object check(Call c) throws ApiError {
		Account m = c.member();
		long appId = c.appId();
		JsonObject app = state.app(appId);
		JsonObject product = product(kindOf(c.param("pay_type")), appId, c.longParam("product_id", 0));
		long price = num(product, "price_vat");
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("product_id", num(product, "product_id"));
		r.put("transaction_id", c.param("transaction_id"));
		r.put("quota_member", paidThisMonth(m.memberId, appId) + price > num(seed, "member_monthly_limit") ? "Y" : "N");
		r.put("quota_app", paidThisMonth(0, appId) + price > num(seed, "app_monthly_limit") ? "Y" : "N");
		r.put("result", null);
		r.put("app_name", app.get("app_title").getAsString());
		r.put("product", product);
		if ("Y".equals(c.param("fingerprint"))) {
			Map<String, String> f = new LinkedHashMap<String, String>();
			f.put("app_id", Long.toString(appId));
			f.put("member_id", Long.toString(m.memberId));
			f.put("product_id", product.get("product_id").getAsString());
			f.put("pay_type", product.get("pay_type").getAsString());
			f.put("transaction_id", c.param("transaction_id"));
			f.put("amount", product.get("price_vat").getAsString());
			f.put("currency", product.get("currency").getAsString());
			f.put("timestamp", Long.toString(System.currentTimeMillis()));
			f.put("fingerprint", sha256(String.join("|", f.values()) + "|" + app.get("app_secret").getAsString()));
			r.put("payment_request_fingerprint", f);
		}
		return r;
	}

	private static String sha256(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// buying with game currency

	/** The member who receives: to_member_id when above 0, else the buyer. */
	private Account recipient(Account buyer, Call c) throws ApiError {
		long to = c.longParam("to_member_id", 0);
		Account a = to > 0 ? state.accounts.get(to) : buyer;
		if (a == null) {
			throw new ApiError("API_ERR_REQ_WRONG").with("to_member_id", to);
		}
		return a;
	}

	/** A currency bought with another currency; one sold for money goes through a store or gateway. */
	private Object purchaseCurrency(Call c) throws ApiError {
		Account m = c.member();
		JsonObject p = product("va_products", c.appId(), c.longParam("product_id", 0));
		if (num(p, "pay_app_cash_id") == 0) {
			throw new ApiError("API_ERR_REQ_WRONG").with("pay_app_cash_id", 0);
		}
		Account to = recipient(m, c);
		CashAccount from = account(m.memberId, c.appId(), num(p, "pay_app_cash_id"));
		String tid = c.required("transaction_id");
		if (payments.containsKey(tid)) {
			throw new ApiError("API_ERR_REQ_WRONG").with("transaction_id", tid);
		}
		spend(from, num(p, "price_vat"), tid, num(p, "product_id"));
		pay(m, c.appId(), tid, p, 1, "VA");
		deliver(to, c.appId(), p, "va_products", 1, tid);
		return p;
	}

	/** Gives the bought product: an item, or the currency credited to the member's account. */
	private List<Item> deliver(Account m, long appId, JsonObject p, String kind, int units, String payId)
			throws ApiError {
		List<Item> given = new ArrayList<Item>();
		if (kind.equals("va_products")) {
			charge(account(m.memberId, appId, num(p, "app_cash_id")), num(p, "cash") * units, num(p, "point") * units,
					num(p, "mileage") * units, payId, num(p, "product_id"), 0, "charge");
			return given;
		}
		Item i = new Item();
		i.appId = appId;
		i.memberId = m.memberId;
		i.productId = num(p, "product_id");
		i.payId = payId;
		i.buyId = nextId++;
		i.useCount = (int) num(p, "use_count");
		i.remainCount = i.useCount * units;
		i.category = p.get("product_category").getAsString();
		i.startDt = i.crtDt = i.updDt = System.currentTimeMillis();
		i.endDt = num(p, "use_period") > 0 ? i.startDt + num(p, "use_period") * units * 86400000L : null;
		items.add(i);
		given.add(i);
		return given;
	}

	/** The member's usable items of the product in the app, oldest first. */
	private List<Item> owned(Account m, long appId, long productId) {
		List<Item> list = new ArrayList<Item>();
		long now = System.currentTimeMillis();
		for (Item i : items) {
			if (i.memberId == m.memberId && i.appId == appId && (productId == 0 || i.productId == productId) && i.usable(now)) {
				list.add(i);
			}
		}
		return list;
	}

	/**
	 * Buys amount units of each product (all priced in the account's currency) from the account, all or
	 * nothing; an item without a use count that the member still has cannot be bought again.
	 */
	private Object purchaseItems(Call c) throws ApiError {
		Account m = c.member();
		CashAccount a = ownAccount(m, c);
		String tid = c.required("transaction_id");
		int units = (int) c.longParam("amount", 1);
		List<JsonObject> bought = new ArrayList<JsonObject>();
		long price = 0;
		for (long id : c.longList("product_ids")) {
			JsonObject p = product("products", c.appId(), id);
			if (num(p, "app_cash_id") != a.appCashId || units <= 0) {
				throw new ApiError("API_ERR_REQ_WRONG").with("product_id", id);
			}
			if (num(p, "use_count") == 0 && !owned(m, c.appId(), id).isEmpty()) {
				throw new ApiError("API_ERR_ALREADY_HAVE_PRODUCT").with("product_id", id);
			}
			bought.add(p);
			price += num(p, "price_vat") * units;
		}
		if (bought.isEmpty() || payments.containsKey(tid)) {
			throw new ApiError("API_ERR_REQ_WRONG").with("transaction_id", tid);
		}
		spend(a, price, tid, num(bought.get(0), "product_id"));
		pay(m, c.appId(), tid, bought.get(0), 1, "VA").payAmount = Long.toString(price);
		List<Item> logs = new ArrayList<Item>();
		for (JsonObject p : bought) {
			logs.addAll(deliver(m, c.appId(), p, "products", units, tid));
		}
		return logs;
	}

	/** Uses amount of the member's units of a counted item, oldest first; answers the last one used. */
	private Object consume(Call c) throws ApiError {
		Account m = c.member();
		long productId = c.longParam("product_id", 0);
		long amount = c.longParam("amount", 0);
		List<Item> mine = owned(m, c.appId(), productId);
		long remain = 0;
		for (Item i : mine) {
			remain += i.remainCount;
		}
		if (amount <= 0 || amount > remain) {
			throw new ApiError("API_ERR_REQ_WRONG").with("product_id", productId).with("remain_count", remain);
		}
		Item last = null;
		for (int k = 0; amount > 0; k++) {
			last = mine.get(k);
			long used = Math.min(amount, last.remainCount);
			last.remainCount -= used;
			last.updDt = System.currentTimeMillis();
			amount -= used;
		}
		return last;
	}

	/** The member's usable items in the app, by product category. */
	private Object inventory(Call c) throws ApiError {
		Map<String, List<Item>> map = new LinkedHashMap<String, List<Item>>();
		for (Item i : owned(c.member(), c.appId(), 0)) {
			map.computeIfAbsent(i.category, k -> new ArrayList<Item>()).add(i);
		}
		return map;
	}

	// store receipts (billing)

	/** Prepares a Google Play purchase of a product the store sells: type APP or VCASH, amount packs of currency. */
	private Object googleRequest(Call c) throws ApiError {
		IapRequest q = new IapRequest();
		q.memberId = c.member().memberId;
		q.kind = kindOf(c.param("product_type"));
		JsonObject p = product(q.kind, c.appId(), c.longParam("product_id", 0));
		if (!p.has("inapp_id")) {
			throw new ApiError("API_ERR_NOT_EXIST_PRODUCT").with("inapp_id", null);
		}
		q.productId = num(p, "product_id");
		q.units = (int) Math.max(1, c.longParam("amount", 1));
		String tid = c.required("transaction_id");
		iapRequests.put(tid, q);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("transaction_id", tid);
		r.put("product_id", q.productId);
		r.put("inapp_id", p.get("inapp_id").getAsString());
		return r;
	}

	private void unpaid() throws ApiError {
		if (!billingPaid) {
			throw new ApiError("API_ERR_REQ_WRONG").with("receipt", "UNPAID");
		}
	}

	/**
	 * A Google Play receipt (the store's purchase JSON: orderId, productId, developerPayload = the
	 * prepared transaction id). A receipt is booked once; registering it again answers the same.
	 */
	private Object googleRegister(Call c) throws ApiError {
		Account m = c.member();
		unpaid();
		String orderId, storeId, tid;
		try {
			JsonObject receipt = JsonParser.parseString(c.required("receipt")).getAsJsonObject();
			orderId = receipt.get("orderId").getAsString();
			storeId = receipt.get("productId").getAsString();
			tid = receipt.get("developerPayload").getAsString();
		} catch (RuntimeException e) {
			throw new ApiError("API_ERR_REQ_WRONG").with("receipt", "MALFORMED");
		}
		String key = "GOOGLE:" + orderId;
		if (!receipts.containsKey(key)) {
			IapRequest q = iapRequests.get(tid);
			if (q == null || q.memberId != m.memberId) {
				throw new ApiError("API_ERR_REQ_WRONG").with("transaction_id", tid);
			}
			JsonObject p = product(q.kind, c.appId(), q.productId);
			if (!p.get("inapp_id").getAsString().equals(storeId)) {
				throw new ApiError("API_ERR_REQ_WRONG").with("product_id", storeId);
			}
			Payment pay = pay(m, c.appId(), tid, p, q.units, "GOOGLE");
			pay.appReceipt = c.param("receipt");
			pay.pgTransactionId = orderId;
			deliver(m, c.appId(), p, q.kind, q.units, tid);
			receipts.put(key, tid);
		}
		Payment pay = payments.get(receipts.get(key));
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("transaction_id", pay.payId);
		r.put("product_id", pay.productId);
		r.put("pay_status", pay.payStatus);
		return r;
	}

	/** A T store purchase (store_product_id, the store's pay_id), booked once; currency goes to to_member_id. */
	private Object tstoreRegister(String kind, Call c) throws ApiError {
		Account m = c.member();
		unpaid();
		JsonObject p = storeProduct(kind, c.appId(), c.required("store_product_id"));
		String key = "TSTORE:" + c.required("pay_id");
		if (!receipts.containsKey(key)) {
			String tid = c.required("transaction_id");
			Payment pay = pay(m, c.appId(), tid, p, 1, "TSTORE");
			pay.appReceipt = pay.pgTransactionId = c.param("pay_id");
			deliver(kind.equals("va_products") ? recipient(m, c) : m, c.appId(), p, kind, 1, tid);
			receipts.put(key, tid);
		}
		return p;
	}
}
