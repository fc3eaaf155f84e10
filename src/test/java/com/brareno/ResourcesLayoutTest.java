/*
 * Checks with Robolectric that the app's layouts and pinned resource ids match what the code
 * expects. The first test joins two tables of rows and inflates each row's layout into a fresh
 * FrameLayout. It then looks up each listed id and asserts that the view exists and is an instance
 * of the listed type, loading named project widget classes by reflection. The second test reads
 * public.xml from the working directory, matches each pinned entry with a regex, and asserts that
 * the packaged resources give that id the same type and entry name. It also asserts that the
 * number of matched entries is unchanged.
 */
package com.brareno;

import static com.nwi.london2012p.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.android.plugin.R;
import com.nwi.london2012p.R.layout;
import com.nwi.london2012p.R.style;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each layout the code inflates holds the views the code looks up in it, of the types it casts
 * them to, and the resource ids the code uses as numbers resolve. A row is a layout, then pairs of
 * view id and type; id 0 is the layout's root. A type is a Class, or the name of a project class.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesLayoutTest {
	/**
	 * Short aliases keep the table rows readable. Each is a framework class that the check
	 * compares with isInstance, so a subclass also passes: an ImageButton satisfies IV, and a
	 * Button satisfies TV.
	 */
	static final Class<?> TV = TextView.class, B = Button.class, IV = ImageView.class, IB = ImageButton.class,
			ET = EditText.class, LL = LinearLayout.class, V = View.class;
	/**
	 * Project widget types appear only as fully qualified names built from the shared prefix W,
	 * here and inline in the rows below. Each is resolved with Class.forName when its row is
	 * checked, so a misspelt name fails the test with ClassNotFoundException rather than a compile
	 * error.
	 */
	static final String W = "com.brareno.ui.widget.", TITLE = W + "PPTitle", RRLIST = W + "RoundedRectListView",
			EDIT = W + "PPDialogEditItem", PLAYER = W + "PPPlayerInfo", ACHV = W + "PPAchievementInfo";

	/**
	 * Rows whose listed types are all framework classes. Index 0 is the layout and the rest are
	 * id/type pairs, so every row must have odd length. A row of length one, such as
	 * pp_diag_loading, only checks that the layout inflates. Ids written as raw integers pass only
	 * while the build assigns those exact values.
	 */
	static final Object[][] FRAMEWORK_ONLY = {
		{ layout.main, android.R.id.tabhost, TabHost.class, android.R.id.tabs, TabWidget.class,
			android.R.id.tabcontent, FrameLayout.class, txtName, TV, ppBtnQuit, IB },
		{ layout.pp_diag, style.pp_text_small, ViewGroup.class, style.pp_text_red, TV,
			style.pp_text_red_large, ScrollView.class, style.pp_text_red_small, LL, style.pp_text_grey, LL },
		{ layout.pp_diag_check_passwd, style.pp_text_lb_event, ET, style.pp_text_twt_length_chk, TV,
			style.pp_error_tv_content, TV, style.pp_img_achv, V, style.pp_btn_msg_send, TV },
		{ layout.pp_diag_check_passwd_btn, style.pp_table_header, B, style.pp_error_exit, B, style.pp_row_friend_image, B,
			style.pp_error_tv, V },
		{ layout.pp_diag_reset_passwd_exist, pp_diag_reset_pwd_email, TV, pp_diag_reset_passwd_send, B },
		{ layout.pp_diag_reset_passwd_btn },
		{ layout.pp_diag_loading },
		{ layout.pp_diag_login_btn, pp_btn_forget_pass, B, pp_btn_login, B },
		{ layout.pp_diag_member_merge_btn, pp_btn_apprv, B, pp_btn_cancel, B, pp_btn_login, B },
		{ layout.pp_diag_member_merge_confirm_btn, pp_diag_member_merge_btn_confirm, B, pp_diag_member_merge_btn_cancel, B },
		{ layout.pp_diag_signup_ok_btn, pp_diag_signup_ok_find, B, pp_diag_signup_ok_start, V },
		{ layout.pp_diag_optionalinfo_btn, pp_diag_optionalinfo_btn_next, B },
		{ layout.pp_diag_adult_approve_btn, style.pp_img_profile_welcome, B, style.pp_img_profile_big, B },
		{ layout.pp_diag_signup_btn, signup_login_btn, B, signup_apprv_btn, B, signup_cancel_btn, B },
		{ layout.pp_diag_firstrun_check_passwd_btn, style.pp_game_info_title, B, style.pp_row_achv_point_check, B },
		{ layout.pp_diag_twt_login_btn, pp_diag_twt_login_ok, B },
		{ layout.pp_diag_noti, ok, B },
		{ layout.pp_diag_payment_btn, R.id.btnpayaddgamepoint_pp, B,
			R.id.btncancelgamepoint_pp, B },
		{ layout.pp_tabwidget, pp_iv, IV, pp_tv, TV },
		{ layout.pp_error, 2131362134, TV, 2131362135, IB, 2131361936, V, 2131361935, B },
		{ layout.pp_eula, layoutBase, LL, layoutLoading, V, image, V, scrollViewMain, ScrollView.class, label, TV,
			wv, WebView.class, btnClose, B },
		{ layout.pp_payment, wvMain, WebView.class, pp_ll_payment, LL },
		{ layout.pp_compare_friend, style.pp_text, ListView.class, style.pp_panel, B, style.pp_diag_btm_button_long_red, TV,
			style.pp_diag_text_info1, IV, style.pp_diag_text_info1_lightgrey, IV, style.pp_diag_text_info2, IV,
			style.pp_diag_noti_text1, IV, style.pp_diag_text_info2_medium, TV, style.pp_diag_noti_text2, TV,
			style.pp_diag_btm_button_long_grey, V, style.pp_btn, TableRow.class, style.pp_diag_text_warn, IV,
			style.pp_btn_red, V, style.pp_btn_black, V, style.pp_btn_grey_panel, TV, style.pp_btn_grey, TV,
			style.pp_btn_red_panel, TV, style.pp_btn_arrow, V, style.pp_btn_red_short, V, style.pp_btn_black_short, TV,
			style.pp_btn_grey_short_light, TV, style.pp_btn_grey_short, TV, style.pp_text_notice, TV,
			style.pp_btn_blank, TableRow.class, style.pp_btn_red_short_dialog, IV, style.pp_main_game_lastplayed, TV,
			style.pp_main_nick, TV, style.pp_subtitle, TV, style.pp_panel_subseq, TV, style.pp_main_screen, TV,
			style.pp_main_game_title, TV },
		{ layout.pp_compare_achv_header },
		{ layout.pp_leader_board_period_tab, layout_tab_container, LL },
		{ layout.pp_leader_board_footer, layout_lb_footer_user_info, V, tv_lb_footer_ranking_value, TV,
			tv_lb_footer_user_ratio_name, TV, tv_lb_footer_user_ratio_value, TV, iv_lb_footer_user_img, IV },
		{ layout.pp_noticelist, pp_notice_list, ListView.class, pp_notice_scrollview, ScrollView.class,
			pp_notice_linear_whole_content, LL },
		{ layout.pp_member_setting_input, pp_setting_input_desc, TV, pp_setting_input_btn, B, pp_setting_input_et, ET },
		{ layout.pp_post_on_sns, pp_ib1, ET, pp_post_on_sns_input_limit, B },
		{ layout.pp_find_pp_friends_top, pp_edittext_find_ppfriend, ET, pp_button_search_ppfriend, IB },
		{ layout.pp_noti_welcome, pp_noti_txt, TV, pp_noti_top, V, pp_noti_profile_iv, IV },
		{ layout.pp_widget_title, pp_text, TV, pp_button, B },
		{ layout.pp_widget_player_info, pp_main_player_pic, IV, pp_main_player_nick, TV, pp_main_player_feeling, TV,
			pp_main_player_pic_pencil_icon, B, pp_main_player_title, LL },
		{ layout.pull_to_refresh_header, 0, LL, pp_pull_to_refresh_text, TV, pp_pull_to_refresh_image, IV,
			pp_pull_to_refresh_progress, ProgressBar.class },
		{ layout.pp_row_more, pp_more_rl_layout, V, pp_more_pb_loading, V },
		{ layout.pp_row_common_button, 0, RelativeLayout.class, pp_icon, IV, pp_fake_divider, V, pp_title, TV, pp_btn, B },
		{ layout.pp_row_common_2button, 0, RelativeLayout.class, pp_icon, IV, pp_title, TV, pp_btn_left, B, pp_btn_right, B },
		{ layout.pp_row_label, pp_tv, TV },
		{ layout.pp_row_label_and_value, pp_tv, TV, pp_tv_value, TV },
		{ layout.pp_row_friend_common, pp_list_row_friend_status, IV, pp_row_leftimg, IV, pp_row_icon, IV, pp_row_top, TV,
			pp_row_bottom, TV, pp_row_arrow, V },
		{ layout.pp_row_game, pp_row_icon, IV, pp_row_top, TV, pp_row_bottom, TV, pp_row_arrow, V },
		{ layout.pp_row_message_friendlist, pp_id_row_friendlist_profile_me_frame, IV, pp_id_row_friendlist_profile, IV,
			pp_id_row_friendlist_name, TV, pp_id_row_friendlist_playing_state, TV, pp_id_row_messege_newmsg, IV },
		{ layout.pp_row_message_date, pp_id_row_message_date, TV },
		{ layout.pp_row_message_me, pp_id_row_message_date, TV, pp_id_row_message_by, TV, pp_id_row_message_content, TV },
		{ layout.pp_row_message_friend, pp_id_row_message_date, TV, pp_id_row_message_by, TV, pp_id_row_message_content, TV,
			pp_id_row_friendlist_profile, IV, pp_id_row_friendlist_name, TV },
		{ layout.pp_row_message_loading },
		{ layout.pp_row_loading },
		{ layout.pp_row_notice, pp_row_noti_title, TV, pp_row_noti_subtitle, TV, pp_row_noti_description, TV,
			pp_row_noti_expand, V, pp_row_noti_collapase, V },
		{ layout.pp_row_leaderboard, imv_row_leaderboard_friend, IV, imv_row_lb_score_background, IV, tv_row_lb_name, TV,
			tv_row_lb_point, TV, tv_row_lb_ranking, TV },
		{ layout.pp_row_district, select_county_arrow_iv, IV, district_tv, TV },
		{ layout.pp_row_achievement, 2131362083, IV, 2131362084, TV, 2131362085, TV, 2131362086, TV, 2131362087, IV },
		{ layout.pp_row_compare_achv, 2131362083, IV, 2131362084, TV, 2131362085, TV, 2131362086, TV, 2131362097, IV,
			2131362098, IV },
		{ layout.pp_widget_dialog_edit_item, pp_edit_item_label, TV, pp_edit_item_edit, ET, pp_edit_item_loading, V,
			pp_edit_item_ok, V, pp_edit_item_no, V },
		{ layout.pp_widget_achievement_info, pp_achv_info_games, TV, pp_achv_info_count, TV, pp_achv_info_point, TV },
		{ layout.pp_widget_achievement_info_no_header, pp_achv_info_count, TV, pp_achv_info_point, TV },
	};

	/** Layouts holding project widgets. */
	static final Object[][] NEEDS_PROJECT_WIDGETS = {
		{ layout.pp_title_screen, content_frame, LL, footer_frame, RelativeLayout.class, exit_btn, IB,
			style.pp_diag_disable_edit_item, TITLE, mylevel_nickname, TV, public_profile_subtitle, TV, im_lb_my_nickname, TV },
		{ layout.pp_choose_emoticon, style.pp_diag_disable_edit_item, TITLE, exit_btn, IB, mylevel_nickname, TV,
			style.pp_diag_edit_text, GridView.class },
		{ layout.pp_diag_login, pp_edit_email, EDIT, pp_edit_password, EDIT },
		{ layout.pp_diag_member_merge, pp_edit_email, EDIT, pp_edit_password, EDIT, pp_edit_terms_of_use_link, TV,
			pp_edit_privacy_policy_link, TV, pp_edit_location_policy_link, TV, pp_leaderboard_activity_title, TV,
			pp_diag_error_warn_msg_email, TV, pp_diag_error_warn_msg, TV, pp_diag_member_msg, TV, pp_diag_member_content_msg, TV },
		{ layout.pp_diag_member_merge_confirm, pp_diag_member_merge_conf_applist, RRLIST, pp_content_email, TV,
			pp_diag_member_merge_top_line, V },
		{ layout.pp_diag_member_merge_ok, pp_diag_merge_text1, TV, pp_diag_merge_text2, TV, pp_diag_merge_text3, TV,
			pp_diag_merge_games, RRLIST },
		{ layout.pp_diag_reset_passwd, pp_diag_reset_passwd_email, EDIT, pp_diag_reset_passwd_warn_email, TV,
			pp_diag_reset_passwd_btn_send, B },
		{ layout.pp_diag_optional_info, pp_diag_optionalinfo_playerinfo, PLAYER },
		{ layout.pp_diag_adult_approve, style.pp_text_grey_small, EDIT, style.pp_compare_text_large, ET, style.pp_activity, ET,
			style.pp_img_profile, TV },
		{ layout.pp_diag_signup, email, EDIT, nickname, EDIT, password, EDIT, email_warn, TV, nickname_warn, TV,
			password_warn, TV, join_eula, TV, join_eula_privacy, TV, join_eula_loc, TV, join_eula_loc_and, TV },
		{ layout.pp_diag_firstrun_check_passwd, style.pp_statusbar_name, EDIT, style.pp_row_achv_point, TV,
			style.pp_row_text_below, IV },
		{ layout.pp_diag_twt_login, pp_diag_twt_login_id_item, EDIT, pp_diag_twt_login_passwd_item, EDIT,
			pp_diag_twt_login_warn_id, TV, pp_diag_twt_login_warn_passwd, TV },
		{ layout.pp_promotion_banner, pp_iv_banner_1, W + "PPPromotionSlideItemView",
			pp_iv_banner_2, W + "PPPromotionSlideItemView", pp_btn_left, IB, pp_btn_right, IB,
			pp_banner_loading_progress, ProgressBar.class, pp_close, B },
		{ layout.pp_message, pp_msg_listview, W + "PullToRefreshListView", style.pp_lb_footer_image, LL, pp_msg_input, ET,
			pp_msg_input_button, B, pp_iv_btn_setting_bar_back, IB },
		{ layout.pp_incl_game_info, pp_summary_gameicon, IV, pp_summary_gametitle, TV, pp_summary_game_lastplayed, TV,
			pp_summary_game_lb_title, TV, pp_summary_leaderboard_container, V, pp_summary_lb_container, V,
			pp_summary_lb_content_layout, ViewGroup.class, pp_summary_lb_content_title, V, pp_summary_lb_content_qmark, V,
			pp_summary_lb_content_nodata, V, pp_summary_leaderboard_ranknum, TV, pp_summary_leaderboard_ranknum_ratio, TV,
			pp_summary_leaderboard_frndnum, TV, pp_summary_achv_container, V, pp_summary_achv_layout, V, 2131361998, V,
			pp_summary_achv_num, TV, pp_summary_achv_totalnum, TV, pp_summary_achv_point, TV, pp_summary_no_friends, TV,
			pp_summary_addfriends, B, pp_summary_frnd_listview, RRLIST, pp_summary_recomm_btn, B,
			pp_summary_notice_title_frame, V, pp_summary_notice_container, LL, pp_summary_notice_title, TV,
			pp_summary_notice_date, TV },
		{ layout.pp_main_me, pp_me_player_info, PLAYER, pp_me_user_achv_summary, ACHV, pp_game_list, RRLIST, pp_game_total, TV,
			pp_me_setting, V },
		{ layout.pp_main_pp, 2131362032, RRLIST, pp_banner, IV },
		{ layout.pp_message_main, pp_id_list_messege, RRLIST, pp_greyout_wrap, V },
		{ layout.pp_friends_requested, list, RRLIST, tv_empty, V },
		{ layout.pp_friends_friends, header_button, V, list_header, RRLIST, tv_recomm_empty, TV, 2131361943, RRLIST,
			tv_friend_count, TV },
		{ layout.pp_friend_info, pp_frnd_info_btn_req, B, pp_frnd_info_btn, B, pp_frnd_info_not_frnd_layout, LL,
			PPFriendSendMsgGameAchvLayout, LL, pp_frnd_info_not_frnd, TV, pp_frnd_info_frndfrnd_tv, TV,
			pp_friend_info_frndfrnd_listview, RRLIST, pp_frnd_info_achv, ACHV, pp_frnd_info_delete_btn, B,
			pp_frnd_info_frnd_uniq_lv, RRLIST, pp_frnd_info_frnd_game, TV, pp_frnd_info_game, TV,
			pp_frnd_info_frnd_game_lv, RRLIST, pp_frnd_info_profile, PLAYER },
		{ layout.pp_achievement_main, style.pp_diag_title, ListView.class, style.pp_diag_edit_label, V,
			style.pp_notification, W + "PPAchievementInfoNoHeader", style.pp_text_shadow_on_light, B },
		{ layout.pp_leader_board, 2131362131, ViewGroup.class, 2131362024, TV, 2131362008, B, 2131362014, TV, 2131362011, TV,
			2131362132, LL, 2131362012, RRLIST, 2131362015, RRLIST, layout_main_container, ViewSwitcher.class,
			layout_content, V, sv_lb_scroll, ScrollView.class, layout_lb_geo_preview, LL, btn_share_myscore, B,
			btn_find_my_friends, B },
		{ layout.pp_select_county, lv, RRLIST },
		{ layout.pp_select_district, district_lv, RRLIST, country_lv, RRLIST, special_lv, RRLIST },
		{ layout.pp_member_setting, my_info_list, RRLIST, setting_list, RRLIST, eula_list, RRLIST,
			checkAutoFriend, CheckBox.class, logoutButton, B, legal_text, TV },
		{ layout.pp_find_pp_friends, pp_find_root, ViewGroup.class, viewSwitcher, ViewSwitcher.class, linearLayoutEmpty, V,
			listViewFriend, RRLIST },
		{ layout.pp_find_facebook_friends, pp_find_facebook_title, TITLE, pp_find_pp_users, V, pp_sns_retry_layout, V,
			pp_sns_retry_progress, ProgressBar.class, pp_sns_retry_btn, B, pp_loading, V, pp_no_request_title, TV,
			pp_no_request_layout, V, pp_facebook_friends, RRLIST, pp_find_facebook_pp_user_num, TV,
			pp_find_facebook_nonpp_user_num, TV, pp_find_facebook_nonpp_user_list, RRLIST },
	};

	/**
	 * The assertion message names the layout and the view by resource entry name, for example
	 * "pp_row_label / pp_tv". A failure therefore points at its row without anyone having to map
	 * the integer ids by hand.
	 */
	@Test
	public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
		// Inflater and Resources both come from Robolectric's application, so layouts, styles and
		// ids resolve against the app's packaged resources.
		Context ctx = RuntimeEnvironment.getApplication();
		Resources res = ctx.getResources();
		// Copied into an ArrayList because Arrays.asList returns a fixed-size list that would
		// reject addAll. The FRAMEWORK_ONLY rows are checked first, then the project-widget rows.
		List<Object[]> rows = new ArrayList<Object[]>(Arrays.asList(FRAMEWORK_ONLY));
		rows.addAll(Arrays.asList(NEEDS_PROJECT_WIDGETS));
		for (Object[] row : rows) {
			// A new parent for each row keeps lookups from finding views left behind by an earlier
			// layout.
			FrameLayout parent = new FrameLayout(ctx);
			// The layout is attached to the parent, so child 0 of the parent is the layout's root
			// view. For a <merge> layout, which requires attaching, child 0 is instead its first
			// merged child.
			LayoutInflater.from(ctx).inflate((Integer) row[0], parent, true);
			// Steps over id/type pairs from index 1. For a row of length 5, i takes 1 and 3,
			// reading entries 1/2 and 3/4. Rows must hold whole pairs, because a trailing id
			// without a type would read past the end at row[i + 1].
			for (int i = 1; i < row.length; i += 2) {
				// Each id slot must hold an Integer; any other object throws ClassCastException
				// here.
				int id = (Integer) row[i];
				// Resource ids are never 0, so 0 serves as the marker for the layout's root. Any
				// other id is found by findViewById, which searches the parent and all its
				// descendants and returns the first match.
				View v = id == 0 ? parent.getChildAt(0) : parent.findViewById(id);
				// A Class entry is used as it is. A String entry is loaded by name, which also
				// initializes that widget class.
				Class<?> type = row[i + 1] instanceof Class ? (Class<?>) row[i + 1] : Class.forName((String) row[i + 1]);
				// Built before the asserts so that both messages carry it. getResourceEntryName
				// throws Resources.NotFoundException for an id that does not resolve, so an
				// unknown layout or view id fails here too.
				String what = res.getResourceEntryName((Integer) row[0]) + " / " + (id == 0 ? "root" : res.getResourceEntryName(id));
				// A missing view fails with the message alone, before the type check below would
				// call getClass on null.
				assertNotNull(what, v);
				// isInstance accepts subclasses, so an entry listed as V or ViewGroup only demands
				// that some view has the id. On a mismatch the message adds the actual simple
				// class name, for example "pp_row_label / pp_tv is ImageView".
				assertTrue(what + " is " + v.getClass().getSimpleName(), type.isInstance(v));
			}
		}
	}

	/**
	 * Each id fixed in public.xml must be the id that the packaged resources give to that type and
	 * name.
	 */
	@Test
	public void pinnedIdsResolveToTheirType() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// The path is relative, so the test must run with the module directory as its working
		// directory. The whole file is read into one string as UTF-8.
		String xml = new String(Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()), "UTF-8");
		// Matches only entries whose attributes come in the order type, name, id, separated by
		// single spaces, and takes the hex digits after 0x. An entry written any other way is
		// skipped silently; the count check below is what notices it.
		Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"").matcher(xml);
		int n = 0;
		// n counts the matched entries; it is incremented after each successful find.
		for (; m.find(); n++) {
			// Parsed as a long and then narrowed to int. A value above 0x7fffffff, which
			// Integer.parseInt would reject, still becomes the matching negative int.
			int id = (int) Long.parseLong(m.group(3), 16);
			// The resource type must equal the type attribute, for example "id" or "layout". The
			// entry name is used as the failure message.
			assertEquals(m.group(2), m.group(1), res.getResourceTypeName(id));
			// The id must map back to the same entry name. An id missing from the packaged table
			// throws Resources.NotFoundException instead.
			assertEquals(m.group(2), res.getResourceEntryName(id));
		}
		// Catches entries that the regex skipped and entries added or removed without updating the
		// test. This count has to change whenever public.xml gains or loses an entry.
		assertEquals(135, n);
	}
}
