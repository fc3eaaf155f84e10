/*
 * Turns callback events into short toast banners pinned to the top of the screen, and leaves most
 * other callbacks with empty bodies. Login, achievement status, social-post and score callbacks
 * each build an ExtendedToastInfo holding an icon resource, a message, an optional image URL and a
 * logo flag, and pass it to showToast. showToast inflates the notification layout, wraps it in a
 * padded container, gets a toast from initToast and shows it, waiting for the remote picture first
 * when a URL is given. Score toasts share one lazily created instance, while every other toast is
 * built anew. Achievement toasts check the shared ExtendedToastQueueHelper for banner type 2 and
 * are shown at once, queued or dropped; queued ones are drained by pollAndShowToast, chained from
 * each queued toast's finish listener.
 */
package com.brareno.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.Mission;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.AppProduct;
import com.brareno.core.model.District;
import com.brareno.core.model.Friend;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.Member;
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
import com.brareno.ui.internal.ExtendedToast;
import com.brareno.ui.internal.ExtendedToastInfo;
import com.brareno.ui.internal.ExtendedToastQueueHelper;

import java.util.List;
import java.util.Map;

/**
 * Of the PPDelegate callbacks, only onLogin, onPostAchievementStatus, onPostToSns and
 * onSubmitScore produce anything visible; each other override shown here has an empty body.
 */
public class PPDelegateImpl implements PPDelegate {

	/**
	 * Created on the first score toast and then reused for every later one, so all score banners
	 * go through a single ExtendedToast.
	 */
	private ExtendedToast scoreToast;
	/**
	 * Replaced on each non-score call, so it only ever refers to the most recently built general
	 * toast.
	 */
	private ExtendedToast toast;

	/**
	 * For scores, isQueue is ignored and the shared scoreToast is returned. Otherwise a fresh
	 * top-aligned, short-duration toast is built on each call, and its finish listener drains the
	 * banner-type-2 queue only when isQueue is true. That way only toasts that came from the queue
	 * pull the next one.
	 */
	private ExtendedToast initToast(Context appContext, boolean isScore, final boolean isQueue) {
		if(isScore) {// 점수일 때는 별도의 토스트로..
			if(scoreToast == null) {
				scoreToast = new ExtendedToast(appContext);
				scoreToast.setGravity(android.view.Gravity.TOP, 0, 0);
				scoreToast.setDuration(android.widget.Toast.LENGTH_SHORT);
			}
			return scoreToast;
		} else {
			toast = new ExtendedToast(appContext);
			toast.setGravity(android.view.Gravity.TOP, 0, 0);
			toast.setDuration(android.widget.Toast.LENGTH_SHORT);
			toast.setOnToastListener(new ExtendedToast.OnToastListener() {
				@Override
				public void onFinishToast() {
					// queued toasts are shown one after another
					if(isQueue) {
						// Type 2 is the same banner type onPostAchievementStatus queues into, so
						// this chain drains queued achievement toasts one at a time until
						// pollToast returns null.
						pollAndShowToast(2);
					}
				}
			});
			return toast;
		}
	}

	/**
	 * Stores the info in the process-wide helper instead of showing it; it appears only when
	 * pollAndShowToast later takes it for the same bannerType.
	 */
	private void queuingToastMessage(int bannerType, ExtendedToastInfo info) {
		ExtendedToastQueueHelper.getInstance().queuingToastMessage(bannerType, info);
	}

	/**
	 * Plain banner: not the shared score toast, and not part of the queue chain.
	 */
	private void showToast(ExtendedToastInfo info) {
		showToast(info, false, false);
	}

	/**
	 * Lets onSubmitScore route through the shared score toast without joining the queue chain.
	 */
	private void showToast(ExtendedToastInfo info, boolean isScore) {
	    showToast(info, isScore, false);
	}

	/**
	 * Builds the view, attaches it to the toast, then shows it. When imgUrl is set, the show is
	 * postponed into the image callback so the banner appears with the loaded picture. The score
	 * path never calls show here; it passes the text view and message to the shared toast's
	 * setText instead.
	 */
	private void showToast(final ExtendedToastInfo info, final boolean isScore, boolean isQueue) {
		Context appContext = PPCore.getInstance().getCtx();
        // Inflated without a parent, so the LinearLayout wrapper below supplies its layout params.
        View layout = LayoutInflater.from(appContext).inflate(R.layout.pp_noti_welcome, null);

        final TextView txtView = (TextView)layout.findViewById(R.id.pp_noti_txt);
        txtView.setText(info.msg);

        // Only onLogin passes showLogo true; the other callers hide this top section.
        layout.findViewById(R.id.pp_noti_top).setVisibility(info.showLogo ? View.VISIBLE : View.GONE);

        final ImageView profile = (ImageView)layout.findViewById(R.id.pp_noti_profile_iv);
        // The resource icon is set first, so it is what the banner shows when there is no URL, and
        // it stays as the placeholder until a bitmap arrives.
        profile.setImageDrawable(appContext.getResources().getDrawable(info.imgRes));

        // Fetched after the view is built but before setView, so a reused score toast gets the new
        // view on every call.
        final ExtendedToast toast = initToast(appContext, isScore, isQueue);

        // The wrapper lets the inflated layout fill the width, and it adds side and top padding
        // from two dimension resources, with zero padding at the bottom.
        final LinearLayout linear = new LinearLayout(appContext);
        linear.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linear.addView(layout, linearParams);

        int side = PPCore.getInstance().getCtx().getResources().getDimensionPixelSize(2131165260);
        int top = PPCore.getInstance().getCtx().getResources().getDimensionPixelSize(2131165261);
        linear.setPadding(side, top, side, 0);
        toast.setView(linear);

        // With a URL, both the show and the score text update happen only inside onLoad, after the
        // bitmap replaces the placeholder icon.
        if(info.imgUrl != null) {
        	ImageGetter.getImage(new ImageCallbackAdapter() {
				@Override
				public void onLoad(Bitmap bitmap) {
					profile.setImageBitmap(bitmap);
					if(!isScore) {
						toast.show();
					} else {
					    toast.setText(txtView, info.msg);
					}
				}
			}, info.imgUrl, true);
        } else {
        	// Without a URL the same show-or-setText choice runs at once, using only the resource
        	// icon.
        	if(!isScore) {
				toast.show();
			} else {
			    toast.setText(txtView, info.msg);
			}
        }
	}

	/**
	 * Empty overrides such as this one, and the other empty callbacks that follow, take no action
	 * for their event in this delegate.
	 */
	@Override
	public void onCompleteTransaction(String orderId, Boolean success) {
	}

	@Override
	public void onClosePromotionBanner() {
	}

	@Override
	public void onCompleteQuest(long questId, QuestCompleteType completeType, long achievementId, Quest achievementQuest) {
	}

	@Override
	public void onCompleteQuestFail(long questId, QuestCompleteType completeType, long achievementId, Throwable t) {
	}

	@Override
	public void onCompleteQuests(long[] questIds, QuestCompleteType completeType, long achievementId, List<Quest> achievementQuests) {
	}

	@Override
	public void onCompleteQuestsFail(long[] questIds, QuestCompleteType completeType, long achievementId, Throwable t) {
	}

	@Override
	public void onCompleteTransactionFail(String orderId, Throwable t) {
	}

	@Override
	public void onConsumeProduct(PurchaseResultLog purchaseResultLog) {
	}

	@Override
	public void onConsumeProductFail(long requestId, Throwable t) {
	}

	@Override
	public void onDeductAccount(VaAccount result) {
	}

	@Override
	public void onDeductAccountFail(long requestId, long vaCode,
			long vaProductId, long userQuantity, String description,
			Throwable t) {
	}

	@Override
	public void onGetGameCurrencyProduct(VaProduct result) {
	}

	@Override
	public void onGetGameCurrencyProductFail(long requestId, Throwable t) {
	}

	@Override
	public void onGetMemberAppInfo(MemberAppInfo result) {
	}

	@Override
	public void onGetMemberAppInfoFail(Throwable t) {
	}

	@Override
	public void onGetNotice(Notice result) {
	}

	@Override
	public void onGetNoticeFail(long noticeSeq, Throwable t) {
	}

	@Override
	public void onGetProduct(AppProduct result) {
	}

	@Override
	public void onGetProductFail(long productId, Throwable t) {
	}

	@Override
	public void onGetQuest(long questId, Quest result) {
	}

	@Override
	public void onGetQuestFail(long questId, Throwable t) {
	}

	@Override
	public void onGetTransaction(String orderId, Payment result) {
	}

	@Override
	public void onGetTransactionFail(String orderId, Throwable t) {
	}

	@Override
	public void onGetValueFromStorage(Storage.StorageType storageType, long requestId,
			String key, String value) {
	}

	@Override
	public void onGetValueFromStorageFail(Storage.StorageType storageType,
			long requestId, String key, Throwable t) {
	}

	@Override
	public void onListAccounts(List<VaAccount> result) {
	}

	@Override
	public void onListAccountsFail(Throwable t) {
	}

	@Override
	public void onListAchievement(List<Achievement> result) {
	}

	@Override
	public void onListAchievementFail(Throwable t) {
	}

	@Override
	public void onListArea(List<District> result) {
	}

	@Override
	public void onListAreaFail(Throwable t) {
	}

	@Override
	public void onListFriend(PagingList<Friend> result) {
	}

	@Override
	public void onListFriendFail(Throwable t) {
	}

	@Override
	public void onListGameCurrencyProductTransactions(
			PagingList<VaChargeHistory> result) {
	}

	@Override
	public void onListGameCurrencyProductTransactionsFail(Throwable t) {
	}

	@Override
	public void onListGameCurrencyProducts(List<VaProduct> result) {
	}

	@Override
	public void onListGameCurrencyProductsByCategory(String category,
			List<VaProduct> result) {
	}

	@Override
	public void onListGameCurrencyProductsByCategoryFail(String category,
			Throwable t) {
	}

	@Override
	public void onListGameCurrencyProductsFail(Throwable t) {
	}

	@Override
	public void onListInventoryItems(Map<String, List<PurchaseResultLog>> result) {
	}

	@Override
	public void onListInventoryItemsFail(Throwable t) {
	}

	@Override
	public void onListIncompleteTransactions(List<Payment> result) {
	}

	@Override
	public void onListIncompleteTransactionsFail(Throwable t) {
	}

	@Override
	public void onListKeysFromStorage(List<String> result) {
	}

	@Override
	public void onListKeysFromStorageFail(Storage.StorageType storageType, Throwable t) {
	}

	@Override
	public void onListLeaderboardRankForMeInFriends(LeaderboardParam param,
			List<Ranker> result) {
	}

	@Override
	public void onListLeaderboardRankForMeInFriendsFail(
			LeaderboardParam param, Throwable t) {
	}

	@Override
	public void onListLeaderboardRankForMeInGlobal(LeaderboardParam param,
			List<Ranker> result) {
	}

	@Override
	public void onListLeaderboardRankForMeInGlobalFail(LeaderboardParam param,
			Throwable t) {
	}

	@Override
	public void onListLeaderbodRankInFriends(Scores result) {
	}

	@Override
	public void onListLeaderbodRankInFriendsFail(LeaderboardParam param,
			Throwable t) {
	}

	@Override
	public void onListLeaderbodRankInGlobal(Scores result) {
	}

	@Override
	public void onListLeaderbodRankInGlobalFail(LeaderboardParam param,
			Throwable t) {
	}

	@Override
	public void onListLeaderbord(List<LeaderboardMenu> result) {
	}

	@Override
	public void onListLeaderbordFail(Throwable t) {
	}

	@Override
	public void onListMembers(List<MemberInfo> result) {
	}

	@Override
	public void onListMembersFail(long[] memberSeq, Throwable t) {
	}

	@Override
	public void onListMissions(PagingList<Mission> result) {
	}

	@Override
	public void onListMissionsFail(Throwable t) {
	}

	@Override
	public void onListNotices(PagingList<Notice> result) {
	}

	@Override
	public void onListNoticesFail(Throwable t) {
	}

	@Override
	public void onListProducts(List<AppProduct> result) {
	}

	@Override
	public void onListProductsByCategory(String category,
			List<AppProduct> result) {
	}

	@Override
	public void onListProductsByCategoryFail(String category, Throwable t) {
	}

	@Override
	public void onListProductsFail(Throwable t) {
	}

	@Override
	public void onListPromotionBanners(List<AppBanner> result) {
	}

	@Override
	public void onListPromotionBannersFail(Throwable t) {
	}

	@Override
	public void onListQuestgroups(List<QuestGroup> result) {
	}

	@Override
	public void onListQuestgroupsFail(Throwable t) {
	}

	@Override
	public void onListQuests(List<Quest> result) {
	}

	@Override
	public void onListQuestsFail(Throwable t) {
	}

	@Override
	public void onListTransactions(List<Payment> result) {
	}

	@Override
	public void onListTransactionsFail(Throwable t) {
	}

	/**
	 * Greets the member with a logo banner, filling the nickname into a string resource and using
	 * the profile image URL, which may be null, for the picture.
	 */
	@Override
	public void onLogin(Member user) {
		// No greeting is shown when the configured appId equals 216; every other appId gets the
		// toast.
		if(PPCore.getInstance().getConfig().appId != 216L)  {
			showToast(new ExtendedToastInfo(R.drawable.pp_user_icon_small, PPCore.getInstance().getCtx().getString(2130968699, user.getNickname()), user.getProfileImgUrl(), true));
		}
	}

	@Override
	public void onLoginFail(boolean isCanceled, Throwable t) {
	}

	@Override
	public void onLogout() {
	}

	@Override
	public void onMemberInfoChanged(Member member) {
	}

	@Override
	public void onBrareNoAppear(PPDelegate.UIType type) {
	}

	@Override
	public void onBrareNoDisappear(PPDelegate.UIType type) {
	}

	/**
	 * Works out the icon, URL and text for an achievement banner, then lets the queue helper's
	 * state for banner type 2 decide whether it shows now, waits in the queue or is dropped.
	 */
	@Override
	public void onPostAchievementStatus(Achievement achievement) {
		String imgUrl = null;
		int imgRes = R.drawable.pp_locked_achivement_icon;
		String msg = "";
		// A LOCK status always takes the achievement's URL, even when it is null or empty, and
		// keeps the locked icon as placeholder. Any other status uses the URL only when it is
		// non-empty. For example, DONE with an empty URL falls to the else branch: imgUrl stays
		// null and the list icon is used.
		if(achievement.getStatus() == Achievement.Status.LOCK || (achievement.getImgUrl() != null && achievement.getImgUrl().length() > 0)) {
			imgUrl = achievement.getImgUrl();
		} else {
			imgRes = R.drawable.pp_ic_achievement_list;
		}
		// Only DONE and UNLOCK get a message built with the title; any other status, such as LOCK,
		// keeps the empty string.
		if(achievement.getStatus() == Achievement.Status.DONE) {
			msg = PPCore.getInstance().getCtx().getResources().getString(2130968805, achievement.getTitle());
		} else if(achievement.getStatus() == Achievement.Status.UNLOCK) {
			msg = PPCore.getInstance().getCtx().getResources().getString(2130968804, achievement.getTitle());
		}

		// State 0 shows the toast right away, state 1 queues it for type 2, and any other value
		// drops it silently. A toast shown under state 0 is not queued, so its finish does not
		// poll the queue.
		int state = ExtendedToastQueueHelper.getInstance().getToastBannerDisplayState(2);
		switch(state) {
    		case 0:
    			showToast(new ExtendedToastInfo(imgRes, msg, imgUrl, false));
    			break;
    		case 1:
    			queuingToastMessage(2, new ExtendedToastInfo(imgRes, msg, imgUrl, false));
    			break;
    		default:
    			break;
    	}
	}

	@Override
	public void onPostAchievementStatusFail(long achievementId, Throwable t) {
	}

	/**
	 * Confirms a post to a social service. TWT picks one string resource for the service name and
	 * every other SnsService picks the other; that name is filled into the confirmation message,
	 * with no URL and no logo.
	 */
	@Override
	public void onPostToSns(SnsService snsService) {
		int msgId = (snsService == SnsService.TWT)? 2130968741 : 2130968740;
		String snsName = PPCore.getInstance().getCtx().getResources().getString(msgId);
		showToast(new ExtendedToastInfo(R.drawable.pp_ic_msg_list, PPCore.getInstance().getCtx().getString(2130968806, snsName), null, false));
	}

	@Override
	public void onPostToSnsFail(SnsService snsService, Throwable t) {
	}

	@Override
	public void onPurchaseGameCurrencyProduct(long requestId, String itemCode,
			long quantity) {
	}

	@Override
	public void onPurchaseGameCurrencyProductFail(long requestId,
			String itemCode, long quantity, Throwable t) {
	}

	@Override
	public void onPurchaseProductsMultiId(List<PurchaseResultLog> result) {
	}

	@Override
	public void onPurchaseProductsMultiIdFail(long requestId,
			long[] appProductSeq, String transactionId, Throwable t) {
	}

	@Override
	public void onPurchaseProductsSingleId(List<PurchaseResultLog> ret) {
	}

	@Override
	public void onPurchaseProductsSingleIdFail(long requestId,
			long appProductSeq, int quantity, String storeCode,
			String transactionId, Throwable t) {
	}

	@Override
	public void onSaveValueToStorage(Storage.StorageType storageType, String key) {
	}

	@Override
	public void onSaveValueToStorageFail(Storage.StorageType storageType, String key,
			String value, Throwable t) {
	}

	@Override
	public void onSearchMembers(PagingList<MemberInfo> result) {
	}

	@Override
	public void onSearchMembersFail(String nicknameKeyword,
			Friend.SearchMembersOption snsTypeKeyword, long offset, long limit,
			Throwable t) {
	}

	@Override
	public void onSnsConnectStatusChanged(SnsService snsService, boolean isConnect) {
	}

	/**
	 * Sends a fixed score message through the score overload, so it uses the single shared
	 * scoreToast and its text is updated through setText rather than shown as a new toast.
	 */
	@Override
	public void onSubmitScore(ScorePostResult ret) {
		showToast(new ExtendedToastInfo(R.drawable.pp_ic_rangking_list, PPCore.getInstance().getCtx().getResources().getString(2130968803), null, false), true);
	}

	@Override
	public void onSubmitScoreFail(long leaderboardId, Throwable t) {
	}

	@Override
	public void onUnregisterDevice(boolean success) {
	}

	@Override
	public void onUnregisterDeviceFail(Throwable t) {
	}

	/**
	 * A null poll means the queue of bannerType is empty, so the chain of queued toasts stops.
	 * Passing isQueue true makes this toast poll again when it finishes.
	 */
	public void pollAndShowToast(int bannerType) {
		// Reads from the same helper singleton that queuingToastMessage fills, keyed by
		// bannerType.
		ExtendedToastInfo info = ExtendedToastQueueHelper.getInstance().pollToast(bannerType);
		if(info != null) {
			// isQueue true gives the new toast a finish listener that polls type 2 again, which
			// keeps the chain going.
			showToast(info, false, true);
		}
	}
}
