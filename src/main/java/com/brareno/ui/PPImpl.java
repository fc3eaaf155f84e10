/*
 * Implements a process-wide singleton that forwards each request to PPCore.getInstance() and
 * presents the core's results to the game. Most request methods take an optional callback. When it
 * is null they build a default one that sends success and failure to the delegate, with the
 * request's arguments captured as finals so failure reports can repeat them. Screen-opening
 * methods check login first. When logged out they start auto login through
 * InternalAutologinCallbackImpl, which reopens the requested screen on success via
 * handleAutologinResultForStandalone or shows a login dialog otherwise. The public autoLogin
 * records its outcome in autoLoginResult and autologinException, which handleAutoLoginResult reads
 * later and then resets; init must run before getInstance.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.ConvertingApiCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.AutologinCallback;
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
import com.brareno.core.model.ProductBase;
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
import com.brareno.ui.activity.PPAchievementMain;
import com.brareno.ui.activity.PPLeaderBoard;
import com.brareno.ui.activity.PPLeaderBoardList;
import com.brareno.ui.activity.PPPaymentActivity;
import com.brareno.ui.activity.PPPromotionBanner;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.dialog.login.LoginControllerDataStore;
import com.brareno.ui.dialog.login.MembershipProcessController;
import com.brareno.ui.internal.ExtendedToastQueueHelper;
import com.brareno.ui.internal.UIHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * PP Implementation class
 */
public final class PPImpl implements PP {
	/*
	 * Singleton
	 */
	private PPImpl(PPConfig config, PPDelegate delegate, Context appCtx, Handler ui) {
		// A null delegate is replaced with a new PPDelegateImpl. This and the null check in
		// setDelegate keep the field non-null, so the default callbacks call it without checks.
		if (delegate != null) {
			this.delegate = delegate;
		} else {
			this.delegate = new PPDelegateImpl();
		}
		
		// The toast queue is configured first. PPCore.init then receives the resolved
		// this.delegate rather than the raw argument, so even a null argument gives the core a
		// delegate.
		setQueueTypeMap();
		PPCore.init(appCtx, config, ui, this.delegate);
	}
	/**
	 * Written only by init and read only by getInstance, both synchronized on the class, so a
	 * thread calling getInstance sees the instance set by init.
	 */
	private static PP instance;
	


	/**
	 * Throws instead of returning null when init has not run, so a missing init fails at the first
	 * call rather than later as a NullPointerException.
	 */
	public static synchronized PP getInstance() {
		if (instance==null) {
			throw new IllegalStateException();
		}
		return instance;
	}

	
	/**
	 * Each call builds a new PPImpl and replaces the previous instance. Calling init a second time
	 * therefore reruns PPCore.init and drops the earlier delegate, background settings and auto
	 * login state.
	 */
	public static synchronized PP init(PPConfig config, PPDelegate delegate, Context appCtx, Handler ui) {
	
		UIHelper.resetScreenOrientation();
		instance = new PPImpl(config, delegate,appCtx,ui);
		return instance;
	}

	/**
	 * Asset path for the dialog background, set by setBgImage and returned by getBgImageAssetPath;
	 * it stays null until setBgImage is called.
	 */
	private String dialogBgImagePath = null;
	/**
	 * Tile mode used with the background image; Stretch until setBgImage supplies another.
	 */
	private PP.BgTileMode dialogBgTileMode = BgTileMode.Stretch;
	private PPDelegate delegate;


	/**
	 * ONGOING is set synchronously before the core request starts. If handleAutoLoginResult runs
	 * before any callback fires, it reports onAutoLoginNotFinished. Each override records the
	 * outcome first and then runs the AutologinCallbackImpl behaviour, which reports to the
	 * delegate.
	 */
	public void autoLogin() {
		autoLoginResult = AutoLoginResult.ONGOING;	// auto login  
		PPCore.getInstance().autoLogin(new AutologinCallbackImpl() {
			@Override
			public void onAdultAuthRequired(Member member) {
				autoLoginResult = AutoLoginResult.ERR_ADULT_AUTH;
				super.onAdultAuthRequired(member);
			}
			@Override
			public void onFail(Throwable e) {
				autoLoginResult = AutoLoginResult.ERR_FAIL;
				// The exception is kept only for the ERR_FAIL case, where handleAutoLoginResult
				// hands it to the handler's onError and then clears it.
				autologinException = e;
				super.onFail(e);
			}
			@Override
			public void onLoginSuccess(Member member) {
				autoLoginResult = AutoLoginResult.OK;
				super.onLoginSuccess(member);
			}
			@Override
			public void onMemberMergeNeeded(String msg, String mergeYn, String nickname) {
				autoLoginResult = AutoLoginResult.ERR_MEMBER_MERGE;
				super.onMemberMergeNeeded(msg, mergeYn, nickname);
			}
			@Override
			public void onPasswdNeeded(String email, String nickname, String profileImageUrl) {
				autoLoginResult = AutoLoginResult.ERR_PASSWD_NEEDED;
				super.onPasswdNeeded(email, nickname, profileImageUrl);
			}
		});
		
		
	}
	
	/**
	 * The final copies are captured by the default callback, so failure and success reports carry
	 * the request's mission id, completion type and level. A caller-supplied callback replaces the
	 * delegate route entirely. The boolean is whatever the core returns, passed through unchanged.
	 */
	public boolean completeQuest(long missionId, QuestCompleteType questCompleteType, long achievementLevel, String transactionID, ApiCallback<Quest> callback) {
		final long missionIdFinal = missionId;
		final QuestCompleteType questCompleteTypeFinal = questCompleteType;
		final long achievementLevelFinal = achievementLevel;
		if (callback == null) {
			callback = new ApiCallbackAdapter<Quest>(){

				@Override
				public void onError(Throwable t) {
					delegate.onCompleteQuestFail(missionIdFinal, questCompleteTypeFinal, achievementLevelFinal, t);
				}

				@Override
				public void onSuccess(Quest mission) {
					delegate.onCompleteQuest(missionIdFinal, questCompleteTypeFinal, achievementLevelFinal, mission);
				}
			};
		}
		return PPCore.getInstance().completeQuest(missionId, questCompleteType, achievementLevel, transactionID, callback);
	}

	/**
	 * Works like completeQuest for several missions. Only the array reference is captured, so the
	 * delegate report shows the caller's array as it is when the callback runs, not a snapshot.
	 */
	public boolean completeQuests(long[] missionIds, QuestCompleteType questCompleteType, long achievementLevel, String transactionID, ApiCallback<List<Quest>> callback) {
		final long[] missionIdsFinal = missionIds;
		final QuestCompleteType questCompleteTypeFinal = questCompleteType;
		final long achievementLevelFinal = achievementLevel;
		
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<Quest>>(){

				@Override
				public void onError(Throwable t) {
					delegate.onCompleteQuestsFail(missionIdsFinal, questCompleteTypeFinal, achievementLevelFinal, t);
				}

				@Override
				public void onSuccess(List<Quest> result) {
					delegate.onCompleteQuests(missionIdsFinal, questCompleteTypeFinal, achievementLevelFinal, result);
				}
			};
		}
		return PPCore.getInstance().completeQuests(missionIds, questCompleteType, achievementLevel, transactionID, callback);
	}

	/**
	 * Unlike most methods here, the callback comes first. The default reports the Boolean the core
	 * delivers together with the captured transaction id.
	 */
	public boolean completeTransaction(ApiCallback<Boolean> callback, String transactionId, String requestMessageJSON) {
		final String transactionIdFinal = transactionId;
		
		if (callback == null) {
			callback = new ApiCallbackAdapter<Boolean>(){

				@Override
				public void onError(Throwable t) {
					delegate.onCompleteTransactionFail(transactionIdFinal, t);
				}

				@Override
				public void onSuccess(Boolean success) {
					delegate.onCompleteTransaction(transactionIdFinal, success);
				}
			};
		}
		return PPCore.getInstance().completeTransaction(callback, transactionId, requestMessageJSON);
	}

	/**
	 * Only the product id is captured. The amount is sent to the core but appears in neither
	 * delegate report.
	 */
	public boolean consumeProduct(long productId, long amount, ApiCallback<PurchaseResultLog> callback) {
		final long productIdFinal = productId;
		
		if (callback == null) {
			callback = new ApiCallbackAdapter<PurchaseResultLog>(){

				@Override
				public void onError(Throwable t) {
					delegate.onConsumeProductFail(productIdFinal, t);
				}

				@Override
				public void onSuccess(PurchaseResultLog purchaseResult) {
					delegate.onConsumeProduct( purchaseResult);
				}
			};
		}
		return PPCore.getInstance().consumeProduct(productId, amount, callback);
	}

	/**
	 * All five request values are captured so onDeductAccountFail can echo them; success passes
	 * only the resulting account. The core call also takes the callback first, unlike this
	 * method's signature.
	 */
	public boolean deductAccount(long id, long cash, long point, long mileage, String reason,
			ApiCallback<VaAccount> cb) {
		final long idFinal = id;
		final long cashFinal = cash;
		final long pointFinal = point;
		final long mileageFinal = mileage;
		final String reasonFinal = reason;
		
		if (cb == null) {
			cb = new ApiCallbackAdapter<VaAccount>(){

				@Override
				public void onError(Throwable t) {
					delegate.onDeductAccountFail(idFinal, cashFinal, pointFinal, mileageFinal, reasonFinal, t);
				}

				@Override
				public void onSuccess(VaAccount vaAccount) {
					delegate.onDeductAccount(vaAccount);
				}
			};
		}
		
		return PPCore.getInstance().deductAccount(cb, id, cash, point, mileage, reason);
	}
	
	/**
	 * The flag is handed to UIHelper unchanged; no state is kept here.
	 */
	public void displaySDKVersion(boolean canDisplay) {
		
		UIHelper.displaySDKVersion(canDisplay);
	}

	/**
	 * The leading empty string forces string concatenation; without it the long and int would be
	 * added numerically. The result is the decimal nanoTime followed directly by an int from 0 to
	 * 999, with no separator or padding. For example, nanoTime 5000000 with random 0.0421 gives
	 * 42, producing "500000042".
	 */
	public String generateTransactionID() {
		return "" + System.nanoTime() + (int) (Math.random()*1000);
	}

	public String getBgImageAssetPath() {

		// Returns null when setBgImage has not been called.
		return dialogBgImagePath;
	}

	public BgTileMode getBgImageTileMode() {

		return dialogBgTileMode;
	}

	public PPDelegate getDelegate() {
		return delegate;
	}

	/**
	 * Maps to the core's getVaProduct. It returns void, so unlike the boolean methods the caller
	 * gets no indication from the core about whether the request started.
	 */
	public void getGameCurrencyProduct(long productId, ApiCallback<VaProduct> callback) {
		final long productIdFinal = productId;
		
		if (callback == null) {
			callback = new ApiCallbackAdapter<VaProduct>(){

				@Override
				public void onError(Throwable t) {
					delegate.onGetGameCurrencyProductFail(productIdFinal, t);
				}

				@Override
				public void onSuccess(VaProduct product) {
					delegate.onGetGameCurrencyProduct(product);
				}
			};
		}
		PPCore.getInstance().getVaProduct(productId, callback);
	}

	/**
	 * Each call generates a fresh id; it does not return the id produced by an earlier call.
	 */
	public String getGeneratedTransactionID() {
		return generateTransactionID();
	}

	/**
	 * The id is generated here and returned synchronously, so the caller holds it before any
	 * callback runs. The callback goes to the core as given, with no delegate default, and the
	 * request message position is null for this VCASH request.
	 */
	public String getGoogleIAPRequestInfoForGameCurrencyProduct(long productId, long amount, ApiCallback<GoogleIAPRequest> callback) {
		String transactionId = generateTransactionID();
		PPCore.getInstance().getGoogleIAPRequestInfo(productId, transactionId, null, ProductBase.ProductType.VCASH, amount, callback);
		
		return transactionId;
	}

	/**
	 * Same as the game currency variant, but with type APP, the caller's request message, and -1L
	 * in the amount position.
	 */
	public String getGoogleIAPRequestInfoForProduct(long productId, String requestMessageJson,
			ApiCallback<GoogleIAPRequest> callback) {

		String transactionId = generateTransactionID();
		PPCore.getInstance().getGoogleIAPRequestInfo(productId, transactionId, requestMessageJson, ProductBase.ProductType.APP, -1L, callback);
		
		return transactionId;
	}

	/**
	 * The default routes the core's MemberAppInfo to the delegate. The boolean return is the
	 * core's own result.
	 */
	public boolean getMemberAppInfo(ApiCallback<MemberAppInfo> callback) {
		
		if (callback == null) {
			callback = new ApiCallbackAdapter<MemberAppInfo>(){

				@Override
				public void onError(Throwable t) {
					delegate.onGetMemberAppInfoFail(t);
				}

				@Override
				public void onSuccess(MemberAppInfo memberAppInfo) {
					delegate.onGetMemberAppInfo(memberAppInfo);
				}
			};
		}
		return PPCore.getInstance().getMemberAppInfo(callback);
	}

	/**
	 * Reads the core's stored login member directly; no request is made.
	 */
	public Member getMemberInfo() {
		return PPCore.getInstance().getLoginMember();
	}

	/**
	 * This default implements ApiCallback directly rather than extending the adapter, so onPrepare
	 * and onAlreadyRunning are explicit no-ops and the delegate hears only success and failure.
	 */
	public void getNotice(ApiCallback<Notice> callback, long noticeSrl) {
		final long noticeSrlFinal = noticeSrl;
		
		if (callback == null) {
			callback = new ApiCallback<Notice>() {
				public void onError(Throwable e) {
					delegate.onGetNoticeFail(noticeSrlFinal, e);
				}

				public void onPrepare() {
				}

				public void onAlreadyRunning() {
				}

				public void onSuccess(Notice result) {
					delegate.onGetNotice(result);
				}
			};
		}
		PPCore.getInstance().getNotice(callback, noticeSrl);
	}

	/**
	 * The product id is captured only for the failure report; success forwards the AppProduct
	 * alone.
	 */
	public void getProduct(long productId, ApiCallback<AppProduct> callback) {
		final long productIdFinal = productId;
		
		if (callback == null) {
			callback = new ApiCallbackAdapter<AppProduct>() {

				@Override
				public void onError(Throwable t) {
					delegate.onGetProductFail(productIdFinal, t);
				}

				@Override
				public void onSuccess(AppProduct result) {
					delegate.onGetProduct(result);
				}};
		}
		
		PPCore.getInstance().getProduct(productId, callback);
	}

	/**
	 * The mission id is echoed to the delegate on both success and failure, unlike getProduct,
	 * which echoes it only on failure.
	 */
	public boolean getQuest(long missionId, ApiCallback<Quest> callback) {
		final long missionIdFinal = missionId;
		
		if (callback == null) {
			callback = new ApiCallbackAdapter<Quest>() {

				@Override
				public void onError(Throwable t) {
					delegate.onGetQuestFail(missionIdFinal, t);
				}

				@Override
				public void onSuccess(Quest questResult) {
					delegate.onGetQuest(missionIdFinal, questResult);
				}};
		}
		
		return PPCore.getInstance().getQuest(missionId, callback);
	}

	/**
	 * The transaction id is captured and passed to the delegate on both outcomes alongside the
	 * Payment or error.
	 */
	public boolean getTransaction(ApiCallback<Payment> callback, String transactionId) {
		final String transactionIdFinal = transactionId;
				
		if (callback == null) {
			callback = new ApiCallbackAdapter<Payment>() {

				@Override
				public void onError(Throwable t) {
					delegate.onGetTransactionFail(transactionIdFinal, t);
				}

				@Override
				public void onSuccess(Payment resultPayment) {
					delegate.onGetTransaction(transactionIdFinal, resultPayment);
				}};
		}
		
		return PPCore.getInstance().getTransaction(callback  , transactionId);
	}

	/**
	 * The parameters are declared final so the default callback can capture them directly. Success
	 * hands the delegate result.data rather than the Storage object, so only the stored value
	 * reaches it.
	 */
	public boolean getValueFromStorage(final Storage.StorageType type, final long boardSrl,
			final String key, ApiCallback<Storage> callback) {
		
		if (callback == null) {
			callback = new ApiCallbackAdapter<Storage>() {

				@Override
				public void onError(Throwable t) {
					delegate.onGetValueFromStorageFail(type, boardSrl, key, t);
				}

				@Override
				public void onSuccess(Storage result) {
					delegate.onGetValueFromStorage(type, boardSrl, key, result.data);
				}
			};
		}
		return PPCore.getInstance().getValueFromStorage(type, boardSrl, key, callback);
	}

	// ////////////////
	// Auto Login handling
	public void handleAutoLoginResult(Activity me, AutoLoginResultHandler autoLoginResultHandler, int requestCode) {
		// Each error case first tells the handler, then opens the matching login flow.
		// REQ_ACTION_NOTHING is passed as the action, and it matches none of the cases in
		// handleAutologinResultForStandalone, so nothing extra runs after that dialog.
		switch (autoLoginResult) {
		case ERR_ADULT_AUTH:
			autoLoginResultHandler.onAdultAuthenticationRequired();
			UIHelper.openLoginDialogAfterAutoLogin(me, MembershipProcessController.LoginFlow.AutoLoginAdultAuth, requestCode, UIHelper.REQ_ACTION_NOTHING, null);
			break;
		case ERR_PASSWD_NEEDED:
			autoLoginResultHandler.onPasswordInputRequired();
			UIHelper.openLoginDialogAfterAutoLogin(me, MembershipProcessController.LoginFlow.AutoLoginFirstRunPassword, requestCode, UIHelper.REQ_ACTION_NOTHING, null);
			break;
		// ERR_FAIL only notifies the handler with the saved exception and opens no login dialog,
		// unlike the other error cases.
		case ERR_FAIL:
			autoLoginResultHandler.onError(autologinException);
			break;
		case ERR_MEMBER_MERGE:
			autoLoginResultHandler.onMemberMergeRequired();
			UIHelper.openLoginDialogAfterAutoLogin(me, MembershipProcessController.LoginFlow.SignUp, requestCode, UIHelper.REQ_ACTION_NOTHING, null);
			break;
		// Also reached on a second call after an earlier call consumed a finished result, because
		// of the reset below.
		case NOT_TRIED:
			autoLoginResultHandler.onAutoLoginNotTried();
			break;
		case OK:
			autoLoginResultHandler.onSuccess();
			break;
		// The ONGOING result is reported but left in place, so the auto login callback can still
		// overwrite it with the final outcome.
		case ONGOING:
			autoLoginResultHandler.onAutoLoginNotFinished();
			break;
		default:
			break;
		}
		// Finished outcomes are consumed once. For example, after OK the handler gets onSuccess
		// and the state becomes NOT_TRIED, so an immediate second call reports
		// onAutoLoginNotTried.
		if (autoLoginResult != AutoLoginResult.ONGOING) {
			autoLoginResult = AutoLoginResult.NOT_TRIED;
		}
		// Cleared on every call, including ONGOING. An exception is reported at most once and only
		// alongside ERR_FAIL.
		autologinException = null;
	}
	
	/**
	 * Package-private state shared between the callback built in autoLogin(), which writes it, and
	 * handleAutoLoginResult, which reads and resets it. The private autoLogin path never touches
	 * these fields.
	 */
	Throwable autologinException;
	AutoLoginResult autoLoginResult = AutoLoginResult.NOT_TRIED;
	/**
	 * Outcome of the public autoLogin call as seen by handleAutoLoginResult; ONGOING means started
	 * but no callback yet.
	 */
	private enum AutoLoginResult {
		NOT_TRIED, OK, ONGOING, ERR_ADULT_AUTH, ERR_PASSWD_NEEDED, ERR_FAIL, ERR_MEMBER_MERGE
	}

	// /////////////
	// Login / AutoLogin
	
	/**
	 * Opens the login dialog after an intentional logout, otherwise tries auto login
	 * and then runs the requested standalone action.
	 */
	private void autoLogin(Activity me, int requestCode, int reqAction, Serializable reqActionOption) {
		// After an intentional logout no auto login is attempted. The SignUp dialog opens at once
		// and receives the pending action and option.
		if (PPCore.getInstance().isIntentionalLogout()) {
			UIHelper.openLoginDialogAfterAutoLogin(me, MembershipProcessController.LoginFlow.SignUp, requestCode, reqAction, reqActionOption);
		} else {
			// InternalAutologinCallbackImpl keeps the activity and the pending action so the
			// outcome can reopen the requested screen or show the right login flow.
			PPCore.getInstance().autoLogin(new InternalAutologinCallbackImpl(me, requestCode, reqAction, reqActionOption));
		}

	}
	
	
	/**
	 * Base auto login callback that only reports to the delegate. Every outcome except success
	 * calls onLoginFail with true. Apart from onFail, each failure builds an ApiFailException from
	 * a fixed error code with a null second argument. The member, message, merge flag and nickname
	 * arguments are not forwarded.
	 */
	class AutologinCallbackImpl implements AutologinCallback {
	
		public void onAdultAuthRequired(Member member) {
			// The member argument is ignored; the delegate learns only the adult authentication
			// error code.
			delegate.onLoginFail(true, new ApiFailException(ErrorCode.API_ERR_AUTH_ADULT, null));
		}
	
		public void onFail(Throwable e) {
			delegate.onLoginFail(true, e);
		}
	
		public void onLoginSuccess(Member member) {
			delegate.onLogin(member);
		}
	
		public void onMemberMergeNeeded(String msg, String mergeYn,
				String nickname) {
			delegate.onLoginFail(true, new ApiFailException(ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE, null));
		}
	
		public void onPasswdNeeded(String email,
				String nickname, String profileImageUrl) {
			// The first-run email, nickname and picture address are stored before the delegate is
			// told a password is needed.
			LoginControllerDataStore.saveFirstRunInfo(email, nickname,
					profileImageUrl);
			delegate.onLoginFail(true, new ApiFailException(ErrorCode.API_ERR_AUTH_NEED_PASSWORD, null));
		}
	
	}
	
	/**
	 * Each override calls super first, so the delegate learns the outcome before any dialog opens.
	 * Error outcomes open a login dialog for the matching flow with the original request code,
	 * action and option, and success runs the pending action instead.
	 */
	class InternalAutologinCallbackImpl extends AutologinCallbackImpl {
	
		/**
		 * Activity used to open dialogs and screens once the auto login result arrives.
		 */
		final Activity act;
		final int reqCode;
		final int reqAction;
		/**
		 * Extra data for reqAction: a TabId for the dashboard, a Long board id for a direct
		 * leaderboard, or null.
		 */
		final Serializable reqActionOption;
	
		public InternalAutologinCallbackImpl(Activity act, int reqCode,
				int reqAction, Serializable reqActionOption) {
			super();
			this.act = act;
			this.reqCode = reqCode;
			this.reqAction = reqAction;
			this.reqActionOption = reqActionOption;
		}
	
		@Override
		public void onAdultAuthRequired(Member member) {
			super.onAdultAuthRequired(member);
			UIHelper.openLoginDialogAfterAutoLogin(act,
					MembershipProcessController.LoginFlow.AutoLoginAdultAuth, reqCode, reqAction, reqActionOption);
		}
	
		@Override
		public void onFail(Throwable e) {
			super.onFail(e);
			UIHelper.openLoginDialogAfterAutoLogin(act, MembershipProcessController.LoginFlow.SignUp,
					reqCode, reqAction, reqActionOption);
		}
	
		@Override
		public void onLoginSuccess(Member member) {
			// Success opens no dialog and goes straight to the pending screen.
			super.onLoginSuccess(member);
			handleAutologinResultForStandalone(act, reqAction, reqActionOption);
		}
	
		@Override
		public void onMemberMergeNeeded(String msg, String mergeYn,
				String nickname) {
			super.onMemberMergeNeeded(msg, mergeYn, nickname);
			UIHelper.openLoginDialogAfterAutoLogin(act, MembershipProcessController.LoginFlow.SignUp,
					reqCode, reqAction, reqActionOption);
		}
	
		@Override
		public void onPasswdNeeded(String email,
				String nickname, String profileImageUrl) {
			super.onPasswdNeeded(email, nickname, profileImageUrl);
			UIHelper.openLoginDialogAfterAutoLogin(act,
					MembershipProcessController.LoginFlow.AutoLoginFirstRunPassword, reqCode, reqAction,
					reqActionOption);
		}
	}
	

	/**
	 * Maps the pending action code back to the public open method that started auto login. The
	 * casts rely on the option types those methods pass in: TabId from openDashboard and a boxed
	 * Long from openLeaderboard with a board id. Another type would throw ClassCastException.
	 */
	protected void handleAutologinResultForStandalone(Activity me,
			int reqAction, Serializable reqActionOption) {
		switch (reqAction) {
		case UIHelper.REQ_ACTION_DASHBOARD:
			openDashboard(me, (BrareNoMain.TabId) reqActionOption);
			break;
		case UIHelper.REQ_ACTION_ACHIEVEMENT:
			openAchievement(me);
			break;
		case UIHelper.REQ_ACTION_LEADERBOARD:
			openLeaderboard(me);
			break;
		case UIHelper.REQ_ACTION_LEADERBOARD_DIRECT:
			openLeaderboard(me, (Long) reqActionOption);
			break;
		default:
		}
	}

	/**
	 * Answered from the core's login state; no request is made.
	 */
	public boolean isLogin() {
		return PPCore.getInstance().isLoggedIn();
	}

	public boolean isSnsConnected(SnsService snsService) {
		return PPCore.getInstance().isSnsConnected(snsService);
	}

	/**
	 * The default sends the account list or error to the delegate; the boolean is the core's
	 * return value.
	 */
	public boolean listAccounts(ApiCallback<List<VaAccount>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<VaAccount>>() {
				@Override
				public void onError(Throwable t) {
					delegate.onListAccountsFail(t);
				}

				@Override
				public void onSuccess(List<VaAccount> result) {
					delegate.onListAccounts(result);
				}
			};
		}

		return PPCore.getInstance().listAccounts(callback);
	}
	
	public void listAchievement(ApiCallback<List<Achievement>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<Achievement>>() {
				public void onError(Throwable e) {
					delegate.onListAchievementFail(e);
				}

				public void onSuccess(List<Achievement> achievementList) {
					delegate.onListAchievement(achievementList);
				}
			};
		}
		// The app id comes from the core configuration, whereas listLeaderboard takes it from the
		// caller.
		PPCore.getInstance().getAchievements(callback, PPCore.getInstance().getConfig().appId);
	
	}
	
	public void listArea(long districtId, ApiCallback<List<District>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<District>>() {
				public void onError(Throwable e) {
					delegate.onListAreaFail(e);
				}

				public void onSuccess(List<District> area) {
					delegate.onListArea(area);
				}
			};
		}
		
		// Zero selects the top-level district list and any other value lists the counties inside
		// that district. For example, 0 calls listDistrict(callback), while 11 calls
		// listCounty(callback, 11); both report through the same callback type.
		if(districtId == 0){
			PPCore.getInstance().listDistrict(callback);
		}else{
			PPCore.getInstance().listCounty(callback, districtId);
		}
	}

	/**
	 * The default sends the paged friend list to the delegate; paging comes from the caller's
	 * PagingParam.
	 */
	public boolean listFriend(PagingParam param, ApiCallback<PagingList<Friend>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<PagingList<Friend>>() {
				@Override
				public void onError(Throwable t) {
					delegate.onListFriendFail(t);
				}

				@Override
				public void onSuccess(PagingList<Friend> result) {
					delegate.onListFriend(result);
				}
			};
		}
		return PPCore.getInstance().getGameFriendList(callback, -1 , param);
	}

	/**
	 * The product id and paging go to the core, but the failure report carries only the error, not
	 * the product id.
	 */
	public boolean listGameCurrencyProductTransactions(long productId,
			PagingParam param, ApiCallback<PagingList<VaChargeHistory>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<PagingList<VaChargeHistory>>() {
				public void onError(Throwable e) {
					delegate.onListGameCurrencyProductTransactionsFail(e);
				}

				public void onSuccess(PagingList<VaChargeHistory> result) {
					delegate.onListGameCurrencyProductTransactions(result);
				}
			};
		}
		return PPCore.getInstance().listGameCurrencyProductTransactions(productId, param, callback);
	}

	public void listGameCurrencyProducts(ApiCallback<List<VaProduct>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<VaProduct>>(){

				@Override
				public void onError(Throwable t) {
					delegate.onListGameCurrencyProductsFail(t);
				}

				@Override
				public void onSuccess(List<VaProduct> results) {
					delegate.onListGameCurrencyProducts(results);
				}};
		}
		PPCore.getInstance().listGameCurrencyProducts(callback);
	}

	/**
	 * categoryName is final so the default can echo it in both the success and failure reports.
	 */
	public void listGameCurrencyProductsByCategory(
			final String categoryName, ApiCallback<List<VaProduct>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<VaProduct>>(){

				@Override
				public void onError(Throwable t) {
					delegate.onListGameCurrencyProductsByCategoryFail(categoryName, t);
				}

				@Override
				public void onSuccess(List<VaProduct> results) {
					delegate.onListGameCurrencyProductsByCategory(categoryName, results);
				}};
		}
		PPCore.getInstance().listGameCurrencyProductsByCategory(categoryName, callback);
	}

	/**
	 * Same default pattern as listTransactions, with separate delegate methods for incomplete
	 * transactions.
	 */
	public boolean listIncompleteTransactions(ApiCallback<List<Payment>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<Payment>>() {
				@Override
				public void onError(Throwable t) {
					delegate.onListIncompleteTransactionsFail(t);
				}

				@Override
				public void onSuccess(List<Payment> payments) {
					delegate.onListIncompleteTransactions(payments);
				}
			};
		}
		return PPCore.getInstance().listIncompleteTransactions(callback);
	}
	
	/**
	 * The result map is passed to the delegate unchanged.
	 */
	public boolean listInventoryItems(ApiCallback<Map<String, List<PurchaseResultLog>>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<Map<String, List<PurchaseResultLog>>>() {
				@Override
				public void onError(Throwable t) {
					delegate.onListInventoryItemsFail(t);
				}

				@Override
				public void onSuccess(Map<String, List<PurchaseResultLog>> inReceipt) {
					delegate.onListInventoryItems(inReceipt);
				}
			};
		}
		return PPCore.getInstance().listInventoryItems(callback);
	}
	
	/**
	 * The storage type is echoed only on failure; success passes just the key list.
	 */
	public boolean listKeysFromStorage(final Storage.StorageType type,
			 ApiCallback<List<String>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<String>>() {
				@Override
				public void onError(Throwable t) {
					delegate.onListKeysFromStorageFail(type, t);
				}

				@Override
				public void onSuccess(List<String> keyList) {
					delegate.onListKeysFromStorage(keyList);
				}
			};
		}
		
		return PPCore.getInstance().listKeysFromStorage(type, callback);
	}
	
	
	/**
	 * The caller supplies the app id here instead of the configured one.
	 */
	public void listLeaderboard(String appId, ApiCallback<List<LeaderboardMenu>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<LeaderboardMenu>>() {
				@Override
				public void onError(Throwable t) {
					delegate.onListLeaderbordFail(t);
				}

				@Override
				public void onSuccess(List<LeaderboardMenu> leaderboardMenuList) {
					delegate.onListLeaderbord(leaderboardMenuList);
				}
			};
		}
	
		PPCore.getInstance().getLeaderboards(callback, appId);
	}
	
	/**
	 * param aliases the caller's object; it is not a copy.
	 */
	public boolean listLeaderboardRankForMeInFriends(LeaderboardParam leaderboardParam, long boardSrl, ApiCallback<List<Ranker>> callback) {
		final LeaderboardParam param = leaderboardParam;
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<Ranker>>() {
				public void onError(Throwable e) {
					delegate.onListLeaderboardRankForMeInFriendsFail(param, e);
				}

				public void onSuccess(List<Ranker> result) {
					delegate.onListLeaderboardRankForMeInFriends(param, result);
				}
			};
		}
		// Overwrites the app id on the caller's LeaderboardParam with the configured one. This
		// runs before the request, so the core and any delegate report see the configured app id
		// regardless of what the caller set.
		param.setAppId(PPCore.getInstance().getConfig().appId);
		
		return PPCore.getInstance().listLeaderboardRankForMeInFriends(callback, leaderboardParam, boardSrl);
	}

	public boolean listLeaderboardRankForMeInGlobal(LeaderboardParam leaderboardParam, long boardSrl, ApiCallback<List<Ranker>> callback) {
		final LeaderboardParam param = leaderboardParam;
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<Ranker>>() {
				public void onError(Throwable e) {
					delegate.onListLeaderboardRankForMeInGlobalFail(param, e);
				}

				public void onSuccess(List<Ranker> result) {
					delegate.onListLeaderboardRankForMeInGlobal(param, result);
				}
			};
		}
		// Same app id overwrite as the friends variant, performed on the caller's object before
		// the request.
		param.setAppId(PPCore.getInstance().getConfig().appId);
		
		return PPCore.getInstance().listLeaderboardRankForMeInGlobal(callback, leaderboardParam, boardSrl);
	}
	
	/**
	 * The default's success report passes only the Scores, while the failure report also carries
	 * the param with its overwritten app id.
	 */
	public boolean listLeaderboardRankInFriends(LeaderboardParam leaderboardParam, PagingParam pagingParam, ApiCallback<Scores> callback) {
		final LeaderboardParam param = leaderboardParam;
		if (callback == null) {
			callback = new ApiCallbackAdapter<Scores>() {
				public void onError(Throwable e) {
					delegate.onListLeaderbodRankInFriendsFail(param, e);
				}

				public void onSuccess(Scores result) {
					delegate.onListLeaderbodRankInFriends(result);
				}
			};
		}
		param.setAppId(PPCore.getInstance().getConfig().appId);
		
		return PPCore.getInstance().listLeaderboardRankInFriends(callback, leaderboardParam, pagingParam);
	}
	
	/**
	 * The same as the friends variant, but returns void, so the core's result of starting the
	 * request is discarded.
	 */
	public void listLeaderboardRankInGlobal(LeaderboardParam leaderboardParam, PagingParam pagingParam, ApiCallback<Scores> callback ) {
		final LeaderboardParam param = leaderboardParam;
		if (callback == null) {
			callback = new ApiCallbackAdapter<Scores>() {
				public void onError(Throwable e) {
					delegate.onListLeaderbodRankInGlobalFail(param, e);
				}

				public void onSuccess(Scores result) {
					delegate.onListLeaderbodRankInGlobal(result);
				}
			};
		}
		
		param.setAppId(PPCore.getInstance().getConfig().appId);
		PPCore.getInstance().listLeaderboardRankInGlobal(callback, leaderboardParam, pagingParam);
	}
	
	/**
	 * The id array reference is captured for the failure report; success forwards only the member
	 * list.
	 */
	public boolean listMembers(long[] memberIds, ApiCallback<List<MemberInfo>> callback) {
		final long[] memberIdsFinal = memberIds;
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<MemberInfo>>() {

				@Override
				public void onError(Throwable t) {
					delegate.onListMembersFail(memberIdsFinal, t);
				}

				@Override
				public void onSuccess(List<MemberInfo> result) {
					delegate.onListMembers(result);
				}
			};
		}
		
		return PPCore.getInstance().listMembers(memberIds, callback);
	}

	/**
	 * The callback comes before the paging parameter here, the reverse of listFriend.
	 */
	public void listMissions(ApiCallback<PagingList<Mission>> callback, PagingParam param) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<PagingList<Mission>>() {
				public void onError(Throwable e) {
					delegate.onListMissionsFail(e);
				}

				public void onSuccess(PagingList<Mission> result) {
					delegate.onListMissions(result);
				}
			};
		}

		PPCore.getInstance().listMissions(callback, param);
	}

	/**
	 * Like getNotice, this default implements ApiCallback directly with empty onPrepare and
	 * onAlreadyRunning.
	 */
	public void listNotices(ApiCallback<PagingList<Notice>> callback, PagingParam param) {
		if (callback == null) {
			callback = new ApiCallback<PagingList<Notice>>() {
				public void onError(Throwable e) {
					delegate.onListNoticesFail(e);
				}

				public void onPrepare() {
				}

				public void onAlreadyRunning() {
				}

				public void onSuccess(PagingList<Notice> result) {
					delegate.onListNotices(result);
				}
			};
		}

		PPCore.getInstance().listNotices(callback, param);
	}

	public void listProducts(ApiCallback<List<AppProduct>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<AppProduct>>() {

				@Override
				public void onError(Throwable t) {
					delegate.onListProductsFail(t);
				}

				@Override
				public void onSuccess(List<AppProduct> result) {
					delegate.onListProducts(result);
				}
			};
		}
		PPCore.getInstance().listProducts(callback);
	}

	/**
	 * categoryName is captured so both delegate reports name the category that was requested.
	 */
	public void listProductsByCategory(final String categoryName, ApiCallback<List<AppProduct>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<AppProduct>>(){

				@Override
				public void onError(Throwable t) {
					delegate.onListProductsByCategoryFail(categoryName, t);
				}

				@Override
				public void onSuccess(List<AppProduct> results) {
					delegate.onListProductsByCategory(categoryName, results);
				}};
		}
		PPCore.getInstance().listProductsByCategory(categoryName, callback);
	}

	/**
	 * Fetches banners through the core. openPromotionBanner later reads the core's banner list
	 * rather than anything stored here.
	 */
	public void listPromotionBanners(ApiCallback<List<AppBanner>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<AppBanner>>(){

				@Override
				public void onError(Throwable t) {
					delegate.onListPromotionBannersFail(t);
				}

				@Override
				public void onSuccess(List<AppBanner> result) {
					delegate.onListPromotionBanners(result);
				}};
		}
		PPCore.getInstance().listPromotionBanners(callback);
	}

	public boolean listQuestgroups(ApiCallback<List<QuestGroup>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<QuestGroup>>() {
				@Override
				public void onError(Throwable t) {
					delegate.onListQuestgroupsFail(t);
				}

				@Override
				public void onSuccess(List<QuestGroup> result) {
					delegate.onListQuestgroups(result);
				}
			};
		}
		return PPCore.getInstance().listQuestgroups(callback);
	}

	/**
	 * A boxed questGroupId lets the caller pass null; all three filters go to the core unchanged.
	 */
	public boolean listQuests(Long questGroupId, QuestRepeatType repeatType, QuestCompleteType completeType,
			ApiCallback<List<Quest>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<Quest>>(){

				@Override
				public void onError(Throwable t) {
					delegate.onListQuestsFail(t);
				}

				@Override
				public void onSuccess(List<Quest> results) {
					delegate.onListQuests(results);
				}
			};
		}
		return PPCore.getInstance().listQuests(questGroupId, repeatType, completeType, callback);
	}

	public boolean listTransactions(ApiCallback<List<Payment>> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<Payment>>(){

				@Override
				public void onError(Throwable t) {
					delegate.onListTransactionsFail(t);
				}

				@Override
				public void onSuccess(List<Payment> result) {
					delegate.onListTransactions(result);
				}
			};
		}
		return PPCore.getInstance().listTransactions(callback);
	}

	public void openAchievement(Activity me) {
		
		// When not logged in, auto login runs first. On success it reopens this screen through
		// action REQ_ACTION_ACHIEVEMENT.
		if (!PPCore.getInstance().isLoggedIn()) {
			autoLogin(me, -1, UIHelper.REQ_ACTION_ACHIEVEMENT, null);
		} else {
			// Screen orientation is reset before the achievement screen is launched, as in
			// openLeaderboard and init.
			UIHelper.resetScreenOrientation();
			Intent intent = new Intent(me, PPAchievementMain.class);
			
			// The screen receives the configured app id and a WHITELABEL flag set to true.
			intent.putExtra("APP_ID", PPCore.getInstance().getConfig().appId);
			intent.putExtra("WHITELABEL", true);
			//clear topback activities
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			me.startActivity(intent);
			// Called right after startActivity returns, so it confirms only that the launch was
			// requested.
			delegate.onBrareNoAppear(PPDelegate.UIType.ACHIEVEMENT);
		}
		
		
	}

	public void openDashboard(Activity me) {
		// Game is the default tab when none is given.
		openDashboard(me, BrareNoMain.TabId.Game);
	}

	/**
	 * Three outcomes. When logged out, auto login runs and carries the tab as the pending option.
	 * An anonymous member, with anonymousYn Y, gets the anonymous merge screen with the tab and
	 * nickname instead of the dashboard. Otherwise the dashboard opens. None of these paths calls
	 * onBrareNoAppear.
	 */
	public void openDashboard(Activity me, BrareNoMain.TabId selectedTabId) {
		if (!PPCore.getInstance().isLoggedIn()) {
			autoLogin(me, -1, UIHelper.REQ_ACTION_DASHBOARD, selectedTabId);
		} else if(PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y){
			UIHelper.openAnonymousMerge(me, UIHelper.REQ_CODE_ANONY_MERGE_SHOW_DASHBOARD, selectedTabId, PPCore.getInstance().getLoginMember().getNickname());
		}else {
			UIHelper.openDashboard(me, selectedTabId);
		}
	}

	public void openLeaderboard(Activity me) {
		if (!PPCore.getInstance().isLoggedIn()) {
			autoLogin(me, -1, UIHelper.REQ_ACTION_LEADERBOARD, null);
		} else {
			UIHelper.resetScreenOrientation();
			// Opens the list of boards; openLeaderboard with a board id opens a single board
			// instead.
			Intent intent = new Intent(me, PPLeaderBoardList.class);
			
			intent.putExtra("APP_ID", PPCore.getInstance().getConfig().appId);
			intent.putExtra("WHITELABEL", true);
			//clear topback activities
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			me.startActivity(intent);
			delegate.onBrareNoAppear(PPDelegate.UIType.LEADERBOARD);
		}
		
	}

	/**
	 * The board id is boxed as a Long, matching the cast in handleAutologinResultForStandalone.
	 */
	public void openLeaderboard(Activity me, long boardSrl) {
		if (!PPCore.getInstance().isLoggedIn()) {
			autoLogin(me, -1, UIHelper.REQ_ACTION_LEADERBOARD_DIRECT, Long.valueOf(boardSrl));
		} else {
			Intent intent = new Intent(me, PPLeaderBoard.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			intent.putExtra("APP_ID", PPCore.getInstance().getConfig().appId);
			intent.putExtra("BOARD_SRL", boardSrl);
			intent.putExtra("WHITELABEL", true);
			
			// Launched from the application context rather than the activity. Android requires
			// FLAG_ACTIVITY_NEW_TASK when starting from a non-activity context, which the flags
			// set above provide. Unlike the list screen, no orientation reset happens here.
			me.getApplicationContext().startActivity(intent);
			delegate.onBrareNoAppear(PPDelegate.UIType.LEADERBOARD);
		}
	}

	public boolean openPromotionBanner(String bannerRegisteredName, Activity act) {
		// Uses the banner list already held by the core; no request is made here.
		List<AppBanner> bannerList = PPCore.getInstance().getPromotionBannerList();
		
		// Returns false when the core holds no banners, whether the list is null or empty.
		if (bannerList == null || bannerList.size() == 0) {
			return false;
		}
		
		Intent intent = new Intent(act, PPPromotionBanner.class);
				
		// A null or empty name opens the banner screen with no index extra and reports true.
		if(bannerRegisteredName == null || bannerRegisteredName.length() <= 0){				
			act.startActivity(intent);
			return true;
		}
		
		// Otherwise the name is looked up. Only a non-negative index opens the screen, and a
		// negative one returns false without launching anything.
		int bannerIdx = UIHelper.getKeywordBannerIdx(bannerRegisteredName);
		
		if(bannerIdx >= 0){
			intent.putExtra("APPBANNER_IDX", bannerIdx);
			act.startActivity(intent);			
		}else{
			return false;
		}
		return true;
	}

	public boolean openPromotionTextBanner(String bannerRegisteredName, Activity act) {
		return UIHelper.openPromotionTextBanner(bannerRegisteredName, act);
	}

	/**
	 * When logged out this returns false instead of starting auto login as the other screen
	 * methods do. The screen starts for a result, so the outcome returns to the calling activity
	 * with requestCode.
	 */
	public boolean openPurchaseGameCurrencyProduct(Activity me, long productId, int requestCode) {
		if (!PPCore.getInstance().isLoggedIn()) {
			return false;
		} else {
			Intent intent = new Intent(me, PPPaymentActivity.class);
			intent.putExtra("WHITELABEL", true);
			intent.putExtra("PRODUCT_TYPE", ProductBase.ProductType.VCASH);
			intent.putExtra("PRODUCT_ID", productId);
			me.startActivityForResult(intent, requestCode);
			delegate.onBrareNoAppear(PPDelegate.UIType.PAYMENT);
		}
		
		return true;
	}

	/**
	 * Same as the game currency purchase, but with type APP and the request message passed under
	 * the GAMEAUTH extra.
	 */
	public boolean openPurchaseProduct(Activity me, long productId, String requestMessageJSON, int requestCode) {
		if (!PPCore.getInstance().isLoggedIn()) {
			return false;
		} else {
			Intent intent = new Intent(me, PPPaymentActivity.class);
			intent.putExtra("WHITELABEL", true);
			intent.putExtra("PRODUCT_TYPE", ProductBase.ProductType.APP);
			intent.putExtra("PRODUCT_ID", productId);
			intent.putExtra("GAMEAUTH", requestMessageJSON);
			me.startActivityForResult(intent, requestCode);
			delegate.onBrareNoAppear(PPDelegate.UIType.PAYMENT);
		}
		
		return true;
	}

	public void openSignUp(Activity me, int requestCode) {
		UIHelper.openSignUp(me, requestCode);
	}

	public boolean postAchievementStatus(long achievementId, Achievement.Status status,
			ApiCallback<Achievement> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<Achievement>() {

				@Override
				public void onError(Throwable t) {
					// achievementId is not declared final but is never reassigned, so the
					// anonymous class can capture it.
					delegate.onPostAchievementStatusFail(achievementId, t);
				}

				@Override
				public void onSuccess(Achievement result) {
					delegate.onPostAchievementStatus(result);
				}
			};
		}

		return PPCore.getInstance().postAchievement(achievementId, status, callback);
	}

	/**
	 * The core reports a Boolean. ConvertingApiCallback wraps the caller's or default callback,
	 * and convert ignores that value and returns the captured snsService, so success yields the
	 * service whether posted is true or false.
	 */
	public boolean postToSns(final SnsService snsService, String msg,
			ApiCallback<SnsService> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<SnsService>() {

				@Override
				public void onError(Throwable t) {
					delegate.onPostToSnsFail(snsService, t);
				}

				@Override
				public void onSuccess(SnsService result) {
					// Reports the captured service rather than result, though convert makes the
					// two the same.
					delegate.onPostToSns(snsService);
				}
			};
		}
		
		return PPCore.getInstance().writeOnSns(new ConvertingApiCallback<Boolean, SnsService>(callback) {

			@Override
			protected SnsService convert(Boolean posted) {
				return snsService;
			}
		}, snsService, msg);
	}

	/**
	 * The transaction id is generated before the callback so the default can include it in both
	 * reports. It is also returned synchronously, letting the caller match later delegate calls.
	 * Success does not pass the VaProduct on.
	 */
	public String purchaseGameCurrencyProduct(ApiCallback<VaProduct> callback, long productId,
			long toMemberId) {
		String transactionId = generateTransactionID();
		
		final long vcProductId = productId;
		final long toMemberIdFinal = toMemberId;
		final String transactionIdFinal = transactionId;
		
		if (callback == null) {
			callback = new ApiCallbackAdapter<VaProduct>() {

				@Override
				public void onError(Throwable t) {
					delegate.onPurchaseGameCurrencyProductFail(vcProductId, transactionIdFinal, toMemberIdFinal, t);
				}

				@Override
				public void onSuccess(VaProduct result) {
					delegate.onPurchaseGameCurrencyProduct(vcProductId, transactionIdFinal, toMemberIdFinal);
				}
			};
		}
		PPCore.getInstance().purchaseGameCurrencyProduct(callback, productId, transactionId, toMemberId);				

		return transactionId;
	}

	/**
	 * Generates the id, captures the account, product ids and request message for the failure
	 * report, and returns the id before the purchase finishes.
	 */
	public String purchaseProductsMultiId(final long accountId, long[] productIds,
			String requestMessageJSON, ApiCallback<List<PurchaseResultLog>> callback) {
		String transactionId = generateTransactionID();
		
		final long accountIdFinal = accountId;
		final long[] productIdsFinal = productIds;
		final String gameAuthFinal = requestMessageJSON;
		if (callback == null) {
			callback = new ApiCallbackAdapter<List<PurchaseResultLog>>() {

				@Override
				public void onError(Throwable t) {
					delegate.onPurchaseProductsMultiIdFail(accountIdFinal, productIdsFinal, gameAuthFinal, t);
				}

				@Override
				public void onSuccess(List<PurchaseResultLog> result) {
					delegate.onPurchaseProductsMultiId(result);
				}
			};
		}
		PPCore.getInstance().purchaseProductsMultiId(accountId, productIds, transactionId, requestMessageJSON, callback);
		return transactionId;
	}

	/**
	 * Two core overloads, chosen by amount. When amount is above zero, the list callback, either
	 * the caller's or a default, goes to the overload that takes amount. Otherwise an adapter
	 * receives a single PurchaseResultLog and forwards it as a one-element list. For example, with
	 * amount 0 and no callback, a result r reaches onPurchaseProductsSingleId([r]).
	 */
	public String purchaseProductsSingleId(final long accountId, final long productId, final int amount,
			String requestMessageJSON,
			final ApiCallback<List<PurchaseResultLog>> callbackOrg) {
		
		String tid = generateTransactionID();
		final String tidFinal = tid;
		
		final String gameAuthFinal = requestMessageJSON;
		
		// Zero and negative amounts both take the overload without an amount, so -3 behaves like
		// 0.
		if ( amount > 0 ) {
			ApiCallback<List<PurchaseResultLog>> callbackTmp = callbackOrg;
			if (callbackTmp == null) {
				callbackTmp = new ApiCallbackAdapter<List<PurchaseResultLog>>() {

					@Override
					public void onError(Throwable t) {
						delegate.onPurchaseProductsSingleIdFail(accountId, productId, amount,
								tidFinal, gameAuthFinal, t);
					}

					@Override
					public void onSuccess(List<PurchaseResultLog> result) {
						delegate.onPurchaseProductsSingleId(result);
					}
				};
			}
			
			PPCore.getInstance().purchaseProductsSingleId(accountId, productId, amount, tidFinal, requestMessageJSON, callbackTmp);
			
		} else {
			
			// Each event goes to the caller's callback when there is one, and otherwise success
			// and error fall back to the delegate.
			ApiCallbackAdapter<PurchaseResultLog> callback = new ApiCallbackAdapter<PurchaseResultLog>(){

				@Override
				public void onAlreadyRunning() {
					if (callbackOrg != null) {
						callbackOrg.onAlreadyRunning();
					}
				}

				@Override
				public void onError(Throwable t) {
					if (callbackOrg != null) {
						callbackOrg.onError(t);
					} else {
						delegate.onPurchaseProductsSingleIdFail(accountId, productId, amount,
								tidFinal, gameAuthFinal, t);
					}
				}

				@Override
				public void onPrepare() {
					if (callbackOrg != null) {
						callbackOrg.onPrepare();
					}
				}

				@Override
				public void onSuccess(PurchaseResultLog result) {

					// The single result is wrapped so both paths hand a List to the caller or
					// delegate.
					ArrayList<PurchaseResultLog> resultList = new ArrayList<PurchaseResultLog>();
					resultList.add(result);
					
					if (callbackOrg != null) {
						callbackOrg.onSuccess(resultList);
					} else {
						delegate.onPurchaseProductsSingleId(resultList);
					}
				}
			};
			
			PPCore.getInstance().purchaseProductsSingleId(accountId, productId, tidFinal, requestMessageJSON, callback);
		}
					
		return tid;
	}

	/**
	 * The callback goes to the core as given, with no delegate default.
	 */
	public void registerGameCurrencyProductOfTstore(ApiCallback<VaProduct> callback, String pID,
			String pName, String pPrice, String pDesc, long cash) {
		PPCore.getInstance().registerGameCurrencyProductOfTstore(callback, pID, pName, pPrice, pDesc, cash);	
		
	}

	/**
	 * A synchronous call; anything the core throws reaches the caller as a Throwable.
	 */
	public GoogleIAPResult registerProductOfGooglePlayMarket(String receiptVO, String signature)
			throws Throwable {
		return PPCore.getInstance().registerProductOfGooglePlayMarket(receiptVO, signature);
	}

	public void registerProductOfTstore(ApiCallback<AppProduct> callback, String pID, String pName,
			String pPrice, String pDesc) {
		PPCore.getInstance().registerProductOfTstore(callback, pID, pName, pPrice, pDesc);	
		
	}

	/**
	 * The core takes key, value, type while this method takes type, key, value. Success tells the
	 * delegate only the type and key, without the value or status.
	 */
	public boolean saveValueToStorage(final Storage.StorageType type, final String key,
			final String value, ApiCallback<Boolean> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<Boolean>() {

				@Override
				public void onError(Throwable t) {
					delegate.onSaveValueToStorageFail(type, key, value, t);
				}

				@Override
				public void onSuccess(Boolean status) {
					delegate.onSaveValueToStorage(type, key);
				}
			};
		}

		return PPCore.getInstance().saveValueToStorage(key, value, type, callback);
	}

	public boolean searchMembers(String keyword, Friend.SearchMembersOption opt, long page,
			long countPerPage, ApiCallback<PagingList<MemberInfo>> callback) {
		
		final String keywordFinal = keyword;
		final Friend.SearchMembersOption optFinal = opt;
		final long pageFinal = page;
		final long countPerPageFinal = countPerPage;
		// An empty keyword returns false before any callback is built or request made.
		if (keyword.equals(""))
			return false;
		
		if (callback == null) {
			callback = new ApiCallback<PagingList<MemberInfo>>() {

				public void onError(Throwable t) {
					delegate.onSearchMembersFail(keywordFinal, optFinal, pageFinal, countPerPageFinal, t);
				}

				public void onPrepare() {
				}

				public void onAlreadyRunning() {
				}

				public void onSuccess(PagingList<MemberInfo> result) {
					delegate.onSearchMembers(result);
				}
			};
		}

		// The page and page size are wrapped in a new PagingParam. Only opt.option is sent to the
		// core, while the failure report echoes the whole option object.
		PagingParam param = new PagingParam(page, countPerPage);
		
		return PPCore.getInstance().searchMembers(callback, keyword, opt.option, param);
	}

	// //////////////
	// UI
	public void setBgImage(String asset, BgTileMode tiled) {
		// No validation; the getters return exactly what was passed, including null.
		dialogBgImagePath = asset;
		dialogBgTileMode = tiled;
	}

	public void setDelegate(PPDelegate delegate) {
		// The field changes only for a non-null argument. The status listener call that follows
		// receives the argument as given.
		if (delegate != null) {
			this.delegate = delegate;
		}
		
		PPCore.getInstance().setStatusListener(delegate);
	}

	/**
	 * The address string goes to the core as the area name unchanged.
	 */
	public void setLocation(String addr) {
		PPCore.getInstance().setAreaName(addr);
	}
	
	public void setMopAppId(String mopAppId) {
		PPCore.getInstance().setMopAppId(mopAppId);
	}
	
	public void setSessionExtraString(String extraMessage) {
		PPCore.getInstance().setSessionExtraString(extraMessage);
	}
	

	public boolean submitScore(ScorePostParam param, ApiCallback<ScorePostResult> callback) {
		final ScorePostParam scoreParam = param;
		if (callback == null) {
			callback = new ApiCallbackAdapter<ScorePostResult>() {
				public void onError(Throwable e) {
					// Only the board id from the score parameter is echoed on failure.
					delegate.onSubmitScoreFail(scoreParam.boardSrl, e);
				}

				public void onSuccess(ScorePostResult scoreResult) {
					delegate.onSubmitScore(scoreResult);
				}
			};
		}

		return PPCore.getInstance().postScore(param, callback);
	}
	

	/**
	 * The default reports the Boolean status the core delivers, or the error.
	 */
	public boolean unregisterDevice(ApiCallback<Boolean> callback) {
		
		if (callback == null) {
			callback = new ApiCallbackAdapter<Boolean>() {

				@Override
				public void onError(Throwable t) {
					delegate.onUnregisterDeviceFail(t);
				}

				@Override
				public void onSuccess(Boolean status) {
					delegate.onUnregisterDevice(status);
				}
			};
		}

		return PPCore.getInstance().unregisterDevice(callback);
	}

	public void updateToastBannerDisplayState(int bannerType, int displayState) {
		// Passes the current delegate, so a later setDelegate affects subsequent calls.
		ExtendedToastQueueHelper.getInstance().updateToastBannerDisplayState(
				delegate, bannerType, displayState);
	}

	/**
	 * Called only from the constructor, before PPCore.init; the shared toast helper receives the
	 * queue type count as given.
	 */
	private void setQueueTypeMap() {
		ExtendedToastQueueHelper.getInstance().setQueueTypes(2);
	}

}
