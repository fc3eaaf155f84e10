/*
 * Declares the methods through which the SDK hands results back to the game: a result callback and
 * a failure callback for the PP calls, and notice of SDK screens appearing and disappearing by
 * UIType. Failure callbacks mostly carry back the inputs of the call that failed (ids, keys,
 * params), so a game can tell which request went wrong; several result callbacks carry only the
 * result.
 */
package com.brareno.ui;

import com.brareno.core.StatusListener;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.Mission;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.AppProduct;
import com.brareno.core.model.District;
import com.brareno.core.model.Friend;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.Notice;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.Payment;
import com.brareno.core.model.PurchaseResultLog;
import com.brareno.core.model.Quest;
import com.brareno.core.model.QuestCompleteType;
import com.brareno.core.model.QuestGroup;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.ScorePostResult;
import com.brareno.core.model.Scores;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.Storage;
import com.brareno.core.model.VaAccount;
import com.brareno.core.model.VaChargeHistory;
import com.brareno.core.model.VaProduct;

import java.util.List;
import java.util.Map;

/**
 * The game's callbacks: one pair (result, failure) for each PP call, plus the screens appearing
 * and disappearing. The session callbacks (login, logout, member and SNS changes) come from
 * StatusListener, which the core calls.
 */
public interface PPDelegate extends StatusListener {

	/** The SDK screen set a game can open; passed to onBrareNoAppear/onBrareNoDisappear. */
	enum UIType {
		/**
		 * PPLeaderBoardList reports LEADERBOARD as its white-label type.
		 */
		DASHBOARD, ACHIEVEMENT, LEADERBOARD, PAYMENT
	}

	/**
	 * success is a boxed Boolean, so a handler must allow for null before unboxing it;
	 * onUnregisterDevice uses a primitive boolean instead.
	 */
	void onCompleteTransaction(String orderId, Boolean success);

	void onClosePromotionBanner();

	/**
	 * Both outcomes repeat the quest id, complete type and achievement id, so a game can match the
	 * answer to its completeQuest call.
	 */
	void onCompleteQuest(long questId, QuestCompleteType completeType, long achievementId, Quest achievementQuest);

	void onCompleteQuestFail(long questId, QuestCompleteType completeType, long achievementId, Throwable t);

	void onCompleteQuests(long[] questIds, QuestCompleteType completeType, long achievementId, List<Quest> achievementQuests);

	void onCompleteQuestsFail(long[] questIds, QuestCompleteType completeType, long achievementId, Throwable t);

	void onCompleteTransactionFail(String orderId, Throwable t);

	void onConsumeProduct(PurchaseResultLog purchaseResultLog);

	void onConsumeProductFail(long requestId, Throwable t);

	void onDeductAccount(VaAccount result);

	void onDeductAccountFail(long requestId, long vaCode, long vaProductId, long userQuantity, String description, Throwable t);

	void onGetGameCurrencyProduct(VaProduct result);

	void onGetGameCurrencyProductFail(long requestId, Throwable t);

	void onGetMemberAppInfo(MemberAppInfo result);

	void onGetMemberAppInfoFail(Throwable t);

	void onGetNotice(Notice result);

	void onGetNoticeFail(long noticeSeq, Throwable t);

	void onGetProduct(AppProduct result);

	void onGetProductFail(long productId, Throwable t);

	void onGetQuest(long questId, Quest result);

	void onGetQuestFail(long questId, Throwable t);

	void onGetTransaction(String orderId, Payment result);

	void onGetTransactionFail(String orderId, Throwable t);

	/**
	 * The value arrives as plain text with the type, requestId and key, not as a Storage object.
	 */
	void onGetValueFromStorage(Storage.StorageType storageType, long requestId, String key, String value);

	void onGetValueFromStorageFail(Storage.StorageType storageType, long requestId, String key, Throwable t);

	void onListAccounts(List<VaAccount> result);

	void onListAccountsFail(Throwable t);

	void onListAchievement(List<Achievement> result);

	void onListAchievementFail(Throwable t);

	void onListArea(List<District> result);

	void onListAreaFail(Throwable t);

	void onListFriend(PagingList<Friend> result);

	void onListFriendFail(Throwable t);

	void onListGameCurrencyProductTransactions(PagingList<VaChargeHistory> result);

	void onListGameCurrencyProductTransactionsFail(Throwable t);

	void onListGameCurrencyProducts(List<VaProduct> result);

	void onListGameCurrencyProductsByCategory(String category, List<VaProduct> result);

	void onListGameCurrencyProductsByCategoryFail(String category, Throwable t);

	void onListGameCurrencyProductsFail(Throwable t);

	void onListInventoryItems(Map<String, List<PurchaseResultLog>> result);

	void onListInventoryItemsFail(Throwable t);

	void onListIncompleteTransactions(List<Payment> result);

	void onListIncompleteTransactionsFail(Throwable t);

	/**
	 * Only the failure names the storage type; a success gives just the keys, so two listings of
	 * different types cannot be told apart by their results.
	 */
	void onListKeysFromStorage(List<String> result);

	void onListKeysFromStorageFail(Storage.StorageType storageType, Throwable t);

	void onListLeaderboardRankForMeInFriends(LeaderboardParam param, List<Ranker> result);

	void onListLeaderboardRankForMeInFriendsFail(LeaderboardParam param, Throwable t);

	void onListLeaderboardRankForMeInGlobal(LeaderboardParam param, List<Ranker> result);

	void onListLeaderboardRankForMeInGlobalFail(LeaderboardParam param, Throwable t);

	/**
	 * Success gets the whole Scores, which itself holds the boardSrl; failure gets the
	 * LeaderboardParam that was sent.
	 */
	void onListLeaderbodRankInFriends(Scores result);

	void onListLeaderbodRankInFriendsFail(LeaderboardParam param, Throwable t);

	void onListLeaderbodRankInGlobal(Scores result);

	void onListLeaderbodRankInGlobalFail(LeaderboardParam param, Throwable t);

	void onListLeaderbord(List<LeaderboardMenu> result);

	void onListLeaderbordFail(Throwable t);

	void onListMembers(List<MemberInfo> result);

	/**
	 * Failure returns the array of member ids that was asked for; success gets MemberInfo entries
	 * instead.
	 */
	void onListMembersFail(long[] memberSeq, Throwable t);

	void onListMissions(PagingList<Mission> result);

	void onListMissionsFail(Throwable t);

	void onListNotices(PagingList<Notice> result);

	void onListNoticesFail(Throwable t);

	void onListProducts(List<AppProduct> result);

	/**
	 * The category is passed back so answers to several category requests can be told apart;
	 * onListProducts has no such key.
	 */
	void onListProductsByCategory(String category, List<AppProduct> result);

	void onListProductsByCategoryFail(String category, Throwable t);

	void onListProductsFail(Throwable t);

	void onListPromotionBanners(List<AppBanner> result);

	void onListPromotionBannersFail(Throwable t);

	void onListQuestgroups(List<QuestGroup> result);

	void onListQuestgroupsFail(Throwable t);

	void onListQuests(List<Quest> result);

	void onListQuestsFail(Throwable t);

	void onListTransactions(List<Payment> result);

	void onListTransactionsFail(Throwable t);

	void onBrareNoAppear(PPDelegate.UIType type);

	void onBrareNoDisappear(PPDelegate.UIType type);

	void onPostAchievementStatus(Achievement achievement);

	void onPostAchievementStatusFail(long achievementId, Throwable t);

	void onPostToSns(SnsService snsService);

	void onPostToSnsFail(SnsService snsService, Throwable t);

	/**
	 * Success reports a request id, item code and quantity rather than the VaProduct that
	 * purchaseGameCurrencyProduct's callback receives.
	 */
	void onPurchaseGameCurrencyProduct(long requestId, String itemCode, long quantity);

	void onPurchaseGameCurrencyProductFail(long requestId, String itemCode, long quantity, Throwable t);

	void onPurchaseProductsMultiId(List<PurchaseResultLog> result);

	void onPurchaseProductsMultiIdFail(long requestId, long[] appProductSeq, String transactionId, Throwable t);

	void onPurchaseProductsSingleId(List<PurchaseResultLog> ret);

	void onPurchaseProductsSingleIdFail(long requestId, long appProductSeq, int quantity, String storeCode, String transactionId, Throwable t);

	/**
	 * Success names only the type and key; the value comes back only on failure.
	 */
	void onSaveValueToStorage(Storage.StorageType storageType, String key);

	void onSaveValueToStorageFail(Storage.StorageType storageType, String key, String value, Throwable t);

	void onSearchMembers(PagingList<MemberInfo> result);

	/**
	 * The search inputs return in the same order as searchMembers' arguments, with page and count
	 * under the names offset and limit.
	 */
	void onSearchMembersFail(String nicknameKeyword, Friend.SearchMembersOption snsTypeKeyword, long offset, long limit, Throwable t);

	void onSubmitScore(ScorePostResult ret);

	/**
	 * Success carries no board id, since ScorePostResult holds only the two scores; only failure
	 * names the board, as leaderboardId.
	 */
	void onSubmitScoreFail(long leaderboardId, Throwable t);

	void onUnregisterDevice(boolean success);

	void onUnregisterDeviceFail(Throwable t);
}
