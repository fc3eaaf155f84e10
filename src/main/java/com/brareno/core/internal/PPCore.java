/*
 * One instance, made by init and reached through getInstance, holds the app configuration, the
 * request processor with its shared headers, the local database and the session state. The API
 * methods build a parameter map and hand it with a callback to send, which wraps the request in a
 * RequestTask and starts it. Results often pass through ConvertingApiCallback wrappers that update
 * the session, the cached member, the SNS set or stored data before the caller's callback sees
 * them. The session token, member and SNS set are mirrored in SharedPreferences so the constructor
 * can restore them on the next run. Scores and achievements that fail for network reasons are
 * stored locally and uploaded by dump tasks after a later success.
 */
package com.brareno.core.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.StatusListener;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.PPException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.db.DbService;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.AutologinCallback;
import com.brareno.core.internal.model.FriendRequest;
import com.brareno.core.internal.model.FriendRequestResult;
import com.brareno.core.internal.model.MemberAttirbuteDupCheckResult;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.Messages;
import com.brareno.core.internal.model.Mission;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.model.RegisterResult;
import com.brareno.core.internal.model.SnsRegInfo;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.internal.request.ApiRequest;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.UrlRequest;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.request.dto.LoginResult;
import com.brareno.core.internal.task.ApiTask;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.AppProduct;
import com.brareno.core.model.BasicMember;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's client of the platform server: the session, the device, and every API call. Calls run
 * as tasks; onPrepare runs on the calling thread, onSuccess and onError on the UI thread.
 */
public class PPCore {
	/** The request timeout of API tasks. */
	static final int TIMEOUT_MILLIS = 13000;

	/**
	 * Name of the private preferences file that holds every key below; DeviceResetResponseHandler
	 * clears the whole file.
	 */
	private static final String PREF_NAME = "brareno";
	/**
	 * Holds the session token; absent after endSession and while adult verification is pending.
	 */
	private static final String PREF_SESSION = "session_token";
	/**
	 * Holds the logged-in Member as Gson JSON; the constructor restores a session only when this
	 * and the token are both present.
	 */
	private static final String PREF_MEMBER = "member";
	/**
	 * Holds the enum names of the SNS services linked to the account, as a string set.
	 */
	private static final String PREF_SNS = "sns_connected";
	/**
	 * Set true by logout and false by startSession; read through isIntentionalLogout.
	 */
	private static final String PREF_INTENTIONAL_LOGOUT = "intentional_logout";
	/**
	 * A device-wide flag that endSession does not remove, so it survives logout.
	 */
	private static final String PREF_NOTICE_READ = "membership_notice_read";

	/**
	 * Each init replaces it; getInstance returns null until init has run.
	 */
	private static PPCore instance;

	/**
	 * The application context; package-visible so DeviceResetTask and its response handler can
	 * reach preferences and delete the uuid file.
	 */
	final Context ctx;
	/**
	 * Local store of scores and achievements waiting for upload; the dump tasks read and remove
	 * its rows.
	 */
	final DbService dbService;
	/**
	 * Runs the requests; the headers set on it identify the app, the device and the session.
	 */
	final RequestProcessor reqProcessor;
	/**
	 * Supplies the device id sent as X-PP-Udid and in the device reset.
	 */
	final UdidManager udidManager;
	private final PPConfig config;
	/**
	 * The UI-thread handler; autoLogin posts its delayed retry through it.
	 */
	private final Handler handler;
	/**
	 * May be null; each place that notifies it checks for null first.
	 */
	private StatusListener listener;

	/**
	 * Non-null while a session is open; isLoggedIn also needs requireAdultAuth to be false.
	 */
	private String sessionToken;
	private Member loginMember;
	private boolean requireAdultAuth;
	/**
	 * Kept in step with PREF_SNS: each change here is written back to preferences.
	 */
	private final Set<String> snsConnected = new HashSet<String>();
	/**
	 * Sent as addr with each posted score; null until setAreaName is called.
	 */
	private String areaName;
	private List<AppBanner> promotionBannerList;
	/** The callbacks of the auto-login that runs, or null. */
	private List<AutologinCallback> autoLoginWaiting;

	/**
	 * udidManager is built before the headers because X-PP-Udid needs its id; the stored session
	 * is restored last, once reqProcessor exists, because setSession puts the token on it.
	 */
	private PPCore(Context appCtx, PPConfig config, Handler ui, StatusListener listener) {
		this.ctx = appCtx;
		this.config = config;
		this.handler = ui;
		this.listener = listener;
		this.udidManager = new UdidManager(appCtx);
		this.dbService = new DbService(appCtx);
		this.reqProcessor = new RequestProcessor(config.targetServer);
		reqProcessor.setHeader("X-PP-App-Id", Long.toString(config.appId));
		// String.valueOf turns a null key into the text null instead of throwing.
		reqProcessor.setHeader("X-PP-App-Key", String.valueOf(config.appKey));
		reqProcessor.setHeader("X-PP-Udid", udidManager.udid);

		// A session kept from the last run goes on.
		SharedPreferences pref = getSharedPref();
		String member = pref.getString(PREF_MEMBER, null);
		// A member saved without a token, which startSession leaves while adult verification is
		// pending, restores nothing.
		if (pref.getString(PREF_SESSION, null) != null && member != null) {
			// requireAdultAuth stays false here, since only startSession after verification-free
			// logins and authAdult store the token.
			setSession(pref.getString(PREF_SESSION, null), Util.getGson().fromJson(member, Member.class));
			// The SNS set is restored only along with a session; an empty set is the default when
			// none was stored.
			snsConnected.addAll(pref.getStringSet(PREF_SNS, new HashSet<String>()));
		}
	}

	/**
	 * Replaces any earlier instance and its state outright.
	 */
	public static void init(Context appCtx, PPConfig config, Handler ui, StatusListener listener) {
		instance = new PPCore(appCtx, config, ui, listener);
	}

	public static PPCore getInstance() {
		return instance;
	}

	/** Whether messages of this level are logged: those at or above the configured level (WARN before init). */
	public static boolean isLoggable(LogLevel level) {
		PPCore core = instance;
		// Example: with INFO (4) configured, WARN (5) is loggable and DEBUG (3) is not.
		LogLevel configured = core == null ? LogLevel.WARN : core.config.optionalConfig.logLevel;
		return level.logLevel >= configured.logLevel;
	}

	public PPConfig getConfig() {
		return config;
	}

	public Context getCtx() {
		return ctx;
	}

	public Handler getHandler() {
		return handler;
	}

	public SharedPreferences getSharedPref() {
		// Opened on each call rather than kept; MODE_PRIVATE keeps the file to this app.
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Replaces the listener given to init; passing null silences notifications.
	 */
	public void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	// ////////////////////////
	// tasks

	/** Runs one request: its callback hears the result on the UI thread. */
	class RequestTask<T> extends ApiTask<UrlRequest<T, String>, T> {
		private final String name;

		RequestTask(ApiCallback<T> callback, UrlRequest<T, String> request) {
			super(callback, TIMEOUT_MILLIS);
			// The name is the request's toString text, taken once here; autoLogin relies on
			// requests sharing a name to get onAlreadyRunning.
			this.name = request.toString();
		}

		@Override
		protected T process(UrlRequest<T, String> request) throws PPException {
			// This task is passed to exec, whereas the blocking calls elsewhere pass null.
			return reqProcessor.exec(request, this);
		}

		@Override
		public String getTaskName() {
			return name;
		}
	}

	/**
	 * The API methods reach the server through here; the task starts at once and is returned so
	 * callers such as login can hold on to it.
	 */
	private <T> RequestTask<T> send(ApiCallback<T> cb, UrlRequest<T, String> request) {
		RequestTask<T> task = new RequestTask<T>(cb, request);
		task.start(request);
		return task;
	}

	/** Calls the API with the parameters given as name, value pairs. */
	private <T> RequestTask<T> send(ApiCallback<T> cb, RequestFactory api, Object... params) {
		// Example: (cb, LOGOUT) sends no parameters, while ("email", e, "passwd", p) becomes a map
		// of email and passwd.
		return send(cb, new ApiRequest<T>(api, Util.<String, Object>newMap(params)));
	}

	private <T> RequestTask<T> send(ApiCallback<T> cb, RequestFactory api, Map<String, Object> params) {
		return send(cb, new ApiRequest<T>(api, params));
	}

	/** The paging parameters with the given name, value pairs added. */
	private static Map<String, Object> paged(PagingParam paging, Object... params) {
		Map<String, Object> map = paging.toMap();
		// The named params are put after the paging entries, so a name present in both takes the
		// params value.
		map.putAll(Util.<String, Object>newMap(params));
		return map;
	}

	/** -1 stands for the configured app. */
	private long appIdOf(long appId) {
		// Example: with app 101 configured, appIdOf(-1) gives 101 and appIdOf(7) gives 7.
		return appId == -1 ? config.appId : appId;
	}

	/** Hands a Boolean result on, after running the action when it is true. */
	private static ApiCallback<Boolean> onTrue(final ApiCallback<Boolean> cb, final Runnable action) {
		return new ConvertingApiCallback<Boolean, Boolean>(cb) {
			@Override
			protected Boolean convert(Boolean ok) {
				// Boolean.TRUE.equals also reads a null result as false, so the action runs only
				// on an explicit true.
				if (Boolean.TRUE.equals(ok)) {
					// Runs inside convert, on the success path, before the caller's onSuccess
					// receives the value.
					action.run();
				}
				return ok;
			}
		};
	}

	public void executeCompositeReq(ApiCallback<Map<String, CompositeRespItem>> cb, CompositeUrlRequest req, Object unused) {
		// Runs the composite request asynchronously through send, the same way as any single
		// request.
		send(cb, req);
	}

	// ////////////////////////
	// session

	private void setSession(String token, Member member) {
		sessionToken = token;
		loginMember = member;
		// Token, member and header change together; endSession passes nulls for all three.
		reqProcessor.setHeader("X-PP-Session", token);
	}

	/** Starts the session a login answered, keeps it for the next run, and sends up what waited. */
	private void startSession(LoginResult r) {
		setSession(r.sessionToken, r.member);
		requireAdultAuth = r.requireAdultAuth;
		// The server's list replaces the local set rather than adding to it.
		snsConnected.clear();
		snsConnected.addAll(r.snsConnected);
		// A session waiting for adult verification is not kept for the next run (null removes it).
		getSharedPref().edit().putString(PREF_SESSION, r.requireAdultAuth ? null : r.sessionToken).putBoolean(PREF_INTENTIONAL_LOGOUT, false)
				.putStringSet(PREF_SNS, new HashSet<String>(snsConnected)).commit();
		// The member is saved even when the token is not, so a stored member may exist without a
		// stored session.
		saveMember();
		// Stored scores and achievements go up only for a fully logged-in session; authAdult
		// starts the upload once verification passes.
		if (!requireAdultAuth) {
			dumpStored();
		}
	}

	private void saveMember() {
		// Written with the shared Gson, which the constructor uses to read it back into a Member.
		getSharedPref().edit().putString(PREF_MEMBER, Util.getGson().toJson(loginMember)).commit();
	}

	private void endSession() {
		// Also clears the cached member and passes a null session header.
		setSession(null, null);
		requireAdultAuth = false;
		snsConnected.clear();
		// Removes the session, member and SNS keys only; the intentional-logout and notice flags
		// stay.
		getSharedPref().edit().remove(PREF_SESSION).remove(PREF_MEMBER).remove(PREF_SNS).commit();
	}

	/** The member's data changed on the server: keep it and tell the listener. */
	private void memberChanged(Member member) {
		// The cached member is replaced wholesale by the server's copy and persisted before the
		// listener hears.
		loginMember = member;
		saveMember();
		if (listener != null) {
			listener.onMemberInfoChanged(member);
		}
	}

	public boolean isLoggedIn() {
		// A session awaiting adult verification has a token but does not count, so the
		// logged-in-only calls return false for it.
		return sessionToken != null && !requireAdultAuth;
	}

	public Member getLoginMember() {
		return loginMember;
	}

	public long getMemerId() {
		// 0 stands for no logged-in member.
		return loginMember == null ? 0 : loginMember.getMemberId();
	}

	public boolean isIntentionalLogout() {
		// False on a fresh install and after a device reset clears the preferences.
		return getSharedPref().getBoolean(PREF_INTENTIONAL_LOGOUT, false);
	}

	public boolean isRequireAdultAuth() {
		return requireAdultAuth;
	}

	/** Logs in with this device's identity; a device the server does not know gets a guest member. */
	public void autoLogin(AutologinCallback cb) {
		// While an auto-login runs, a second one waits for its outcome instead of sending again.
		if (autoLoginWaiting != null) {
			// The later callback is queued and answered from the same result as the first.
			autoLoginWaiting.add(cb);
			return;
		}
		// A non-null list marks an auto-login as running; takeAutoLoginWaiting sets it back to
		// null.
		autoLoginWaiting = new ArrayList<AutologinCallback>();
		autoLoginWaiting.add(cb);
		send(new ApiCallbackAdapter<LoginResult>() {
			@Override
			public void onAlreadyRunning() {
				// An earlier start's auto-login still runs (task names are shared): those waiting send again after it.
				final List<AutologinCallback> waiting = takeAutoLoginWaiting();
				// Every callback queued so far is reissued 100 ms later on the UI handler; each
				// goes back through autoLogin, so the first starts a new request and the rest
				// queue behind it.
				handler.postDelayed(new Runnable() {
					public void run() {
						for (AutologinCallback each : waiting) {
							autoLogin(each);
						}
					}
				}, 100);
			}

			@Override
			public void onSuccess(LoginResult r) {
				// The session state is updated before any waiting callback runs, so each sees it
				// already.
				startSession(r);
				for (AutologinCallback each : takeAutoLoginWaiting()) {
					// Each waiter hears the same outcome. Unlike LoginCallback, this path sends no
					// StatusListener.onLogin or onLoginFail.
					if (r.requireAdultAuth) {
						each.onAdultAuthRequired(r.member);
					} else {
						each.onLoginSuccess(r.member);
					}
				}
			}

			@Override
			public void onError(Throwable e) {
				// Only an ApiFailException carries errorParams; for timeouts and HTTP failures p
				// is null and every waiter goes to onFail.
				Map<String, String> p = e instanceof ApiFailException ? ((ApiFailException) e).errorParams : null;
				for (AutologinCallback each : takeAutoLoginWaiting()) {
					if (p != null && ((ApiFailException) e).resultCode == ErrorCode.API_ERR_AUTH_NEED_PASSWORD) {
						// Values come from the error params by key; a key the server left out
						// gives null.
						each.onPasswdNeeded(p.get("email"), p.get("nickname"), p.get("profile_img_url"));
					} else if (p != null && ((ApiFailException) e).resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
						// merge_yn is passed on as the server's raw string.
						each.onMemberMergeNeeded(p.get("msg"), p.get("merge_yn"), p.get("nickname"));
					} else {
						each.onFail(e);
					}
				}
			}
		}, RequestFactory.AUTO_LOGIN);
	}

	/**
	 * Handing over the queue also marks no auto-login as running, so a callback that calls
	 * autoLogin again starts a fresh one.
	 */
	private List<AutologinCallback> takeAutoLoginWaiting() {
		List<AutologinCallback> waiting = autoLoginWaiting;
		autoLoginWaiting = null;
		return waiting;
	}

	/** A login that is done: the session starts and the listener hears of it. */
	private class LoginCallback extends ConvertingApiCallback<LoginResult, Member> {
		/**
		 * Whether a failure is reported to the listener as onLoginFail(false, e); login passes
		 * true, register false.
		 */
		private final boolean notifyFail;

		LoginCallback(ApiCallback<Member> target, boolean notifyFail) {
			super(target);
			this.notifyFail = notifyFail;
		}

		@Override
		protected Member convert(LoginResult r) {
			// The session starts before the listener and the caller hear, so both see it.
			startSession(r);
			// A login still awaiting adult verification stays quiet here; authAdult sends onLogin
			// later.
			if (!r.requireAdultAuth && listener != null) {
				listener.onLogin(r.member);
			}
			return r.member;
		}

		@Override
		public void onError(Throwable e) {
			// The listener hears of the failure first, then the caller's onError.
			if (notifyFail && listener != null) {
				listener.onLoginFail(false, e);
			}
			super.onError(e);
		}
	}

	/** merge confirms joining this device's account into the email's. */
	public AsyncTask<?, Integer, ?> login(ApiCallback<Member> cb, String email, String passwd, boolean merge) {
		// Example: merge true sends merge_yn=Y, false sends N.
		return send(new LoginCallback(cb, true), RequestFactory.LOGIN, "email", email, "passwd", passwd,
				"merge_yn", merge ? "Y" : "N");
	}

	public void logout(ApiCallback<Boolean> cb) {
		// Local session state is cleared only when the server answers true; an error or a false
		// answer leaves the session as it was.
		send(onTrue(cb, new Runnable() {
			public void run() {
				endSession();
				// Written after endSession, so isIntentionalLogout stays true until the next
				// startSession resets it.
				getSharedPref().edit().putBoolean(PREF_INTENTIONAL_LOGOUT, true).commit();
				if (listener != null) {
					listener.onLogout();
				}
			}
		}), RequestFactory.LOGOUT);
	}

	public AsyncTask<?, Integer, ?> register(ApiCallback<RegisterResult> cb, String email, String nickname, String passwd) {
		// Registration opens a session through a LoginCallback whose target does nothing and which
		// does not report failures; only its convert is used.
		final LoginCallback login = new LoginCallback(new ApiCallbackAdapter<Member>() {
		}, false);
		return send(new ConvertingApiCallback<LoginResult, RegisterResult>(cb) {
			@Override
			protected RegisterResult convert(LoginResult r) {
				// Starts the session and sends onLogin as a login would, then answers with the
				// apps from the same result.
				login.convert(r);
				return new RegisterResult(r.apps);
			}
		}, RequestFactory.REGISTER, "email", email, "nickname", nickname, "passwd", passwd);
	}

	public AsyncTask<?, Integer, ?> authAdult(ApiCallback<Member> cb, String name, String ssn1, String ssn2) {
		return send(new ConvertingApiCallback<Member, Member>(cb) {
			@Override
			protected Member convert(Member member) {
				// Verification lifts the hold: the token startSession kept only in memory is now
				// saved, the member replaced, and the waiting uploads go up.
				requireAdultAuth = false;
				loginMember = member;
				saveMember();
				// The token is the one from the earlier login; this request returns only the
				// member.
				getSharedPref().edit().putString(PREF_SESSION, sessionToken).commit();
				dumpStored();
				if (listener != null) {
					// onLogin is sent now because LoginCallback withheld it while verification was
					// pending.
					listener.onLogin(member);
				}
				return member;
			}
		}, RequestFactory.AUTH_ADULT, "name", name, "ssn1", ssn1, "ssn2", ssn2);
	}

	public AsyncTask<?, Integer, ?> resetPassword(ApiCallback<Boolean> cb, String email) {
		// Needs no session; the server's Boolean reaches the callback unchanged.
		return send(cb, RequestFactory.RESET_PASSWD, "email", email);
	}

	public void checkPassword(ApiCallback<Boolean> cb, String passwd) {
		send(cb, RequestFactory.CHECK_PASSWD, "passwd", passwd);
	}

	public void checkDuplicate(ApiCallback<MemberAttirbuteDupCheckResult> cb, MemberAttribute attr, String value) {
		// attr goes by its enum constant name, the value as given.
		send(cb, RequestFactory.CHECK_DUP, "attr", attr.name(), "value", value);
	}

	/** Hands true on once the server answered the member's new data, which is kept. */
	private ApiCallback<Member> memberUpdate(ApiCallback<Boolean> cb) {
		return new ConvertingApiCallback<Member, Boolean>(cb) {
			@Override
			protected Boolean convert(Member member) {
				// The server's member replaces the cached one, and the listener hears, before true
				// reaches the caller.
				memberChanged(member);
				return true;
			}
		};
	}

	public void updateMemberAttr(ApiCallback<Boolean> cb, MemberAttribute attr, String value, String currentPasswd) {
		// The current password is sent along with the change.
		send(memberUpdate(cb), RequestFactory.UPDATE_MEMBER_ATTR, "attr", attr.name(), "value", value, "passwd",
				currentPasswd);
	}

	public void updateFeeling(ApiCallback<Boolean> cb, String feeling) {
		send(memberUpdate(cb), RequestFactory.UPDATE_FEELING, "feeling", feeling);
	}

	/** AUTO or MANUAL; the caller keeps the new value in the cached member. */
	public void updateFriendAccept(ApiCallback<Boolean> cb, String friendAcceptCd) {
		send(cb, RequestFactory.UPDATE_FRIEND_ACCEPT, "friend_accept_cd", friendAcceptCd);
	}

	/** Uploads the PNG file as the member's picture, base64 in the form. */
	public void uploadProfileImage(ApiCallback<Boolean> cb, String imageFilePath) {
		File file = new File(imageFilePath);
		// The whole file goes into memory; its length is read before the stream is opened.
		byte[] bytes = new byte[(int) file.length()];
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// read may fill only part of the buffer, so the loop continues from the offset reached
			// until bytes.length bytes are in.
			for (int n = 0; n < bytes.length;) {
				n += Math.max(0, in.read(bytes, n, bytes.length - n));
			}
		} catch (Exception e) {
			// A read failure reaches onError on the calling thread, and no request is sent.
			cb.onError(e);
			return;
		} finally {
			// Runs on both paths; in is still null if opening the file failed.
			Util.closeQuietly(in);
		}
		// NO_WRAP leaves out line breaks, so the picture goes as one form value.
		send(memberUpdate(cb), RequestFactory.UPLOAD_PROFILE_IMAGE, "image", Base64.encodeToString(bytes, Base64.NO_WRAP));
	}

	/** 0 is the logged-in member. */
	public void getMember(ApiCallback<MemberInfo> cb, long memberId) {
		// Example: memberId 0 sends member_id=@self; 42 sends 42.
		send(cb, RequestFactory.MEMBER_INFO, "member_id", memberId == 0 ? "@self" : memberId);
	}

	/** False when not logged in or with no ids. */
	public boolean listMembers(long[] memberIds, ApiCallback<List<MemberInfo>> cb) {
		// The check comes before any request, so a false return means the callback is never
		// called.
		if (!isLoggedIn() || memberIds == null || memberIds.length == 0) {
			return false;
		}
		// The whole id array goes as one parameter value.
		send(cb, RequestFactory.MEMBERS, "member_ids", memberIds);
		return true;
	}

	/** option is all, email or nickname. False when not logged in or with no keyword. */
	public boolean searchMembers(ApiCallback<PagingList<MemberInfo>> cb, String keyword, String option, PagingParam paging) {
		if (!isLoggedIn() || keyword == null || keyword.length() == 0) {
			return false;
		}
		// Keyword and option are merged over the paging parameters.
		send(cb, RequestFactory.SEARCH_MEMBERS, paged(paging, "keyword", keyword, "option", option));
		return true;
	}

	public boolean getMemberAppInfo(ApiCallback<MemberAppInfo> cb) {
		if (!isLoggedIn()) {
			return false;
		}
		// Always the configured app and the logged-in member.
		send(cb, RequestFactory.MEMBER_APP_INFO, "app_id", config.appId, "member_id", "@self");
		return true;
	}

	/** -1 is the logged-in member. */
	public void getMemberAppList(ApiCallback<PagingList<App>> cb, long memberId, PagingParam paging) {
		// Here -1, not 0 as in getMember, stands for the logged-in member.
		send(cb, RequestFactory.MEMBER_APPS, paged(paging, "member_id", memberId == -1 ? "@self" : memberId));
	}

	public void setMembershipNoticeRead() {
		// Kept only on this device, in the preferences endSession leaves alone.
		getSharedPref().edit().putBoolean(PREF_NOTICE_READ, true).commit();
	}

	/** Whether the membership notice was shown on this device. */
	public boolean isMembershipNoticeRead() {
		return getSharedPref().getBoolean(PREF_NOTICE_READ, false);
	}

	/** Sent with every later request. */
	public void setSessionExtraString(String extra) {
		reqProcessor.setHeader("X-PP-Session-Extra", extra);
	}

	/** Sent with every later request, for the MOP payment gateway. */
	public void setMopAppId(String mopAppId) {
		reqProcessor.setHeader("X-PP-Mop-App-Id", mopAppId);
	}

	// ////////////////////////
	// device and location

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String area) {
		// Read by postScore as addr; null means no area.
		this.areaName = area;
	}

	public void listDistrict(ApiCallback<List<District>> cb) {
		send(cb, RequestFactory.DISTRICTS);
	}

	public void listCounty(ApiCallback<List<District>> cb, long districtSrl) {
		// The county list is for the district given by its serial number.
		send(cb, RequestFactory.COUNTIES, "district_srl", districtSrl);
	}

	/** Resets this device on the server's test endpoint; the callback hears on a background thread. */
	@SuppressWarnings("unchecked")
	public boolean unregisterDevice(ApiCallback<Boolean> cb) {
		// Runs on AsyncTask's default executor; the return is true in every case, and the outcome
		// comes only through the callback.
		new DeviceResetTask(this, cb).execute();
		return true;
	}

	// ////////////////////////
	// leaderboards and scores

	/** "-1" is the configured app. */
	public void getLeaderboards(ApiCallback<List<LeaderboardMenu>> cb, String appId) {
		// Example: "-1" with app 101 configured sends "101"; any other string is sent as given.
		send(cb, RequestFactory.APP_LB_LIST, "app_id", "-1".equals(appId) ? Long.toString(config.appId) : appId);
	}

	private Map<String, Object> rankParams(LeaderboardParam lp, PagingParam paging) {
		Map<String, Object> map = lp.toMap();
		// Paging entries go in after the leaderboard ones, so paging wins on a shared name.
		map.putAll(paging.toMap());
		return map;
	}

	/** Needs no session. */
	public void listLeaderboardRankInGlobal(ApiCallback<Scores> cb, LeaderboardParam lp, PagingParam paging) {
		// Sent whether or not a session is open.
		send(cb, RequestFactory.APP_LB_GLOBAL_LOGIN, rankParams(lp, paging));
	}

	public boolean listLeaderboardRankInFriends(ApiCallback<Scores> cb, LeaderboardParam lp, PagingParam paging) {
		if (!isLoggedIn()) {
			return false;
		}
		// Differs from listFriendRanking only by this login check; that method sends regardless.
		listFriendRanking(cb, lp, paging);
		return true;
	}

	public void listFriendRanking(ApiCallback<Scores> cb, LeaderboardParam lp, PagingParam paging) {
		send(cb, RequestFactory.APP_LB_FRIEND, rankParams(lp, paging));
	}

	/** The rankers around the member, size of them. */
	public boolean listLeaderboardRankForMeInGlobal(ApiCallback<List<Ranker>> cb, LeaderboardParam lp, long size) {
		return rankForMe(cb, RequestFactory.APP_LB_GLOBAL_ME, lp, size);
	}

	public boolean listLeaderboardRankForMeInFriends(ApiCallback<List<Ranker>> cb, LeaderboardParam lp, long size) {
		return rankForMe(cb, RequestFactory.APP_LB_FRIEND_ME, lp, size);
	}

	private boolean rankForMe(ApiCallback<List<Ranker>> cb, RequestFactory api, LeaderboardParam lp, long size) {
		if (!isLoggedIn()) {
			return false;
		}
		Map<String, Object> map = lp.toMap();
		// size is put after the leaderboard entries, so it overrides a size key already there.
		map.put("size", size);
		send(cb, api, map);
		return true;
	}

	/** Whether an error means the request did not get through, so the data should wait for a later try. */
	private static boolean isNetworkError(Throwable e) {
		// Any other error, such as an ApiFailException with a result code, is final and nothing is
		// stored.
		return e instanceof TimeoutException || e instanceof RequestFailException;
	}

	/**
	 * A score that cannot be sent for want of network is kept, and goes up after a later success.
	 * It counts in the area set by setAreaName, when there is one.
	 */
	public boolean postScore(final ScorePostParam param, ApiCallback<ScorePostResult> cb) {
		if (!isLoggedIn()) {
			return false;
		}
		Map<String, Object> map = param.toMap();
		// app_id and addr go in after the param entries and override keys of those names; addr is
		// null when no area is set.
		map.put("app_id", config.appId);
		map.put("addr", areaName);
		send(new ConvertingApiCallback<ScorePostResult, ScorePostResult>(cb) {
			@Override
			protected ScorePostResult convert(ScorePostResult result) {
				// A success shows the network works again, so the stored scores and achievements
				// are sent now.
				dumpStored();
				return result;
			}

			@Override
			public void onError(Throwable e) {
				if (isNetworkError(e)) {
					// The score is stored, before the caller hears, so a later dump can send it.
					dbService.addScore(param);
				}
				super.onError(e);
			}
		}, RequestFactory.APP_SCORE_POST, map);
		return true;
	}

	/** Per dump (0 scores, 1 achievements): asked for while it ran, so it runs once more after. */
	private final boolean[] dumpAgain = new boolean[2];

	/** Sends up the stored scores and achievements; each row goes once the server answered it. */
	void dumpStored() {
		// Scores and achievements dump as separate tasks, so one running does not hold back the
		// other.
		dump(0);
		dump(1);
	}

	/** A dump asked for while the same one runs would miss the rows stored since; it runs after it. */
	@SuppressWarnings("unchecked")
	private void dump(final int kind) {
		// A new callback per dump, yet dumpAgain is shared by kind, so a request made through any
		// callback is seen by the running dump's success.
		ApiCallback<Object> cb = new ApiCallbackAdapter<Object>() {
			@Override
			public void onAlreadyRunning() {
				// Nothing runs now; the flag makes the running dump's success start one more.
				dumpAgain[kind] = true;
			}

			@Override
			public void onSuccess(Object none) {
				// Cleared before restarting, so requests made during the new run set it again.
				// Example: two scores posted while a dump runs set the flag twice, yet only one
				// further dump follows.
				if (dumpAgain[kind]) {
					dumpAgain[kind] = false;
					dump(kind);
				}
			}
		};
		(kind == 0 ? new ScoreDumpTask(this, cb) : new AchievementDumpTask(this, cb)).start(null);
	}

	// ////////////////////////
	// achievements

	public void getAchievements(ApiCallback<List<Achievement>> cb, long appId) {
		// Example: -1 asks for the configured app's achievements.
		send(cb, RequestFactory.APP_ACHV_LIST_LOGIN, "app_id", appIdOf(appId));
	}

	/** Kept and sent later, like scores, when the network fails. */
	public boolean postAchievement(final long achievementId, final Achievement.Status status, ApiCallback<Achievement> cb) {
		if (!isLoggedIn()) {
			return false;
		}
		send(new ConvertingApiCallback<Achievement, Achievement>(cb) {
			@Override
			protected Achievement convert(Achievement result) {
				// As in postScore, a success triggers the upload of stored rows.
				dumpStored();
				return result;
			}

			@Override
			public void onError(Throwable e) {
				if (isNetworkError(e)) {
					// Stored as a new Achievement with the same id and status, for
					// AchievementDumpTask to send later.
					dbService.addAchievement(new Achievement(achievementId, status));
				}
				super.onError(e);
			}
		}, RequestFactory.APP_ACHV_POST, "achv_id", achievementId, "app_id", config.appId, "status",
				status.name().toLowerCase());
		return true;
	}

	// ////////////////////////
	// quests and missions

	private boolean sendIfLoggedIn(ApiCallback<?> cb, RequestFactory api, Object... params) {
		// Shared guard: no request and false when not logged in, including while adult
		// verification is pending.
		if (!isLoggedIn()) {
			return false;
		}
		send(cb, api, params);
		return true;
	}

	public boolean getQuest(long questId, ApiCallback<Quest> cb) {
		return sendIfLoggedIn(cb, RequestFactory.QUEST, "app_id", config.appId, "quest_id", questId);
	}

	public boolean listQuestgroups(ApiCallback<List<QuestGroup>> cb) {
		return sendIfLoggedIn(cb, RequestFactory.QUEST_GROUPS, "app_id", config.appId);
	}

	/** Null filters match every quest. */
	public boolean listQuests(Long questGroupId, QuestRepeatType repeatType, QuestCompleteType completeType,
			ApiCallback<List<Quest>> cb) {
		// A null filter goes into the map as a null value.
		return sendIfLoggedIn(cb, RequestFactory.QUESTS, "app_id", config.appId, "quest_group_id", questGroupId,
				"repeat_type", repeatType == null ? null : repeatType.name(), "complete_type",
				completeType == null ? null : completeType.name());
	}

	/** The transaction id makes a completion count once. */
	public boolean completeQuest(long questId, QuestCompleteType type, long achievementLevel, String transactionId,
			ApiCallback<Quest> cb) {
		// amount carries the achievement level; transaction_id comes from the caller.
		return sendIfLoggedIn(cb, RequestFactory.QUEST_COMPLETE, "app_id", config.appId, "quest_id", questId,
				"complete_type", type == null ? null : type.name(), "amount", achievementLevel, "transaction_id",
				transactionId);
	}

	public boolean completeQuests(long[] questIds, QuestCompleteType type, long achievementLevel, String transactionId,
			ApiCallback<List<Quest>> cb) {
		// The id array goes as one quest_ids value, with one type, amount and transaction id for
		// all of them.
		return sendIfLoggedIn(cb, RequestFactory.QUESTS_COMPLETE, "app_id", config.appId, "quest_ids", questIds,
				"complete_type", type == null ? null : type.name(), "amount", achievementLevel, "transaction_id",
				transactionId);
	}

	public void listMissions(ApiCallback<PagingList<Mission>> cb, PagingParam paging) {
		// app_id is merged over the paging parameters.
		send(cb, RequestFactory.MISSIONS, paged(paging, "app_id", config.appId));
	}

	// ////////////////////////
	// storage

	public boolean saveValueToStorage(String key, String value, Storage.StorageType type, ApiCallback<Boolean> cb) {
		// type goes by its enum name.
		return sendIfLoggedIn(cb, RequestFactory.STORAGE_SAVE, "app_id", config.appId, "type", type.name(), "key",
				key, "value", value);
	}

	/** id is the member whose value is read (Member storage); 0 is the logged-in member. */
	public boolean getValueFromStorage(Storage.StorageType type, long id, String key, ApiCallback<Storage> cb) {
		// Example: id 0 sends member_id=@self; any other id is sent as is.
		return sendIfLoggedIn(cb, RequestFactory.STORAGE_GET, "app_id", config.appId, "type", type.name(),
				"member_id", id == 0 ? "@self" : id, "key", key);
	}

	public boolean listKeysFromStorage(Storage.StorageType type, ApiCallback<List<String>> cb) {
		return sendIfLoggedIn(cb, RequestFactory.STORAGE_KEYS, "app_id", config.appId, "type", type.name());
	}

	// ////////////////////////
	// products, payments, game currency and items

	public void getProduct(long productId, ApiCallback<AppProduct> cb) {
		send(cb, RequestFactory.PRODUCT, "app_id", config.appId, "product_id", productId);
	}

	public void listProducts(ApiCallback<List<AppProduct>> cb) {
		// A null category, as below, lists every product.
		listProductsByCategory(null, cb);
	}

	/** A null category lists every product. */
	public void listProductsByCategory(String category, ApiCallback<List<AppProduct>> cb) {
		// category may be null and is then sent as a null value.
		send(cb, RequestFactory.PRODUCTS, "app_id", config.appId, "category", category);
	}

	public void getVaProduct(long productId, ApiCallback<VaProduct> cb) {
		send(cb, RequestFactory.VA_PRODUCT, "app_id", config.appId, "product_id", productId);
	}

	public void listGameCurrencyProducts(ApiCallback<List<VaProduct>> cb) {
		// A null category lists every game-currency product.
		listGameCurrencyProductsByCategory(null, cb);
	}

	public void listGameCurrencyProductsByCategory(String category, ApiCallback<List<VaProduct>> cb) {
		send(cb, RequestFactory.VA_PRODUCTS, "app_id", config.appId, "category", category);
	}

	public boolean listGameCurrencyProductTransactions(long productId, PagingParam paging,
			ApiCallback<PagingList<VaChargeHistory>> cb) {
		if (!isLoggedIn()) {
			return false;
		}
		// Needs a session; product and app ids are merged over the paging parameters.
		send(cb, RequestFactory.VA_CHARGE_HISTORY, paged(paging, "app_id", config.appId, "product_id", productId));
		return true;
	}

	/** Buys the game-currency product with the member's accounts, for toMemberId when it is above 0. */
	public void purchaseGameCurrencyProduct(ApiCallback<VaProduct> cb, long productId, String transactionId, long toMemberId) {
		// Example: toMemberId 0 sends to_member_id null; 55 sends 55.
		send(cb, RequestFactory.VA_PURCHASE, "app_id", config.appId, "product_id", productId, "transaction_id",
				transactionId, "to_member_id", toMemberId > 0 ? toMemberId : null);
	}

	public void purchaseProductsMultiId(long accountId, long[] productIds, String transactionId, String requestMessageJson,
			ApiCallback<List<PurchaseResultLog>> cb) {
		// The id array goes as one product_ids value, with no amount.
		send(cb, RequestFactory.PURCHASE_PRODUCTS, "app_id", config.appId, "account_id", accountId, "product_ids",
				productIds, "transaction_id", transactionId, "message", requestMessageJson);
	}

	public void purchaseProductsSingleId(long accountId, long productId, int amount, String transactionId,
			String requestMessageJson, ApiCallback<List<PurchaseResultLog>> cb) {
		// The single id uses the same product_ids name as the multi-id form, with an explicit
		// amount.
		send(cb, RequestFactory.PURCHASE_PRODUCTS, "app_id", config.appId, "account_id", accountId, "product_ids",
				productId, "amount", amount, "transaction_id", transactionId, "message", requestMessageJson);
	}

	/** One unit of the product. */
	public void purchaseProductsSingleId(long accountId, long productId, String transactionId, String requestMessageJson,
			ApiCallback<PurchaseResultLog> cb) {
		purchaseProductsSingleId(accountId, productId, 1, transactionId, requestMessageJson,
				new ConvertingApiCallback<List<PurchaseResultLog>, PurchaseResultLog>(cb) {
					@Override
					protected PurchaseResultLog convert(List<PurchaseResultLog> logs) {
						// An empty result gives null rather than an exception.
						return logs.isEmpty() ? null : logs.get(0);
					}
				});
	}

	public boolean consumeProduct(long productId, long amount, ApiCallback<PurchaseResultLog> cb) {
		// amount is how many units are consumed.
		return sendIfLoggedIn(cb, RequestFactory.CONSUME, "app_id", config.appId, "product_id", productId, "amount",
				amount);
	}

	public boolean listInventoryItems(ApiCallback<Map<String, List<PurchaseResultLog>>> cb) {
		return sendIfLoggedIn(cb, RequestFactory.INVENTORY, "app_id", config.appId);
	}

	public boolean listAccounts(ApiCallback<List<VaAccount>> cb) {
		return sendIfLoggedIn(cb, RequestFactory.ACCOUNTS, "app_id", config.appId);
	}

	public boolean deductAccount(ApiCallback<VaAccount> cb, long accountId, long cash, long point, long mileage,
			String reason) {
		return sendIfLoggedIn(cb, RequestFactory.DEDUCT, "app_id", config.appId, "account_id", accountId, "cash", cash,
				"point", point, "mileage", mileage, "reason", reason);
	}

	public boolean listTransactions(ApiCallback<List<Payment>> cb) {
		return sendIfLoggedIn(cb, RequestFactory.TRANSACTIONS, "app_id", config.appId);
	}

	/** The payments the game has not completed yet. */
	public boolean listIncompleteTransactions(ApiCallback<List<Payment>> cb) {
		// Same endpoint as listTransactions, with incomplete=Y added.
		return sendIfLoggedIn(cb, RequestFactory.TRANSACTIONS, "app_id", config.appId, "incomplete", "Y");
	}

	public boolean getTransaction(ApiCallback<Payment> cb, String transactionId) {
		return sendIfLoggedIn(cb, RequestFactory.TRANSACTION, "app_id", config.appId, "transaction_id", transactionId);
	}

	public boolean completeTransaction(ApiCallback<Boolean> cb, String transactionId, String requestMessageJson) {
		return sendIfLoggedIn(cb, RequestFactory.TRANSACTION_COMPLETE, "app_id", config.appId, "transaction_id",
				transactionId, "message", requestMessageJson);
	}

	public void getGoogleIAPRequestInfo(long productId, String transactionId, String requestMessageJson,
			ProductBase.ProductType type, long amount, ApiCallback<GoogleIAPRequest> cb) {
		send(cb, RequestFactory.GOOGLE_IAP_REQUEST, "app_id", config.appId, "product_id", productId, "transaction_id",
				transactionId, "message", requestMessageJson, "product_type", type.name(), "amount", amount);
	}

	/** Registers a store receipt and waits for the answer. */
	public GoogleIAPResult registerProductOfGooglePlayMarket(String receiptJson, String signature) throws PPException {
		// Blocks the calling thread until exec returns; failures come back as a thrown
		// PPException, not through a callback.
		return reqProcessor.exec(new ApiRequest<GoogleIAPResult>(RequestFactory.GOOGLE_IAP_REGISTER,
				Util.<String, Object>newMap("app_id", config.appId, "receipt", receiptJson, "signature", signature)), null);
	}

	public void registerProductOfTstore(ApiCallback<AppProduct> cb, String storeProductId, String platformGuid,
			String payId, String transactionId) {
		send(cb, RequestFactory.TSTORE_REGISTER, "app_id", config.appId, "store_product_id", storeProductId,
				"platform_guid", platformGuid, "pay_id", payId, "transaction_id", transactionId);
	}

	public void registerGameCurrencyProductOfTstore(ApiCallback<VaProduct> cb, String storeProductId, String platformGuid,
			String payId, String transactionId, long toMemberId) {
		// Unlike purchaseGameCurrencyProduct, to_member_id is sent as given, including 0.
		send(cb, RequestFactory.TSTORE_VA_REGISTER, "app_id", config.appId, "store_product_id", storeProductId,
				"platform_guid", platformGuid, "pay_id", payId, "transaction_id", transactionId, "to_member_id",
				toMemberId);
	}

	public void checkFirstPayment(ApiCallback<PaymentRequestInfo> cb, long productId, boolean isAppProduct) {
		// isAppProduct picks the pay type code of the APP or VCASH product type.
		send(cb, RequestFactory.PAYMENT_CHECK, "app_id", config.appId, "product_id", productId, "pay_type",
				isAppProduct ? ProductBase.ProductType.APP.productPayType : ProductBase.ProductType.VCASH.productPayType);
	}

	/** The result also carries the fingerprint the payment page is posted with. */
	public void checkFirstPaymentWithFingerprint(ApiCallback<PaymentRequestInfo> cb, long productId, String payType,
			String transactionId) {
		// payType is sent as given here, unlike checkFirstPayment.
		send(cb, RequestFactory.PAYMENT_CHECK, "app_id", config.appId, "product_id", productId, "pay_type", payType,
				"transaction_id", transactionId, "fingerprint", "Y");
	}

	/** Pays with the stored payment info and its password. */
	public void processIdPayment(ApiCallback<ProductBase> cb, String payType, long productId, String passwd,
			String transactionId, String gameAuth, long toMemberId) {
		Map<String, Object> params = Util.newMap("app_id", config.appId, "pay_type", payType, "product_id", productId,
				"passwd", passwd, "transaction_id", transactionId, "game_auth", gameAuth, "to_member_id",
				toMemberId > 0 ? toMemberId : null);
		// The pay type also chooses the result class: the APP code reads an AppProduct, any other
		// a VaProduct.
		boolean app = ProductBase.ProductType.APP.productPayType.equals(payType);
		send(cb, new ApiRequest<ProductBase>(RequestFactory.ID_PAYMENT, params, app ? AppProduct.class : VaProduct.class));
	}

	// ////////////////////////
	// friends

	public void listFriends(ApiCallback<PagingList<Friend>> cb, PagingParam paging) {
		send(cb, RequestFactory.FRNDS, paging.toMap());
	}

	/** -1 is the configured app. */
	public boolean getGameFriendList(ApiCallback<PagingList<Friend>> cb, long appId, PagingParam paging) {
		if (!isLoggedIn()) {
			return false;
		}
		// Example: appId -1 lists the friends playing the configured app.
		send(cb, RequestFactory.MEMBER_APP_FRNDS, paged(paging, "app_id", appIdOf(appId), "member_id", "@self"));
		return true;
	}

	public void listFriendsOfFriends(ApiCallback<PagingList<Friend>> cb, long friendId, PagingParam paging) {
		send(cb, RequestFactory.FRND_FRNDS, paged(paging, "frnd_id", friendId));
	}

	public void getRecommFriendList(ApiCallback<PagingList<BasicMember>> cb, String snsCd, PagingParam paging) {
		send(cb, RequestFactory.EXTERN_RECOMM_PP_FRIENDS, paged(paging, "sns_cd", snsCd));
	}

	public void getFrndReqList(ApiCallback<PagingList<FriendRequest>> cb, PagingParam paging) {
		send(cb, RequestFactory.FRND_REQUEST_LIST, paging.toMap());
	}

	/** Asks friendId for friendship; a member who accepts automatically is a friend at once. */
	public void friendRequestDetail(ApiCallback<FriendRequestResult> cb, long friendId) {
		send(cb, RequestFactory.FRND_REQUEST, "frnd_id", friendId);
	}

	public void acceptFriendRequest(ApiCallback<Boolean> cb, long memberId) {
		send(cb, RequestFactory.FRND_ACCEPT, "member_id", memberId);
	}

	public void denyFriendRequest(ApiCallback<Boolean> cb, long memberId) {
		send(cb, RequestFactory.FRND_DENY, "member_id", memberId);
	}

	public void deleteFriend(ApiCallback<Boolean> cb, long friendId) {
		send(cb, RequestFactory.FRND_DELETE, "frnd_id", friendId);
	}

	/** The games both play. */
	public void getCommonGameList(ApiCallback<PagingList<App>> cb, long friendId, PagingParam paging) {
		// The selector value is what separates this from getExclusiveGameList.
		send(cb, RequestFactory.FRND_APPS, paged(paging, "frnd_id", friendId, "selector", "@common"));
	}

	/** The games only the friend plays. */
	public void getExclusiveGameList(ApiCallback<PagingList<App>> cb, long friendId, PagingParam paging) {
		send(cb, RequestFactory.FRND_APPS, paged(paging, "frnd_id", friendId, "selector", "@friendonly"));
	}

	// ////////////////////////
	// messages

	public void listMsgFrnds(ApiCallback<PagingList<Friend>> cb, PagingParam paging) {
		send(cb, RequestFactory.MSG_FRNDS, paging.toMap());
	}

	/** The thread with friendId, the page older than before (null: the newest). */
	public void getMessage(ApiCallback<Messages> cb, long friendId, Date before) {
		// before goes as milliseconds since the epoch; null sends a null value.
		send(cb, RequestFactory.MSG_LIST, "friend_id", friendId, "before", before == null ? null : before.getTime());
	}

	public void sendMessage(ApiCallback<Boolean> cb, long friendId, String msg) {
		send(cb, RequestFactory.MSG_SEND, "friend_id", friendId, "msg", msg);
	}

	public void sendMessage(ApiCallback<Boolean> cb, long friendId, String msg, long appId) {
		// Same request as the three-argument form, with app_id added.
		send(cb, RequestFactory.MSG_SEND, "friend_id", friendId, "msg", msg, "app_id", appId);
	}

	// ////////////////////////
	// notices, banners and apps

	public void getNotice(ApiCallback<Notice> cb, long noticeSrl) {
		send(cb, RequestFactory.NOTICE, "app_id", config.appId, "notice_srl", noticeSrl);
	}

	public void listNotices(ApiCallback<PagingList<Notice>> cb, PagingParam paging) {
		send(cb, RequestFactory.APP_NOTICES, paged(paging, "app_id", config.appId));
	}

	/** Also keeps the banners for getPromotionBannerList. */
	public void listPromotionBanners(ApiCallback<List<AppBanner>> cb) {
		send(new ConvertingApiCallback<List<AppBanner>, List<AppBanner>>(cb) {
			@Override
			protected List<AppBanner> convert(List<AppBanner> banners) {
				// Kept on success only; a failed listing leaves the previous list.
				promotionBannerList = banners;
				return banners;
			}
		}, RequestFactory.PROMOTION_BANNERS, "app_id", config.appId, "device_cd", "ANDROID");
	}

	/** The banners last listed, or null. */
	public List<AppBanner> getPromotionBannerList() {
		return promotionBannerList;
	}

	public void getAppList(ApiCallback<PagingList<App>> cb, PagingParam paging) {
		send(cb, RequestFactory.APPS, paging.toMap());
	}

	// ////////////////////////
	// SNS

	public boolean isSnsConnected(SnsService svc) {
		// Matches by enum constant name, the form PREF_SNS stores.
		return snsConnected.contains(svc.name());
	}

	/** Weibo and Kaixin instead of Facebook and Twitter. */
	public boolean isUsingChineseSNS() {
		return config.country == PPConfig.Country.CHINA;
	}

	private void setSnsConnected(SnsService svc, boolean connected) {
		if (connected) {
			snsConnected.add(svc.name());
		} else {
			snsConnected.remove(svc.name());
		}
		// The whole set is written back as a new HashSet after each change.
		getSharedPref().edit().putStringSet(PREF_SNS, new HashSet<String>(snsConnected)).commit();
		if (listener != null) {
			// The listener hears after the set and preferences have changed.
			listener.onSnsConnectStatusChanged(svc, connected);
		}
	}

	public void registerSnsToken(ApiCallback<Boolean> cb, final SnsServiceToken token) {
		send(onTrue(cb, new Runnable() {
			public void run() {
				// The service is marked linked only after the server answers true.
				setSnsConnected(token.getSnsService(), true);
			}
		}), RequestFactory.SNS_REGISTER, "sns_cd", token.getSnsService().name(), "token", token.getToken(), "secret",
				token.getSecret());
	}

	public void unregisterSnsToken(ApiCallback<Boolean> cb, final SnsService svc) {
		send(onTrue(cb, new Runnable() {
			public void run() {
				setSnsConnected(svc, false);
			}
		}), RequestFactory.SNS_UNREGISTER, "sns_cd", svc.name());
	}

	/** The server no longer holds a working token for the service. */
	public void updateSnsStatusByError(SnsService svc) {
		// Local only: no request is sent, yet the set, the preferences and the listener all
		// change.
		setSnsConnected(svc, false);
	}

	/** False when not logged in, or when the service is not linked. */
	public boolean writeOnSns(ApiCallback<Boolean> cb, SnsService svc, String msg) {
		// Both checks come before any request, so a false return calls no callback.
		if (!isLoggedIn() || !isSnsConnected(svc)) {
			return false;
		}
		send(cb, RequestFactory.SNS_POST, "sns_cd", svc.name(), "msg", msg);
		return true;
	}

	public void inviteSnsFriend(ApiCallback<Boolean> cb, SnsService svc, String snsUserSrl, String msg) {
		send(cb, RequestFactory.SNS_INVITE, "sns_cd", svc.name(), "sns_user_srl", snsUserSrl, "msg", msg);
	}

	/** A Twitter token for the id and password; wrong ones give RequestFailException with 401. */
	public AsyncTask<UrlRequest<SnsServiceToken, String>, Integer, SnsServiceToken> getTwitterToken(
			ApiCallback<SnsServiceToken> cb, String id, String passwd) {
		// Returned with its full AsyncTask type for callers that keep hold of the task.
		return send(cb, RequestFactory.TWITTER_TOKEN, "id", id, "passwd", passwd);
	}

	public void listExternPPMember(ApiCallback<PagingList<MemberInfo>> cb, SnsService svc, PagingParam paging) {
		// sns_cd goes by the service's enum name, merged over the paging parameters.
		send(cb, RequestFactory.EXTERN_PP_USERS, paged(paging, "sns_cd", svc.name()));
	}

	public void listExternNonPPMember(ApiCallback<PagingList<SnsRegInfo>> cb, SnsService svc, PagingParam paging) {
		send(cb, RequestFactory.EXTERN_NON_PP_USERS, paged(paging, "sns_cd", svc.name()));
	}
}
