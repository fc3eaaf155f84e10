/*
 * Lists the platform's APIs as constants, each with a path, the HTTP method ApiRequest uses to
 * send the parameters, and the Type its result is read as. ApiRequest takes all three from a
 * constant. A CompositeReqItem uses only the path and result type, so an entry's method matters
 * only when it is sent alone. Collection results are Gson parameterized types made by list and
 * paging, so elements are read as their own class rather than as generic maps.
 */
package com.brareno.core.internal.request;

import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.Banner;
import com.brareno.core.internal.model.FriendCompare;
import com.brareno.core.internal.model.FriendInfo;
import com.brareno.core.internal.model.FriendRequest;
import com.brareno.core.internal.model.FriendRequestResult;
import com.brareno.core.internal.model.MemberAttirbuteDupCheckResult;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.Messages;
import com.brareno.core.internal.model.Mission;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.model.SnsRegInfo;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.internal.request.dto.LoginResult;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.AppProduct;
import com.brareno.core.model.BasicMember;
import com.brareno.core.model.District;
import com.brareno.core.model.Friend;
import com.brareno.core.model.GoogleIAPRequest;
import com.brareno.core.model.GoogleIAPResult;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.Member;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.Notice;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.Payment;
import com.brareno.core.model.PurchaseResultLog;
import com.brareno.core.model.Quest;
import com.brareno.core.model.QuestGroup;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.ScorePostResult;
import com.brareno.core.model.Scores;
import com.brareno.core.model.Storage;
import com.brareno.core.model.VaAccount;
import com.brareno.core.model.VaChargeHistory;
import com.brareno.core.model.VaProduct;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * The platform's APIs: each one's path, HTTP method and the type its result is read as. The
 * parameters go as form or query fields; "@self" names the logged-in member.
 */
public enum RequestFactory {
	// session and member
	AUTO_LOGIN(HttpMethod.POST, "/auth/auto", LoginResult.class),
	/**
	 * LOGIN and REGISTER read the same LoginResult as AUTO_LOGIN; changing that type changes all
	 * three.
	 */
	LOGIN(HttpMethod.POST, "/auth/login", LoginResult.class),
	LOGOUT(HttpMethod.POST, "/auth/logout", Boolean.class),
	REGISTER(HttpMethod.POST, "/member/register", LoginResult.class),
	AUTH_ADULT(HttpMethod.POST, "/member/adult", Member.class),
	RESET_PASSWD(HttpMethod.POST, "/member/passwd/reset", Boolean.class),
	CHECK_PASSWD(HttpMethod.POST, "/member/passwd/check", Boolean.class),
	/**
	 * Gson reads the answer as the enum constant of that name, e.g. "DUPLICATE"; an unknown name
	 * reads as null.
	 */
	CHECK_DUP(HttpMethod.GET, "/member/dup", MemberAttirbuteDupCheckResult.class),
	UPDATE_MEMBER_ATTR(HttpMethod.POST, "/member/attr", Member.class),
	UPDATE_FEELING(HttpMethod.POST, "/member/feeling", Member.class),
	UPDATE_FRIEND_ACCEPT(HttpMethod.POST, "/member/friend_accept", Boolean.class),
	UPLOAD_PROFILE_IMAGE(HttpMethod.POST, "/member/image", Member.class),
	MEMBER_INFO(HttpMethod.GET, "/member/info", MemberInfo.class),
	/**
	 * MEMBERS reads a plain List of MemberInfo; SEARCH_MEMBERS below reads the same element type
	 * wrapped in PagingList.
	 */
	MEMBERS(HttpMethod.GET, "/members", list(MemberInfo.class)),
	SEARCH_MEMBERS(HttpMethod.GET, "/members/search", paging(MemberInfo.class)),
	MEMBER_APP_INFO(HttpMethod.GET, "/member/app", MemberAppInfo.class),
	MEMBER_APPS(HttpMethod.GET, "/member/apps", paging(App.class)),
	// regions
	DISTRICTS(HttpMethod.GET, "/area/districts", list(District.class)),
	/**
	 * Counties share District as their element type with DISTRICTS.
	 */
	COUNTIES(HttpMethod.GET, "/area/counties", list(District.class)),
	// leaderboards and scores
	APP_LB_LIST(HttpMethod.GET, "/app/leaderboards", list(LeaderboardMenu.class)),
	APP_LB_GLOBAL_LOGIN(HttpMethod.GET, "/app/leaderboard/global", Scores.class),
	APP_LB_FRIEND(HttpMethod.GET, "/app/leaderboard/friends", Scores.class),
	/**
	 * The "/me" variants read a List of Ranker instead of the Scores the two entries above read.
	 */
	APP_LB_GLOBAL_ME(HttpMethod.GET, "/app/leaderboard/global/me", list(Ranker.class)),
	APP_LB_FRIEND_ME(HttpMethod.GET, "/app/leaderboard/friends/me", list(Ranker.class)),
	APP_SCORE_POST(HttpMethod.POST, "/app/score", ScorePostResult.class),
	// achievements
	APP_ACHV_LIST_LOGIN(HttpMethod.GET, "/app/achievements", list(Achievement.class)),
	/**
	 * Posting answers a single Achievement; the entry above answers a List of them.
	 */
	APP_ACHV_POST(HttpMethod.POST, "/app/achievement", Achievement.class),
	// quests
	QUEST_GROUPS(HttpMethod.GET, "/app/questgroups", list(QuestGroup.class)),
	QUESTS(HttpMethod.GET, "/app/quests", list(Quest.class)),
	QUEST(HttpMethod.GET, "/app/quest", Quest.class),
	QUEST_COMPLETE(HttpMethod.POST, "/app/quest/complete", Quest.class),
	/**
	 * QUEST_COMPLETE answers one Quest, this one a List for several quests.
	 */
	QUESTS_COMPLETE(HttpMethod.POST, "/app/quests/complete", list(Quest.class)),
	/**
	 * Mission has no setters or getters; Gson writes its private fields directly.
	 */
	MISSIONS(HttpMethod.GET, "/app/missions", paging(Mission.class)),
	// storage
	STORAGE_SAVE(HttpMethod.POST, "/storage/save", Boolean.class),
	STORAGE_GET(HttpMethod.GET, "/storage/get", Storage.class),
	/**
	 * The keys come back as a List of plain strings.
	 */
	STORAGE_KEYS(HttpMethod.GET, "/storage/keys", list(String.class)),
	// apps, notices and banners
	APP_INFO(HttpMethod.GET, "/app/info", App.class),
	APPS(HttpMethod.GET, "/apps", paging(App.class)),
	APP_NOTICES(HttpMethod.GET, "/app/notices", paging(Notice.class)),
	NOTICE(HttpMethod.GET, "/app/notice", Notice.class),
	PROMOTION_BANNERS(HttpMethod.GET, "/app/promotion_banners", list(AppBanner.class)),
	/**
	 * Read as Banner, while PROMOTION_BANNERS reads AppBanner.
	 */
	MISC_BANNERS(HttpMethod.GET, "/misc/banners", list(Banner.class)),
	// friends
	FRNDS(HttpMethod.GET, "/friends", paging(Friend.class)),
	MEMBER_APP_FRNDS(HttpMethod.GET, "/member/app/friends", paging(Friend.class)),
	FRND_INFO(HttpMethod.GET, "/friend/info", FriendInfo.class),
	FRND_APPS(HttpMethod.GET, "/friend/apps", paging(App.class)),
	FRND_FRNDS(HttpMethod.GET, "/friend/friends", paging(Friend.class)),
	/**
	 * FriendCompare's achvs list is read as AchievementCompare, whose inherited Achievement fields
	 * Gson fills along with friendDoneYn.
	 */
	APP_COMPARE_FRND(HttpMethod.GET, "/app/compare", FriendCompare.class),
	FRND_REQUEST(HttpMethod.POST, "/friend/request", FriendRequestResult.class),
	FRND_REQUEST_LIST(HttpMethod.GET, "/friend/requests", paging(FriendRequest.class)),
	FRND_ACCEPT(HttpMethod.POST, "/friend/accept", Boolean.class),
	FRND_DENY(HttpMethod.POST, "/friend/deny", Boolean.class),
	FRND_DELETE(HttpMethod.POST, "/friend/delete", Boolean.class),
	// messages
	MSG_FRNDS(HttpMethod.GET, "/message/friends", paging(Friend.class)),
	/**
	 * The result is Messages, nested as days of Message lists.
	 */
	MSG_LIST(HttpMethod.GET, "/message/list", Messages.class),
	MSG_SEND(HttpMethod.POST, "/message/send", Boolean.class),
	/**
	 * The result is a bare number, read as Integer.
	 */
	MSG_COUNT(HttpMethod.GET, "/message/count", Integer.class),
	// SNS
	SNS_REGISTER(HttpMethod.POST, "/sns/register", Boolean.class),
	SNS_UNREGISTER(HttpMethod.POST, "/sns/unregister", Boolean.class),
	SNS_POST(HttpMethod.POST, "/sns/post", Boolean.class),
	SNS_INVITE(HttpMethod.POST, "/sns/invite", Boolean.class),
	/**
	 * Read as SnsServiceToken, which Gson can build through its private no-argument constructor.
	 */
	TWITTER_TOKEN(HttpMethod.POST, "/sns/twitter/token", SnsServiceToken.class),
	EXTERN_PP_USERS(HttpMethod.GET, "/sns/friends/members", paging(MemberInfo.class)),
	EXTERN_NON_PP_USERS(HttpMethod.GET, "/sns/friends/others", paging(SnsRegInfo.class)),
	/**
	 * Recommendations are read as the plainer BasicMember that MemberInfo extends, not as the
	 * MemberInfo of EXTERN_PP_USERS.
	 */
	EXTERN_RECOMM_PP_FRIENDS(HttpMethod.GET, "/sns/friends/recommended", paging(BasicMember.class)),
	// products, payments, game currency and items
	PRODUCTS(HttpMethod.GET, "/products", list(AppProduct.class)),
	PRODUCT(HttpMethod.GET, "/product", AppProduct.class),
	VA_PRODUCTS(HttpMethod.GET, "/va/products", list(VaProduct.class)),
	VA_PRODUCT(HttpMethod.GET, "/va/product", VaProduct.class),
	VA_CHARGE_HISTORY(HttpMethod.GET, "/va/history", paging(VaChargeHistory.class)),
	VA_PURCHASE(HttpMethod.POST, "/va/purchase", VaProduct.class),
	ACCOUNTS(HttpMethod.GET, "/va/accounts", list(VaAccount.class)),
	/**
	 * Answers a single VaAccount, the element type ACCOUNTS lists.
	 */
	DEDUCT(HttpMethod.POST, "/va/deduct", VaAccount.class),
	PURCHASE_PRODUCTS(HttpMethod.POST, "/items/purchase", list(PurchaseResultLog.class)),
	CONSUME(HttpMethod.POST, "/items/consume", PurchaseResultLog.class),
	/**
	 * The result is a JSON object whose every value is an array of PurchaseResultLog, read as
	 * Map<String, List<PurchaseResultLog>>.
	 */
	INVENTORY(HttpMethod.GET, "/items/inventory",
			TypeToken.getParameterized(java.util.Map.class, String.class, list(PurchaseResultLog.class)).getType()),
	TRANSACTIONS(HttpMethod.GET, "/payment/transactions", list(Payment.class)),
	TRANSACTION(HttpMethod.GET, "/payment/transaction", Payment.class),
	TRANSACTION_COMPLETE(HttpMethod.POST, "/payment/transaction/complete", Boolean.class),
	GOOGLE_IAP_REQUEST(HttpMethod.POST, "/payment/google/request", GoogleIAPRequest.class),
	GOOGLE_IAP_REGISTER(HttpMethod.POST, "/payment/google/register", GoogleIAPResult.class),
	TSTORE_REGISTER(HttpMethod.POST, "/payment/tstore/register", AppProduct.class),
	TSTORE_VA_REGISTER(HttpMethod.POST, "/payment/tstore/register_va", VaProduct.class),
	/**
	 * Read into PaymentRequestInfo, whose quota, result, product and fingerprint fields come from
	 * this answer.
	 */
	PAYMENT_CHECK(HttpMethod.POST, "/payment/check", PaymentRequestInfo.class),
	ID_PAYMENT(HttpMethod.POST, "/payment/id", AppProduct.class);

	/**
	 * Public and final: ApiRequest and CompositeUrlRequest read them directly.
	 */
	public final HttpMethod method;
	public final String path;
	public final Type resultType;

	/**
	 * Type rather than Class lets an entry carry a parameterized type such as List<Quest>.
	 */
	RequestFactory(HttpMethod method, String path, Type resultType) {
		this.method = method;
		this.path = path;
		this.resultType = resultType;
	}

	/**
	 * Static methods may be called from constant arguments, unlike static fields, which would
	 * still be null here. For example, list(Quest.class) gives List<Quest>.
	 */
	private static Type list(Type item) {
		return TypeToken.getParameterized(java.util.List.class, item).getType();
	}

	/**
	 * paging(App.class) gives PagingList<App>, keeping the element type for Gson.
	 */
	private static Type paging(Type item) {
		return TypeToken.getParameterized(PagingList.class, item).getType();
	}
}
