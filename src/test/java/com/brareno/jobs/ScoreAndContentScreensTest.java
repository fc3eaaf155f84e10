/*
 * Opens the leaderboard, area, achievement, notice and banner screens the way the game opens them,
 * then reads and taps them as a person would. next takes the screen just started, and opened
 * starts the one a screen launched for a result. tap picks a list row, answer is called with a
 * parent and the child it opened, and assertRows, rows and shown read what a list or view
 * displays. Every error case points brareno.api.host at an unreachable address and expects the
 * PPError screen to start.
 */
package com.brareno.jobs;

import static com.brareno.TestSupport.answer;
import static com.brareno.TestSupport.assertRows;
import static com.brareno.TestSupport.assertStarts;
import static com.brareno.TestSupport.message;
import static com.brareno.TestSupport.rows;
import static com.brareno.TestSupport.shown;
import static com.brareno.TestSupport.tap;
import static com.brareno.TestSupport.unityGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.TestSupport;
import com.brareno.core.model.Achievement;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.activity.PPAchievementMain;
import com.brareno.ui.activity.PPError;
import com.brareno.ui.activity.PPNoticeList;
import com.brareno.ui.activity.PPSelectDistrict;
import com.brareno.unity3d.PPFacade;
import com.google.gson.JsonParser;
import com.nwi.london2012p.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Leaderboards, rankings by area, achievements, notices and banners on their screens: opened as
 * the game opens them, read and tapped as a person does, against the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreAndContentScreensTest extends TestSupport.RecordingGame {

	/** Starts, as Android would, the screen the activity started for a result. */
	private static Activity opened(Activity from) throws Exception {
		// Robolectric hands over the next intent started for a result and moves past it, so each
		// call must follow the tap that launched the child screen.
		return TestSupport.show(shadowOf(from).getNextStartedActivityForResult().intent);
	}

	// Leaderboards

	@Test
	public void aMemberBrowsesTheBoardsAndSeesTheRankingTheFriendsAndOwnRank() throws Throwable {
		play("ann", null, 500);
		play("bob", null, 700);
		// The delegate is told that the LEADERBOARD UI appears, and the first screen lists the
		// boards by menu name.
		pp.openLeaderboard(game);
		assertEquals(PPDelegate.UIType.LEADERBOARD, call("onBrareNoAppear")[1]);
		Activity boards = next();
		ListView menus = (ListView) boards.findViewById(R.id.lv);
		assertRows(Arrays.asList("Best Lap", "Spring Cup"), menus);

		// Tapping Best Lap opens its board. The global list ranks both players, the friend list
		// holds only bob, and the footer shows the caller's rank and score.
		tap(menus, 0);
		Activity board = opened(boards);
		assertRows(Arrays.asList("1 bob 700pts", "2 ann 500pts"), (ListView) board.findViewById(R.id.pp_lb_global_list));
		assertRows(Arrays.asList("1 bob 700pts"), (ListView) board.findViewById(R.id.pp_lb_friend_list));
		assertTrue(shown(board.findViewById(R.style.pp_diag_disable_edit_item)).contains("Best Lap"));
		assertEquals("Rank 1 (700 pts)", ((TextView) board.findViewById(R.id.tv_lb_footer_ranking_value)).getText().toString());
	}

	@Test
	public void beforeLoginAGuestGetsTheEmptyBoardAndALoadErrorShowsTheErrorScreen() throws Throwable {
		// Opening the board logs the caller in, so isLogin is true although no member registered.
		pp.openLeaderboard(game, 2);
		Activity board = next();
		assertTrue(pp.isLogin());
		// The lists are read only after the geo preview becomes visible; by then a guest has empty
		// global and friend lists, sees the find-friends button, and has no footer user info.
		TestSupport.await(() -> board.findViewById(R.id.layout_lb_geo_preview).getVisibility() == View.VISIBLE);
		assertEquals(Collections.emptyList(), rows((ListView) board.findViewById(R.id.pp_lb_global_list)));
		assertEquals(Collections.emptyList(), rows((ListView) board.findViewById(R.id.pp_lb_friend_list)));
		assertEquals(View.VISIBLE, board.findViewById(R.id.btn_find_my_friends).getVisibility());
		assertEquals(View.GONE, board.findViewById(R.id.layout_lb_footer_user_info).getVisibility());

		PPFacade unity = unityGame(game, 101);
		// With the host unreachable, the board detail opened from Unity cannot load and PPError
		// starts instead.
		System.setProperty("brareno.api.host", "127.0.0.1:1");
		unity.openLeaderboardDetail(1);
		assertStarts(next(), PPError.class);
	}

	// Rankings by area

	@Test
	public void aMemberPicksACountyAndTheBoardRanksOnlyItsPlayers() throws Throwable {
		// ann's area is a full district, county and town name, while bob plays without one. The
		// board first shows both under the label "My neighbourhood".
		play("ann", "Seoul Gangnam-gu Yeoksam-dong", 500);
		play("bob", null, 700);
		pp.openLeaderboard(game, 1);
		Activity board = next();
		TextView location = (TextView) board.findViewById(R.id.pp_lb_location);
		assertRows(Arrays.asList("1 bob 700pts", "2 ann 500pts"), (ListView) board.findViewById(R.id.pp_lb_global_list));
		assertTrue(location.isShown());
		assertEquals("Region: My neighbourhood", location.getText().toString());

		// Tapping the region label opens the districts. Seoul (row 1) opens its counties, and
		// Gangnam-gu (row 0) is then chosen. Each result is handed back from the counties to the
		// districts and from the districts to the board.
		location.performClick();
		Activity districts = opened(board);
		ListView districtList = (ListView) districts.findViewById(R.id.district_lv);
		assertRows(Arrays.asList("My neighbourhood", "Seoul", "Busan"), districtList);
		tap(districtList, 1);
		Activity counties = opened(districts);
		ListView countyList = (ListView) counties.findViewById(R.id.lv);
		assertRows(Arrays.asList("Gangnam-gu", "Mapo-gu"), countyList);
		tap(countyList, 0);
		answer(districts, counties);
		answer(board, districts);

		// After the pick, only ann is ranked, and the label names the district and the county but
		// not the town.
		assertRows(Arrays.asList("1 ann 500pts"), (ListView) board.findViewById(R.id.pp_lb_global_list));
		assertEquals("Region: Seoul Gangnam-gu", location.getText().toString());
	}

	@Test
	public void cancellingTheCountiesStaysOnTheDistrictsAndAnUnreachableServerShowsTheErrorScreen() throws Throwable {
		// The district picker is opened directly with a county_srl of 9999, and Busan (row 2)
		// opens its counties.
		Intent pick = new Intent(game, PPSelectDistrict.class).putExtra("county_srl", 9999);
		Activity districts = TestSupport.show(pick);
		ListView districtList = (ListView) districts.findViewById(R.id.district_lv);
		assertRows(Arrays.asList("My neighbourhood", "Seoul", "Busan"), districtList);
		tap(districtList, 2);
		Activity counties = opened(districts);
		// Backing out of the counties and handing that result back leaves the district screen
		// open.
		counties.onBackPressed();
		answer(districts, counties);
		assertFalse(districts.isFinishing());

		System.setProperty("brareno.api.host", "127.0.0.1:1");
		// Opening the same picker intent again with the host unreachable leads to PPError.
		assertStarts(TestSupport.show(pick), PPError.class);
	}

	// Achievements

	@Test
	public void aMemberSeesTheAchievementsWithTheDoneOneCheckedAndTheSummary() throws Throwable {
		TestSupport.register("ann@example.com", "ann");
		TestSupport.Result<Achievement> done = new TestSupport.Result<>();
		// done.get() waits until achievement 1 is stored as DONE, so the screen opened next
		// already shows it as done.
		pp.postAchievementStatus(1, Achievement.Status.DONE, done);
		done.get();
		pp.openAchievement(game);
		assertEquals(PPDelegate.UIType.ACHIEVEMENT, call("onBrareNoAppear")[1]);
		Activity screen = next();

		// Each row reads title, description and points. The summary counts 1 of 3 done and 10 of
		// 10+20+50 = 80 points, since only the 10-point achievement is done.
		ListView list = (ListView) screen.findViewById(R.style.pp_diag_title);
		assertRows(Arrays.asList("First Finish Finish a race. 10 pts", "Podium Finish in the top three. 20 pts",
				"Secret Shortcut Find the hidden shortcut. 50 pts"), list);
		assertEquals(Arrays.asList("1 of 3 achievements done", "10 of 80 pts earned"),
				shown(screen.findViewById(R.style.pp_notification)));
		// Only the done row shows its check mark, and the connect offer stays hidden for a member.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.pp_achv_row_done).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.pp_achv_row_done).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.style.pp_text_shadow_on_light).getVisibility());

		// The Unity listing agrees with the screen: the first achievement has achieved set to 1.
		unityGame(game, 101).listAchievements();
		assertEquals(1, message("didRetrieveAchievementInfos").getAsJsonArray("achievementInfos").get(0).getAsJsonObject()
				.get("achieved").getAsInt());
	}

	@Test
	public void aGuestIsOfferedToConnectAndAGameWithoutAchievementsShowsTheEmptyView() throws Throwable {
		pp.openAchievement(game);
		Activity screen = next();
		assertTrue(pp.isLogin());
		// A guest is shown the connect offer.
		assertEquals(View.VISIBLE, screen.findViewById(R.style.pp_text_shadow_on_light).getVisibility());

		// For APP_ID 102 the empty view appears once loading ends, and both the list and the
		// summary stay hidden.
		Activity other = TestSupport.show(new Intent(game, PPAchievementMain.class).putExtra("APP_ID", 102L));
		TestSupport.await(() -> other.findViewById(R.style.pp_diag_edit_label).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, other.findViewById(R.style.pp_diag_title).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.style.pp_notification).getVisibility());
	}

	@Test
	public void achievementsThatALoadAfterTheMergeBringsAreShown() throws Throwable {
		pp.openAchievement(game);
		next();
		Activity other = TestSupport.show(new Intent(game, PPAchievementMain.class).putExtra("APP_ID", 102L));
		TestSupport.await(() -> other.findViewById(R.style.pp_diag_edit_label).getVisibility() == View.VISIBLE);
		// Tapping the connect offer starts a screen for a result. Before RESULT_OK is returned,
		// /app/achievements is rerouted to a single achievement, so the reload that follows shows
		// Sprout and hides the empty view.
		other.findViewById(R.style.pp_text_shadow_on_light).performClick();
		Intent merge = shadowOf(other).getNextStartedActivityForResult().intent;
		standIn.get().route("/app/achievements", c -> JsonParser.parseString("[{\"title\":\"Sprout\",\"desc\":\"Grow a flower.\",\"point\":5}]"));
		shadowOf(other).receiveResult(merge, Activity.RESULT_OK, null);
		assertRows(Arrays.asList("Sprout Grow a flower. 5 pts"), (ListView) other.findViewById(R.style.pp_diag_title));
		assertEquals(View.GONE, other.findViewById(R.style.pp_diag_edit_label).getVisibility());
	}

	// Notices

	@Test
	public void aPersonOpensOneNoticeAtATime() throws Throwable {
		Activity screen = TestSupport.show(new Intent(game, PPNoticeList.class));
		ListView list = (ListView) screen.findViewById(R.id.pp_notice_list);
		// Each row is shown collapsed as title, date and "Open".
		assertRows(Arrays.asList("Maintenance 03/30 Open", "Spring Cup 02/25 Open", "Welcome 01/10 Open"), list);

		// Tapping row 1 expands it to "Close" and its content. Tapping row 0 then expands that row
		// and collapses row 1, so only one notice is open at a time.
		list.getAdapter().getView(1, null, list).performClick();
		assertEquals("Spring Cup 02/25 Close The Spring Cup runs from March 1st.", rows(list).get(1));
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(Arrays.asList("Maintenance 03/30 Close Servers are down on April 2nd, 2-4 am.", "Spring Cup 02/25 Open"),
				rows(list).subList(0, 2));

		// With the host unreachable, opening the notice list leads to PPError.
		System.setProperty("brareno.api.host", "127.0.0.1:1");
		assertStarts(TestSupport.show(new Intent(game, PPNoticeList.class)), PPError.class);
	}

	// Banners

	@Test
	public void allBannersSlideAndAnImageBannerOpensItsLinkInTheBrowserAndCloses() throws Throwable {
		// The banners are listed before opening, and an empty keyword opens all of them on one
		// sliding screen.
		pp.listPromotionBanners(null);
		call("onListPromotionBanners");
		assertTrue(pp.openPromotionBanner("", game));
		Activity banners = next();
		View right = banners.findViewById(R.id.pp_btn_right);
		// The right arrow appears only once the banners have loaded; moving right enables the left
		// arrow.
		TestSupport.await(() -> right.getVisibility() == View.VISIBLE);
		right.performClick();
		assertTrue(banners.findViewById(R.id.pp_btn_left).isEnabled());

		// "start" opens a single banner, so there is nowhere to slide and the right arrow stays
		// invisible.
		assertTrue(pp.openPromotionBanner("start", game));
		Activity one = next();
		assertEquals(View.INVISIBLE, one.findViewById(R.id.pp_btn_right).getVisibility());
		// Tapping the image starts an ACTION_VIEW intent on the banner's link and finishes the
		// screen, and the delegate receives onClosePromotionBanner.
		one.findViewById(R.id.pp_iv_banner_1).performClick();
		Intent link = shadowOf(one).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://shop.brareno.example/app/101", link.getDataString());
		assertTrue(one.isFinishing());
		call("onClosePromotionBanner");
	}
}
