/*
 * Builds the game summary screen for one app by sending a single composite GET request and filling
 * the activity's views from the parts of the reply. reloadData sends the request from makeRequest,
 * and its success callback first stores the App, then looks up every widget through setWidget, and
 * only then fills the summary, friends list, notices and leaderboard menu state. Subclasses decide
 * through useNotice whether the notices part is requested and shown, and initFinished runs last.
 * The find-friend dialog and onActivityResult share one SNS login adapter.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Friend;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.MemberAchvSummary;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.MemberRankSummary;
import com.brareno.core.model.Notice;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.YN;
import com.brareno.ui.internal.SnsLoginAdapter;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonAdapter;
import com.brareno.ui.widget.PPFriendItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;
import java.util.Map;

/**
 * Holds the views and reply data for one app screen; subclasses supply useNotice and initFinished.
 */
public abstract class PPGameInfoController {

    PPLoadingActivity activity;

    App app;

    long appId;
    String gameName;
    /**
     * Built once in the constructor and handed to every PPFriendItem, both for the first page and
     * for pages added later by the more-listener.
     */
    BitmapDrawable loadingIcon = null;
    BitmapDrawable defaultIcon = null;

    ImageView gameIcon;
    TextView globalRankNumTxt;
    TextView friendRankNumTxt;
    TextView achvNumTxt;
    TextView achvNumTotalTxt;
    TextView curPointTxt;
    TextView globalRankRatioTxt;
    TextView frndsCountSummary;
    TextView lastPlayedTxt;
    TextView defaultLeaderBoardTitle;
    RoundedRectListView frndsList;
    Button recommBtn;
    TextView frontGameTitleTxt;
    PPCommonAdapter<PPFriendItem> frndsAdapter;
    LinearLayout noticeContainer;
    TextView noticeTitle;
    TextView noticeDate;

    /**
     * Each key names one part of the composite request in makeRequest and is used again in
     * onSuccess to pick that part's reply from the result map, so a key must match in both places.
     */
    final String reqKeyInfo = "app_info";
    final String reqKeyMem = "app_mem";
    final String reqKeyFrnd = "app_frnd";
    final String reqKeyNotice = "app_notice";
    final String reqKeyLbMenus = "lb_menus";

    /**
     * Re-enables the recommend button after a short delay; it is created in setWidget after the
     * click listener that uses it, which works because a click can only come after setWidget
     * returns.
     */
    private CountDownTimer timer;

    /**
     * Set only when the leaderboard menu list has exactly one entry and that entry is a leaf;
     * while it is null, a click on the leaderboard opens the list screen instead of one board.
     */
    LeaderboardMenu leaderboardMenu = null;

    /**
     * The same instance serves the find-friend dialog and onActivityResult, so a login started
     * from the dialog is completed through this adapter.
     */
    SnsLoginAdapter snsLoginAdapter = new SnsLoginAdapter();

    PPGameInfoController(PPLoadingActivity act, long appId) {
        this.activity = act;
        this.appId = appId;
        loadingIcon = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_small, activity.getResources());
        defaultIcon = Utility.getBitmapDrawable(R.drawable.pp_user_icon_small, activity.getResources());

    }

    private CompositeUrlRequest makeRequest() {
        Map<String, Object> appParam = Util.newMap("app_id", appId, "member_id", "@self");
        Map<String, Object> pagingParam = new PagingParam(0).toMap();
        pagingParam.putAll(appParam);
        CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);

        pagingParam.put("menu_id", "@top");

        req.addReqItem(new CompositeReqItem(reqKeyInfo, RequestFactory.APP_INFO, appParam));
        req.addReqItem(new CompositeReqItem(reqKeyMem, RequestFactory.MEMBER_APP_INFO, appParam));
        req.addReqItem(new CompositeReqItem(reqKeyFrnd, RequestFactory.MEMBER_APP_FRNDS, pagingParam));
        req.addReqItem(new CompositeReqItem(reqKeyLbMenus, RequestFactory.APP_LB_LIST, pagingParam));
        // Without notices the reply has no app_notice entry, which is why onSuccess reads that
        // entry only when useNotice is true.
        if (useNotice())
            req.addReqItem(new CompositeReqItem(reqKeyNotice, RequestFactory.APP_NOTICES, pagingParam));
        return req;
    }

    void onError(Throwable t) {
        activity.gotoError(t);
    }

    abstract boolean useNotice();

    /**
     * Shows only the first notice in the list, and tapping it opens the full notice list for this
     * app. An empty list hides both the notice container and its title frame.
     */
    void setNoticeList(PagingList<Notice> list) {
        if (list.getList().size() > 0) {
            Notice notice = list.getList().get(0);
            PPNoticeList.NoticeItem noticeItem = new PPNoticeList.NoticeItem(notice);
            noticeTitle.setText(noticeItem.getTopString());
            noticeDate.setText(noticeItem.getBottomString(activity.getApplicationContext()));
            noticeContainer.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity.getApplicationContext(), PPNoticeList.class);
                    intent.putExtra("appID", appId);
                    activity.startActivity(intent);
                }
            });

        } else {
            noticeContainer.setVisibility(View.GONE);
            activity.findViewById(R.id.pp_summary_notice_title_frame).setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view and attaches its listeners. It runs from onSuccess each time data loads,
     * after app is set, because the friends adapter's showArrow reads app.
     */
    void setWidget() {

        this.gameIcon = (ImageView) activity.findViewById(R.id.pp_summary_gameicon);
        this.globalRankNumTxt = (TextView) activity.findViewById(R.id.pp_summary_leaderboard_ranknum);
        this.friendRankNumTxt = (TextView) activity.findViewById(R.id.pp_summary_leaderboard_frndnum);
        this.achvNumTxt = (TextView) activity.findViewById(R.id.pp_summary_achv_num);
        this.achvNumTotalTxt = (TextView) activity.findViewById(R.id.pp_summary_achv_totalnum);
        this.curPointTxt = (TextView) activity.findViewById(R.id.pp_summary_achv_point);

        this.globalRankRatioTxt = (TextView) activity.findViewById(R.id.pp_summary_leaderboard_ranknum_ratio);
        this.frndsCountSummary = (TextView) activity.findViewById(R.id.pp_summary_no_friends);
        this.lastPlayedTxt = (TextView) activity.findViewById(R.id.pp_summary_game_lastplayed);
        this.frontGameTitleTxt = (TextView) activity.findViewById(R.id.pp_summary_gametitle);
        this.defaultLeaderBoardTitle = (TextView) activity.findViewById(R.id.pp_summary_game_lb_title);

        this.recommBtn = (Button) activity.findViewById(R.id.pp_summary_recomm_btn);

        // Disables the button and restarts the 200 ms timer before opening the mail composer, so
        // repeated taps within that window are ignored. Cancelling first makes a restart begin a
        // fresh 200 ms count.
        this.recommBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                recommBtn.setEnabled(false);
                timer.cancel();
                timer.start();

                UIHelper.sendMail(activity, activity.getString(R.string.pp_game_recomm_from, app.getAppTitle()),
                        activity.getString(R.string.pp_game_recomm, PPCore.getInstance().getLoginMember().getNickname(), app.getAppTitle(), app.getShortShopUrl(), app.getLongDesc()));
            }
        });

        timer = new CountDownTimer(200, 200) {
            public void onTick(long millisUntilFinished) {
                // do nothing
            }

            public void onFinish() {
                recommBtn.setEnabled(true);
            }
        };

        activity.findViewById(R.id.pp_summary_addfriends).setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                activity.showDialog(UIHelper.DIAG_FIND_FRIEND);
            }

        });

        this.frndsList = (RoundedRectListView) activity.findViewById(R.id.pp_summary_frnd_listview);
        // Arrows are hidden only when the app has neither achievements nor a leaderboard. Every
        // row's status icon is set to the offline image whatever the friend's state.
        this.frndsAdapter = new PPCommonAdapter<PPFriendItem>(activity, R.layout.pp_row_friend_common) {
            @Override
            protected boolean showArrow() {
                if (app.getAchievementYn() == YN.N && app.getLeaderboardYn() == YN.N) {
                    return false;
                } else return super.showArrow();
            }

            @Override
            protected void setItemContent(int pos, View view, PPFriendItem data) {
                super.setItemContent(pos, view, data);
                ImageView statusIcon = (ImageView) view.findViewById(R.id.pp_list_row_friend_status);
                statusIcon.setImageResource(R.drawable.pp_list_row_friend_offline);
            }
        };
        frndsList.setAdapter(frndsAdapter);
        frndsList.setChoiceMode(RoundedRectListView.CHOICE_MODE_SINGLE);
        // Lets the adapter resize the list view's height to fit its rows.
        frndsAdapter.setListViewHeightAutoChange(frndsList);

        noticeContainer = (LinearLayout) activity.findViewById(R.id.pp_summary_notice_container);
        noticeTitle = (TextView) activity.findViewById(R.id.pp_summary_notice_title);
        noticeDate = (TextView) activity.findViewById(R.id.pp_summary_notice_date);
        // Both branches below give the same result: the notice views are hidden when useNotice is
        // false and the container is made visible when it is true.
        if (!useNotice()) {
            activity.findViewById(R.id.pp_summary_notice_title_frame).setVisibility(View.GONE);
            noticeContainer.setVisibility(View.GONE);
        }
        if (useNotice()) {
            noticeContainer.setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.pp_summary_notice_title_frame).setVisibility(View.GONE);
            noticeContainer.setVisibility(View.GONE);
        }

        activity.findViewById(R.id.pp_summary_leaderboard_container).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Set by checkLeaderboardMenuCount in onSuccess; a single leaf menu is passed in
                // the intent so the board opens directly.
                if (leaderboardMenu != null) {
                    Intent intent = new Intent(activity.getApplicationContext(), PPLeaderBoard.class);
                    intent.putExtra("APP_ID", appId);
                    intent.putExtra("BOARD", leaderboardMenu);
                    intent.putExtra("WHITELABEL", false);
                    activity.startActivityForResult(intent, UIHelper.REQ_CODE_NORM);
                } else {
                    activity.findViewById(R.id.pp_summary_lb_content_layout).setPressed(view.isPressed());
                    Intent intent = new Intent(activity.getApplicationContext(), PPLeaderBoardList.class);
                    intent.putExtra("APP_ID", appId);
                    activity.startActivityForResult(intent, UIHelper.REQ_CODE_NORM);
                }
            }
        });

        activity.findViewById(R.id.pp_summary_achv_container).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(activity.getApplicationContext(), PPAchievementMain.class);
                intent.putExtra("APP_ID", appId);

                activity.startActivityForResult(intent, UIHelper.REQ_CODE_NORM);
            }
        });

    }

    /**
     * Replaces the adapter's rows with the first page, stores the next-page parameter and
     * registers a more-listener that fetches later pages with getGameFriendList and appends them.
     * An empty first page switches the section to the add-friends prompt; otherwise the summary
     * text gets the game name and the total friend count.
     */
    private void setGameFriendsList(PagingList<Friend> appFrnds, String gameName) {
        frndsAdapter.clear();

        for (Friend f : appFrnds.getList()) {
            frndsAdapter.add(new PPFriendItem(f, loadingIcon, defaultIcon));
        }

        frndsAdapter.setPagingParam(appFrnds.nextPageParam());
        frndsAdapter.setOnMoreListener(new OnMoreListener() {

            public void onMore(PagingParam param) {
                PPCore.getInstance().getGameFriendList(frndsAdapter.new MoreApiCallback<Friend>() {

                    public void addItem(List<Friend> list) {
                        for (Friend f : list) {
                            frndsAdapter.add(new PPFriendItem(f, loadingIcon, defaultIcon));
                        }

                    }
                }, appId, param);

            }

        });

        frndsAdapter.notifyDataSetChanged();


        if (appFrnds.getList().size() == 0) {
            setFindFriendBtn(gameName);
        } else {
            // The quantity string is chosen from the total count mapped by Utility.getPPQuantity,
            // and the format arguments are then filled in on the view.
            String format = activity.getResources().getQuantityString(R.dimen.pp_diag_btn_margin, Utility.getPPQuantity(appFrnds.getTotal()));
            frndsCountSummary.setText(format);
            Utility.applyFormatArg(frndsCountSummary, gameName, appFrnds.getTotal());
        }
    }

    /**
     * Hides the list, shows the add-friends summary with the game name and makes the add-friends
     * button visible, again opening the find-friend dialog on tap.
     */
    private void setFindFriendBtn(String gameName) {
        frndsList.setVisibility(View.GONE);

        frndsCountSummary.setText(R.string.pp_summary_add_friends_summary);
        Utility.applyFormatArg(frndsCountSummary, gameName);

        Button btn = (Button) activity.findViewById(R.id.pp_summary_addfriends);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                activity.showDialog(UIHelper.DIAG_FIND_FRIEND);

            }
        });
    }

    /**
     * The leaderboard part is shown only when the app has a leaderboard and the member reply has a
     * rank summary. Its result, showLb, is passed on so the achievement part can change its
     * background when it is shown alone.
     */
    private void setSummary(App app, MemberAppInfo appMember) {

        boolean showLb;

        // 리더보드 설정
        MemberRankSummary rankSummary = appMember.getRankSummary();
        if (app.getLeaderboardYn() == YN.Y && rankSummary != null) {
            showSummaryLb(app, appMember, rankSummary);
            showLb = true;
        } else {
            activity.findViewById(R.id.pp_summary_leaderboard_container).setVisibility(View.GONE);
            defaultLeaderBoardTitle.setVisibility(View.GONE);
            showLb = false;
        }

        // 업적 설정
        MemberAchvSummary achvSummary = appMember.getAchvSummary();
        if (app.getAchievementYn() == YN.Y) {
            showSummaryAchv(app, achvSummary, showLb);
        } else {
            activity.findViewById(R.id.pp_summary_achv_container).setVisibility(View.GONE);
        }

        Utility.applyFormatArg(lastPlayedTxt, Utility.getLastPlayedTxt(appMember.getLastLoginDt()));

        // Friend rows open the comparison screen only when the app has both a leaderboard and
        // achievements; otherwise the whole list is disabled.
        if (app.getLeaderboardYn() != YN.Y || app.getAchievementYn() != YN.Y) {
            frndsList.setEnabled(false);
        } else {
            frndsList.setOnItemClickListener(new OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
                    Intent intent = new Intent(activity.getApplicationContext(), PPCompareFriend.class);
                    // The row is read back from the list's adapter at the clicked position to get
                    // the friend's member id and nickname.
                    intent.putExtra("MEMBER_ID", ((PPFriendItem) frndsList.getAdapter().getItem(pos)).getFrnd().getMemberId());
                    intent.putExtra("MEMBER_NAME", ((PPFriendItem) frndsList.getAdapter().getItem(pos)).getFrnd().getNickname());
                    intent.putExtra("APP_ID", appId);
                    intent.putExtra("APP_TITLE", gameName);
                    activity.startActivityForResult(intent, UIHelper.REQ_CODE_NORM);

                }

            });

        }
    }

    /**
     * A missing summary is replaced by a new MemberAchvSummary, so the counts and points are shown
     * with that object's default values rather than throwing.
     */
    private void showSummaryAchv(App app, MemberAchvSummary achvSummary, boolean showLb) {
        if (achvSummary == null) {
            achvSummary = new MemberAchvSummary();
        }

        Utility.applyFormatArg(achvNumTxt, achvSummary.getAchievedCount());
        Utility.applyFormatArg(achvNumTotalTxt, achvSummary.getTotalCount());
        Utility.applyFormatArg(curPointTxt, achvSummary.getEarnedPoint(), achvSummary.getTotalPoint());

        // With no leaderboard above it, the achievement block takes the background drawables for a
        // block that stands alone.
        if (!showLb) { // 다른 타입의 업적 뷰
            activity.findViewById(R.id.pp_summary_achv_layout).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.pp_bg_summary_both));
            ((View) activity.findViewById(2131361998).getParent()).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.pp_table_both_bg));
        }
    }

    /**
     * For apps where Util.isTabSonic returns true, every leaderboard child is hidden and only the
     * question mark is shown, with the title made invisible. Otherwise a global rank above zero
     * fills the rank, ratio and friend-rank texts; a rank of zero or below hides the children and
     * shows the no-data view.
     */
    private void showSummaryLb(App app, MemberAppInfo appMember, MemberRankSummary rankSummary) {
        if (Util.isTabSonic(PPCore.getInstance().getConfig().targetServer, appId)) {
            ViewGroup lb = (ViewGroup) activity.findViewById(R.id.pp_summary_lb_content_layout);
            for (int i = 0; i < lb.getChildCount(); i++) {
                lb.getChildAt(i).setVisibility(View.GONE);
            }
            activity.findViewById(R.id.pp_summary_lb_content_qmark).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.pp_summary_lb_content_title).setVisibility(View.INVISIBLE);
            defaultLeaderBoardTitle.setVisibility(View.GONE);
        } else {
            defaultLeaderBoardTitle.setVisibility(View.VISIBLE);

            int globalRank = appMember.getRankSummary().getGlobalRank();
            if (globalRank > 0) {
                int globalTotal = appMember.getRankSummary().getGlobalTotal();
                // For example, a global rank of 3 among 100 players gives the rank text 3, plus a
                // ratio and a title both derived from the pair 3 and 100.
                int ratio = Utility.convertRankToRatio(globalRank, globalTotal);
                String ratioText = Utility.getRatioTitle(globalRank, globalTotal, activity.getResources());
                Utility.applyFormatArg(globalRankNumTxt, globalRank);
                Utility.applyFormatArg(globalRankRatioTxt, ratioText, ratio);
                // The text is first set from a quantity resource chosen by the friend total, and
                // then the friend rank and total are filled into its format arguments.
                friendRankNumTxt.setText(activity.getApplicationContext().getResources().getQuantityText(R.dimen.pp_btn_short_text_size, Utility.getPPQuantity(rankSummary.getFriendTotal())));
                Utility.applyFormatArg(friendRankNumTxt, rankSummary.getFriendRank(), rankSummary.getFriendTotal());

            } else {
                ViewGroup lb = (ViewGroup) activity.findViewById(R.id.pp_summary_lb_content_layout);
                for (int i = 0; i < lb.getChildCount(); i++) {
                    lb.getChildAt(i).setVisibility(View.GONE);
                }
                activity.findViewById(R.id.pp_summary_lb_content_nodata).setVisibility(View.VISIBLE);
            }
        }

        // 업적이 없을 때의 리더보드 배경
        {
            // With no achievements, the leaderboard block takes the background drawables for a
            // block that stands alone, mirroring showSummaryAchv.
            if (app.getAchievementYn() == YN.N) {
                activity.findViewById(R.id.pp_summary_lb_container).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.pp_bg_summary_both));
                ((View) activity.findViewById(R.id.pp_summary_lb_content_layout).getParent()).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.pp_table_both_bg));
            }
        }
    }

    /**
     * Runs only while the activity's isLoadingData flag is false and sets it to true before
     * showing the splash, so calls made during a load are ignored. This method never clears the
     * flag.
     */
    void reloadData() {

        if (!activity.isLoadingData.get()) {
            activity.isLoadingData.set(true);
            activity.showLoadingSplash();

            PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {

                // A null list, an empty list or a list of more than one menu leaves
                // leaderboardMenu unchanged. For example, a single leaf menu is stored and a
                // single non-leaf menu clears it.
                private void checkLeaderboardMenuCount(List<LeaderboardMenu> menus) {
                    if (menus != null && menus.size() == 1) {
                        LeaderboardMenu menu = menus.get(0);
                        if (menu.isLeaf()) {
                            leaderboardMenu = menu;
                        } else {
                            leaderboardMenu = null;
                        }
                    }
                }


                // Uses the name of the first menu marked as default; if none is marked, the title
                // keeps its current text.
                private void setDefaultLeaderBoardTitle(List<LeaderboardMenu> menus) {
                    for (LeaderboardMenu menu : menus) {
                        if (menu.isDefault()) {
                            defaultLeaderBoardTitle.setText(menu.getMenuName());
                            break;
                        }
                    }
                }


                public void onError(Throwable t) {
                    activity.gotoError(t);
                }

                // Any exception while reading the reply or filling views is caught and passed to
                // onError, which sends the activity to its error screen.
                public void onSuccess(Map<String, CompositeRespItem> data) {
                    try {
                        // 게임정보
                        CompositeRespItem infoResp = data.get(reqKeyInfo);
                        // App must be stored before setWidget, since the adapter created there
                        // reads it, and before the later steps that read the game title and
                        // feature flags.
                        app = (App) infoResp.getResultObject();
                        setWidget();
                        gameName = app.getAppTitle();
                        frontGameTitleTxt.setText(gameName);

                        // 이미지
                        ImageGetter.getImage(new ImageCallbackAdapter() {
                            public void onLoad(Bitmap bitmap) {
                                gameIcon.setImageBitmap(bitmap);
                            }
                        }, app.getImageUrl(activity.getResources().getDimensionPixelSize(R.color.pp_btn_grad_red_end)), true);

                        CompositeRespItem myAppResp = data.get(reqKeyMem);
                        CompositeRespItem myAppFrndsResp = data.get(reqKeyFrnd);
                        CompositeRespItem appNoticesResp = data.get(reqKeyNotice);
                        CompositeRespItem appLeaderboardMenuResp = data.get(reqKeyLbMenus);
                        MemberAppInfo appMember = (MemberAppInfo) myAppResp.getResultObject();
                        // The casts rely on each reply part carrying the type requested for its
                        // key in makeRequest.
                        PagingList<Friend> appFrnds = (PagingList<Friend>) myAppFrndsResp.getResultObject();
                        setSummary(app, appMember);
                        setGameFriendsList(appFrnds, gameName);
                        if (useNotice()) {
                            PagingList<Notice> notices = (PagingList<Notice>) appNoticesResp.getResultObject();
                            setNoticeList(notices);
                        }

                        // The menu list is still read when the leaderboard is hidden, because it
                        // also decides whether leaderboardMenu is set.
                        List<LeaderboardMenu> leaderboardMenus = (List<LeaderboardMenu>) appLeaderboardMenuResp.getResultObject();
                        checkLeaderboardMenuCount(leaderboardMenus);

                        if (!Util.isTabSonic(PPCore.getInstance().getConfig().targetServer, appId)) {
                            setDefaultLeaderBoardTitle(leaderboardMenus);
                        }

                        // The recommend button is hidden for apps whose Android flag is N;
                        // otherwise the game name is filled into its label.
                        if (app.getAndroidYn() == YN.N) {
                            recommBtn.setVisibility(View.GONE);
                        } else {
                            Utility.applyFormatArgWithEllipsize(recommBtn, gameName);
                        }


                        // Called only after every part above has been applied without error.
                        initFinished();
                    } catch (Throwable t) {
                        onError(t);
                    }
                }
            }, makeRequest(), null);
        }
    }

    abstract void initFinished();

    /**
     * Builds the find-friend dialog around the shared snsLoginAdapter, so its result can be
     * handled in onActivityResult.
     */
    public Dialog getFindFriendDiag() {
        return UIHelper.findFriend(activity, snsLoginAdapter);
    }

    /**
     * Returns whatever SnsLoginHelper reports for this result, handled with the activity and the
     * shared adapter.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return SnsLoginHelper.handleActivityResult(requestCode, resultCode, data, activity, snsLoginAdapter);
    }

}
