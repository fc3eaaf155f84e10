/*
 * Bridges a Unity game to the SDK singleton returned by PPImpl.getInstance(). Unity calls the
 * public methods on a PPFacade instance. Each one builds SDK parameters, calls PPImpl, and in the
 * callback flattens the returned model into nested maps, serializes them with the shared Gson, and
 * passes the JSON to UnitySendMessage under a "did..." name on success or a "failed..." name on
 * error. initializeBrareNo must run first: it creates the main-looper Handler, stores the activity
 * and the target game object, and initializes the SDK with the delegate below, which turns login,
 * logout and other SDK events into Unity messages. Many methods treat a false return from PPImpl
 * as "not logged in" and send a login error. The banner-opening methods block their caller until
 * the main thread has finished.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.model.MemberInfo;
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
import com.brareno.core.model.YN;
import com.brareno.ui.AutoLoginResultHandler;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPDelegateImpl;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.unity3d.activity.PPFacadePaymentActivity;
import com.brareno.unity3d.model.UnityError;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves Unity, but gson, m_Activity, gameObject and mlogLevel are static, so every
 * instance and the static Send helpers share them. m_Handler, the cached member and the flags
 * belong to the instance.
 */
public class PPFacade {
	/**
	 * Holds the function name of the most recent outgoing message. UnityMessage writes it before
	 * checking gameObject, so it is updated even when the message is discarded.
	 */
	public static String sFunc = "";
	/**
	 * Holds the payload of the most recent outgoing message. It is written together with sFunc on
	 * every UnityMessage call.
	 */
	public static String sMsg = "";
	/**
	 * Replaced by every constructor call. The static Send helpers serialize with it, so a PPFacade
	 * must have been constructed before any of them runs.
	 */
	public static Gson gson = null;
	/**
	 * Static, and set only by the first initializeBrareNo. Every SDK screen and payment intent
	 * below uses it.
	 */
	private static Activity m_Activity = null;
	/**
	 * Starts at WARN and is overwritten by initializeBrareNo with the configured level. logd and
	 * loge compare its numeric logLevel against DEBUG and ERROR to decide whether to print.
	 */
	private static LogLevel mlogLevel = LogLevel.WARN;
	/**
	 * Stays null until initializeBrareNo binds it to the main looper. Its non-null state is also
	 * the marker initializeBrareNo uses to skip work on later calls, so every method that posts
	 * through it depends on initialization having happened.
	 */
	private Handler m_Handler = null;
	/**
	 * Names the Unity GameObject that receives every message through UnitySendMessage. The method
	 * named in each message must exist on that object's scripts.
	 */
	private static String gameObject = "";
	/**
	 * Cached by the delegate's onLogin and cleared by onLogout. The adjoin leaderboard methods
	 * compare ranker ids against it to set "selfflag".
	 */
	private Member member = null;

	/**
	 * autoLogin sets this flag before starting. onLogin and onLoginFail read it to pick the
	 * message name and then reset it, and openLogin clears it so that a manual login reports
	 * "didLogIn".
	 */
	boolean isAutoLoginFlag = false;
	/**
	 * The main-thread init runnable sets this flag to true. A caller of initializeBrareNo that is
	 * not on the main thread polls it.
	 */
	boolean initCompleteFlag;
	/**
	 * Each banner method has a done/result pair. The calling thread resets the pair, the posted
	 * runnable writes it, and the calling thread polls it.
	 */
	boolean promotionBannerDone;
	boolean promotionTextBannerDone;
	boolean promotionBannerResult;
	boolean promotionTextBannerResult;
	/**
	 * Filled by the first initializeBrareNo and handed to the SDK inside PPConfig.
	 */
	private PPConfig.OptionalConfig optionalConfig = new PPConfig.OptionalConfig();

	/**
	 * Building Gson with serializeNulls keeps keys whose value is null, such as org_pay_id,
	 * present in the JSON as null instead of dropping them. disableHtmlEscaping leaves characters
	 * like < and & literal in strings.
	 */
	public PPFacade()
	{
		gson = new GsonBuilder().serializeNulls()
							.disableHtmlEscaping()
							.disableInnerClassSerialization()
							.create();
		logd("PPFacade()");
	}

	/**
	 * Handed to PPImpl.init as the SDK's delegate, so SDK login, logout, SNS and UI events arrive
	 * here and are forwarded to Unity. It overrides PPDelegateImpl and calls super only in
	 * onLogin.
	 */
	PPDelegate delegate = new PPDelegateImpl() {
		@Override
		public void onLogin(Member member) {
			super.onLogin(member);
			PPFacade.this.member = member;
			// The payload looks like {"nickname":"abc","adult":...,"extraInfo":...}. The adult
			// flag is converted through PPFacadeUtil.getYn.
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("nickname", member.getNickname());
			body.put("adult", PPFacadeUtil.getYn(member.getAdultAuthYn()));
			body.put("extraInfo", member.getExtraInfos());

			// The same login event maps to two Unity callbacks. The flag is reset afterwards so
			// that a later login that autoLogin did not start reports "didLogIn".
			if (isAutoLoginFlag) {
				PPFacade.SendSuc("didAutoLogIn", gson.toJson(body));
			} else {
				PPFacade.SendSuc("didLogIn", gson.toJson(body));
			}

			isAutoLoginFlag = false;
		}

		@Override
		public void onMemberInfoChanged(Member member) {
		}

		@Override
		public void onLoginFail(boolean isAutoLogin, Throwable e) {
			// A failed auto-login goes through SendSuc with an empty payload and carries no error
			// object. Only a failed manual login is reported through SendError with the exception
			// details.
			if (isAutoLogin) {
				PPFacade.SendSuc("failedToAutoLogIn", "");
			} else {
				PPFacade.SendError("failedToLogIn", e, null);
			}

			isAutoLoginFlag = false;
		}

		@Override
		public void onLogout() {
			PPFacade.this.member = null;
			PPFacade.SendSuc("didLogOut", "");
		}

		@Override
		public void onSnsConnectStatusChanged(SnsService service, boolean isConnected) {
			// The connection state is sent as 1 or 0, for example {"Interlocked":1}. Only the FB
			// and TWT services produce a message; any other service is ignored.
			long isInterlocked = isConnected ? 1 : 0;
			if (service == SnsService.FB) {
				PPFacade.SendSuc("didChangeFacebookInterlock", String.format("{\"Interlocked\":%1$d}", isInterlocked));
			} else if (service == SnsService.TWT) {
				PPFacade.SendSuc("didChangeTwitterInterlock", String.format("{\"Interlocked\":%1$d}", isInterlocked));
			}
		}

		@Override
		public void onBrareNoDisappear(PPDelegate.UIType type) {
			// Every UIType produces the same message, so Unity cannot tell from it which screen
			// closed.
			PPFacade.SendSuc("didCloseBrareNoView", "");
		}

		@Override
		public void onClosePromotionBanner() {
			PPFacade.SendSuc("didClosePromotionBanner", "");
		}

	};

	/**
	 * Builds an error from a code and name that the caller supplies instead of from an exception.
	 * The extra entries are merged at the top level next to "error", giving for example
	 * {"error":{...},"memberId":5}. Because putAll runs after the error is inserted, an extra key
	 * named "error" would replace it.
	 */
	public static void SendCustomError(String func, String errorCode, String errorName, Map<Object, Object> extra)
	{
		UnityError errInfo = new UnityError(null, errorCode, errorName);
		errInfo.Code = UnityError.ERR_REQUEST_FAIL;

		Map<Object, Object> data = new HashMap<Object, Object>();
		data.put("error", errInfo);
		if(extra!=null && extra.size()>0) data.putAll(extra);

		UnityMessage(func, gson.toJson(data));
	}

	/**
	 * Produces two error shapes. An ApiFailException becomes a UnityError carrying the server's
	 * error parameters, result code and code name. Any other Throwable becomes a small map with
	 * "Error Domain" and "Code", and Code is ERR_TIMEOUT for a TimeoutException and
	 * ERR_REQUEST_FAIL otherwise. th must be non-null because getMessage is called on it for the
	 * log line.
	 */
	public static void SendError(String func, Throwable th, Map<Object, Object> extra)
	{
		loge("func:" + func + ",error:" + th.getMessage());

		if (th instanceof ApiFailException) {
			ApiFailException ape = (ApiFailException) th;
			UnityError errInfo = new UnityError(ape.errorParams, ape.resultCode.code, ape.resultCode.name());
			errInfo.Code = UnityError.ERR_REQUEST_FAIL;

			Map<Object, Object> data = new HashMap<Object, Object>();
			data.put("error", errInfo);
			if(extra!=null && extra.size()>0) data.putAll(extra);

			UnityMessage(func, gson.toJson(data));
		} else {
			String errorCode = UnityError.ERR_REQUEST_FAIL;
			if(th instanceof TimeoutException){
				errorCode=UnityError.ERR_TIMEOUT;
			}
			Map<Object, Object> data = new HashMap<Object, Object>();
			Map<Object, Object> mapError = new HashMap<Object, Object>();
			mapError.put("Error Domain", UnityError.ERR_DONT_CARE);
			mapError.put("Code", errorCode);
			data.put("error", mapError);
			if(extra!=null && extra.size()>0) data.putAll(extra);
			UnityMessage(func, gson.toJson(data));
		}
	}

	/**
	 * This is the standard reply whenever an SDK call was not made because of login state. It
	 * always reports API_ERR_AUTH_ACCESS_TOKEN, whichever operation was refused.
	 */
	public static void SendLoginError(String func, Map<Object, Object> extra)
	{
		SendCustomError(func, ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.code, ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.name(), extra);
	}

	/**
	 * Success messages pass through unchanged; an empty string is used for events that carry no
	 * payload.
	 */
	public static void SendSuc(String func, String msg)
	{
		UnityMessage(func, msg);
	}

	/**
	 * Every outgoing message, success or error, funnels through this method, so it is the single
	 * place where delivery to Unity happens.
	 */
	public static void UnityMessage(String func, String msg)
	{
		sFunc = func;
		sMsg = msg;

		// Until initializeBrareNo sets gameObject it is empty, and every message is logged and
		// discarded instead of sent.
		if (gameObject == null || gameObject.length() == 0) {
			loge("Invalid gameObject. func:" + func + ", msg:" + msg);
			return;
		}

		// UnitySendMessage invokes the method named func on the GameObject named gameObject with
		// msg as its string argument.
		UnityPlayer.UnitySendMessage(gameObject, func, msg);
	}

	/**
	 * Asks the SDK for the current auto-login status. When the SDK reports that auto-login has not
	 * finished, CustomAutoLoginResultHandler schedules this method again 500 ms later, so the
	 * check repeats until another outcome is reported.
	 */
	private void handleAutoLoginResult() {
		CustomAutoLoginResultHandler handler = new CustomAutoLoginResultHandler();
		PPImpl.getInstance().handleAutoLoginResult(m_Activity, handler, -1);
	}

	////////////////////////////////////////////////////////////////////////////////

	public static void logd(String str) {
		// Prints only when the configured level's number is at or below DEBUG's number.
		if (mlogLevel.logLevel <= LogLevel.DEBUG.logLevel) {
			Log.d("pplus_facade", str);
		}
	}

	public static void loge(String str) {
		if (mlogLevel.logLevel <= LogLevel.ERROR.logLevel) {
			Log.e("pplus_facade", str);
		}
	}

	/**
	 * Requests the ranks around the current member among friends. The leaderboard, event, period
	 * and area are packed into a LeaderboardParam, and size is passed separately. Every reply,
	 * whether success, error or refusal, echoes the five request arguments back so that Unity can
	 * match the response to its request.
	 */
	public void adjoinfriendListFromLeaderboard(final int leaderboard, final int _event, final int period, final String area, final int size) {
		LeaderboardParam leaderboardParam = new LeaderboardParam();
		leaderboardParam.setBoardSrl(leaderboard);
		leaderboardParam.setEventSrl(_event);
		leaderboardParam.setPeriodSrl(period);
		leaderboardParam.setAddr(area);

		boolean isCalled = PPImpl.getInstance().listLeaderboardRankForMeInFriends(leaderboardParam, size, new ApiCallbackAdapter<List<Ranker>>() {
			@Override
			public void onSuccess(List<Ranker> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> rankers = new ArrayList<Map<Object, Object>>();
				for(Ranker r : result) {
					Map<Object, Object> ranker = new HashMap<Object, Object>();
					PPFacadeUtil.Parse_Ranker(ranker, r);
					// Marks "Y" when a member is cached from onLogin and its id equals this
					// ranker's id. With no cached member, every ranker gets "N".
					ranker.put("selfflag", PPFacade.this.member != null && PPFacade.this.member.getMemberId() == r.getMemberId() ? "Y" : "N");
					rankers.add(ranker);
				}
				data.put("rankingPayload", rankers);
				data.put("leaderboard", leaderboard);
				data.put("event", _event);
				data.put("period", period);
				data.put("area", area);
				data.put("size", size);

				SendSuc("didRetrieveAdjoinFriendRankingInfos", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				Map<Object, Object> msg = new HashMap<Object, Object>();
				msg.put("leaderboard", leaderboard);
				msg.put("event", _event);
				msg.put("period", period);
				msg.put("area", area);
				msg.put("size", size);
				SendError("failedToRetrieveAdjoinFriendRankingInfos", e, msg);
			}
		});

		// A false return means the SDK made no request, which is reported as a login error with
		// the same echoed arguments.
		if (!isCalled) {
			Map<Object, Object> msg = new HashMap<Object, Object>();
			msg.put("leaderboard", leaderboard);
			msg.put("event", _event);
			msg.put("period", period);
			msg.put("area", area);
			msg.put("size", size);
			SendLoginError("failedToRetrieveAdjoinFriendRankingInfos", msg);
		}
	}

	/**
	 * Mirrors adjoinfriendListFromLeaderboard but uses the global ranking. It reports under the
	 * "AdjoinFull" message names.
	 */
	public void adjoinfullListFromLeaderboard(final int leaderboard, final int _event, final int period, final String area, final int size) {
		LeaderboardParam leaderboardParam = new LeaderboardParam();
		leaderboardParam.setBoardSrl(leaderboard);
		leaderboardParam.setEventSrl(_event);
		leaderboardParam.setPeriodSrl(period);
		leaderboardParam.setAddr(area);

		boolean isCalled = PPImpl.getInstance().listLeaderboardRankForMeInGlobal(leaderboardParam, size, new ApiCallbackAdapter<List<Ranker>>() {
			@Override
			public void onSuccess(List<Ranker> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> rankers = new ArrayList<Map<Object, Object>>();
				for(Ranker r : result) {
					Map<Object, Object> ranker = new HashMap<Object, Object>();
					PPFacadeUtil.Parse_Ranker(ranker, r);
					ranker.put("selfflag", PPFacade.this.member != null && PPFacade.this.member.getMemberId() == r.getMemberId() ? "Y" : "N");
					rankers.add(ranker);
				}
				data.put("rankingPayload", rankers);
				data.put("leaderboard", leaderboard);
				data.put("event", _event);
				data.put("period", period);
				data.put("area", area);
				data.put("size", size);

				SendSuc("didRetrieveAdjoinFullRankingInfos", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				Map<Object, Object> msg = new HashMap<Object, Object>();
				msg.put("leaderboard", leaderboard);
				msg.put("event", _event);
				msg.put("period", period);
				msg.put("area", area);
				msg.put("size", size);
				SendError("failedToRetrieveAdjoinFullRankingInfos", e, msg);
			}
		});

		if (!isCalled) {
			Map<Object, Object> msg = new HashMap<Object, Object>();
			msg.put("leaderboard", leaderboard);
			msg.put("event", _event);
			msg.put("period", period);
			msg.put("area", area);
			msg.put("size", size);
			SendLoginError("failedToRetrieveAdjoinFullRankingInfos", msg);
		}
	}

	/**
	 * The flag is set before posting so that onLogin, which can fire as a result of this call,
	 * already sees it. The SDK call runs on the main looper, and 500 ms later result polling
	 * through handleAutoLoginResult begins. Calling this before initializeBrareNo fails because
	 * m_Handler is still null.
	 */
	public void autoLogin() {

		isAutoLoginFlag = true;
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				PPImpl.getInstance().autoLogin();
				m_Handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						handleAutoLoginResult();
					}

				}, 500);
			}
		});
	}

	/**
	 * The completion type arrives from Unity as a string and is turned into the enum by
	 * PPFacadeUtil. The completed quest is sent back under "result".
	 */
	public void completeQuest(int questId, String _completeType, int amount, String key) {
		QuestCompleteType completeType = PPFacadeUtil.convertUnityToJava_QuestCompleteType(_completeType);

		boolean isCalled = PPImpl.getInstance().completeQuest(questId, completeType, amount, key, new ApiCallbackAdapter<Quest>() {
			@Override
			public void onSuccess(Quest result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				Map<Object, Object> quests = new HashMap<Object, Object>();
				PPFacadeUtil.Parse_Quest(quests, result);
				data.put("result", quests);

				SendSuc("didCompleteQuest", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToCompleteQuest", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToCompleteQuest", null);
		}
	}

	/**
	 * Completes several quests in one SDK call and reports them as a "quests" array.
	 */
	public void completeQuests(int[] _questIdList, int questGroupId, String _completeType, int amount, String key) {
		// int[] to long[]
        long[] questIdList = new long[_questIdList.length];
        // The ids are widened element by element into a new long array; an empty Unity array
        // yields an empty long array.
        for (int i = 0; i < _questIdList.length; i++) {
            questIdList[i] = _questIdList[i];
        }
		QuestCompleteType completeType = PPFacadeUtil.convertUnityToJava_QuestCompleteType(_completeType);

		boolean isCalled = PPImpl.getInstance().completeQuests(questIdList, completeType, amount, key, new ApiCallbackAdapter<List<Quest>>() {
			@Override
			public void onSuccess(List<Quest> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> quests = new ArrayList<Map<Object, Object>>();
				for(Quest r : result) {
					Map<Object, Object> quest = new HashMap<Object, Object>();
					PPFacadeUtil.Parse_Quest(quest, r);
					quests.add(quest);
				}
				data.put("quests", quests);

				SendSuc("didCompleteQuests", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToCompleteQuests", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToCompleteQuests", null);
		}
	}

	public void completeTransaction(String payId, String signature) {
		// In this SDK call the callback comes first and payId and signature come after it, which
		// is the reverse of many calls in this class.
		boolean isCalled = PPImpl.getInstance().completeTransaction(new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("result", result);

				SendSuc("didCompleteTransaction", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToCompleteTransaction", e, null);
			}
		}, payId, signature);

		if (!isCalled) {
			SendLoginError("failedToCompleteTransaction", null);
		}
	}

	public void consumeProduct(int productId, int count) {
		// Consumes count units of the product and reports the resulting purchase log, flattened by
		// PPFacadeUtil.Parse_PurchaseResultLog, as "result".
		boolean isCalled = PPImpl.getInstance().consumeProduct(productId, count, new ApiCallbackAdapter<PurchaseResultLog>() {
			@Override
			public void onSuccess(PurchaseResultLog result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				Map<Object, Object> purchaseResult = new HashMap<Object, Object>();
				PPFacadeUtil.Parse_PurchaseResultLog(purchaseResult, result);
				data.put("result", purchaseResult);

				SendSuc("didConsumeConsumableProduct", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToConsumeProduct", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToConsumeProduct", null);
		}
	}

	public void deductAccount(int accountId, int amount, int achievementId, int leaderboardId, String reason) {
		// The achievement id, leaderboard id and reason are passed to the SDK together with the
		// amount. The updated account is returned flattened under "result".
		boolean isCalled = PPImpl.getInstance().deductAccount(accountId, amount, achievementId, leaderboardId, reason, new ApiCallbackAdapter<VaAccount>() {
			@Override
			public void onSuccess(VaAccount result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				Map<Object, Object> account = new HashMap<Object, Object>();
				PPFacadeUtil.Parse_VaAccount(account, result);
				data.put("result", account);

				SendSuc("didDeductAccount", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToDeductAccount", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToDeductAccount", null);
		}
	}

	public void displaySDKVersion(boolean isVisible) {
		PPImpl.getInstance().displaySDKVersion(isVisible);
	}

	/**
	 * Pages through the friend ranking starting at start with at most size entries. Unlike
	 * fullListFromLeaderboard, this method calls the SDK directly on the caller's thread instead
	 * of posting to the main looper, and only its success reply echoes the request arguments.
	 */
	public void friendListFromLeaderboard(int leaderboard, int _event, int period, String area, int start, int size) {
		LeaderboardParam leaderboardParam = new LeaderboardParam();
		leaderboardParam.setBoardSrl(leaderboard);
		leaderboardParam.setEventSrl(_event);
		leaderboardParam.setPeriodSrl(period);
		leaderboardParam.setAddr(area);

		boolean isCalled = PPImpl.getInstance().listLeaderboardRankInFriends(leaderboardParam, new PagingParam(start, size), new ApiCallbackAdapter<Scores>() {
			@Override
			public void onSuccess(Scores result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("leaderboard", leaderboard);
				data.put("event", _event);
				data.put("period", period);
				data.put("area", area);
				data.put("start", start);
				data.put("size", size);

				Map<Object, Object> scores = new HashMap<Object, Object>();
				PPFacadeUtil.Parse_Scores(scores, result);
				data.put("rankingPayload", scores);

				SendSuc("didRetrieveFriendRankingInfos", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToRetrieveFriendRankingInfos", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToRetrieveFriendRankingInfos", null);
		}
	}

	public void fullListFromLeaderboard(final int leaderboard, final int _event, final int period, final String area, final int start, final int size) {
		// Runs the request on the main looper. m_Handler is null until initializeBrareNo, so
		// calling this earlier throws NullPointerException.
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				LeaderboardParam leaderboardParam = new LeaderboardParam();
				leaderboardParam.setBoardSrl(leaderboard);
				leaderboardParam.setEventSrl(_event);
				leaderboardParam.setPeriodSrl(period);
				leaderboardParam.setAddr(area);

				// The SDK's boolean return value is not checked here, so this method never sends a
				// SendLoginError fallback.
				PPImpl.getInstance().listLeaderboardRankInGlobal(leaderboardParam, new PagingParam(start, size), new ApiCallbackAdapter<Scores>() {
					@Override
					public void onSuccess(Scores result) {
						Map<Object, Object> data = new HashMap<Object, Object>();
						data.put("leaderboard", leaderboard);
						data.put("event", _event);
						data.put("period", period);
						data.put("area", area);
						data.put("start", start);
						data.put("size", size);

						Map<Object, Object> scores = new HashMap<Object, Object>();
						PPFacadeUtil.Parse_Scores(scores, result);
						data.put("rankingPayload", scores);

						SendSuc("didRetrieveFullRankingInfos", gson.toJson(data));
					}

					@Override
					public void onError(Throwable e) {
						SendError("failedToRetrieveFullRankingInfos", e, null);
					}
				});
			}
		});
	}

	public void getGameCurrencyProduct(final int productId) {
		// Runs the SDK call on the main looper. There is no isCalled check, so only the callback
		// can report back to Unity.
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().getGameCurrencyProduct(productId, new ApiCallbackAdapter<VaProduct>() {
					@Override
					public void onSuccess(VaProduct result) {
						Map<Object, Object> data = new HashMap<Object, Object>();

						Map<Object, Object> product = new HashMap<Object, Object>();
						PPFacadeUtil.Parse_VaProduct(product, result);
						data.put("product", product);

						SendSuc("didGetGameCurrencyProduct", gson.toJson(data));
					}

					@Override
					public void onError(Throwable e) {
						SendError("failedToGetGameCurrencyProduct", e, null);
					}   
				});   
			}
		});
	}

	/**
	 * Package-private pass-through that returns whatever transaction id the SDK last generated.
	 */
	String getGeneratedTransactionID() {
		return PPImpl.getInstance().getGeneratedTransactionID();
	}

	public String getGoogleIAPRequestInfoForGameCurrencyProduct(int productId, int count) {
		// Returns the SDK's string to the caller at once, and later also sends "didGet..." or
		// "failedTo..." from the callback. Unity therefore gets a return value and an asynchronous
		// message from the same call.
		return PPImpl.getInstance().getGoogleIAPRequestInfoForGameCurrencyProduct(productId, count, new ApiCallbackAdapter<GoogleIAPRequest>() {
			@Override
			public void onSuccess(GoogleIAPRequest result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("result", result);

				SendSuc("didGetGoogleIAPRequestInfoForGameCurrencyProduct", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToGetGoogleIAPRequestInfoForGameCurrencyProduct", e, null);
			}
		});
	}

	public String getGoogleIAPRequestInfoForProduct(int appId, String signature) {
		// Same pattern as the game-currency variant: an immediate return value plus a later
		// callback message.
		return PPImpl.getInstance().getGoogleIAPRequestInfoForProduct(appId, signature, new ApiCallbackAdapter<GoogleIAPRequest>() {
			@Override
			public void onSuccess(GoogleIAPRequest result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("result", result);

				SendSuc("didGetGoogleIAPRequestInfoForProduct", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToGetGoogleIAPRequestInfoForProduct", e, null);
			}
		});
	}

	public void getNotice(final int noticeId) {
				// Runs on the caller's thread and ignores the SDK's return value. The notice id
				// follows the callback in the argument list.
				PPImpl.getInstance().getNotice(new ApiCallbackAdapter<Notice>() {
	    			@Override
	    			public void onSuccess(Notice result) {
	    				Map<Object, Object> data = new HashMap<Object, Object>();
	    		
	    				Map<Object, Object> notice = new HashMap<Object, Object>();
	    				PPFacadeUtil.Parse_Notice(notice, result);
	    				data.put("notice", notice);
	    				
	    				SendSuc("didGetNotice", gson.toJson(data));
	    			}
	    		
	    			@Override
	    			public void onError(Throwable e) {
	    				SendError("failedToGetNotice", e, null);
	    			}      
				}, noticeId);   
	}

	public void getProduct(final int productId) {
		// Posted to the main looper. The product is flattened by PPFacadeUtil.Parse_AppProduct and
		// sent as "product".
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().getProduct(productId, new ApiCallbackAdapter<AppProduct>() {
					@Override
					public void onSuccess(AppProduct result) {
						Map<Object, Object> data = new HashMap<Object, Object>();

						Map<Object, Object> product = new HashMap<Object, Object>();
						PPFacadeUtil.Parse_AppProduct(product, result);
						data.put("product", product);

						SendSuc("didGetProduct", gson.toJson(data));
					}

					@Override
					public void onError(Throwable e) {
						SendError("failedToGetProduct", e, null);
					}   
				});   
			}
		});
	}

	public void getQuest(int questId) {
		// Fetches a single quest. A false return from the SDK is reported as a login error.
		boolean isCalled = PPImpl.getInstance().getQuest(questId, new ApiCallbackAdapter<Quest>() {
			@Override
			public void onSuccess(Quest result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				Map<Object, Object> quest = new HashMap<Object, Object>();
				PPFacadeUtil.Parse_Quest(quest, result);
				data.put("quest", quest);

				SendSuc("didGetQuest", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToGetQuest", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToGetQuest", null);
		}
	}

	public void getTransaction(String payId) {
		boolean isCalled = PPImpl.getInstance().getTransaction(new ApiCallbackAdapter<Payment>() {
			@Override
			public void onSuccess(Payment result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				Map<Object, Object> payment = new HashMap<Object, Object>();
				// This key set, including the org_pay_id and pay_amount_krw keys that are always
				// null, is repeated in listIncompleteTransactions and listTransactions. A change
				// to one should be made in all three so Unity parses them alike.
				payment.put("app_id", result.getAppId());
				payment.put("member_id", result.getMemberId());
				// Dates go through PPFacadeUtil.getTime and amounts through
				// PPFacadeUtil.getBigDecimal before serialization.
				payment.put("upd_dt", PPFacadeUtil.getTime(result.getUpdDt()));
				payment.put("product_id", result.getProductId());
				payment.put("pay_id", result.getPayId());
				payment.put("crt_dt", PPFacadeUtil.getTime(result.getCrtDt()));
				payment.put("pg_code", result.getPgCode());
				payment.put("pay_currency", result.getPayCurrency());
				payment.put("pay_amount", PPFacadeUtil.getBigDecimal(result.getPayAmount()));
				payment.put("pay_status", result.getPayStatus());
				payment.put("app_receipt", result.getAppReceipt());
				payment.put("pg_transaction_id", result.getPgTransactionId()); 
				payment.put("failover_count", result.getFailoverCount());
				payment.put("org_pay_id", null);
				payment.put("pay_amount_krw", null);
				data.put("transactions", payment);

				SendSuc("didGetTransaction", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToGetTransaction", e, null);
			}
		}, payId);

		if (!isCalled) {
			SendLoginError("failedToGetTransaction", null);
		}
	}

	public void getValueFromStorage(int storageType, final int memberId, String key) {
		// Unity passes 0 for app storage and 1 for member storage. The conversion maps any other
		// number to app storage.
		Storage.StorageType st = convertUnityToJava_StorageType(storageType);

		boolean isCalled = PPImpl.getInstance().getValueFromStorage(st, memberId, key, new ApiCallbackAdapter<Storage>() {
			@Override
			public void onSuccess(Storage result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				// The Storage object is serialized by Gson reflection as it is, not flattened into
				// a map.
				data.put("data", result);
				// memberId is echoed in the success, error and refusal replies so that Unity can
				// match concurrent lookups.
				data.put("memberId", memberId);

				SendSuc("didGetValueFromStorage", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				Map<Object, Object> msg = new HashMap<Object, Object>();
				msg.put("memberId", memberId);
				SendError("failedToGetValueFromStorage", e, msg);
			}
		});

		if (!isCalled) {
			Map<Object, Object> msg = new HashMap<Object, Object>();
			msg.put("memberId", memberId);
			SendLoginError("failedToGetValueFromStorage", msg);
		}
	}

	/**
	 * Only the first call on an instance does any work and returns true; later calls return false
	 * at once. The Unity game object name, log level and activity are stored here, and the SDK is
	 * initialized on the main looper.
	 */
	public boolean initializeBrareNo(Activity activity, String _gameObject, int appId, String appKey, String appSecret, boolean isStandalone, int apiServer, String country, String screenOrientation, String logLevel, String pg) {
		boolean isFirstInit = false;

		if (m_Handler == null) {
			isFirstInit = true;

			PPConfig.ApiServer _apiServer = PPConfig.ApiServer.QA;

			// 1 selects QA, 2 REAL and 3 REAL_GLOBAL; any other number keeps the QA default.
			switch (apiServer) {
			case 1:
				_apiServer = PPConfig.ApiServer.QA;
				break;
			case 2:
				_apiServer = PPConfig.ApiServer.REAL;
				break;
			case 3:
				_apiServer = PPConfig.ApiServer.REAL_GLOBAL;
				break;
			}

			// This is assigned before the enum lookups below. An exception thrown by one of them
			// therefore still leaves the instance looking initialized to the next call.
			m_Handler = new Handler(Looper.getMainLooper());

			// Enum valueOf requires the exact constant name and throws IllegalArgumentException
			// for any other string, including for the country name used further down.
			optionalConfig.screenOrientation = PPConfig.ScreenOrientation.valueOf(screenOrientation);
			optionalConfig.logLevel = LogLevel.valueOf(logLevel);
			optionalConfig.isStandalone = isStandalone;
			optionalConfig.pg = PPConfig.PG.valueOf(pg);
			mlogLevel = optionalConfig.logLevel;

			m_Activity = activity;
			gameObject = _gameObject;

			// Init has to run on the main thread. Off it, the init is posted and this thread
			// sleeps in 200 ms steps until the runnable sets initCompleteFlag. On the main thread
			// it must run inline, because polling there would stop the posted runnable from ever
			// running.
			if(Looper.getMainLooper()!=Looper.myLooper())
			{
				initCompleteFlag = false;

				// ppplus 초기화는 강제 Main 에서 해줌.
				final PPConfig.ApiServer fixedApiServer = _apiServer;
				m_Handler.post(new Runnable() {
					public void run() {
						PPImpl.init(new PPConfig(appId, appKey, appSecret, fixedApiServer, PPConfig.Country.valueOf(country), optionalConfig), delegate, m_Activity.getApplicationContext(), m_Handler);
						initCompleteFlag = true;
					}
				});
				// main thread 초기화가 끝날 때까지 기다린다.
				while(initCompleteFlag == false)
				{
					// An interrupt is swallowed and the wait continues, so this method returns
					// only after the main-thread init has finished.
					try{Thread.sleep(200);}catch (InterruptedException e){};
				}
			}
			else
			{
				// On the main thread the SDK is initialized directly with the same configuration,
				// and initCompleteFlag is not touched.
				PPImpl.init(new PPConfig(appId, appKey, appSecret, _apiServer, PPConfig.Country.valueOf(country), optionalConfig), delegate, m_Activity.getApplicationContext(), m_Handler);
			}
		}

		return isFirstInit;
	}

	public void listAccounts() {
		// Lists the member's currency accounts, each flattened by PPFacadeUtil.Parse_VaAccount,
		// under "accounts".
		boolean isCalled = PPImpl.getInstance().listAccounts(new ApiCallbackAdapter<List<VaAccount>>() {
			@Override
			public void onSuccess(List<VaAccount> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> accounts = new ArrayList<Map<Object, Object>>();
				for(VaAccount r : result) {
					Map<Object, Object> account = new HashMap<Object, Object>();
					PPFacadeUtil.Parse_VaAccount(account, r);
					accounts.add(account);
				}
				data.put("accounts", accounts);

				SendSuc("didListAccounts", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListAccounts", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToListAccounts", null);
		}
	}

	public void listAchievements() {
		// There is no login check or isCalled fallback; only the callback reports to Unity.
		PPImpl.getInstance().listAchievement(new ApiCallbackAdapter<List<Achievement>>() {
			@Override
			public void onSuccess(List<Achievement> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> achievementInfos = new ArrayList<Map<Object, Object>>();
				for(Achievement r : result) {
					Map<Object, Object> achievementInfo = new HashMap<Object, Object>();
					achievementInfo.put("achievementId", r.getAchievementId());
					achievementInfo.put("title", r.getTitle());
					achievementInfo.put("description", r.getDesc());
					achievementInfo.put("points", r.getPoint());
					// A YN of Y maps to 1 and anything else, including null, maps to 0, for both
					// "achieved" and "locked".
					achievementInfo.put("achieved", r.getDoneYn() == YN.Y ? 1 : 0);
					achievementInfo.put("locked", r.getLockYn() == YN.Y ? 1 : 0);
					achievementInfo.put("imageUrl", r.getImgUrl());
					achievementInfos.add(achievementInfo);
				}
				data.put("achievementInfos", achievementInfos);

				SendSuc("didRetrieveAchievementInfos", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToRetrieveAchievementInfos", e, null);
			}
		});
	}

	public void listAreas(final int area) {
		// Lists the child areas of the given area. The area is echoed on success and on error.
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().listArea(area, new ApiCallbackAdapter<List<District>>() {
					@Override
					public void onSuccess(List<District> result) {
						Map<Object, Object> data = new HashMap<Object, Object>();
						data.put("area", area);

						List<Map<Object, Object>> areaInfos = new ArrayList<Map<Object, Object>>();
						for(District r : result) {
							Map<Object, Object> areaInfo = new HashMap<Object, Object>();
							areaInfo.put("county_name", r.getCountyName());
							areaInfo.put("county_srl", r.getCountySrl());
							areaInfo.put("district_srl", r.getDistrictSrl());
							areaInfo.put("upd_dt", PPFacadeUtil.getTime(r.getUpdDt()));
							areaInfo.put("crt_dt", PPFacadeUtil.getTime(r.getCrtDt()));
							areaInfos.add(areaInfo);
						}
						data.put("areaInfos", areaInfos);

						SendSuc("didRetrieveChildAreaInfos", gson.toJson(data));
					}

					@Override
					public void onError(Throwable e) {
						Map<Object, Object> msg = new HashMap<Object, Object>();
						msg.put("area", area);
						SendError("failedToRetrieveChildAreaInfos", e, msg);
					}
				});   
			}
		});
	}

	public void listGameCurrencyProductTransactions(int productId, int start, int size) {
		// Pages through charge history for one currency product.
		boolean isCalled = PPImpl.getInstance().listGameCurrencyProductTransactions(productId, new PagingParam(start, size), new ApiCallbackAdapter<PagingList<VaChargeHistory>>() {
			@Override
			public void onSuccess(PagingList<VaChargeHistory> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				// The requested start and size are echoed at the top level, while the server's
				// paging state (start, next, total, more) sits inside chargePayload. For example,
				// start 0 and size 20 give data.start 0, and chargePayload.next holds whatever the
				// server returns.
				data.put("start", start);
				data.put("size", size);

				Map<Object, Object> chargePayload = new HashMap<Object, Object>();
				chargePayload.put("start", result.getStart());
				chargePayload.put("next", result.getNext());
				chargePayload.put("total", result.getTotal());
				chargePayload.put("more", result.isHasMore());

				List<Map<Object, Object>> charges = new ArrayList<Map<Object, Object>>();
				for(VaChargeHistory r : result.getList()) {
					Map<Object, Object> charge = new HashMap<Object, Object>();
					charge.put("member_id", r.getMemberId());
					charge.put("app_id", r.getAppId());
					charge.put("account_id", r.getAccountId());
					charge.put("app_cash_history_id", r.getCashAccountHistoryId());
					charge.put("cash", PPFacadeUtil.getBigDecimal(r.getCash()));
					charge.put("point", PPFacadeUtil.getBigDecimal(r.getPoint()));
					charge.put("mileage", PPFacadeUtil.getBigDecimal(r.getMileage()));
					charge.put("pay_id", r.getPayId());
					charge.put("achievement_id", r.getAchievementId());
					charge.put("reason", r.getReason());
					charge.put("is_canceled", PPFacadeUtil.getYn(r.getIsCanceled()));
					charge.put("crt_dt", PPFacadeUtil.getTime(r.getCrtDt()));
					charge.put("upd_dt", PPFacadeUtil.getTime(r.getUpdDt()));
					charges.add(charge);
				}
				chargePayload.put("charges", charges);

				data.put("chargePayload", chargePayload);

				SendSuc("didListGameCurrencyProductTransactions", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListGameCurrencyProductTransactions", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToListGameCurrencyProductTransactions", null);
		}
	}

	public void listGameCurrencyProducts() {
		// Runs on the caller's thread with no login fallback, unlike the category variant below,
		// which posts to the main looper.
		PPImpl.getInstance().listGameCurrencyProducts(new ApiCallbackAdapter<List<VaProduct>>() {
			@Override
			public void onSuccess(List<VaProduct> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> products = new ArrayList<Map<Object, Object>>();
				for(VaProduct r : result) {
					Map<Object, Object> product = new HashMap<Object, Object>();
					PPFacadeUtil.Parse_VaProduct(product, r);
					products.add(product);
				}
				data.put("products", products);

				SendSuc("didListGameCurrencyProducts", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListGameCurrencyProducts", e, null);
			}
		});
	}

	public void listGameCurrencyProductsByCategory(final String productCategory) {
		// Products are filtered by the category string given by Unity. Each one is flattened with
		// PPFacadeUtil.Parse_VaProduct.
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().listGameCurrencyProductsByCategory(productCategory, new ApiCallbackAdapter<List<VaProduct>>() {
					@Override
					public void onSuccess(List<VaProduct> result) {
						Map<Object, Object> data = new HashMap<Object, Object>();

						List<Map<Object, Object>> products = new ArrayList<Map<Object, Object>>();
						for(VaProduct r : result) {
							Map<Object, Object> product = new HashMap<Object, Object>();
							PPFacadeUtil.Parse_VaProduct(product, r);
							products.add(product);
						}
						data.put("products", products);

						SendSuc("didListGameCurrencyProductsByCategory", gson.toJson(data));
					}

					@Override
					public void onError(Throwable e) {
						SendError("failedToListGameCurrencyProductsByCategory", e, null);
					}
				});
			}
		});
	}

	public void listIncompleteTransactions() {
		// Lists payments the SDK reports as incomplete, using the same payment key set as
		// getTransaction.
		boolean isCalled = PPImpl.getInstance().listIncompleteTransactions(new ApiCallbackAdapter<List<Payment>>() {
			@Override
			public void onSuccess(List<Payment> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> payments = new ArrayList<Map<Object, Object>>();
				for(Payment r : result) {
					Map<Object, Object> payment = new HashMap<Object, Object>();
					payment.put("app_id", r.getAppId());
					payment.put("member_id", r.getMemberId());
					payment.put("upd_dt", PPFacadeUtil.getTime(r.getUpdDt()));
					payment.put("product_id", r.getProductId());
					payment.put("pay_id", r.getPayId());
					payment.put("crt_dt", PPFacadeUtil.getTime(r.getCrtDt()));
					payment.put("pg_code", r.getPgCode());
					payment.put("pay_currency", r.getPayCurrency());
					payment.put("pay_amount", PPFacadeUtil.getBigDecimal(r.getPayAmount()));
					payment.put("pay_status", r.getPayStatus());
					payment.put("app_receipt", r.getAppReceipt());
					payment.put("pg_transaction_id", r.getPgTransactionId());
					payment.put("failover_count", r.getFailoverCount());
					payment.put("org_pay_id", null);
					payment.put("pay_amount_krw", null);
					payments.add(payment);
				}
				data.put("transactions", payments);

				SendSuc("didListIncompleteTransactions", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListIncompleteTransactions", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToListIncompleteTransactions", null);
		}
	}

	public void listInventoryItems() {
		// The SDK returns a map from a string key to purchase logs.
		boolean isCalled = PPImpl.getInstance().listInventoryItems(new ApiCallbackAdapter<Map<String, List<PurchaseResultLog>>>() {
			@Override
			public void onSuccess(Map<String, List<PurchaseResultLog>> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				Map<Object, Object> purchase = new HashMap<Object, Object>();
				// The key structure is preserved: each key keeps its own array of flattened logs,
				// giving {"purchase":{"<key>":[{...},...]}}.
				for(Map.Entry<String, List<PurchaseResultLog>> entry : result.entrySet()) {
					List<Map<Object, Object>> purchaseResultLogs = new ArrayList<Map<Object, Object>>();
					for(PurchaseResultLog log : entry.getValue()) {
						Map<Object, Object> purchaseResultLog = new HashMap<Object, Object>();
						PPFacadeUtil.Parse_PurchaseResultLog(purchaseResultLog, log);
						purchaseResultLogs.add(purchaseResultLog);
					}
					purchase.put(entry.getKey(), purchaseResultLogs);
				}
				data.put("purchase", purchase);

				SendSuc("didListInventoryItems", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListInventoryItems", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToListInventoryItems", null);
		}
	}

	public void listKeysFromStorage(int storageType) {
		// Lists the keys in the chosen storage, app or member, and returns them as the string
		// array "keylist".
		Storage.StorageType st = convertUnityToJava_StorageType(storageType);

		boolean isCalled = PPImpl.getInstance().listKeysFromStorage(st, new ApiCallbackAdapter<List<String>>() {
			@Override
			public void onSuccess(List<String> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("keylist", result);

				SendSuc("didListKeysFromStorage", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListKeysFromStorage", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToListKeysFromStorage", null);
		}
	}

	public void listLeaderboards() {
		m_Handler.post(new Runnable() {
			public void run() {
				// The "-1" argument is passed to the SDK as given.
				PPImpl.getInstance().listLeaderboard("-1", new ApiCallbackAdapter<List<LeaderboardMenu>>() {
					@Override
					public void onSuccess(List<LeaderboardMenu> result) {
						// This payload is a top-level JSON array of menus rather than an object,
						// and "search" is always null.
						List<Map<Object, Object>> data = new ArrayList<Map<Object, Object>>();

						for(LeaderboardMenu r : result) {
							Map<Object, Object> menu = new HashMap<Object, Object>();
							menu.put("app_id", r.getAppId());
							menu.put("menu_name", r.getMenuName());
							menu.put("menu_id", r.getMenuId());				
							menu.put("board_srl", r.getBoardSrl() );
							menu.put("parent_id", r.getParentId());
							menu.put("default", r.isDefault());
							menu.put("leaf", r.isLeaf());
							menu.put("list_order", r.getListOrder());  
							menu.put("use_geo", r.isUseGeo());  
							menu.put("status_cd", r.getStatusCd());
							menu.put("crt_dt", PPFacadeUtil.getTime(r.getCrtDt()));
							menu.put("upd_dt", PPFacadeUtil.getTime(r.getUpdDt()));
							menu.put("search", null);  
							data.add(menu);
						}

						SendSuc("didRetrieveLeaderboardSpec", gson.toJson(data));
					}

					@Override
					public void onError(Throwable e) {
						SendError("failedToRetrieveLeaderboardSpec", e, null);
					}      
				});   
			}
		});
	}

	public void listMembers(int[] _memberIdList, int area) {
		// Login is checked here before the SDK call. A later false return from listMembers is
		// therefore reported as API_ERR_REQ_WRONG instead of a login error.
		if(!PPImpl.getInstance().isLogin()) {
			SendLoginError("failedToListMembers", null);
			return;
		}

		// The member ids are widened element by element into a new long array.
		long[] memberIdList = new long[_memberIdList.length];
		for (int i = 0; i < _memberIdList.length; i++) {
			memberIdList[i] = _memberIdList[i];
		}

		boolean isCalled = PPImpl.getInstance().listMembers(memberIdList, new ApiCallbackAdapter<List<MemberInfo>>() {
			@Override
			public void onSuccess(List<MemberInfo> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> members = new ArrayList<Map<Object, Object>>();
				for(MemberInfo r : result) {
					Map<Object, Object> member = new HashMap<Object, Object>();
					member.put("member_id", r.getMemberId());
					member.put("nickname", r.getNickname());
					member.put("profile_img_url", r.getProfileImgUrl());
					members.add(member);
				}
				data.put("members", members);

				SendSuc("didListMembers", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListMembers", e, null);
			}
		});

		if (!isCalled) {
			String errorCode = ErrorCode.API_ERR_REQ_WRONG.code;
			String errorName = ErrorCode.API_ERR_REQ_WRONG.name();

			SendCustomError("failedToListMembers", errorCode, errorName, null);
		}
	}

	public void listMyAppFriends(int start, int size) {
		// Pages through the member's app friends and echoes the requested start and size at the
		// top level.
		boolean isCalled = PPImpl.getInstance().listFriend(new PagingParam(start, size), new ApiCallbackAdapter<PagingList<Friend>>() {
			@Override
			public void onSuccess(PagingList<Friend> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("start", start);
				data.put("size", size);

				Map<Object, Object> friendPayload = new HashMap<Object, Object>();
				friendPayload.put("start", result.getStart());
				friendPayload.put("next", result.getNext());
				friendPayload.put("total", result.getTotal());
				friendPayload.put("more", result.isHasMore());

				List<Map<Object, Object>> friends = new ArrayList<Map<Object, Object>>();
				for(Friend r : result.getList()) {
					Map<Object, Object> friend = new HashMap<Object, Object>();
					friend.put("member_id", r.getMemberId());
					friend.put("adult_auth_yn", PPFacadeUtil.getYn(r.getAdultAuthYn()));
					friend.put("email", r.getEmail());
					friend.put("nickname", r.getNickname());
					friend.put("profile_img_url", r.getProfileImgUrl());
					friend.put("recent_app_id", r.getRecentAppId());
					// Nullable dates become epoch milliseconds or null through the inline checks.
					// The remaining dates go through PPFacadeUtil.getTime.
					friend.put("last_msg_dt", r.getLastMsgDt() == null ? null : r.getLastMsgDt().getTime());
					friend.put("new_msg_yn", PPFacadeUtil.getYn(r.getNewMsgYn()));
					friend.put("feeling", r.getFeeling());
					friend.put("adult_auth_dt", r.getAdultAuthDt() == null ? null : r.getAdultAuthDt().getTime());
					friend.put("recent_login_dt", r.getRecentLoginDt() == null ? null : r.getRecentLoginDt().getTime());
					friend.put("anonymous_yn", PPFacadeUtil.getYn(r.getAnonymousYn()));
					friend.put("recent_app_title", r.getRecentAppTitle());
					friend.put("status_cd", r.getStatusCd());
					friend.put("crt_dt", PPFacadeUtil.getTime(r.getCrtDt()));
					friend.put("upd_dt", PPFacadeUtil.getTime(r.getUpdDt()));
					// reg_path is always null and is kept as a key only because Gson serializes
					// nulls.
					friend.put("reg_path", null );
					friends.add(friend);
				}
				friendPayload.put("friends", friends);
				data.put("friendPayload", friendPayload);

				SendSuc("didListMyAppFriends", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListMyAppFriends", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToListMyAppFriends", null);
		}
	}

	public void listNotices(final int start, final int size) {
		m_Handler.post(new Runnable() {
			public void run() {
				// Posted to the main looper. The PagingParam comes after the callback in this SDK
				// call. The "notices" object carries next, total and more but no start.
				PPImpl.getInstance().listNotices(new ApiCallbackAdapter<PagingList<Notice>>() {
					@Override
					public void onSuccess(PagingList<Notice> result) {
						Map<Object, Object> data = new HashMap<Object, Object>();
						data.put("start", start);
						data.put("size", size);

						Map<Object, Object> notices = new HashMap<Object, Object>();
						notices.put("next", result.getNext());
						notices.put("total", result.getTotal());
						notices.put("more", result.isHasMore());

						List<Map<Object, Object>> noticeInfos = new ArrayList<Map<Object, Object>>();
						for (Notice r : result.getList()) {
							Map<Object, Object> noticeInfo = new HashMap<Object, Object>();
							PPFacadeUtil.Parse_Notice(noticeInfo, r);
							noticeInfos.add(noticeInfo);
						}
						notices.put("noticeInfos", noticeInfos);
						data.put("notices", notices);

						SendSuc("didListNotices", gson.toJson(data));
					}   
	    
					@Override   
					public void onError(Throwable e) {   
						SendError("failedToListNotices", e, null);   
					}    
				}, new PagingParam(start, size));   
			}
		});
	}

	public void listProducts() {
		// Posted to the main looper, with no login fallback. Each product is flattened by
		// PPFacadeUtil.Parse_AppProduct.
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().listProducts(new ApiCallbackAdapter<List<AppProduct>>() {
					@Override
					public void onSuccess(List<AppProduct> result) {
						Map<Object, Object> data = new HashMap<Object, Object>();

						List<Map<Object, Object>> products = new ArrayList<Map<Object, Object>>();
						for(AppProduct r : result) {
							Map<Object, Object> product = new HashMap<Object, Object>();
							PPFacadeUtil.Parse_AppProduct(product, r);
							products.add(product);
						}
						data.put("products", products);

						SendSuc("didListProducts", gson.toJson(data));
					}

					@Override
					public void onError(Throwable e) {
						SendError("failedToListProducts", e, null);
					}   
				});   
			}
		});
	}

	public void listProductsByCategory(final String productCategory) {
		// Like listProducts, but filtered by the category string from Unity.
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().listProductsByCategory(productCategory, new ApiCallbackAdapter<List<AppProduct>>() {
					@Override
					public void onSuccess(List<AppProduct> result) {
						Map<Object, Object> data = new HashMap<Object, Object>();

						List<Map<Object, Object>> products = new ArrayList<Map<Object, Object>>();
						for(AppProduct r : result) {
							Map<Object, Object> product = new HashMap<Object, Object>();
							PPFacadeUtil.Parse_AppProduct(product, r);
							products.add(product);
						}
						data.put("products", products);

						SendSuc("didListProductsByCategory", gson.toJson(data));
					}

					@Override   
					public void onError(Throwable e) {
						SendError("failedToListProductsByCategory", e, null);   
					}   
				});
			}
		});
	}

	public void listPromotionBanners() {
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().listPromotionBanners(new ApiCallbackAdapter<List<AppBanner>>() {
					@Override
					public void onSuccess(List<AppBanner> result) {
						// The payload is a top-level JSON array of banners, not an object.
						List<Map<Object, Object>> promotionBannerInfos = new ArrayList<Map<Object, Object>>();
						for(AppBanner r : result) {
							Map<Object, Object> promotionBannerInfo = new HashMap<Object, Object>();
							promotionBannerInfo.put("title", r.getTitle());
							promotionBannerInfo.put("app_id", r.getAppId());
							promotionBannerInfo.put("single_yn", PPFacadeUtil.getYn(r.getSingleYn()));
							promotionBannerInfo.put("keywords", r.getKeywords());
							promotionBannerInfo.put("html_url", r.getHtmlUrl());
							promotionBannerInfo.put("img_url", r.getImgUrl());
							promotionBannerInfo.put("link_url", r.getLinkUrl());
							promotionBannerInfo.put("app_banner_id", r.getAppBannerId());
							promotionBannerInfo.put("app_banner_cd", r.getAppBannerCd());
							promotionBannerInfo.put("inner_web_yn", PPFacadeUtil.getYn(r.getInnerWebViewYn()));
							promotionBannerInfo.put("start_dt", PPFacadeUtil.getTime(r.getStartDt()));
							promotionBannerInfo.put("end_dt", PPFacadeUtil.getTime(r.getEndDt()));
							promotionBannerInfo.put("crt_dt", PPFacadeUtil.getTime(r.getCrtDt()));
							promotionBannerInfo.put("upd_dt", PPFacadeUtil.getTime(r.getUpdDt()));
							promotionBannerInfos.add(promotionBannerInfo);
						}

						SendSuc("didListPromotionBanners", gson.toJson(promotionBannerInfos));
					}

					@Override   
					public void onError(Throwable e) {
						SendError("failedToListPromotionBanners", e, null);   
					}   
				});
			}
		});
	}

	public void listQuestgroups() {
		// The success name uses "QuestGroups" while the failure name uses "Questgroups".
		// Unity-side method names must match each string exactly.
		boolean isCalled = PPImpl.getInstance().listQuestgroups(new ApiCallbackAdapter<List<QuestGroup>>() {
			@Override
			public void onSuccess(List<QuestGroup> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> questgroups = new ArrayList<Map<Object, Object>>();
				for(QuestGroup r : result) {
					Map<Object, Object> questgroup = new HashMap<Object, Object>();
					PPFacadeUtil.Parse_QuestGroup(questgroup, r);
					questgroups.add(questgroup);
				}
				data.put("questgroups", questgroups);

				SendSuc("didListQuestGroups", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListQuestgroups", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToListQuestgroups", null);
		}
	}

	public void listQuests(int questGroupId, String _repeatType, String _completeType) {
		// Both filters arrive as strings and are converted by PPFacadeUtil. The int group id is
		// widened to long for the SDK.
		QuestRepeatType repeatType = PPFacadeUtil.convertUnityToJava_QuestRepeatType(_repeatType);
		QuestCompleteType completeType = PPFacadeUtil.convertUnityToJava_QuestCompleteType(_completeType);

		boolean isCalled = PPImpl.getInstance().listQuests((long) questGroupId, repeatType, completeType, new ApiCallbackAdapter<List<Quest>>() {
			@Override
			public void onSuccess(List<Quest> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> quests = new ArrayList<Map<Object, Object>>();
				for(Quest r : result) {
					Map<Object, Object> quest = new HashMap<Object, Object>();
					PPFacadeUtil.Parse_Quest(quest, r);
					quests.add(quest);
				}
				data.put("quests", quests);

				SendSuc("didListQuests", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListQuests", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToListQuests", null);
		}
	}

	public void listTransactions() {
		// Lists the member's transactions using the same payment key set as getTransaction.
		boolean isCalled = PPImpl.getInstance().listTransactions(new ApiCallbackAdapter<List<Payment>>() {
			@Override
			public void onSuccess(List<Payment> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				List<Map<Object, Object>> payments = new ArrayList<Map<Object, Object>>();
				for(Payment r : result) {
					Map<Object, Object> payment = new HashMap<Object, Object>();
					payment.put("app_id", r.getAppId());
					payment.put("member_id", r.getMemberId());
					payment.put("upd_dt", PPFacadeUtil.getTime(r.getUpdDt()));
					payment.put("product_id", r.getProductId());
					payment.put("pay_id", r.getPayId());
					payment.put("crt_dt", PPFacadeUtil.getTime(r.getCrtDt()));
					payment.put("pg_code", r.getPgCode());
					payment.put("pay_currency", r.getPayCurrency());
					payment.put("pay_amount", PPFacadeUtil.getBigDecimal(r.getPayAmount()));
					payment.put("pay_status", r.getPayStatus());
					payment.put("app_receipt", r.getAppReceipt());
					payment.put("pg_transaction_id", r.getPgTransactionId());
					payment.put("failover_count", r.getFailoverCount());
					payment.put("org_pay_id", null);
					payment.put("pay_amount_krw", null);
					payments.add(payment);
				}
				data.put("transactions", payments);

				SendSuc("didListTransactions", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToListTransactions", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToListTransactions", null);
		}
	}

	/**
	 * Answers synchronously from the SDK's cached member, with no network call and no callback.
	 */
	public void myProfile() {
		if(PPImpl.getInstance().isLogin() == false) {
			SendLoginError("failedToRetrieveMyProfile", null);
			return;
		}

		Member member = PPImpl.getInstance().getMemberInfo();
		// When the member is logged in but no member info is cached, nothing is sent to Unity,
		// neither success nor failure.
		if(member == null){
			logd("member is null");
			return;
		}
		Map<Object, Object> data = new HashMap<Object, Object>();
		Map<Object, Object> profileInfo = new HashMap<Object, Object>();
		// The anonymous flag and the two SNS connection states are sent as 1 or 0.
		profileInfo.put("anonymous", member.getAnonymousYn() == YN.Y ? 1 : 0);
		profileInfo.put("nickname", member.getNickname());
		profileInfo.put("memberId", member.getMemberId());
		profileInfo.put("email", member.getEmail());
		profileInfo.put("imageURL", member.getProfileImgUrl());
		profileInfo.put("feeling", member.getFeeling());
		profileInfo.put("recent_login_dt", member.getRecentLoginDt() == null ? null : member.getRecentLoginDt().getTime());
		profileInfo.put("fbConnected", PPImpl.getInstance().isSnsConnected(SnsService.FB) ? 1 : 0);
		profileInfo.put("twtConnected", PPImpl.getInstance().isSnsConnected(SnsService.TWT) ? 1 : 0);
		data.put("profileInfo", profileInfo);
		SendSuc("didRetrieveMyProfile", gson.toJson(data));
	}

	public void openAchievement() {
		// Screens are opened on the main looper with the stored activity.
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().openAchievement(m_Activity);   
			}
		});
	}

	public void openHome(int homeIndex) {
		BrareNoMain.TabId tabId = BrareNoMain.TabId.Game;
		// 0 maps to Game, 1 to Me, 2 to Friend and 3 to PP; any other index opens the Game tab.
		switch (homeIndex) {
			case 0:
				tabId = BrareNoMain.TabId.Game;
	            break;
			case 1:
				tabId = BrareNoMain.TabId.Me;
	            break;
			case 2:
				tabId = BrareNoMain.TabId.Friend;
	            break;
			case 3:
				tabId = BrareNoMain.TabId.PP;
	            break;
		}

		final BrareNoMain.TabId finalTabId = tabId;
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().openDashboard(m_Activity, finalTabId);
			}
		});
	}

	public void openLeaderboard() {
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().openLeaderboard(m_Activity);
			}
		});
	}

	public void openLeaderboardDetail(final int leaderboardID) {
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().openLeaderboard(m_Activity, leaderboardID);
			}
		});    
	}

	/**
	 * The flag is cleared so that the login result from this screen is reported as "didLogIn". The
	 * sign-up screen is opened on the caller's thread, not posted.
	 */
	public void openLogin() {
		isAutoLoginFlag = false;
		PPImpl.getInstance().openSignUp(m_Activity, -1);
	}

	/**
	 * Uses the same handoff as initialization. Off the main thread the call is posted, and the
	 * caller polls every 200 ms for the SDK's boolean, which comes back through
	 * promotionBannerResult.
	 */
	public boolean openPromotionBanner(final String uri) {
				if(Looper.getMainLooper()==Looper.myLooper())
				{
					return PPImpl.getInstance().openPromotionBanner(uri, m_Activity);
				}
				else
				{
					// Both fields are reset before posting, so a true left over from an earlier
					// call cannot end this wait early or be returned.
					promotionBannerDone = false;
					promotionBannerResult = false;
					m_Handler.post(new Runnable() {
						public void run() {
							promotionBannerResult = PPImpl.getInstance().openPromotionBanner(uri, m_Activity);
							promotionBannerDone = true;
						}
					});

					// UnityThread 에서 호출 할 경우 main thread 처리가 끝날 때까지 기다린다.
					while(promotionBannerDone == false)
					{
						try{Thread.sleep(200);}catch (InterruptedException e){};
					}

					return promotionBannerResult;
				}
	}

	/**
	 * Works like openPromotionBanner but has its own done/result pair, so the two banner waits do
	 * not overwrite each other's state.
	 */
	public boolean openPromotionTextBanner(final String uri) {
		if(Looper.getMainLooper()==Looper.myLooper())
		{
			return PPImpl.getInstance().openPromotionTextBanner(uri, m_Activity);
		}
		else
		{
			promotionTextBannerDone = false;
			promotionTextBannerResult = false;
			m_Handler.post(new Runnable() {
				public void run() {
					promotionTextBannerResult = PPImpl.getInstance().openPromotionTextBanner(uri, m_Activity);
					promotionTextBannerDone = true;
				}
			});

			// UnityThread 에서 호출 할 경우 main thread 처리가 끝날 때까지 기다린다.
			while(promotionTextBannerDone == false)
			{
				try{Thread.sleep(200);}catch (InterruptedException e){};
			}

			return promotionTextBannerResult;
		}
	}

	/**
	 * Refuses with a login error when the member is not logged in. Otherwise it starts
	 * PPFacadePaymentActivity with type "cash" and the product id stored as a long extra.
	 */
	public void openPurchaseGameCurrencyProduct(int productId) {
		if(PPImpl.getInstance().isLogin() == false) {
			SendLoginError("failedToOpenPurchaseGameCurrencyProduct", null);
		} else {
			Intent intent = new Intent(m_Activity, PPFacadePaymentActivity.class);
			intent.putExtra("type", "cash");
			intent.putExtra("productId", (long) productId);
			m_Activity.startActivity(intent);
		}
	}

	/**
	 * Same launch as the currency purchase, but with type "item" and the gameAuth string added as
	 * an extra.
	 */
	public void openPurchaseProduct(int productId, String gameAuth) {
		if(PPImpl.getInstance().isLogin() == false) {
			SendLoginError("failedToOpenPurchaseProduct", null);
		} else {
			Intent intent = new Intent(m_Activity, PPFacadePaymentActivity.class);
			intent.putExtra("type", "item");
			intent.putExtra("productId", (long) productId);
			intent.putExtra("gameAuth", gameAuth);
			m_Activity.startActivity(intent);
		}
	}

	public void postToFacebook(String message) {
		boolean isCalled = PPImpl.getInstance().postToSns(SnsService.FB, message, new ApiCallbackAdapter<SnsService>() {
			@Override
			public void onSuccess(SnsService result) {
				// Before Unity is told, the SDK's own delegate is notified that the post
				// succeeded.
				PPImpl.getInstance().getDelegate().onPostToSns(result);
				SendSuc("didPostToFacebook", "");
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToPostToFacebook", e, null);
			}
		});

		// A false return is split in two: not logged in gives the login error, and logged in gives
		// API_ERR_REQ_SNS_REGISTER.
		if (!isCalled) {
			if(PPImpl.getInstance().isLogin() == false) {
				SendLoginError("failedToPostToFacebook", null);
			} else {
				String errorCode = ErrorCode.API_ERR_REQ_SNS_REGISTER.code;
				String errorName = ErrorCode.API_ERR_REQ_SNS_REGISTER.name();
				SendCustomError("failedToPostToFacebook", errorCode, errorName, null);
			}
		}
	}

	public void postToTwitter(String message) {
		// Same flow as postToFacebook, for the TWT service and the Twitter message names.
		boolean isCalled = PPImpl.getInstance().postToSns(SnsService.TWT, message, new ApiCallbackAdapter<SnsService>() {
			@Override
			public void onSuccess(SnsService result) {
				PPImpl.getInstance().getDelegate().onPostToSns(result);
				SendSuc("didPostToTwitter", "");
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToPostToTwitter", e, null);
			}
		});

		if (!isCalled) {
			if(PPImpl.getInstance().isLogin() == false) {
				SendLoginError("failedToPostToTwitter", null);
			} else {
				String errorCode = ErrorCode.API_ERR_REQ_SNS_REGISTER.code;
				String errorName = ErrorCode.API_ERR_REQ_SNS_REGISTER.name();
				SendCustomError("failedToPostToTwitter", errorCode, errorName, null);
			}
		}
	}

	/**
	 * Returns "" and sends a login error when the member is not logged in. Otherwise it returns
	 * the SDK's string at once and reports the purchase later from the callback.
	 */
	public String purchaseGameCurrencyProduct(int productId, int quantity) {
		if(PPImpl.getInstance().isLogin() == false) {
			SendLoginError("failedToPurchaseGameCurrencyProduct", null);
			return "";
		}

		return PPImpl.getInstance().purchaseGameCurrencyProduct(new ApiCallbackAdapter<VaProduct>() {
			@Override
			public void onSuccess(VaProduct result) {
				Map<Object, Object> data = new HashMap<Object, Object>();

				Map<Object, Object> product = new HashMap<Object, Object>();
				product.put("point", PPFacadeUtil.getBigDecimal(result.getPoint()));
				product.put("app_cash_id", result.getAppCashId());
				product.put("cash", PPFacadeUtil.getBigDecimal(result.getCash()));
				product.put("mileage", PPFacadeUtil.getBigDecimal(result.getMileage()));
				// use_type is always sent as an empty string.
				product.put("use_type", "");
				product.put("inapp_id", result.getInappId());
				product.put("display_yn", PPFacadeUtil.getYn(result.getDisplayYn()));
				product.put("bo_display_yn", PPFacadeUtil.getYn(result.getBoDisplayYn()));
				product.put("currency", result.getCurrency());
				product.put("app_id", result.getAppId());
				product.put("product_name", result.getProductName());
				product.put("price_vat", PPFacadeUtil.getBigDecimal(result.getPriceVat()));
				product.put("product_id", result.getProductId());
				product.put("price_org", PPFacadeUtil.getBigDecimal(result.getPriceOrg()));
				product.put("product_detail", result.getProductDetail());
				product.put("product_category", result.getProductCategory());
				product.put("crt_dt", PPFacadeUtil.getTime(result.getCrtDt()));
				product.put("upd_dt", PPFacadeUtil.getTime(result.getUpdDt()));
				data.put("product", product);

				SendSuc("didPurchaseGameCurrencyProduct", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToPurchaseGameCurrencyProduct", e, null);
			}
		}, productId, quantity);
	}

	/**
	 * Buys several products in one call. payMode goes first in the SDK's argument list.
	 */
	public String purchaseProductsMultiId(int[] _productIdList, int quantity, int payMode, String gameAuth) {
		if(PPImpl.getInstance().isLogin() == false) {
			SendLoginError("failedToPurchaseProductsMultiId", null);
			return "";
		}

		long[] productIdList = new long[_productIdList.length];
		for (int i = 0; i < _productIdList.length; i++) {
			productIdList[i] = (long) _productIdList[i];
		}

		return PPImpl.getInstance().purchaseProductsMultiId(payMode, productIdList, gameAuth, new ApiCallbackAdapter<List<PurchaseResultLog>>() {
			@Override
			public void onSuccess(List<PurchaseResultLog> result) {
				List<Map<Object, Object>> purchaseResultLogs = new ArrayList<Map<Object, Object>>();
				for(PurchaseResultLog r : result) {
					Map<Object, Object> purchaseResultLog = new HashMap<Object, Object>();
					PPFacadeUtil.Parse_PurchaseResultLog(purchaseResultLog, r);
					// remain_count is added after PPFacadeUtil.Parse_PurchaseResultLog, so it
					// appears only in this method's reply.
					purchaseResultLog.put("remain_count", r.getRemainCount());
					purchaseResultLogs.add(purchaseResultLog);
				}

				SendSuc("didPurchaseProductsMultiId", gson.toJson(purchaseResultLogs));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToPurchaseProductsMultiId", e, null);
			}
		});
	}


	public String purchaseProductsSingleId(int productId, int quantity, int option, String gameAuth) {
		if(PPImpl.getInstance().isLogin() == false) {
			SendLoginError("failedToPurchaseProductsSingleId", null);
			return "";
		}

		// The SDK takes quantity before productId, which is the reverse of this method's own
		// parameter order.
		return PPImpl.getInstance().purchaseProductsSingleId(quantity, productId, option, gameAuth, new ApiCallbackAdapter<List<PurchaseResultLog>>() {
			@Override
			public void onSuccess(List<PurchaseResultLog> result) {
				List<Map<Object, Object>> data = new ArrayList<Map<Object, Object>>();
				for(PurchaseResultLog r : result) {
					Map<Object, Object> purchaseResultLog = new HashMap<Object, Object>();
					PPFacadeUtil.Parse_PurchaseResultLog(purchaseResultLog, r);
					data.add(purchaseResultLog);
				}

				SendSuc("didPurchaseProductsSingleId", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToPurchaseProductsSingleId", e, null);
			}
		});
	}

	/**
	 * Posted to the main looper. The four store identifiers and the member id follow the callback
	 * in the SDK call, in this order.
	 */
	public void registerGameCurrencyProductOfTstore(final String tstoreProductId,
			final String brareNoTstoreGuid,
			final String payId,
			final String tid,
			final int memberId) {
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().registerGameCurrencyProductOfTstore(new ApiCallbackAdapter<VaProduct>() {
					@Override
					public void onSuccess(VaProduct result) {
						Map<Object, Object> data = new HashMap<Object, Object>();

						Map<Object, Object> product = new HashMap<Object, Object>();
						PPFacadeUtil.Parse_VaProduct(product, result);
						data.put("product", product);

						SendSuc("didRegisterGameCurrencyProductOfTstore", gson.toJson(data));
					}

					@Override
					public void onError(Throwable e) {
						SendError("failedToRegisterGameCurrencyProductOfTstore", e, null);
					}   
				}, tstoreProductId, brareNoTstoreGuid, payId, tid, memberId);
			}
		});
	}

	/**
	 * Synchronous: the JSON is returned directly instead of being sent with UnityMessage, so Unity
	 * reads the result from the call's return value.
	 */
	public String registerProductOfGooglePlayMarket(String originalJson, String signature) {
		try{
			GoogleIAPResult googleIAPResult = PPImpl.getInstance().registerProductOfGooglePlayMarket(originalJson, signature);

			Map<Object, Object> data = new HashMap<Object, Object>();
			data.put("result", googleIAPResult);

			return gson.toJson(data);
		}
		catch(Throwable th)
		{
			if (th instanceof ApiFailException) {
				ApiFailException ape = (ApiFailException) th;
				UnityError errInfo = new UnityError(ape.errorParams, ape.resultCode.code, ape.resultCode.name());
				errInfo.Code = "request fail";

				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("error", errInfo);

				return gson.toJson(data);
			} else {
				String errorCode = "request fail";
				if(th instanceof TimeoutException){
					errorCode="timeout";
				}
				Map<Object, Object> data = new HashMap<Object, Object>();
				Map<Object, Object> mapError = new HashMap<Object, Object>();
				mapError.put("Error Domain", "don't care");
				mapError.put("Code", errorCode);
				data.put("error", mapError);

				return gson.toJson(data);
			}
		}
	}

	public void registerProductOfTstore(final String tstoreProductId,
			final String brareNoTstoreGuid,
			final String payId,
			final String tid) {
		// Posted to the main looper. The reply contains the registered product flattened by
		// PPFacadeUtil.Parse_AppProduct.
		m_Handler.post(new Runnable() {
			public void run() {
				PPImpl.getInstance().registerProductOfTstore(new ApiCallbackAdapter<AppProduct>() {
					@Override
					public void onSuccess(AppProduct result) {
						Map<Object, Object> data = new HashMap<Object, Object>();

						Map<Object, Object> product = new HashMap<Object, Object>();
						PPFacadeUtil.Parse_AppProduct(product, result);
						data.put("product", product);

						SendSuc("didRegisterProductOfTstore", gson.toJson(data));
					}

					@Override
					public void onError(Throwable e) {
						SendError("failedToRegisterProductOfTstore", e, null);
					}   
				}, tstoreProductId, brareNoTstoreGuid, payId, tid);
			}
		});
	}

	public void resetDevice() {
		// Calls the SDK's unregisterDevice. The success payload is a bare JSON boolean such as
		// true, not an object.
		boolean isCalled = PPImpl.getInstance().unregisterDevice(new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				SendSuc("didResetDevice", gson.toJson(result));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToResetDevice", e, null);
			}
		});

		// A false return is reported with empty code and name strings rather than as a login
		// error.
		if (!isCalled) {
			String errorCode = "";
			String errorName = "";
			SendCustomError("failedToResetDevice", errorCode, errorName, null);
		}
	}

	public void saveValueToStorage(int storageType, String key, String value) {
		// Stores one key/value pair in app or member storage and echoes the SDK's boolean as
		// "result".
		Storage.StorageType st = convertUnityToJava_StorageType(storageType);

		boolean isCalled = PPImpl.getInstance().saveValueToStorage(st, key, value, new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("result", result);

				SendSuc("didSaveValueToStorage", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToSaveValueToStorage", e, null);
			}
		});

		if (!isCalled) {
			SendLoginError("failedToSaveValueToStorage", null);
		}
	}

	public void searchMembers(String keyword, int searchType, final int start, final int size) {
		Friend.SearchMembersOption searchMemberOption = Friend.SearchMembersOption.ALL;
		// 0 maps to ALL, 1 to EMAIL and 2 to NICKNAME; any other value searches ALL.
		switch (searchType) {
			case 0:
				searchMemberOption = Friend.SearchMembersOption.ALL;
	            break;
			case 1:
				searchMemberOption = Friend.SearchMembersOption.EMAIL;
	            break;
			case 2:
				searchMemberOption = Friend.SearchMembersOption.NICKNAME;
	            break;
		}

		boolean isCalled = PPImpl.getInstance().searchMembers(keyword, searchMemberOption, start, size, new ApiCallbackAdapter<PagingList<MemberInfo>>() {
			@Override
			public void onSuccess(PagingList<MemberInfo> result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("start", start);
				data.put("size", size);

				Map<Object, Object> members = new HashMap<Object, Object>();
				members.put("start", result.getStart());
				members.put("next", result.getNext());
				members.put("total", result.getTotal());
				members.put("more", result.isHasMore());

				List<Map<Object, Object>> lists = new ArrayList<Map<Object, Object>>();
				for(MemberInfo r : result.getList()) {
					Map<Object, Object> list = new HashMap<Object, Object>();
					list.put("member_id", r.getMemberId());
					list.put("nickname", r.getNickname());
					list.put("profile_img_url", r.getProfileImgUrl());
					lists.add(list);
				}
				members.put("list", lists);

				data.put("members", members);

				SendSuc("didSearchMembers", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				SendError("failedToSearchMembers", e, null);
			}
		});

		// A refused call is answered through the success name with an empty page (start 0, next 0,
		// total 0, more false, empty list), not with a failure message.
		if (!isCalled) {
			Map<Object, Object> data = new HashMap<Object, Object>();
			data.put("start", start);
			data.put("size", size);

			Map<Object, Object> members = new HashMap<Object, Object>();
			members.put("start", 0);
			members.put("next", 0);
			members.put("total", 0);
			members.put("more", false);

			List<Map<Object, Object>> lists = new ArrayList<Map<Object, Object>>();
			members.put("list", lists);

			data.put("members", members);

			SendSuc("didSearchMembers", gson.toJson(data));
		}
	}

	/**
	 * Forwards the area string to the SDK's setLocation.
	 */
	public void setArea(String area) {
		PPImpl.getInstance().setLocation(area);
	}

	public void setMopAppId(String appId) {
		PPImpl.getInstance().setMopAppId(appId);
	}

    /**
     * Package-private; the extra string is passed through to the SDK unchanged.
     */
    void setSessionExtraString(String extraString) {
        PPImpl.getInstance().setSessionExtraString(extraString);
    }

	public void unlockMyAchievement(final int achievementId) {
		// Posts the UNLOCK status for the achievement. The achievement id is echoed in every
		// reply.
		boolean isCalled = PPImpl.getInstance().postAchievementStatus(achievementId, Achievement.Status.UNLOCK, new ApiCallbackAdapter<Achievement>() {
			@Override
			public void onSuccess(Achievement result) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("achievement", achievementId);

				Map<Object, Object> achievement = new HashMap<Object, Object>();
				PPFacadeUtil.Parse_Achievement(achievement, result);
				data.put("result", achievement);

				SendSuc("didUnlockMyAchievement", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				Map<Object, Object> msg = new HashMap<Object, Object>();
				msg.put("achievement", achievementId);
				SendError("failedToUnlockMyAchievement", e, msg);
			}
		});

		if (!isCalled) {
			Map<Object, Object> msg = new HashMap<Object, Object>();
			msg.put("achievement", achievementId);
			SendLoginError("failedToUnlockMyAchievement", msg);
		}
	}

	public void updateMyAchievement(final int achievementId) {
		// Posts the DONE status. On success the SDK delegate's onPostAchievementStatus runs before
		// Unity is told.
		boolean isCalled = PPImpl.getInstance().postAchievementStatus(achievementId, Achievement.Status.DONE, new ApiCallbackAdapter<Achievement>() {
			@Override
			public void onSuccess(Achievement result) {
				PPImpl.getInstance().getDelegate().onPostAchievementStatus(result);

				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("achievement", achievementId);

				Map<Object, Object> achievement = new HashMap<Object, Object>();
				PPFacadeUtil.Parse_Achievement(achievement, result);
				data.put("result", achievement);

				SendSuc("didUpdateMyAchievement", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				Map<Object, Object> msg = new HashMap<Object, Object>();
				msg.put("achievement", achievementId);
				SendError("failedToUpdateMyAchievement", e, msg);
			}
		});

		if (!isCalled) {
			Map<Object, Object> msg = new HashMap<Object, Object>();
			msg.put("achievement", achievementId);
			SendLoginError("failedToUpdateMyAchievement", msg);
		}
	}

	public void updateMyScore(final long score, final int leaderboard, String area) {
		// The location is updated first, and it stays updated even when the score submission that
		// follows is refused.
		PPImpl.getInstance().setLocation(area);

		boolean isCalled = PPImpl.getInstance().submitScore(new ScorePostParam(leaderboard, score), new ApiCallbackAdapter<ScorePostResult>() {
			@Override
			public void onSuccess(ScorePostResult result) {
				PPImpl.getInstance().getDelegate().onSubmitScore(result);
				Map<Object, Object> data = new HashMap<Object, Object>();
				data.put("score", score);
				data.put("leaderboard", leaderboard);
				// The SDK's ScorePostResult is serialized by reflection under "oldScores".
				data.put("oldScores", result);
				SendSuc("didUpdateMyScore", gson.toJson(data));
			}

			@Override
			public void onError(Throwable e) {
				Map<Object, Object> msg = new HashMap<Object, Object>();
				msg.put("score", score);
				msg.put("leaderboard", leaderboard);
				SendError("failedToUpdateMyScore", e, msg);
			}
		});

		if (!isCalled) {
			Map<Object, Object> msg = new HashMap<Object, Object>();
			msg.put("score", score);
			msg.put("leaderboard", leaderboard);
			SendLoginError("failedToUpdateMyScore", msg);
		}
	}

	public void updateToastBannerDisplayState(int isEnable, int gravity) {
		// Unity passes isEnable before gravity, while the SDK takes gravity first, so the
		// arguments are swapped here.
		PPImpl.getInstance().updateToastBannerDisplayState(gravity, isEnable);
	}

	////////////////////////////////////////////////////////////////////////////////

	/*
	 * Convert functions
	 */

	// unity에서 넘어온 int 값을 StorageType 으로 변환 (0: App, 1: Member).
	private Storage.StorageType convertUnityToJava_StorageType(int storageType) {
		// Only 1 selects member storage; 0 and any other number fall back to App.
		Storage.StorageType st = Storage.StorageType.App;
		switch (storageType) {
		case 0:
			st = Storage.StorageType.App;
			break;
		case 1:
			st = Storage.StorageType.Member;
			break;
		}
		return st;
	}

	/**
	 * Only onAutoLoginNotFinished acts: it schedules another status check 500 ms later. Every
	 * other outcome is just logged, because Unity learns the login result through the delegate's
	 * onLogin and onLoginFail.
	 */
	class CustomAutoLoginResultHandler implements AutoLoginResultHandler {
		@Override
		public void onAdultAuthenticationRequired() {
			logd("onAdultAuthenticationRequired");
		}

		@Override
		public void onAutoLoginNotFinished() {
			logd("onAutoLoginNotFinished");
			m_Handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					handleAutoLoginResult();
				}
			}, 500);
		}

		@Override
		public void onAutoLoginNotTried() {
			logd("onAutoLoginNotTried");
		}

		@Override
		public void onError(Throwable e) {
			logd("onError:"+e.toString());
		}

		@Override
		public void onMemberMergeRequired() {
			logd("onMemberMergeRequired");
		}

		@Override
		public void onPasswordInputRequired() {
			logd("onPasswordInputRequired");
		}

		@Override
		public void onSuccess() {
			logd("onSuccess");
		}
	}
}
