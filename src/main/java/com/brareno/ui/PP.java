/*
 * Declares the calls a game makes into the SDK: server queries and actions (quests, purchases,
 * game currency, storage, leaderboards, friends, notices, SNS), the SDK screens it can open, and
 * settings such as the dialog background and the delegate. Server calls take an ApiCallback for
 * their result, and many also return a boolean or a String at once. PPDelegate, set with
 * setDelegate, declares a result and failure pair for these calls. isLogin, getMemberInfo and
 * registerProductOfGooglePlayMarket answer directly, with no callback.
 */
package com.brareno.ui;

import android.app.Activity;

import com.brareno.core.ApiCallback;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.Mission;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.AppProduct;
import com.brareno.core.model.District;
import com.brareno.core.model.Friend;
import com.brareno.core.model.GoogleIAPRequest;
import com.brareno.core.model.GoogleIAPResult;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.Member;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.Notice;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.Payment;
import com.brareno.core.model.PurchaseResultLog;
import com.brareno.core.model.Quest;
import com.brareno.core.model.QuestCompleteType;
import com.brareno.core.model.QuestGroup;
import com.brareno.core.model.QuestRepeatType;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.ScorePostResult;
import com.brareno.core.model.Scores;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.Storage;
import com.brareno.core.model.VaAccount;
import com.brareno.core.model.VaChargeHistory;
import com.brareno.core.model.VaProduct;
import com.brareno.ui.activity.BrareNoMain;

import java.util.List;
import java.util.Map;

/**
 * The SDK's API for a game: what PPImpl offers. Get it with PPImpl.init, then PPImpl.getInstance.
 */
public interface PP {

	/** How the dialog background image fills the screen. */
	enum BgTileMode {
		/**
		 * Chosen through setBgImage's second argument and read through getBgImageTileMode,
		 * alongside the asset path from getBgImageAssetPath.
		 */
		Stretch, Tile
	}

	void autoLogin();

	/**
	 * Takes one mission id and answers with one Quest; completeQuests is the batch form, taking an
	 * array of ids and answering with a list.
	 */
	boolean completeQuest(long missionId, QuestCompleteType questCompleteType, long achievementLevel, String transactionID, ApiCallback<Quest> callback);

	boolean completeQuests(long[] missionIds, QuestCompleteType questCompleteType, long achievementLevel, String transactionID, ApiCallback<List<Quest>> callback);

	/**
	 * Here the callback comes before the transaction id; getTransaction, getNotice, listMissions,
	 * listNotices, purchaseGameCurrencyProduct and both Tstore registrations also put the callback
	 * first.
	 */
	boolean completeTransaction(ApiCallback<Boolean> callback, String transactionId, String requestMessageJSON);

	boolean consumeProduct(long productId, long amount, ApiCallback<PurchaseResultLog> callback);

	/**
	 * cash, point and mileage are whole numbers here, while VaAccount holds its amounts as decimal
	 * text, so a fractional amount cannot be passed through this call.
	 */
	boolean deductAccount(long id, long cash, long point, long mileage, String reason, ApiCallback<VaAccount> cb);

	void displaySDKVersion(boolean canDisplay);

	String generateTransactionID();

	String getBgImageAssetPath();

	BgTileMode getBgImageTileMode();

	PPDelegate getDelegate();

	void getGameCurrencyProduct(long productId, ApiCallback<VaProduct> callback);

	String getGeneratedTransactionID();

	String getGoogleIAPRequestInfoForGameCurrencyProduct(long productId, long amount, ApiCallback<GoogleIAPRequest> callback);

	String getGoogleIAPRequestInfoForProduct(long productId, String requestMessageJson, ApiCallback<GoogleIAPRequest> callback);

	/**
	 * Unlike getMemberInfo below, which returns a Member at once, this answers through the
	 * callback.
	 */
	boolean getMemberAppInfo(ApiCallback<MemberAppInfo> callback);

	Member getMemberInfo();

	void getNotice(ApiCallback<Notice> callback, long noticeSrl);

	void getProduct(long productId, ApiCallback<AppProduct> callback);

	boolean getQuest(long missionId, ApiCallback<Quest> callback);

	boolean getTransaction(ApiCallback<Payment> callback, String transactionId);

	/**
	 * Reading takes a boardSrl besides the storage type and key, while saveValueToStorage and
	 * listKeysFromStorage take none; StorageType picks App or Member values.
	 */
	boolean getValueFromStorage(Storage.StorageType type, long boardSrl, String key, ApiCallback<Storage> callback);

	void handleAutoLoginResult(Activity me, AutoLoginResultHandler autoLoginResultHandler, int requestCode);

	boolean isLogin();

	boolean isSnsConnected(SnsService snsService);

	boolean listAccounts(ApiCallback<List<VaAccount>> callback);

	void listAchievement(ApiCallback<List<Achievement>> callback);

	void listArea(long districtId, ApiCallback<List<District>> callback);

	boolean listFriend(PagingParam param, ApiCallback<PagingList<Friend>> callback);

	boolean listGameCurrencyProductTransactions(long productId, PagingParam param, ApiCallback<PagingList<VaChargeHistory>> callback);

	void listGameCurrencyProducts(ApiCallback<List<VaProduct>> callback);

	void listGameCurrencyProductsByCategory(String categoryName, ApiCallback<List<VaProduct>> callback);

	boolean listIncompleteTransactions(ApiCallback<List<Payment>> callback);

	boolean listInventoryItems(ApiCallback<Map<String, List<PurchaseResultLog>>> callback);

	boolean listKeysFromStorage(Storage.StorageType type, ApiCallback<List<String>> callback);

	/**
	 * The app id is text here, while PPLeaderBoardList keeps it as a long and sends it as app_id.
	 */
	void listLeaderboard(String appId, ApiCallback<List<LeaderboardMenu>> callback);

	/**
	 * The ForMe variants take the boardSrl apart from the LeaderboardParam and answer with a plain
	 * Ranker list; the InFriends and InGlobal variants answer with Scores, a page of rankers plus
	 * the member's own rank and score.
	 */
	boolean listLeaderboardRankForMeInFriends(LeaderboardParam leaderboardParam, long boardSrl, ApiCallback<List<Ranker>> callback);

	boolean listLeaderboardRankForMeInGlobal(LeaderboardParam leaderboardParam, long boardSrl, ApiCallback<List<Ranker>> callback);

	boolean listLeaderboardRankInFriends(LeaderboardParam leaderboardParam, PagingParam pagingParam, ApiCallback<Scores> callback);

	void listLeaderboardRankInGlobal(LeaderboardParam leaderboardParam, PagingParam pagingParam, ApiCallback<Scores> callback);

	boolean listMembers(long[] memberIds, ApiCallback<List<MemberInfo>> callback);

	void listMissions(ApiCallback<PagingList<Mission>> callback, PagingParam param);

	void listNotices(ApiCallback<PagingList<Notice>> callback, PagingParam param);

	void listProducts(ApiCallback<List<AppProduct>> callback);

	void listProductsByCategory(String categoryName, ApiCallback<List<AppProduct>> callback);

	void listPromotionBanners(ApiCallback<List<AppBanner>> callback);

	boolean listQuestgroups(ApiCallback<List<QuestGroup>> callback);

	/**
	 * questGroupId is a boxed Long, unlike the primitive ids of the other calls, so it can be
	 * passed as null.
	 */
	boolean listQuests(Long questGroupId, QuestRepeatType repeatType, QuestCompleteType completeType, ApiCallback<List<Quest>> callback);

	boolean listTransactions(ApiCallback<List<Payment>> callback);

	void openAchievement(Activity me);

	void openDashboard(Activity me);

	void openDashboard(Activity me, BrareNoMain.TabId selectedTabId);

	void openLeaderboard(Activity me);

	void openLeaderboard(Activity me, long boardSrl);

	boolean openPromotionBanner(String bannerRegisteredName, Activity act);

	boolean openPromotionTextBanner(String bannerRegisteredName, Activity act);

	boolean openPurchaseGameCurrencyProduct(Activity me, long productId, int requestCode);

	boolean openPurchaseProduct(Activity me, long productId, String requestMessageJSON, int requestCode);

	void openSignUp(Activity me, int requestCode);

	boolean postAchievementStatus(long achievementId, Achievement.Status status, ApiCallback<Achievement> callback);

	/**
	 * snsService is one of FB, TWT, WEIBO or KAIXIN, and the callback answers with an SnsService.
	 */
	boolean postToSns(SnsService snsService, String msg, ApiCallback<SnsService> callback);

	String purchaseGameCurrencyProduct(ApiCallback<VaProduct> callback, long productId, long toMemberId);

	String purchaseProductsMultiId(long accountId, long[] productIds, String requestMessageJSON, ApiCallback<List<PurchaseResultLog>> callback);

	/**
	 * amount is an int here, unlike the long amounts of consumeProduct and
	 * getGoogleIAPRequestInfoForGameCurrencyProduct.
	 */
	String purchaseProductsSingleId(long accountId, long productId, int amount, String requestMessageJSON, ApiCallback<List<PurchaseResultLog>> callbackOrg);

	/**
	 * Every product field travels as text except cash, a whole number.
	 */
	void registerGameCurrencyProductOfTstore(ApiCallback<VaProduct> callback, String pID, String pName, String pPrice, String pDesc, long cash);

	/**
	 * Returns the GoogleIAPResult directly and declares Throwable, so a caller must catch or
	 * declare Throwable itself.
	 */
	GoogleIAPResult registerProductOfGooglePlayMarket(String receiptVO, String signature) throws Throwable;

	void registerProductOfTstore(ApiCallback<AppProduct> callback, String pID, String pName, String pPrice, String pDesc);

	boolean saveValueToStorage(Storage.StorageType type, String key, String value, ApiCallback<Boolean> callback);

	/**
	 * Pages with a page number and count passed directly, not with a PagingParam as listFriend
	 * does.
	 */
	boolean searchMembers(String keyword, Friend.SearchMembersOption opt, long page, long countPerPage, ApiCallback<PagingList<MemberInfo>> callback);

	void setBgImage(String asset, BgTileMode tiled);

	void setDelegate(PPDelegate delegate);

	void setLocation(String addr);

	void setMopAppId(String mopAppId);

	void setSessionExtraString(String extraMessage);

	/**
	 * The result holds the posted score and the member's earlier best; for example, posting 1200
	 * against an oldScore of 900 shows a new best, and an oldScore of 0 means no earlier score on
	 * that board.
	 */
	boolean submitScore(ScorePostParam param, ApiCallback<ScorePostResult> callback);

	boolean unregisterDevice(ApiCallback<Boolean> callback);

	void updateToastBannerDisplayState(int bannerType, int displayState);
}
