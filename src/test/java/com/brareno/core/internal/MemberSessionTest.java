/*
 * Drives sign-in, sign-up, logout, duplicate checks, adult verification, profile images and SNS
 * linking through PPCore, recording each StatusListener call in events so a test can assert both a
 * call's result and what the listener heard, in order. Most tests start from a guest auto-login or
 * from TestSupport.register, which signs a member up on this device. resetDevice and startAdultApp
 * change the device or the app under the core to reach the account-merge and adult-only paths.
 */
package com.brareno.core.internal;

import static com.brareno.TestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.brareno.TestSupport;
import com.brareno.TestSupport.Result;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.StatusListener;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.MemberAttirbuteDupCheckResult;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/** Sign-in, account and SNS link through PPCore against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberSessionTest {
	/**
	 * The password that register gives a member, as the login after registering in the first test
	 * shows.
	 */
	private static final String PASS = "secret1";

	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	private PPCore core;
	/**
	 * Listener calls in arrival order; JUnit makes a new instance per test, so each test starts
	 * with an empty list.
	 */
	private final List<String> events = new ArrayList<String>();
	private final StatusListener listener = new StatusListener() {
		public void onLogin(Member m) {
			events.add("login " + m.getMemberId());
		}

		public void onLoginFail(boolean isAutoLogin, Throwable e) {
			// Logs the auto-login flag and the ApiFailException code, e.g. "fail false
			// API_ERR_AUTH_MEMBER" for a wrong password.
			events.add("fail " + isAutoLogin + " " + code(e));
		}

		public void onLogout() {
			events.add("logout");
		}

		public void onMemberInfoChanged(Member m) {
			events.add("changed");
		}

		public void onSnsConnectStatusChanged(SnsService svc, boolean connected) {
			events.add("sns " + svc + " " + connected);
		}
	};

	@Before
	public void start() {
		core = TestSupport.initCore(listener);
	}

	/**
	 * Casts without checking, so an error that is not an ApiFailException fails the test with a
	 * ClassCastException.
	 */
	private static ErrorCode code(Throwable e) {
		return ((ApiFailException) e).resultCode;
	}

	/** How auto-login ended: the callback's name and its arguments. */
	private List<Object> autoLogin() {
		return TestSupport.autoLogin(core);
	}

	/**
	 * Does not wait; the caller chooses get() for the member or error() for the failure.
	 */
	private Result<Member> login(String email, String passwd, boolean merge) {
		Result<Member> r = new Result<>();
		core.login(r, email, passwd, merge);
		return r;
	}

	private void logout() throws Throwable {
		assertTrue(TestSupport.logout());
	}

	/** The server forgets this device and its sessions; the next core start has a new device id. */
	private void resetDevice() {
		// Waits on onSuccess alone, so a failed unregister would leave await polling.
		AtomicBoolean done = new AtomicBoolean();
		core.unregisterDevice(new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				done.set(true);
			}
		});
		TestSupport.await(done::get);
	}

	@Test
	public void aGuestAutoLoginAndARegisteredLoginBothLogIn() throws Throwable {
		List<Object> auto = autoLogin();
		assertEquals("success", auto.get(0));
		Member guest = (Member) auto.get(1);
		assertEquals(YN.Y, guest.getAnonymousYn());
		assertTrue(core.isLoggedIn());
		assertTrue(events.isEmpty()); // PPImpl's AutologinCallback reports auto-login

		// Registering keeps the guest's member id and turns anonymousYn to N.
		Member member = register("ann@example.com", "ann");
		assertEquals(guest.getMemberId(), member.getMemberId()); // the guest became the member
		assertEquals(YN.N, member.getAnonymousYn());
		assertEquals("ann", login("ann@example.com", PASS, false).get().getNickname());
		String onLogin = "login " + member.getMemberId();
		// Two onLogin calls for the same member: one from registering and one from the explicit
		// login, none from auto-login.
		assertEquals(Arrays.asList(onLogin, onLogin), events);
	}

	@Test
	public void aWrongPasswordIsApiErrAuthMember() throws Throwable {
		register("bob@example.com", "bob");
		// A wrong password gives API_ERR_AUTH_MEMBER and onLoginFail with isAutoLogin false as the
		// last event.
		assertEquals(ErrorCode.API_ERR_AUTH_MEMBER, code(login("bob@example.com", "wrong-pw", false).error()));
		assertEquals("fail false API_ERR_AUTH_MEMBER", events.get(events.size() - 1));
	}

	@Test
	public void aStaleSessionGivesTokenExpired() {
		autoLogin();
		// After the server forgets the device, the token the core still holds is refused as
		// TokenExpiredException.
		resetDevice();
		Result<MemberInfo> r = new Result<>();
		core.getMember(r, 0);
		assertTrue(r.error() instanceof TokenExpiredException);
	}

	@Test
	public void theSessionOutlivesARestartUntilLogout() throws Throwable {
		long id = ((Member) autoLogin().get(1)).getMemberId();
		// A new core finds the stored session and the same member id.
		core = TestSupport.initCore(listener);
		assertTrue(core.isLoggedIn());
		assertEquals(id, core.getMemerId());

		// Logout marks the logout as intentional and tells the listener once; a core started
		// afterwards has no session.
		logout();
		assertTrue(core.isIntentionalLogout());
		assertFalse(core.isLoggedIn());
		assertEquals(Arrays.asList("logout"), events);
		core = TestSupport.initCore(listener);
		assertFalse(core.isLoggedIn());
	}

	private MemberAttirbuteDupCheckResult dup(MemberAttribute attr, String value) throws Throwable {
		Result<MemberAttirbuteDupCheckResult> r = new Result<>();
		core.checkDuplicate(r, attr, value);
		return r.get();
	}

	@Test
	public void theDuplicateCheckAnswersEachResult() throws Throwable {
		register("cat@example.com", "cat");
		assertEquals(MemberAttirbuteDupCheckResult.AVAILABLE, dup(MemberAttribute.EMAIL, "dog@example.com"));
		assertEquals(MemberAttirbuteDupCheckResult.DUPLICATE, dup(MemberAttribute.EMAIL, "CAT@example.com"));
		assertEquals(MemberAttirbuteDupCheckResult.DUPLICATE, dup(MemberAttribute.NICKNAME, "Cat"));
		assertEquals(MemberAttirbuteDupCheckResult.INVALID, dup(MemberAttribute.EMAIL, "cat@"));
		assertEquals(MemberAttirbuteDupCheckResult.NGWORD, dup(MemberAttribute.NICKNAME, "superAdmin"));
	}

	/** Starts the core for app 102, which the stand-in keeps for adults. */
	private void startAdultApp() {
		// Re-initialises the core for app 102 with its own key and secret, posting callbacks
		// through the main looper.
		PPCore.init(RuntimeEnvironment.getApplication(), new PPConfig(102, "key-102", "secret-102",
				PPConfig.ApiServer.QA, PPConfig.Country.KOREA, new PPConfig.OptionalConfig()),
				new Handler(Looper.getMainLooper()), listener);
		core = PPCore.getInstance();
	}

	private Result<Member> authAdult(String ssn1, String ssn2) {
		Result<Member> r = new Result<>();
		core.authAdult(r, "Eve Kim", ssn1, ssn2);
		return r;
	}

	@Test
	public void anAdultAppLetsInOnlyMembersOf19OrOlder() throws Throwable {
		startAdultApp();
		// In the adult app registering leaves the core waiting for adult verification: not logged
		// in, no session token stored, no listener call yet.
		long id = register("eve@example.com", "eve").getMemberId();
		assertTrue(core.isRequireAdultAuth());
		assertFalse(core.isLoggedIn());
		assertNull(core.getSharedPref().getString("session_token", null)); // not kept while pending
		assertTrue(events.isEmpty());

		// A birth date 18 years back in yyMMdd makes the member 18, one short of the 19 this app
		// needs, so it is refused with API_ERR_AUTH_ADULT.
		String born18YearsAgo = LocalDate.now().minusYears(18).format(DateTimeFormatter.ofPattern("yyMMdd"));
		assertEquals(ErrorCode.API_ERR_AUTH_ADULT, code(authAdult(born18YearsAgo, "4000000").error()));

		// An accepted date completes the login, marks the member adult and brings a single
		// onLogin.
		assertEquals(YN.Y, authAdult("900101", "2000000").get().getAdultAuthYn());
		assertTrue(core.isLoggedIn());
		assertEquals(Arrays.asList("login " + id), events);
	}

	@Test
	public void adultVerificationStopsAfterFiveFailedTries() {
		startAdultApp();
		autoLogin();
		// Five refused tries exhaust the limit; the sixth fails with API_ERR_AUTH_EXCEED_SSN_LIMIT
		// even with digits the previous test accepted.
		for (int i = 0; i < 5; i++) {
			assertEquals(ErrorCode.API_ERR_AUTH_ADULT, code(authAdult("900101", "9000000").error()));
		}
		assertEquals(ErrorCode.API_ERR_AUTH_EXCEED_SSN_LIMIT, code(authAdult("900101", "2000000").error()));
	}

	@Test
	public void aLoggedOutDeviceAsksForThePasswordWithEmailNicknameAndPicture() throws Throwable {
		register("fay@example.com", "fay");
		File png = new File(core.getCtx().getCacheDir(), "me.png");
		// Writes a 4×4 PNG into the cache directory to upload as the profile image.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		Result<Boolean> upload = new Result<>();
		core.uploadProfileImage(upload, png.getPath());
		assertTrue(upload.get());
		String url = core.getLoginMember().getProfileImgUrl();
		// The image URL the core keeps points into the server's /image/profile/ path, and
		// onMemberInfoChanged fires.
		assertTrue(url, url.startsWith("http://" + standIn.get().getHost() + "/image/profile/"));
		assertTrue(events.contains("changed"));

		logout();
		// After logout, auto-login ends in the "passwd" callback, handing back the email, nickname
		// and image URL to show.
		assertEquals(Arrays.asList("passwd", "fay@example.com", "fay", url), autoLogin());
	}

	@Test
	public void aGuestLoggingInToAnAccountWithGamesMustConfirmTheMerge() throws Throwable {
		long account = register("gil@example.com", "gil").getMemberId();
		// The account is made on one device, then the device is reset so auto-login below makes a
		// separate guest.
		resetDevice();
		core = TestSupport.initCore(listener);
		autoLogin(); // a new guest on the new device

		ApiFailException e = (ApiFailException) login("gil@example.com", PASS, false).error();
		assertEquals(ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE, e.resultCode);
		// errorParams holds "apps" as a JSON list of App, naming the games tied to the account.
		List<App> apps = Util.getGson().fromJson(e.errorParams.get("apps"), new TypeToken<List<App>>() {
		}.getType());
		assertEquals(TestSupport.APP_ID, apps.get(0).getAppId());

		// Logging in again with merge true succeeds, and the next auto-login on this device
		// returns the account.
		assertEquals(account, login("gil@example.com", PASS, true).get().getMemberId());
		assertEquals(account, ((Member) autoLogin().get(1)).getMemberId()); // the device is the account's
	}

	@Test
	public void anotherPasswordForAKnownTwitterIdIsHttp401() throws Throwable {
		autoLogin();
		Result<SnsServiceToken> first = new Result<>();
		// The first password for "tw_hal" yields a TWT token; a different password for the same id
		// fails with HTTP 401.
		core.getTwitterToken(first, "tw_hal", "pw-one");
		assertEquals(SnsService.TWT, first.get().getSnsService());
		Result<SnsServiceToken> other = new Result<>();
		core.getTwitterToken(other, "tw_hal", "pw-two");
		assertEquals(401, ((RequestFailException) other.error()).statusLine.getStatusCode());
	}

	@Test
	public void linkingAnSnsConnectsItAndTellsTheListener() throws Throwable {
		autoLogin();
		// writeOnSns returns false while Facebook is not linked.
		assertFalse(core.writeOnSns(new Result<Boolean>(), SnsService.FB, "hi"));
		Result<Boolean> link = new Result<>();
		core.registerSnsToken(link, new SnsServiceToken(SnsService.FB, "fb-token", null));
		assertTrue(link.get());
		assertTrue(core.isSnsConnected(SnsService.FB));
		Result<Boolean> post = new Result<>();
		assertTrue(core.writeOnSns(post, SnsService.FB, "hi"));
		assertTrue(post.get());

		Result<Boolean> unlink = new Result<>();
		core.unregisterSnsToken(unlink, SnsService.FB);
		assertTrue(unlink.get());
		assertFalse(core.isSnsConnected(SnsService.FB));
		// Linking and unlinking each report to the listener once, with the connected flag true
		// then false.
		assertEquals(Arrays.asList("sns FB true", "sns FB false"), events);
	}
}
