/*
 * Shows a side-by-side comparison between the logged-in member and one friend for a single app,
 * covering profile images, leaderboard rank and percentile, and completion of each achievement.
 * init reads the friend and app from the launching Intent extras, wires the views and the message
 * button, then calls loadData. loadData sends one composite GET for app info, the friend
 * comparison and the leaderboard menus. On success the app's achievement and leaderboard flags are
 * stored first, because setWidgetData, generateCompareMessage and setTableBackground all branch on
 * them. The comparison then fills the views and builds msgContent, which the message button passes
 * to PPMessageList; failures go to gotoError.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.FriendCompare;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.YN;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.PPTitle;
import com.brareno.ui.widget.image.PPAchvImage;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.List;
import java.util.Map;

/**
 * 업적 등수비교 Activity
 */
public class PPCompareFriend extends PPTitleActivity {
	long appId; // 나의 앱아이다
	long friendId; // 친구 아이디
	String appTitle; // 나의 앱이름
	String friendName; // 친구이름

	BitmapDrawable lockedIcon;
	BitmapDrawable defaultIcon;
	BitmapDrawable loadingIcon;

	/**
	 * Summary text passed as the ETC extra when the message list opens; it stays empty until a
	 * load succeeds, so tapping the button earlier sends an empty string.
	 */
	String msgContent = "";

	/**
	 * Both flags stay false until the app info response arrives, and sections are hidden or
	 * reshaped according to them.
	 */
	private boolean useAchievement = false;
	private boolean useLeaderBoard = false;

	ImageView ivMedalMe;
	ImageView ivMedalFriend;
	ListView achvList;
	Button sendMsgBtn;

	TextView tvLeaderboardTitle;

	AchvCompareAdapter achvAdapter;

	/**
	 * Pairs one achievement comparison with its image loader. The constructor reads loadingIcon,
	 * defaultIcon and lockedIcon, so items may only be built after init has loaded those
	 * drawables.
	 */
	class AchvCompareItem {
		PPImage icon = null;
		FriendCompare.AchievementCompare achv = null;

		public AchvCompareItem(FriendCompare.AchievementCompare achv) {
			this.achv = achv;
			this.icon = new PPAchvImage(loadingIcon, defaultIcon, lockedIcon, achv);
		}
	}

	/**
	 * Placeholder and fallback drawables shared by the member's and the friend's profile images.
	 */
	BitmapDrawable profileLoading = null;
	BitmapDrawable profileDefault = null;

	@Override
	int getContentId() {
		return R.layout.pp_compare_friend;
	}

	@Override
	void init() {
		profileLoading = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_medium, getResources());
		profileDefault = Utility.getBitmapDrawable(R.drawable.pp_user_icon_medium, getResources());
		// The launching Intent must supply MEMBER_ID and MEMBER_NAME here, and APP_ID and
		// APP_TITLE below.
		friendId = getIntent().getExtras().getLong("MEMBER_ID");
		friendName = getIntent().getExtras().getString("MEMBER_NAME");

		PPTitle title = (PPTitle) findViewById(R.style.pp_diag_disable_edit_item);
		title.setText(PPCompareFriend.this.friendName);

		// appId must be read before isTapsonic is called just below, because that check depends on
		// it.
		appId = getIntent().getExtras().getLong("APP_ID");
		appTitle = getIntent().getExtras().getString("APP_TITLE");

		ivMedalMe = (ImageView) findViewById(R.style.pp_diag_text_info1);
		ivMedalFriend = (ImageView) findViewById(R.style.pp_diag_text_info1_lightgrey);
		// Both medals start hidden until compareResult decides a winner.
		ivMedalMe.setVisibility(View.GONE);
		ivMedalFriend.setVisibility(View.GONE);

		tvLeaderboardTitle = (TextView) findViewById(R.style.pp_diag_btm_button_long_red);
		// The leaderboard title is hidden for this server and app combination, and loadData skips
		// setting its text in the same case.
		if (isTapsonic()) {
			tvLeaderboardTitle.setVisibility(View.GONE);
		}

		achvList = (ListView) findViewById(R.style.pp_text);
		achvAdapter = new AchvCompareAdapter(getApplicationContext());

		LayoutInflater li = LayoutInflater.from(getApplicationContext());
		View header = li.inflate(R.layout.pp_compare_achv_header, null);
		// The header is added before setAdapter, which older Android versions require for ListView
		// headers.
		achvList.addHeaderView(header);
		achvList.setAdapter(achvAdapter);
		achvAdapter.setListViewHeightAutoChange(achvList);

		sendMsgBtn = (Button) findViewById(R.style.pp_panel);
		// Opens the message list for this friend with the comparison summary as ETC, using
		// REQ_CODE_NORM as the request code.
		sendMsgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PPCompareFriend.this, PPMessageList.class);
				intent.putExtra("MEMBER_ID", friendId);
				intent.putExtra("MEMBER_NAME", friendName);
				intent.putExtra("ETC", msgContent);
				intent.putExtra("APP_ID", appId);

				startActivityForResult(intent, UIHelper.REQ_CODE_NORM);
			}
		});

		final ImageView myImg = (ImageView) findViewById(R.style.pp_diag_text_info2);
		int imgWidth = getResources().getDimensionPixelSize(2131165268);
		// The drawable returned by getIcon is shown at once, and the callback replaces the
		// background once the member's profile image has loaded.
		myImg.setBackgroundDrawable(new PPUrlImage(profileLoading, profileDefault,
				PPCore.getInstance().getLoginMember().getProfileImgUrl())
				.setCustomImageCoord(new int[] { imgWidth, imgWidth }).getIcon(new PPImageCallback() {
					@Override
					public void onImageLoaded(BitmapDrawable resultIcon) {
						myImg.setBackgroundDrawable(resultIcon);
					}
				}));

		// These icons are loaded before loadData, so AchvCompareItem finds them set when the
		// response callback builds the items.
		lockedIcon = Utility.getBitmapDrawable(R.drawable.pp_locked_achivement_icon, getResources());
		defaultIcon = Utility.getBitmapDrawable(R.drawable.pp_ic_achievement_list, getResources());
		loadingIcon = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_achi, getResources());

		loadData(friendId);
	}

	@Override
	protected void reloadData() {
		// The splash shown here is hidden in onSuccess.
		showLoadingSplash();
		loadData(friendId);
	}

	private void loadData(long memberId) {
		// "@self" asks for the logged-in member's view of the app info; the same map is reused for
		// the leaderboard request.
		Map<String, Object> appInfoParam = Util.newMap("app_id", appId, "member_id", "@self", "device_cd", "ANDROID");

		// 여러가지 요청을 한 번에 보냅니다
		CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);
		// The keys "appinfo", "friend" and "lb_menus" are the keys onSuccess reads back from the
		// response map, so they must match exactly.
		req.addReqItem(new CompositeReqItem("appinfo", RequestFactory.APP_INFO, appInfoParam));

		Map<String, Object> params = Util.newMap("member_id", memberId, "app_id", appId);
		req.addReqItem(new CompositeReqItem("friend", RequestFactory.APP_COMPARE_FRND, params));

		// Starts from the paging map for page 0, merges in app_id, member_id and device_cd, then
		// adds menu_id "@top".
		Map<String, Object> leaderboardParam = new PagingParam(0L).toMap();
		leaderboardParam.putAll(appInfoParam);
		leaderboardParam.put("menu_id", "@top");

		req.addReqItem(new CompositeReqItem("lb_menus", RequestFactory.APP_LB_LIST, leaderboardParam));

		PPCore.getInstance().executeCompositeReq(
				new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
					@Override
					public void onSuccess(Map<String, CompositeRespItem> response) {
						// The flags are set before setWidgetData and compareResult run, because
						// both methods branch on them.
						App app = (App) response.get("appinfo").getResultObject();
						useAchievement = YN.getBoolean(app.getAchievementYn());
						useLeaderBoard = YN.getBoolean(app.getLeaderboardYn());

						CompositeRespItem friendItem = response.get("friend");
						setWidgetData((FriendCompare) friendItem.getResultObject());
						compareResult((FriendCompare) friendItem.getResultObject());

						// The menu list is read only when the leaderboard title is shown.
						if (!isTapsonic()) {
							List<LeaderboardMenu> menuList = (List<LeaderboardMenu>) response.get("lb_menus")
									.getResultObject();
							getDefaultLeaderBoardTitle(menuList);
						}

						// The splash is stopped only on success; errors are handed to gotoError
						// instead.
						stopLoadingSplash();
					}

					@Override
					public void onError(Throwable e) {
						gotoError(e);
					}

					// The first menu flagged as default supplies the title. If no menu is default,
					// the title keeps its layout text.
					private void getDefaultLeaderBoardTitle(List<LeaderboardMenu> menus) {
						for (LeaderboardMenu menu : menus) {
							if (menu.isDefault()) {
								tvLeaderboardTitle.setText(menu.getMenuName());
								break;
							}
						}
					}
				}, req, null);
	}

	/**
	 * Fills the profile, rank and achievement sections of the table, relying on useAchievement and
	 * useLeaderBoard already being set from the app info.
	 */
	private void setWidgetData(FriendCompare model) {
		// 상단 프로필
		final ImageView frndImg = (ImageView) findViewById(R.style.pp_diag_noti_text1);
		int imgWidth = getResources().getDimensionPixelSize(2131165268);
		frndImg.setBackgroundDrawable(new PPUrlImage(profileLoading, profileDefault, model.getFriendProfileImgUrl())
				.setCustomImageCoord(new int[] { imgWidth, imgWidth }).getIcon(new PPImageCallback() {
					@Override
					public void onImageLoaded(BitmapDrawable resultIcon) {
						frndImg.setBackgroundDrawable(resultIcon);
					}
				}));

		((TextView) findViewById(R.style.pp_diag_text_info2_medium)).setText(model
				.getMemberNickname());
		((TextView) findViewById(R.style.pp_diag_noti_text2)).setText(model.getFriendNickname());

		// 하단 버튼
		Utility.applyFormatArgWithEllipsize(sendMsgBtn, friendName);

		if (useLeaderBoard) {
			// A rank of 0 or a total of 0 is treated as unranked. The rank views are swapped for
			// the alternative view, and setRankInfo is not called.
			if (model.getMyRank() == 0 || model.getRankTotal() == 0) {
				findViewById(R.style.pp_btn_red).setVisibility(View.GONE);
				findViewById(R.style.pp_btn_black).setVisibility(View.VISIBLE);
			} else {
				setRankInfo(R.style.pp_btn_grey_panel, // my rank
						R.style.pp_btn_grey, // my ratio
						R.style.pp_btn_red_panel, // text
						model.getMyRank(), model.getRankTotal());
			}
			if (model.getFriendRank() == 0 || model.getRankTotal() == 0) {

				findViewById(R.style.pp_btn_arrow).setVisibility(View.GONE);
				findViewById(R.style.pp_btn_red_short).setVisibility(View.VISIBLE);
			} else {
				setRankInfo(R.style.pp_btn_black_short, // friend rank
						R.style.pp_btn_grey_short_light, // friend ratio
						R.style.pp_btn_grey_short, // text
						model.getFriendRank(), model.getRankTotal());
			}
			// The total number of ranked players is formatted into the notice text.
			Utility.applyFormatArg(((TextView) findViewById(R.style.pp_text_notice)),
					model.getRankTotal());
		} else {
			((TableRow) findViewById(R.style.pp_btn)).setVisibility(View.GONE);
			((ImageView) findViewById(R.style.pp_diag_text_warn)).setVisibility(View.GONE);
		}

		if (useAchievement) {
			// Tally example: for points 10, 20 and 30, where the member has done the first two and
			// the friend the third, totScore is 60, myCnt 2, myScore 30, frndCnt 1 and frndScore
			// 30.
			int totScore = 0;
			long myCnt = 0;
			long frndCnt = 0;
			long myScore = 0;
			long frndScore = 0;

			// The adapter is cleared first so a reload does not append duplicate rows.
			achvAdapter.clear();
			for (FriendCompare.AchievementCompare achv : model.getAchvs()) {
				achvAdapter.add(new AchvCompareItem(achv));
				totScore += achv.getPoint();

				if (achv.getDoneYn() == YN.Y) {
					myCnt += 1;
					myScore += achv.getPoint();
				}

				if (achv.getFriendDoneYn() == YN.Y) {
					frndScore += achv.getPoint();
					frndCnt += 1;
				}
			}
			// The list is notified once, after all items have been added.
			achvAdapter.notifyDataSetChanged();

			Utility.applyFormatArg((TextView) findViewById(R.style.pp_main_game_lastplayed),
					model.getAchvs().size()); // 업적총개수
			Utility.applyFormatArg((TextView) findViewById(R.style.pp_main_nick),
					totScore); // 전체 업적점수

			((TextView) findViewById(R.style.pp_subtitle)).setText(Long.toString(frndCnt)); // 친구 업적 완료 갯수
			Utility.applyFormatArg((TextView) findViewById(R.style.pp_panel_subseq),
					frndScore); // 친구 업적 점수
			((TextView) findViewById(R.style.pp_main_screen)).setText(Long.toString(myCnt)); // my
																								// 업적
																								// 완료
																								// 갯수
			Utility.applyFormatArg((TextView) findViewById(R.style.pp_main_game_title),
					myScore); // my 업적 점수
		} else { // 애초에 업적이 없을 경우
			((TableRow) findViewById(R.style.pp_btn_blank)).setVisibility(View.GONE);
			((ImageView) findViewById(R.style.pp_btn_red_short_dialog)).setVisibility(View.GONE);
			achvList.setVisibility(View.GONE);
		}

		// Runs last, because the corner shapes depend on which sections the code above left
		// visible.
		setTableBackground();
	}

	/**
	 * Looks up a TextView under root, sets its text and returns it so the caller can make further
	 * changes.
	 */
	protected TextView setTextView(View root, int viewId, CharSequence text) {
		TextView textView = (TextView) root.findViewById(viewId);
		textView.setText(text);
		return textView;
	}

	/**
	 * Returns an empty string for an unranked player (rank 0); otherwise it returns the percentile
	 * from convertRankToRatio with "%" appended, so a ratio of 15 becomes "15%".
	 */
	public static String getRatioTxt(long rank, long totCnt) {
		if (rank == 0) {
			return "";
		} else {
			int ratio = Utility.convertRankToRatio(rank, totCnt);
			return ratio + "%";
		}
	}

	/**
	 * Writes the rank through the view's format string, the ratio as plain digits, and the
	 * percentile wording from getRatioTitle into the three given views.
	 */
	private void setRankInfo(int idRank, int idRatio, int idRatioTxt, long rank, long total) {
		int ratio = Utility.convertRankToRatio(rank, total);

		Utility.applyFormatArg((TextView) findViewById(idRank), rank);
		((TextView) findViewById(idRatio)).setText(Integer.toString(ratio));
		((TextView) findViewById(idRatioTxt)).setText(Utility.getRatioTitle(rank, total,
				getResources()));
	}

	private boolean isTapsonic() {
		// The result depends on the configured target server and on appId, so appId must be set
		// before this is called.
		return Util.isTabSonic(PPCore.getInstance().getConfig().targetServer, appId);
	}

	/**
	 * A positive compare result shows the member's medal, a negative one the friend's, and zero
	 * leaves both hidden; the summary message is then rebuilt.
	 */
	private void compareResult(FriendCompare model) {
		ivMedalMe.setVisibility(View.GONE);
		ivMedalFriend.setVisibility(View.GONE);

		int result = model.getCompareResult();

		if (result > 0) {
			ivMedalMe.setVisibility(View.VISIBLE); // 내가 이김
		} else if (result < 0) {
			ivMedalFriend.setVisibility(View.VISIBLE); // 친구가 이김
		}

		msgContent = generateCompareMessage(model);
	}

	/**
	 * Leaderboard wording takes priority over achievement counts. If neither feature is on, only
	 * the win, loss or tie sentence is produced. For example, with achievements only and 2 versus
	 * 1 completed, the count sentence gets 2 and 1, followed by the win text.
	 */
	private String generateCompareMessage(FriendCompare model) {
		StringBuilder sb = new StringBuilder(); // 메시지

		// 리더보드
		if (useLeaderBoard) {

			int myRank = model.getMyRank();
			int frndRank = model.getFriendRank();
			int totCnt = model.getRankTotal();

			String myRatioTitle = Utility.getRatioTitle(myRank, totCnt, getResources()); // 상위
																									// 백분위수
																									// 문구
			String frndRatioTitle = Utility.getRatioTitle(frndRank, totCnt,
					getResources());

			String myRatio = getRatioTxt(myRank, totCnt);
			String frndRatio = getRatioTxt(frndRank, totCnt);

			// The format arguments are, in order, the member's percentile title and ratio, then
			// the friend's.
			sb.append(getString(2130968866, myRatioTitle, myRatio,
					frndRatioTitle, frndRatio));

		} else if (useAchievement) {

			long myCnt = 0;
			long frndCnt = 0;

			for (FriendCompare.AchievementCompare achv : model.getAchvs()) {
				// 나와 상대방의 업적실적을 토칠

				if (achv.getDoneYn() == YN.Y) {
					myCnt += 1;
				}

				if (achv.getFriendDoneYn() == YN.Y) {
					frndCnt += 1;
				}
			}

			sb.append(getString(2130968867, myCnt, frndCnt));

		}

		// This branch sets the medals again, the same way compareResult does; a tie leaves them as
		// compareResult set them.
		if (model.getCompareResult() > 0) {
			// 이김
			ivMedalMe.setVisibility(View.VISIBLE);
			ivMedalFriend.setVisibility(View.GONE);
			sb.append(getString(2130968868));
		} else if (model.getCompareResult() < 0) {
			// 짐
			ivMedalMe.setVisibility(View.GONE);
			ivMedalFriend.setVisibility(View.VISIBLE);
			sb.append(getString(2130968869));
		} else {
			// 동점 무승부
			sb.append(getString(2130968870));
		}

		return sb.toString();
	}

	/**
	 * RoundRectShape takes eight outer radii as x,y pairs for the top-left, top-right,
	 * bottom-right and bottom-left corners, so the arrays below pick which corners of each table
	 * section are rounded.
	 */
	private void setTableBackground() {
		View topTable = findViewById(R.style.pp_diag_btm_button_long_grey);

		float bot[] = null;
		float top[] = null;
		float radEmpt[] = null;
		float radBot[] = null;

		int rad = getResources().getDimensionPixelSize(2131165250);

		// On Tapsonic the top table rounds its top corners and radBot rounds all four. Otherwise
		// the top stays square and radBot rounds only the bottom.
		if (isTapsonic()) {
			top = new float[] { rad, rad, rad, rad, 0, 0, 0, 0 };
			bot = new float[] { 0, 0, 0, 0, rad, rad, rad, rad };
			radBot = new float[] { rad, rad, rad, rad, rad, rad, rad, rad };
			radEmpt = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		} else {
			top = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			bot = new float[] { 0, 0, 0, 0, rad, rad, rad, rad };
			radBot = new float[] { 0, 0, 0, 0, rad, rad, rad, rad };
			radEmpt = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		}

		// 상단 테이블
		RoundRectShape topRect = null;

		// When no section follows, the top table is the whole card and takes radBot. Otherwise it
		// takes top, leaving its bottom square to join the next section.
		if (useAchievement || useLeaderBoard) {
			topRect = new RoundRectShape(top, null, null);
		} else {
			topRect = new RoundRectShape(radBot, null, null);
		}

		ShapeDrawable topRectangle = new ShapeDrawable(topRect);
		topRectangle.getPaint().setColor(getResources().getColor(2131099693));
		topTable.setBackgroundDrawable(topRectangle);

		if (useLeaderBoard) {
			// 리더 보드
			View leaderboardTable = findViewById(R.style.pp_btn);

			RoundRectShape leaderboardRect = null; // 리더보드밑 테이블

			// The leaderboard table rounds its bottom corners only when no achievement table
			// follows it.
			if (!useAchievement) {
				leaderboardRect = new RoundRectShape(bot, null, null);
			} else {
				leaderboardRect = new RoundRectShape(radEmpt, null, null);
			}

			ShapeDrawable leaderboardShape = new ShapeDrawable(leaderboardRect);
			leaderboardShape.getPaint().setColor(getResources().getColor(2131099692));
			leaderboardTable.setBackgroundDrawable(leaderboardShape);
		}

		if (useAchievement) {

			View achvTable = findViewById(R.style.pp_btn_blank);
			// The achievement table is always the last section, so it always rounds its bottom
			// corners.
			RoundRectShape achvRect = new RoundRectShape(bot, null, null);
			ShapeDrawable achvShape = new ShapeDrawable(achvRect);
			achvShape.getPaint().setColor(getResources().getColor(2131099692));
			achvTable.setBackgroundDrawable(achvShape);
		}

	}

	/**
	 * Row view holder that stores a row's child views, so each lookup happens once for each row
	 * view.
	 */
	class AchvCompareTag {
		final ImageView achvIv;
		final TextView achvNameTv;
		final TextView achvDescTv;
		final TextView pointTv;
		final ImageView meChkIv;
		final ImageView frndChkIv;

		AchvCompareTag(View root) {
			achvIv = (ImageView) root.findViewById(2131362083);
			achvNameTv = (TextView) root.findViewById(2131362084);
			achvDescTv = (TextView) root
					.findViewById(2131362085);
			pointTv = (TextView) root.findViewById(2131362086);
			meChkIv = (ImageView) root.findViewById(2131362097);
			frndChkIv = (ImageView) root.findViewById(2131362098);
		}
	}

	class AchvCompareAdapter extends PPCommonBaseAdapter<AchvCompareItem> {

		public AchvCompareAdapter(Context context) {
			super(context, R.layout.pp_row_compare_achv);
		}

		@Override
		protected void setItemContent(int position, View view, AchvCompareItem item) {
			// A recycled row already carries its holder; a new row gets one created and attached
			// here.
			AchvCompareTag tag = (AchvCompareTag) view.getTag();
			if (tag == null) {
				tag = new AchvCompareTag(view);
				view.setTag(tag);
			}

			view.setClickable(true);

			final ImageView iv = tag.achvIv;

			// When the icon finishes loading, the callback sets it and invalidates the adapter so
			// the list redraws.
			iv.setBackgroundDrawable(item.icon.getIcon(new PPImageCallback() {
				@Override
				public void onImageLoaded(BitmapDrawable resultIcon) {
					iv.setBackgroundDrawable(resultIcon);
					notifyDataSetInvalidated();
				}
			}));

			tag.achvNameTv.setText(item.achv.getTitle());

			// The description is set back to VISIBLE explicitly, because a recycled row may still
			// be hidden from an earlier item with a null or empty description.
			if (item.achv.getDesc() == null || item.achv.getDesc().length() < 1) {
				tag.achvDescTv.setVisibility(View.GONE);
			} else {
				tag.achvDescTv.setVisibility(View.VISIBLE);
				tag.achvDescTv.setText(item.achv.getDesc());
			}

			Utility.applyFormatArg(tag.pointTv, item.achv.getPoint());

			// Each check mark shows only when that player's done flag is Y.
			tag.meChkIv.setVisibility((item.achv.getDoneYn() == YN.Y ? View.VISIBLE : View.GONE));
			tag.frndChkIv.setVisibility((item.achv.getFriendDoneYn() == YN.Y ? View.VISIBLE
					: View.GONE));
		}
	}

}
