/*
 * Checks leaderboard, achievement, quest and storage calls of PPCore, most tests starting from a
 * guest made by newGuest(). Scores go through post(), which returns its Result so a test can
 * either wait for the value or inspect the failure; global() reads board 1 of the test app. One
 * test points the brareno.api.host property at an unreachable address to show that a failed score
 * is kept in core.dbService and sent once the server answers again.
 */
package com.brareno.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brareno.TestSupport;
import com.brareno.TestSupport.Result;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.Member;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.Quest;
import com.brareno.core.model.QuestCompleteType;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.ScorePostResult;
import com.brareno.core.model.Scores;
import com.brareno.core.model.Storage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Scores, achievements, quests and storage through the core, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameCoreTest {
	@Rule
	public final TestSupport.StandInRule standIn = new TestSupport.StandInRule();
	private PPCore core;

	@Before
	public void start() {
		core = TestSupport.initCore(null);
	}

	/** Logs in a new guest member from a new device. */
	private Member newGuest() {
		// Deleting the uuid file before re-initialising gives the core a new device id, so
		// autoLogin makes a different guest instead of returning the previous one.
		new File(core.getCtx().getFilesDir(), "brareno.uuid").delete();
		core = TestSupport.initCore(null);
		List<Object> login = TestSupport.autoLogin(core);
		// autoLogin returns the name of the callback it ended in and its arguments; "success"
		// carries the Member second.
		assertEquals("success", login.get(0));
		return (Member) login.get(1);
	}

	private Result<ScorePostResult> post(long score) {
		Result<ScorePostResult> r = new Result<>();
		// postScore returns true when it accepts the call; the outcome arrives later in the
		// Result.
		assertTrue(core.postScore(new ScorePostParam(1, score), r));
		return r;
	}

	/**
	 * Board 1 of the test app, the board post() writes to.
	 */
	private static LeaderboardParam board1() {
		LeaderboardParam p = new LeaderboardParam();
		p.setAppId(TestSupport.APP_ID);
		p.setBoardSrl(1);
		return p;
	}

	private Scores global() throws Throwable {
		Result<Scores> r = new Result<>();
		core.listLeaderboardRankInGlobal(r, board1(), new PagingParam(0));
		return r.get();
	}

	@Test
	public void eachMembersBestScoreIsRankedAndTheMemberGetsOwnRank() throws Throwable {
		// Three guests: first posts 500, second 900 then 300, third 700. Each member's best
		// counts, so second stays at 900, giving 900, 700, 500; the logged-in third member is rank
		// 2 with 700.
		long first = newGuest().getMemberId();
		post(500).get();
		long second = newGuest().getMemberId();
		post(900).get();
		post(300).get();
		long third = newGuest().getMemberId();
		post(700).get();
		Scores scores = global();
		List<Long> ids = new ArrayList<>();
		List<Long> points = new ArrayList<>();
		for (Ranker r : scores.getRankers().getList()) {
			ids.add(r.getMemberId());
			points.add(r.getScore());
		}
		assertEquals(Arrays.asList(second, third, first), ids);
		assertEquals(Arrays.asList(900L, 700L, 500L), points);
		assertEquals(2, scores.getMyRanking());
		assertEquals(700, scores.getMyScore());
	}

	@Test
	public void aScorePostedWhileUnreachableIsKeptAndGoesUpOnceBack() throws Throwable {
		newGuest();
		// Port 1 on the loopback address is unreachable: the post fails with TimeoutException and
		// the score is kept locally as one entry.
		System.setProperty("brareno.api.host", "127.0.0.1:1");
		assertTrue(post(800).error() instanceof TimeoutException);
		assertEquals(1, core.dbService.getScores().size());
		// With the host back, a new post succeeds and the kept entry drains; the member's score
		// reading 800, not 100, shows the kept score reached the server.
		System.setProperty("brareno.api.host", standIn.get().getHost());
		post(100).get();
		TestSupport.await(() -> core.dbService.getScores().isEmpty());
		assertEquals(800, global().getMyScore());
	}

	private Achievement postAchievement(Achievement.Status status) throws Throwable {
		Result<Achievement> r = new Result<>();
		// Achievement 3 is the one listed third (index 2) in the test below.
		assertTrue(core.postAchievement(3, status, r));
		return r.get();
	}

	@Test
	public void anAchievementMovesFromLockToUnlockToDoneAndNotBack() throws Throwable {
		newGuest();
		Result<List<Achievement>> list = new Result<>();
		core.getAchievements(list, -1);
		assertEquals(Achievement.Status.LOCK, list.get().get(2).getStatus());
		// LOCK goes to UNLOCK, then DONE; posting LOCK after DONE still returns DONE.
		assertEquals(Achievement.Status.UNLOCK, postAchievement(Achievement.Status.UNLOCK).getStatus());
		assertEquals(Achievement.Status.DONE, postAchievement(Achievement.Status.DONE).getStatus());
		assertEquals(Achievement.Status.DONE, postAchievement(Achievement.Status.LOCK).getStatus());
	}

	private int completeDailyRace(String transactionId) throws Throwable {
		Result<Quest> r = new Result<>();
		// Completes quest 3 once by count and returns the completion count of its first
		// member-quest entry.
		assertTrue(core.completeQuest(3, QuestCompleteType.COUNT, 1, transactionId, r));
		return r.get().getMemberQuest().get(0).getCompleteCount();
	}

	@Test
	public void aQuestCompletionCountsOncePerTransactionId() throws Throwable {
		newGuest();
		// Repeating "tx-1" leaves the count at 1; only the new id "tx-2" raises it to 2.
		assertEquals(1, completeDailyRace("tx-1"));
		assertEquals(1, completeDailyRace("tx-1"));
		assertEquals(2, completeDailyRace("tx-2"));
	}

	@Test
	public void aSavedValueReadsBackAndItsKeyIsListed() throws Throwable {
		newGuest();
		Result<Boolean> saved = new Result<>();
		// A member-scoped value written under "best_lap" reads back unchanged, and its key is the
		// only one listed.
		assertTrue(core.saveValueToStorage("best_lap", "61.5", Storage.StorageType.Member, saved));
		assertTrue(saved.get());
		Result<Storage> value = new Result<>();
		assertTrue(core.getValueFromStorage(Storage.StorageType.Member, 0, "best_lap", value));
		assertEquals("61.5", value.get().data);
		Result<List<String>> keys = new Result<>();
		assertTrue(core.listKeysFromStorage(Storage.StorageType.Member, keys));
		assertEquals(Arrays.asList("best_lap"), keys.get());
	}

	@Test
	public void withoutASessionTheMemberCallsAreRefusedAndTheGlobalRankingAnswers() throws Throwable {
		// Counts onPrepare calls, to show a refused call never starts its request.
		AtomicInteger calls = new AtomicInteger();
		ApiCallbackAdapter cb = new ApiCallbackAdapter<Object>() {
			@Override
			public void onPrepare() {
				calls.incrementAndGet();
			}
		};
		assertFalse(core.postScore(new ScorePostParam(1, 10), cb));
		assertFalse(core.postAchievement(1, Achievement.Status.DONE, cb));
		assertFalse(core.listLeaderboardRankInFriends(cb, board1(), new PagingParam(0)));
		assertFalse(core.listLeaderboardRankForMeInGlobal(cb, board1(), 5));
		assertFalse(core.listLeaderboardRankForMeInFriends(cb, board1(), 5));
		assertFalse(core.getMemberAppInfo(cb));
		assertFalse(core.listQuestgroups(cb));
		assertFalse(core.listQuests(null, null, null, cb));
		assertFalse(core.getQuest(1, cb));
		assertFalse(core.completeQuest(1, QuestCompleteType.COUNT, 1, "tx", cb));
		assertFalse(core.completeQuests(new long[] { 1 }, QuestCompleteType.COUNT, 1, "tx", cb));
		assertFalse(core.saveValueToStorage("k", "v", Storage.StorageType.App, cb));
		assertFalse(core.getValueFromStorage(Storage.StorageType.App, 0, "k", cb));
		assertFalse(core.listKeysFromStorage(Storage.StorageType.App, cb));
		// Every member call above returned false without running onPrepare, while the global
		// ranking still answers with a ranking of 0 for nobody logged in.
		assertEquals(0, calls.get());
		assertEquals(0, global().getMyRanking());
	}
}
