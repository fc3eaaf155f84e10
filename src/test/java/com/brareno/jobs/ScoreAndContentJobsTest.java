/*
 * Drives the score, ranking, area, achievement, quest, notice, banner and storage jobs from two
 * sides. The first is pp, whose answers are read back by name with call, as the arguments of the
 * recorded delegate callback. The second is a PPFacade from unityGame, whose answers are read by
 * Unity message name with message or array. Several tests check a job first as a guest, then after
 * TestSupport.register, then with a request the server refuses, whose Unity failure must echo the
 * query it answers. Setting the brareno.api.host system property to an address where nothing
 * answers makes the calls that follow fail.
 */
package com.brareno.jobs;

import static com.brareno.TestSupport.array;
import static com.brareno.TestSupport.message;
import static com.brareno.TestSupport.resultCode;
import static com.brareno.TestSupport.unityGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brareno.TestSupport;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.Mission;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.District;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.Quest;
import com.brareno.core.model.QuestCompleteType;
import com.brareno.core.model.QuestGroup;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.Scores;
import com.brareno.core.model.Storage;
import com.brareno.unity3d.PPFacade;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nwi.london2012p.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scores, rankings, areas, achievements, quests, notices, banners and storage started as a game
 * does: through PPImpl (answers to the delegate) and PPFacade (answers to Unity), against the
 * platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreAndContentJobsTest extends TestSupport.RecordingGame {

	/**
	 * Only the board serial is set, so every other field of the param keeps whatever the
	 * constructor gives it.
	 */
	private static LeaderboardParam board(long boardSrl) {
		LeaderboardParam param = new LeaderboardParam();
		param.setBoardSrl(boardSrl);
		return param;
	}

	/**
	 * Keeps the order of the array, so callers can compare against an ordered list; each element
	 * must be a JSON object holding key, or Gson throws before anything is returned.
	 */
	private static List<String> values(JsonArray array, String key) {
		List<String> values = new ArrayList<>();
		array.forEach(e -> values.add(e.getAsJsonObject().get(key).getAsString()));
		return values;
	}

	// Scores

	@Test
	public void aScorePostedByTheGameAndByUnityComesBackWithTheBestBefore() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		// The first post on board 1 has nothing to beat, so the delegate's second argument
		// serialises with oldScore 0.
		assertTrue(pp.submitScore(new ScorePostParam(1, 500), null));
		assertEquals("{\"score\":500,\"oldScore\":0}", new Gson().toJson(call("onSubmitScore")[1]));

		// The Unity post of 800 on the same board reports the 500 posted just before as oldScore,
		// and the area name passed with it becomes PPCore's current area name.
		unityGame(game, 101).updateMyScore(800, 1, "Seoul Gangnam-gu");
		JsonObject posted = message("didUpdateMyScore");
		assertEquals("{\"score\":800,\"oldScore\":500}", posted.get("oldScores").toString());
		assertEquals(1, posted.get("leaderboard").getAsInt());
		assertEquals("Seoul Gangnam-gu", PPCore.getInstance().getAreaName());
	}

	@Test
	public void aScoreIsRefusedBeforeLoginAndFailsOnABoardTheGameHasNot() throws Throwable {
		// As a guest, submitScore returns false at once, while the Unity call still answers with
		// an access-token failure that carries the score it was asked to post.
		assertFalse(pp.submitScore(new ScorePostParam(1, 500), null));
		PPFacade unity = unityGame(game, 101);
		unity.updateMyScore(500, 1, null);
		JsonObject refused = message("failedToUpdateMyScore");
		assertEquals("API_ERR_AUTH_ACCESS_TOKEN", resultCode(refused));
		assertEquals(500, refused.get("score").getAsLong());

		TestSupport.register("ann@example.com", "ann");
		// Board 99 is not one of the game's boards, so once a member is logged in the request
		// itself is refused, and the failure echoes board 99.
		unity.updateMyScore(500, 99, null);
		JsonObject failed = message("failedToUpdateMyScore");
		assertEquals("API_ERR_REQ_WRONG", resultCode(failed));
		assertEquals(99, failed.get("leaderboard").getAsInt());
	}

	// Rankings

	@Test
	public void twoMembersScoresAreRankedForTheGameAndAroundTheMemberForUnity() throws Throwable {
		play("ann", null, 500);
		play("bob", null, 700);
		// With 500 and 700 posted, the global ranking lists the higher score first; the Scores
		// object arrives as the second argument of the callback named onListLeaderbodRankInGlobal.
		pp.listLeaderboardRankInGlobal(board(1), new PagingParam(0), null);
		Scores scores = (Scores) call("onListLeaderbodRankInGlobal")[1];
		List<String> ranking = new ArrayList<>();
		for (Ranker r : scores.getRankers().getList()) {
			ranking.add(r.getRanking() + " " + r.getNickname() + " " + r.getScore());
		}
		assertEquals(Arrays.asList("1 bob 700", "2 ann 500"), ranking);
		assertEquals(1, scores.getMyRanking());

		PPFacade unity = unityGame(game, 101);
		// The Unity side logs in on its own first, and its didAutoLogIn message is read off before
		// the ranking message is looked for.
		unity.autoLogin();
		message("didAutoLogIn");
		// The around-me ranking returns both players in rank order, and selfflag marks the
		// caller's own row: Y on bob and N on ann.
		unity.adjoinfullListFromLeaderboard(1, 11, 4, null, 5);
		JsonArray around = message("didRetrieveAdjoinFullRankingInfos").getAsJsonArray("rankingPayload");
		assertEquals(Arrays.asList("bob", "ann"), values(around, "nickname"));
		assertEquals(Arrays.asList("Y", "N"), values(around, "selfflag"));
		unity.listLeaderboards();
		// The board list reaches Unity as a plain array whose menu_name values are the board
		// titles, in the same order as the menu screen shows them.
		assertEquals(Arrays.asList("Best Lap", "Spring Cup"), values(array("didRetrieveLeaderboardSpec"), "menu_name"));
	}

	@Test
	public void friendAndAroundMeRankingsNeedLoginAndFailuresEchoTheQuery() throws Throwable {
		// Friend and around-me rankings return false for a guest, yet the global ranking still
		// answers, with myRanking 0 because there is no member to place.
		assertFalse(pp.listLeaderboardRankInFriends(board(1), new PagingParam(0), null));
		assertFalse(pp.listLeaderboardRankForMeInGlobal(board(1), 5, null));
		pp.listLeaderboardRankInGlobal(board(1), new PagingParam(0), null);
		assertEquals(0, ((Scores) call("onListLeaderbodRankInGlobal")[1]).getMyRanking());

		PPFacade unity = unityGame(game, 101);
		// The access-token failure for a friend ranking still carries the area that was asked for,
		// here "Seoul".
		unity.adjoinfriendListFromLeaderboard(1, 11, 4, "Seoul", 5);
		JsonObject refused = message("failedToRetrieveAdjoinFriendRankingInfos");
		assertEquals("API_ERR_AUTH_ACCESS_TOKEN", resultCode(refused));
		assertEquals("Seoul", refused.get("area").getAsString());

		TestSupport.register("ann@example.com", "ann");
		// With a member logged in, an around-me query on board 99 is refused and its failure names
		// the board.
		unity.adjoinfullListFromLeaderboard(99, 0, 4, null, 5);
		JsonObject failed = message("failedToRetrieveAdjoinFullRankingInfos");
		assertEquals("API_ERR_REQ_WRONG", resultCode(failed));
		assertEquals(99, failed.get("leaderboard").getAsInt());
		// The failure for a full ranking list on board 99, unlike the around-me failure above it,
		// carries no leaderboard field.
		unity.fullListFromLeaderboard(99, 0, 4, null, 0, 10);
		assertFalse(message("failedToRetrieveFullRankingInfos").has("leaderboard"));
	}

	// Areas

	@Test
	public void areasAreListedDistrictsFirstThenTheCountiesOfOne() throws Throwable {
		// listArea(0) returns the districts with "My neighbourhood" first, ahead of Seoul and
		// Busan; the list is the second callback argument.
		pp.listArea(0, null);
		List<String> districts = new ArrayList<>();
		for (District d : (List<District>) call("onListArea")[1]) {
			districts.add(d.getDistrictName());
		}
		assertEquals(Arrays.asList("My neighbourhood", "Seoul", "Busan"), districts);

		PPFacade unity = unityGame(game, 101);
		// listAreas(1) lists the counties of district 1, and the answer repeats 1 in its area
		// field so Unity can tell which district they belong to.
		unity.listAreas(1);
		JsonObject counties = message("didRetrieveChildAreaInfos");
		assertEquals(1, counties.get("area").getAsInt());
		assertEquals(Arrays.asList("Gangnam-gu", "Mapo-gu"), values(counties.getAsJsonArray("areaInfos"), "county_name"));
		// Once the host is unreachable, the next area request fails with the error Code "timeout",
		// and the failure still names district 2.
		System.setProperty("brareno.api.host", "127.0.0.1:1");
		unity.listAreas(2);
		JsonObject failed = message("failedToRetrieveChildAreaInfos");
		assertEquals("timeout", failed.getAsJsonObject("error").get("Code").getAsString());
		assertEquals(2, failed.get("area").getAsInt());
	}

	// Achievements

	@Test
	public void anAchievementUnlockedThenCompletedReachesTheDelegate() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		// The same achievement is first unlocked and then marked DONE, and the delegate reports
		// the status it was sent each time.
		assertTrue(pp.postAchievementStatus(3, Achievement.Status.UNLOCK, null));
		assertEquals(Achievement.Status.UNLOCK, ((Achievement) call("onPostAchievementStatus")[1]).getStatus());
		// Clearing the recorded calls between the two posts means the next lookup of
		// onPostAchievementStatus can only find the DONE answer.
		calls.clear();
		assertTrue(pp.postAchievementStatus(3, Achievement.Status.DONE, null));
		Achievement done = (Achievement) call("onPostAchievementStatus")[1];
		assertEquals(Achievement.Status.DONE, done.getStatus());
		// Completing the achievement reports the member's account cash as the string "100", not as
		// a number.
		assertEquals("100", done.getAccountCash());
	}

	@Test
	public void unityAchievementsNeedLoginAndEchoTheAchievement() throws Throwable {
		PPFacade unity = unityGame(game, 101);
		// Before login, the Unity unlock is refused with the access-token code, and the failure
		// echoes achievement 3.
		unity.unlockMyAchievement(3);
		JsonObject refused = message("failedToUnlockMyAchievement");
		assertEquals("API_ERR_AUTH_ACCESS_TOKEN", resultCode(refused));
		assertEquals(3, refused.get("achievement").getAsInt());

		TestSupport.register("ann@example.com", "ann");
		unity.unlockMyAchievement(3);
		// A freshly unlocked achievement reads lock_yn "N" and done_yn "N"; updateMyAchievement
		// then turns done_yn to "Y".
		JsonObject unlocked = message("didUnlockMyAchievement").getAsJsonObject("result");
		assertEquals("N", unlocked.get("lock_yn").getAsString());
		assertEquals("N", unlocked.get("done_yn").getAsString());
		unity.updateMyAchievement(3);
		JsonObject done = message("didUpdateMyAchievement");
		assertEquals(3, done.get("achievement").getAsInt());
		assertEquals("Y", done.getAsJsonObject("result").get("done_yn").getAsString());
		// Achievement 99 does not exist, so the request is refused and the failure names 99.
		unity.updateMyAchievement(99);
		JsonObject failed = message("failedToUpdateMyAchievement");
		assertEquals("API_ERR_REQ_WRONG", resultCode(failed));
		assertEquals(99, failed.get("achievement").getAsInt());
	}

	// Quests

	@Test
	public void aMemberCompletesQuestsAndSeesGroupsProgressAndMissions() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		// The groups are the second callback argument, and the first group's local name is
		// "Rookie".
		assertTrue(pp.listQuestgroups(null));
		List<QuestGroup> groups = (List<QuestGroup>) call("onListQuestgroups")[1];
		assertEquals("Rookie", groups.get(0).getQuestGroupLocal().getGroupName());
		// Quest 1 is completed once by count under transaction "tx-1"; the resulting Quest is the
		// fifth callback argument, with a complete count of 1.
		assertTrue(pp.completeQuest(1, QuestCompleteType.COUNT, 1, "tx-1", null));
		Quest first = (Quest) call("onCompleteQuest")[4];
		assertEquals(1, first.getMemberQuest().get(0).getCompleteCount());
		// completeQuests completes quests 3 and 4 in one call, and each quest in the answer
		// carries its own log summary with a count of 1.
		assertTrue(pp.completeQuests(new long[] { 3, 4 }, QuestCompleteType.COUNT, 1, "tx-2", null));
		List<Quest> both = (List<Quest>) call("onCompleteQuests")[4];
		assertEquals(1, both.get(0).getMemberQuestLogSummary().getCompleteCount());
		assertEquals(1, both.get(1).getMemberQuestLogSummary().getCompleteCount());
		// With no filter, the first page holds 4 missions in total, and the first one serialises
		// to just its id and title.
		pp.listMissions(null, new PagingParam(0));
		PagingList<Mission> missions = (PagingList<Mission>) call("onListMissions")[1];
		assertEquals(4, missions.getTotal());
		assertEquals("{\"missionId\":1,\"title\":\"First race\"}", new Gson().toJson(missions.getList().get(0)));
	}

	@Test
	public void unityQuestsNeedLoginTakeUnknownTypesAsAnyAndRefuseAQuestBeforeItsPrior() throws Throwable {
		PPFacade unity = unityGame(game, 101);
		unity.listQuestgroups();
		assertEquals("API_ERR_AUTH_ACCESS_TOKEN", resultCode(message("failedToListQuestgroups")));

		TestSupport.register("ann@example.com", "ann");
		// The type strings SOMETIMES and MAYBE are not recognised and are taken as any, so both
		// quests of group 2, ids 3 and 4, come back.
		unity.listQuests(2, "SOMETIMES", "MAYBE");
		assertEquals(Arrays.asList("3", "4"), values(message("didListQuests").getAsJsonArray("quests"), "quest_id"));
		// Quest 2 is refused while quest 1 is still open. After "tx-2" completes quest 1, the same
		// request under "tx-3" succeeds and pays 50 account cash.
		unity.completeQuest(2, "AMOUNT", 1000, "tx-1");
		assertEquals("API_ERR_REQ_WRONG", resultCode(message("failedToCompleteQuest")));
		unity.completeQuest(1, "COUNT", 1, "tx-2");
		message("didCompleteQuest");
		unity.completeQuest(2, "AMOUNT", 1000, "tx-3");
		JsonObject reward = message("didCompleteQuest").getAsJsonObject("result");
		assertEquals(1, reward.getAsJsonArray("memberQuest").get(0).getAsJsonObject().get("complete_count").getAsInt());
		assertEquals(50, reward.get("account_cash").getAsInt());
	}

	// Notices

	@Test
	public void noticesArePagedNewestFirstAndOneIsReadWithoutLogin() throws Throwable {
		PPFacade unity = unityGame(game, 101);
		// Asking for page 0 with 2 per page returns the two newest notices; total 3 and more true
		// show that a third notice is still unread.
		unity.listNotices(0, 2);
		JsonObject notices = message("didListNotices").getAsJsonObject("notices");
		assertEquals(Arrays.asList("Maintenance", "Spring Cup"), values(notices.getAsJsonArray("noticeInfos"), "title"));
		assertEquals(3, notices.get("total").getAsInt());
		assertTrue(notices.get("more").getAsBoolean());
		// A single notice is read without logging in, and notice 99 is refused as a wrong request.
		unity.getNotice(1);
		JsonObject notice = message("didGetNotice").getAsJsonObject("notice");
		assertEquals("Sample Racer is open. Have fun!", notice.get("content").getAsString());
		unity.getNotice(99);
		assertEquals("API_ERR_REQ_WRONG", resultCode(message("failedToGetNotice")));
	}

	// Banners

	@Test
	public void bannersListedForUnityOpenByKeywordAndClosingTellsUnity() throws Throwable {
		PPFacade unity = unityGame(game, 101);
		// Before the banners are listed, even "shop" opens nothing, and after listing a keyword
		// that no banner has still returns false.
		assertFalse(unity.openPromotionBanner("shop"));
		unity.listPromotionBanners();
		JsonArray banners = array("didListPromotionBanners");
		assertEquals(Arrays.asList("Spring Cup is on!", "Try Puzzle Garden"), values(banners, "title"));
		// inner_web_yn comes through to Unity untouched, so the two banners differ ("N" then "Y").
		assertEquals(Arrays.asList("N", "Y"), values(banners, "inner_web_yn"));
		assertFalse(unity.openPromotionBanner("nothing"));
		// Opening "shop" starts the banner screen on index 1, read back from the APPBANNER_IDX
		// extra with -1 as the default.
		assertTrue(unity.openPromotionBanner("shop"));
		Intent shown = TestSupport.nextStarted(game);
		assertEquals(1, shown.getIntExtra("APPBANNER_IDX", -1));
		// Tapping close on that screen sends didClosePromotionBanner to Unity, and its payload is
		// read last.
		TestSupport.show(shown).findViewById(R.id.pp_close).performClick();
		TestSupport.unityPayload("didClosePromotionBanner");
	}

	// Storage

	@Test
	public void aValueSavedFromUnityReadsBackUnderItsKey() throws Throwable {
		PPFacade unity = unityGame(game, 101);
		TestSupport.register("ann@example.com", "ann");
		// The value is saved as the string "61.5" and read back unchanged. Afterwards the key list
		// holds that one key.
		unity.saveValueToStorage(1, "best_lap", "61.5");
		assertTrue(message("didSaveValueToStorage").get("result").getAsBoolean());
		// The second argument is a member id, which the failure at the end of the next test echoes
		// as memberId.
		unity.getValueFromStorage(1, 0, "best_lap");
		assertEquals("61.5", message("didGetValueFromStorage").getAsJsonObject("data").get("data").getAsString());
		unity.listKeysFromStorage(1);
		assertEquals("[\"best_lap\"]", message("didListKeysFromStorage").get("keylist").toString());
	}

	@Test
	public void theGameSavesAndReadsAppValuesAndStorageNeedsLogin() throws Throwable {
		// Saving as a guest returns false; the same save succeeds once a member is registered.
		assertFalse(pp.saveValueToStorage(Storage.StorageType.App, "season", "3", null));
		TestSupport.register("ann@example.com", "ann");
		assertTrue(pp.saveValueToStorage(Storage.StorageType.App, "season", "3", null));
		// The storage type and the key are the second and third callback arguments; the value read
		// back is the fifth argument of onGetValueFromStorage.
		assertEquals(Arrays.asList(Storage.StorageType.App, "season"), Arrays.asList(call("onSaveValueToStorage")).subList(1, 3));
		assertTrue(pp.getValueFromStorage(Storage.StorageType.App, 0, "season", null));
		assertEquals("3", call("onGetValueFromStorage")[4]);

		PPFacade unity = unityGame(game, 101);
		// A read under member id 424242 is refused, and the failure echoes that id so Unity can
		// tell which read failed.
		unity.getValueFromStorage(1, 424242, "season");
		JsonObject failed = message("failedToGetValueFromStorage");
		assertEquals("API_ERR_REQ_WRONG", resultCode(failed));
		assertEquals(424242, failed.get("memberId").getAsInt());
	}
}
