/*
 * Shows an app leaderboard: a global ranking list, a friend ranking list for email-authenticated
 * members, a footer with the user's own rank, and share and location controls. init reads the app
 * and board from the intent, builds a LeaderboardParam and calls loadData, which sends one global
 * request for logged-out users or one composite request for logged-in users. setGlobalScore caches
 * the rank, total and period from each global response, fills the global list, builds the period
 * or family tabs once, and updates the footer. Tab taps and district choices change periodSrl,
 * boardSrl or countySrl, rebuild lbParam and reload. Results from the friend-info screen are
 * merged back into the row that was tapped.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.WrappedApiCallback;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.District;
import com.brareno.core.model.Leaderboard;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.ScoreBoardEvent;
import com.brareno.core.model.ScoreBoardEventPeriod;
import com.brareno.core.model.Scores;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.internal.SnsLoginAdapter;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.PPCommonBaseItem;
import com.brareno.ui.widget.PPTitle;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 리더보드 화면을 보여주는 Activity이다.
 */
public class PPLeaderBoard extends PPWhiteLabelSupportingActivity {

    /**
     * Sentinel county value meaning "follow the device area". generateLeaderboardParam turns it
     * into an address filter when PPCore knows an area name, and into county 9999 when it does
     * not. It is also compared against the district serial returned by the district picker.
     */
    static final int countyCdDefault = -100;
    /**
     * Dialog id for the share confirmation. It is shown from the user's own row and from the share
     * button, and onCreateDialog builds the dialog for it.
     */
    final int DIAG_SHARE_SNS = 56;
    /**
     * Handed to every PPUrlImage that RankingMember creates, so setWidget must assign both icons
     * before any ranking row is built.
     */
    BitmapDrawable loadingIcon;
    BitmapDrawable defaultIcon; // for unknown image
    /** Default string format */
    String defaultStr;
    PPTitle title;
    /** 지역 필터를 선택하는 버튼 */
    Button selectedLocation;
    /** 기간 데이터를 불러오는 동안 화면을 전환하는 ViewSwitcher */
    ViewSwitcher switcher;
    /** 이벤트 기간을 표시하는 TextView */
    TextView eventDateTxt;
    /**
     * Header of the global list, filled from a plural format with totalPlayers. setWidget
     * registers it as the global adapter's empty-gone view.
     */
    TextView globalPlayerCount;
    /**
     * 친구 랭커 수를 표시하는 TextView, 친구 목록이 비어 있으면 숨겨진다.
     */
    TextView frndTxt;
    /**
     * Both lists are hidden while a logged-out user loads a new period in loadPeriodData.
     */
    RoundedRectListView friendList;
    RoundedRectListView globalList;
    /**
     * Created in setWidget and cleared by loadData. setFriendRankingList and setGlobalList refill
     * them.
     */
    PPLBAdapter adapterFrnd;
    PPLBAdapter adapterGlobal;
    /** 섹션(기간 또는 패밀리 보드) 탭 버튼 */
    Button[] tabs;
    /**
     * Each key names one sub-request in makeReq and is used again to pull its result out of the
     * composite response map. A key in onSuccess that makeReq did not add makes all.get return
     * null.
     */
    final String reqKeyTotal = "total";
    final String reqKeyFrnd = "frnd";
    final String reqKeyApp = "app";
    /**
     * Read from the APP_ID extra in init. Together with the configured target server, it decides
     * whether tabs switch family boards or periods.
     */
    long appId;
    /**
     * Set only from the reqKeyApp part of loadData's composite response. It stays null for
     * logged-out users, and getSnsPostContent then returns an empty string.
     */
    App app;
    /**
     * Makes setEventHeader run only on the first global response. Tab buttons are added to the tab
     * container and never removed, so building them again on each reload would duplicate them.
     */
    boolean headerLoaded = false;
    /**
     * Friend request 한 Global Ranker list item - member id
     */
    HashSet<Long> hashFriendRequested = new HashSet<Long>();
    /**
     * Global Ranker list item에서 이미 친구인 사람의 list- member id
     */
    HashSet<Long> hashDoneFriend = new HashSet<Long>();
    ImageView periodLoadingImage;
    /**
     * Holds the filters used by the initial load, by period reloads and by the "more" paging of
     * both lists. It must be rebuilt with generateLeaderboardParam after periodSrl, boardSrl or
     * countySrl change, or later requests keep the old filters.
     */
    LeaderboardParam lbParam;
    int tabIndex = 0;
    /**
     * While it is -1, generateLeaderboardParam leaves the period out. After every global response,
     * setGlobalScore overwrites it with the server's period, so later requests name that period
     * explicitly.
     */
    long periodSrl = -1; // -1: 미지정
    /** Location filter가 설정된 값 */
    int countySrl = countyCdDefault; // 9999 is Local(hybrid), 0 is global. 0보다
                                     // 큰값은 국가 cd
    String areaName = null; // countySrl 이 countyCdDefault일 때, 내부적으로 기기 위치에 따라 정해지는 설정 값.
    /**
     * Starts from the BOARD extra or the BOARD_SRL extra. For tab-sonic apps a family tab tap
     * replaces it before reloading.
     */
    long boardSrl = -1;
    /**
     * Starts from the menu's flag and is then overwritten by the board's useGeoYn in each global
     * response.
     */
    boolean useGeo = false;
    String boardName = "";
    /**
     * Both flags are evaluated once, when the activity object is constructed. loadData's
     * logged-out branch and the SNS callbacks therefore use the state at creation, whereas
     * isAnonyUser() and isEmailAuthMember() check the current login on each call.
     */
    boolean isAnonymous = isAnonyUser();
    boolean isLoggedIn = PPCore.getInstance().isLoggedIn();
    /**
     * Stays -1 unless a member is logged in when init runs. RankingMember.isMe compares ranker ids
     * against it, so no row counts as the user's own when logged out.
     */
    long loggedInMemberId = -1;
    /**
     * myRank and totalPlayers come from the latest global response. Until the first one arrives
     * myRank is -1, and the share text falls back to an empty string.
     */
    long myRank = -1;
    long totalPlayers = -1;

    /**
     * 현재 화면이 whitelabel의 최상위 화면인지 여부.
     */
    boolean isTopOfWhitelabeling = false;
    /**
     * First page of each list. Its nextPageParam seeds the adapter's paging, and later pages are
     * added directly to the adapter instead of this list.
     */
    private PagingList<Ranker> rankers_global;
    private PagingList<Ranker> rankers_friend;

    /**
     * Source data for one tab button. getTag becomes the button's tag and is later passed to
     * BtnSelectProcessor. isDefault decides whether the button starts out selected.
     */
    interface SectionItem {
        public long getTag();

        public String getTitle();

        public boolean isDefault();
    }

    /**
     * Tab for one period of the board's first event. The tag is the period serial, and the label
     * comes from a string resource named after the period.
     */
    class PeriodSectionItem implements SectionItem {

        ScoreBoardEventPeriod period;

        public PeriodSectionItem(ScoreBoardEventPeriod period) {
            super();
            this.period = period;
        }

        @Override
        public long getTag() {
            return period.getPeriodSrl();
        }

        @Override
        public String getTitle() {
            return getPeriodText(period.getPeriodName());
        }

        @Override
        public boolean isDefault() {
            return period.isDefault();
        }
    }

    /**
     * Tab for one family board. It counts as default when its serial equals the boardSrl that was
     * current when the tabs were built.
     */
    class FamilySectionItem implements SectionItem {

        Leaderboard.FamilyBoard board;
        long curBoardSrl;

        public FamilySectionItem(Leaderboard.FamilyBoard board, long curBoardSrl) {
            super();
            this.board = board;
            this.curBoardSrl = curBoardSrl;
        }

        @Override
        public long getTag() {
            return board.getBoardSrl();
        }

        @Override
        public String getTitle() {
            return board.getBoardName();
        }

        @Override
        public boolean isDefault() {
            return board.getBoardSrl() == curBoardSrl;
        }
    }

    /**
     * getAndSet(true) in setGeoInfo lets only the first call set up the location button, even
     * though setGlobalScore calls it on every response where useGeo is true.
     */
    private AtomicBoolean isGeoInfoSet = new AtomicBoolean(false);

    /**
     * OnItemClick
     */
    public class OnItemClickListenerEx implements AdapterView.OnItemClickListener {

        /**
         * Chooses which adapter supplies the tapped item and which request code the friend-info
         * screen is started with. setWidget sets it right after construction.
         */
        public boolean isGlobal = false;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The item comes from the adapter that matches the list. The same position is later
            // read back through parent.getItemAtPosition, and both point to the same row.
            final PPLB item = isGlobal ? adapterGlobal.getItem(position)
                    : adapterFrnd.getItem(position);

            // Anonymous members get the merge screen instead. Request code
            // REQ_CODE_ANONY_MERGE_CHG_PROFILE (own row) later exits to the dashboard, and
            // REQ_CODE_ANONY_MERGE_REQUEST_FRND (other rows) later reloads.
            if (isAnonyUser()) { // 익명회원이면 anonymous 경고 띄우기
                if (item != null && item.isMe()) {
                    UIHelper.openAnonymousMerge(PPLeaderBoard.this,
                            UIHelper.REQ_CODE_ANONY_MERGE_CHG_PROFILE,
                            null,
                            PPCore.getInstance().getLoginMember().getNickname());
                } else {
                    UIHelper.openAnonymousMerge(PPLeaderBoard.this, UIHelper.REQ_CODE_ANONY_MERGE_REQUEST_FRND,
                            null,
                            PPCore.getInstance().getLoginMember().getNickname());
                }
            } else { // 일반 회원이면
                if (item != null && item.isMe()) { // 본인 정보면 공유 dialog 띄우기
                    showDialog(DIAG_SHARE_SNS);
                } else {
                    Object obj = parent.getItemAtPosition(position);
                    // Only RankingMember rows open the friend-info screen. The extras copy the
                    // row's current friend state, and LIST_POSITION is sent back in the result so
                    // that onActivityResult can update the same row.
                    if (obj instanceof RankingMember) {
                        RankingMember member = (RankingMember) obj;
                        Intent intentFriendinfo = new Intent(
                                getApplicationContext(), PPFriendInfo.class);

                        intentFriendinfo.putExtra("MEMBER_NAME", member
                                .getRanker().getNickname());
                        intentFriendinfo.putExtra("MEMBER_ID", member
                                .getRanker().getMemberId());
                        intentFriendinfo.putExtra("LIST_POSITION", position);
                        intentFriendinfo.putExtra("IS_FRIEND",
                                member.isFriend());
                        intentFriendinfo.putExtra("IS_FRIEND_REQUESTED",
                                member.isFriendRequested());
                        // The request code tells which list the position is in.
                        startActivityForResult(intentFriendinfo, isGlobal ? 1124002 : 1124003);
                    }
                }
            }
        }
    }

    /**
     * Each button gets layout weight 1 and MATCH_PARENT width, so all tabs share the row equally.
     * The button tag is item.getTag() boxed to a Long, which the tab click listener casts back
     * with (Long); changing the tag type would break that cast.
     */
    private Button createSectionBtn(View.OnClickListener clickListner,
            SectionItem item, int defaultResId) {
        Button btn = new Button(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.weight = 1;
        btn.setLayoutParams(param);
        btn.setText(item.getTitle());
        btn.setTextAppearance(getApplicationContext(),
                2131296340);
        btn.setEllipsize(TextUtils.TruncateAt.END);
        btn.setSingleLine(true);
        btn.setTag(item.getTag());
        btn.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getApplicationContext().getResources().getDimensionPixelSize(
                        R.color.pp_btn_grad_black_press_end));
        // The background comes from the caller, which uses it to give the first, middle and last
        // tabs their segment shapes.
        btn.setBackgroundResource(defaultResId);
        if (item.isDefault()) {
            btn.setSelected(true);
        }
        btn.setOnClickListener(clickListner);
        return btn;
    }

    interface BtnSelectProcessor {
        void process(long tag);
    }

    /**
     * The processor is chosen from the same tab-sonic test that generateSectionItems uses, so the
     * tag it receives is always the kind of serial it expects: a board serial or a period serial.
     * Tapping the tab that is already active changes nothing and sends no request.
     */
    private BtnSelectProcessor generateBtnProcessor() {
        return Util.isTabSonic(PPCore.getInstance().getConfig().targetServer,
                appId) ? new BtnSelectProcessor() {

            @Override
            public void process(long tag) {
                if (boardSrl != tag) {
                    boardSrl = tag;
                    loadPeriodData();
                }
            }

        } : new BtnSelectProcessor() {

            @Override
            public void process(long tag) {
                if (periodSrl != tag) {
                    periodSrl = tag;
                    loadPeriodData();
                }
            }
        };
    }

    /**
     * Worked cases: with countySrl at the sentinel and a device area name "A", the param carries
     * address "A". With the sentinel and no area name, it carries county 9999. With countySrl 0 or
     * any other value, that value is sent as the county. Board serial and app id are always set,
     * and the period only when it is 0 or more.
     */
    private LeaderboardParam generateLeaderboardParam() {
        LeaderboardParam param = new LeaderboardParam();
        switch (countySrl) {
        case PPLeaderBoard.countyCdDefault:
            // This local shadows the areaName field and is read fresh from PPCore; the field is
            // not updated here.
            String areaName = PPCore.getInstance().getAreaName();
            if (areaName != null) {
                param.setAddr(areaName);
            } else {
                param.setCounty(9999);
            }
            break;
        default:
            param.setCounty(countySrl);
            break;
        }
        if (periodSrl >= 0)
            param.setPeriodSrl(periodSrl);

        param.setBoardSrl(boardSrl);
        param.setAppId(appId);

        return param;
    }

    /**
     * For tab-sonic apps the items are the board's family boards, and a null family list gives an
     * empty result. Otherwise they are the periods of the first event in the board's event list,
     * in server order.
     */
    private ArrayList<SectionItem> generateSectionItems(Scores scores) {
        ArrayList<SectionItem> list = new ArrayList<SectionItem>();
        if (Util.isTabSonic(PPCore.getInstance().getConfig().targetServer,
                appId)) {
            List<Leaderboard.FamilyBoard> boards = scores.getBoard().getFamilies();
            if (boards != null) {
                for (Leaderboard.FamilyBoard board : boards) {
                    list.add(new FamilySectionItem(board, boardSrl));
                }
            }
        } else {
            // period
            List<ScoreBoardEvent> events = scores.getBoard().getEvents();
            ScoreBoardEvent scoreBoardEvent = events.get(0);

            List<ScoreBoardEventPeriod> periodList = scoreBoardEvent
                    .getPeriod();
            for (ScoreBoardEventPeriod period : periodList) {
                list.add(new PeriodSectionItem(period));
            }
        }
        return list;
    }

    @Override
    int getContentId() {
        return R.layout.pp_leader_board;
    }

    @Override
    public int getFooterId() {
        return R.layout.pp_leader_board_footer;
    }

    /**
     * Builds a resource name from the period name and resolves it in the app package. For example,
     * period name "weekly" looks up the string resource pp_lb_period_weekly, so every period name
     * the server sends needs a matching string.
     */
    private String getPeriodText(String periodName) {
        String lbText = "pp_lb_period_" + periodName;
        return getString(getResources().getIdentifier(lbText, "string",
                getApplicationContext().getPackageName()));
    }

    @Override
    PPDelegate.UIType getWhiteLabelType() {
        return PPDelegate.UIType.LEADERBOARD;
    }

    @Override
    void init() {
        // setWidget must come first, because it creates the adapters and views that loadData and
        // the response callbacks use.
        setWidget();

        appId = getIntent().getExtras().getLong("APP_ID");

        LeaderboardMenu board = (LeaderboardMenu) getIntent().getExtras().get(
                "BOARD");
        // A LeaderboardMenu extra supplies the board serial, geo flag and title. Without it, only
        // the BOARD_SRL extra is read, and useGeo stays false until a response says otherwise.
        if (board != null) {
            boardSrl = board.getBoardSrl();
            useGeo = board.isUseGeo();
            boardName = board.getMenuName();
            setTitle(boardName);
        } else {
            boardSrl = getIntent().getExtras().getLong("BOARD_SRL");
            setTitle(getString(2130968697));
        }

        if (PPCore.getInstance().isLoggedIn()) {
            loggedInMemberId = PPCore.getInstance().getMemerId();
        }

        // lbParam is built before the first load. At this point countySrl is still the sentinel,
        // so the first request filters by the device area or by county 9999.
        lbParam = generateLeaderboardParam();
        loadData();

    }

    /**
     * Anonymous and email-authenticated members are told apart by the login member's anonymousYn.
     * A logged-out user is neither, and both methods return false.
     */
    private boolean isAnonyUser() {
        return PPCore.getInstance().isLoggedIn()
                && PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y;
    }

    private boolean isEmailAuthMember() {
        return PPCore.getInstance().isLoggedIn()
                && PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.N;
    }

    @Override
    boolean isTopOfWhiteLabeling() {
        return isTopOfWhitelabeling;
    }

    /**
     * Full reload. It shows the splash, empties both lists, then either asks for one global page
     * (logged out) or sends a composite request with global ranking, app info and, for
     * email-authenticated members only, friend ranking. The splash is stopped only on success;
     * errors go to gotoError.
     */
    private void loadData() {
        showLoadingSplash();
        adapterGlobal.clear();
        adapterFrnd.clear();
        // Captured before the request is built, so onSuccess reads the friend result exactly when
        // makeReq added the friend sub-request.
        final boolean isEmailAuthMember = isEmailAuthMember();

        if (!isLoggedIn) {
            // Logged-out users never get a friend result, so the emptied friend adapter is
            // refreshed here to clear the list on screen.
            adapterFrnd.notifyDataSetChanged();
            PPCore.getInstance().listLeaderboardRankInGlobal(
                    new NonLoggedInUserCallback(), lbParam,
                    new PagingParam(0));
            return;
        }

        PPCore.getInstance().executeCompositeReq(
                new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
                    @Override
                    public void onError(Throwable e) {
                        gotoError(e);
                    }

                    @Override
                    public void onSuccess(Map<String, CompositeRespItem> all) {
                        // Always present here, because loadData calls makeReq with isSetApp true.
                        app = (App) all.get(reqKeyApp).getResultObject();

                        if (isEmailAuthMember) {
                            Scores friendScores = (Scores) all.get(reqKeyFrnd)
                                    .getResultObject();
                            setFriendRankingList(friendScores);
                        } else {
                            adapterFrnd.clear();
                            adapterFrnd.notifyDataSetChanged();
                        }

                        Scores globalScores = (Scores) all.get(reqKeyTotal)
                                .getResultObject();

                        setGlobalScore(globalScores);
                        stopLoadingSplash();

                    }
                }, makeReq(isEmailAuthMember, true), null);

    }

    /**
     * Reload after a tab change. It rebuilds lbParam from the new period or board, but asks for no
     * app info. onPrepare switches to the loading view and both success and error paths switch
     * back with stopPeriodLoading. The list setters clear and refill the adapters themselves.
     */
    private void loadPeriodData() {
        lbParam = generateLeaderboardParam();
        if (!isLoggedIn) {
            PPCore.getInstance().listLeaderboardRankInGlobal(
                    new NonLoggedInUserCallback() {
                        @Override
                        public void onError(Throwable e) {
                            stopPeriodLoading();
                            super.onError(e);
                        }

                        @Override
                        public void onPrepare() {
                            showPeriodLoading();
                            // Both lists are hidden while a logged-out user waits for the new
                            // period's data.
                            friendList.setVisibility(View.GONE);
                            globalList.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(Scores t) {
                            super.onSuccess(t);
                            stopPeriodLoading();
                        }

                    }, lbParam, new PagingParam(0));
            return;
        }

        final CompositeUrlRequest req = makeReq(isEmailAuthMember(), false);
        PPCore.getInstance().executeCompositeReq(
                new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
                    @Override
                    public void onError(Throwable e) {
                        stopPeriodLoading();
                        gotoError(e);
                    }

                    @Override
                    public void onPrepare() {
                        showPeriodLoading();
                    }

                    @Override
                    public void onSuccess(Map<String, CompositeRespItem> all) {

                        // Friend rows are replaced only for email-authenticated members; otherwise
                        // the friend adapter is left as it was.
                        if (isEmailAuthMember()) {
                            Scores friendScores = (Scores) all.get(reqKeyFrnd)
                                    .getResultObject();
                            setFriendRankingList(friendScores);
                        }

                        Scores globalScores = (Scores) all.get(reqKeyTotal)
                                .getResultObject();

                        setGlobalScore(globalScores);

                        // Posting defers the scroll until after the current layout pass, in which
                        // the lists have taken their new heights. Smooth scrolling is turned off
                        // so the view jumps straight to the top.
                        final ScrollView mScrollView = (ScrollView) findViewById(R.id.sv_lb_scroll);
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.setSmoothScrollingEnabled(false);
                                mScrollView.scrollTo(0, 0);
                            }
                        });
                        stopPeriodLoading();
                        frndTxt.requestFocus();
                    }
                }, req, null);
    }

    /**
     * Every sub-request shares one parameter map: lbParam's entries plus first-page paging. For
     * example, makeReq(true, true) sends three items under the total, frnd and app keys, while
     * makeReq(false, false) sends only the global one. The app item carries its own map with
     * app_id and device_cd ANDROID.
     */
    private CompositeUrlRequest makeReq(boolean isFriendReq, boolean isSetApp) {
        CompositeUrlRequest compositeUrlRequest = new CompositeUrlRequest(
                HttpMethod.GET);
        PagingParam pParam = new PagingParam(0L);
        Map<String, Object> param = lbParam.toMap();
        param.putAll(pParam.toMap());
        CompositeReqItem reqItem = new CompositeReqItem(reqKeyTotal,
                RequestFactory.APP_LB_GLOBAL_LOGIN, param);

        compositeUrlRequest.addReqItem(reqItem);

        if (isFriendReq) {
            compositeUrlRequest.addReqItem(new CompositeReqItem(reqKeyFrnd,
                    RequestFactory.APP_LB_FRIEND, param));
        }
        if (isSetApp) {
            compositeUrlRequest.addReqItem(new CompositeReqItem(reqKeyApp,
                    RequestFactory.APP_INFO, Util.newMap("app_id", appId,
                            "device_cd", "ANDROID")));
        }
        return compositeUrlRequest;
    }

    /**
     * SNS 로그인 및 점수 공유 글 작성을 위한 callback
     */
    private SnsLoginAdapter snsLoginCb = new SnsLoginAdapter() {
        @Override
        public String getSnsPostContent() {
            // Needs both app info and a positive rank, so a logged-out or unranked user gets an
            // empty post body. The ratio from Utility.getAbsRatio picks one of two string
            // resources: values above 50 use the first, and 50 or less the second. Both are filled
            // with app title, rank, ratio title, ratio and short shop URL.
            if (app != null && myRank > 0) {

                int textId;
                int rate = Utility.getAbsRatio(myRank, totalPlayers);
                if (rate > 50) {
                    textId = 2130968864;
                } else {
                    textId = 2130968863;
                }

                return getString(textId, app.getAppTitle(), myRank,
                        Utility.getRatioTitle(myRank, totalPlayers,
                                getResources()),
                        Utility.convertRankToRatio(myRank, totalPlayers),
                        app.getShortShopUrl());
            } else {
                return "";
            }
        }

        @Override
        public void onMoveToFindScreen() {
            // Anonymous members, as known when the activity was created, leave the leaderboard
            // when the SNS flow moves to the find or post screen.
            if (isAnonymous) {
                exit(PPLeaderBoard.this, false);
            }
        }

        @Override
        public void onMoveToPostScreen() {
            if (isAnonymous) {
                exit(PPLeaderBoard.this, false);
            }
        }
    };

    /**
     * Offers a pair of SNS services, chosen by whether PPCore uses Chinese SNS. The index the
     * sheet reports selects directly from svcArray, so the sheet's option order must match the
     * array. An unconnected service first opens SNS login with REQ_CODE_SNS_LOGIN_FOR_POST, and
     * that result goes to SnsLoginHelper in onActivityResult. A connected one opens the post
     * screen.
     */
    private Dialog getPostSnsActionSheet(final SnsLoginAdapter snsLoginCb) {
        final SnsService[] svcArray;
        int titleResId;
        if (PPCore.getInstance().isUsingChineseSNS()) {
            svcArray = new SnsService[] { SnsService.WEIBO, SnsService.KAIXIN };
            titleResId = R.string.pp_alipay_install_body;
        } else {
            svcArray = new SnsService[] { SnsService.FB, SnsService.TWT };
            titleResId = R.string.pp_alipay_progressdiag;
        }
        return UIHelper.makeActionSheet(this, 2130968738,
                titleResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SnsService service = svcArray[which];
                        if (service != null
                                && !PPCore.getInstance()
                                        .isSnsConnected(service)) {
                            SnsLoginHelper.openSnsLogin(PPLeaderBoard.this,
                                    service, UIHelper.REQ_CODE_SNS_LOGIN_FOR_POST);
                        } else {
                            UIHelper.openSnsPost(PPLeaderBoard.this, service,
                                    snsLoginCb);
                        }
                    }
                });
    }

    /**
     * Passes the current county so the picker can show it, along with the white-label flag. The
     * chosen District comes back through onActivityResult under REQ_CODE_GET_DISTRICT_CODE.
     */
    private void openSelectDistrictActivity() {
        Intent intent = new Intent(this, PPSelectDistrict.class);
        intent.putExtra("county_srl", countySrl);
        intent.putExtra("WHITELABEL", isWhiteLabel);
        startActivityForResult(intent, UIHelper.REQ_CODE_GET_DISTRICT_CODE);
    }

    /**
     * When the board has an active event, only its date range is shown and no tabs are built.
     * Otherwise the title is reset and tabs are made from generateSectionItems. Non-tab-sonic
     * boards hide the tab row when they have fewer than two periods; for example, one period means
     * no tabs. Tab-sonic boards hide it only when there are no family boards, so a single family
     * board still gets one button.
     */
    private void setEventHeader(Scores scores) {
        ScoreBoardEvent event = scores.getBoard().getActiveEvent();
        final LinearLayout tabLayout = (LinearLayout) findViewById(R.id.layout_tab_container);

        if (event != null) {
            Utility.applyFormatArg(eventDateTxt, event.getStartDate(),
                    event.getEndDate());
            eventDateTxt.setVisibility(View.VISIBLE);
        } else {
            setTitle(boardName);
            final ArrayList<SectionItem> sectionItems = generateSectionItems(scores);
            final BtnSelectProcessor btnProcessor = generateBtnProcessor();

            if (!Util.isTabSonic(PPCore.getInstance().getConfig().targetServer,
                    appId) && sectionItems.size() < 2) {
                tabLayout.setVisibility(View.GONE);
            } else if (Util.isTabSonic(PPCore.getInstance().getConfig().targetServer,
                    appId) && sectionItems.size() == 0) {
                tabLayout.setVisibility(View.GONE);
            } else {

                int itemLen = sectionItems.size();
                tabs = new Button[itemLen];

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Exactly one button, the one tapped, ends up selected before the
                        // processor decides whether a reload is needed.
                        for (Button t : tabs) {
                            t.setSelected(t == v);
                        }
                        btnProcessor.process((Long) v.getTag());
                    }
                };

                for (int i = 0; i < itemLen; i++) {
                    SectionItem item = sectionItems.get(i);
                    int resId = R.drawable.pp_segment2;
                    // The first index is checked first, so a lone tab gets the first-segment
                    // background. With three tabs the backgrounds run segment1, segment2,
                    // segment3.
                    if (i == 0) {
                        resId = R.drawable.pp_segment1;
                    } else if (i == itemLen - 1) {
                        resId = R.drawable.pp_segment3;
                    }
                    Button btn = createSectionBtn(clickListener, item, resId);
                    tabs[i] = btn;
                    tabLayout.addView(btn);
                }
                tabLayout.invalidate();
            }
        }

    }

    /**
     * The user block shows only when the response has a positive own ranking. The rank line is
     * formatted from scores, while the ratio title and value use the myRank and totalPlayers
     * arguments. setGlobalScore passes cached values, and global paging passes the numbers from
     * each new page.
     */
    private void setFooter(Scores scores, final long myRank,
            final long totalPlayers) {

        if (scores.getMyRanking() > 0) {
            Utility.applyFormatArg((TextView) findViewById(R.id.tv_lb_footer_ranking_value),
                    scores.getMyRanking(), scores.getMyScore(),
                    scores.getUnit());
            ((TextView) findViewById(R.id.tv_lb_footer_user_ratio_name)).setText(Utility
                    .getRatioTitle(myRank, totalPlayers, getResources()));
            Utility.applyFormatArg((TextView) findViewById(R.id.tv_lb_footer_user_ratio_value),
                    Utility.convertRankToRatio(myRank, totalPlayers));

            findViewById(R.id.layout_lb_footer_user_info).setVisibility(View.VISIBLE);

            if (PPCore.getInstance().isLoggedIn()) {
                // The profile image loads asynchronously. The image view's height and width are
                // read inside the callback and passed to ImageGetter.resize in that order.
                ImageGetter.getImage(new ImageCallbackAdapter() {
                    @Override
                    public void onLoad(Bitmap bitmap) {
                        ImageView imgView = (ImageView) findViewById(R.id.iv_lb_footer_user_img);
                        imgView.setBackgroundDrawable(new BitmapDrawable(
                                ImageGetter.resize(
                                        bitmap,
                                        null,
                                        new int[] { imgView.getHeight(),
                                                imgView.getWidth() })));
                    }

                }, PPCore.getInstance().getLoginMember().getProfileImgUrl(),
                        true);
            }
        } else {
            findViewById(R.id.layout_lb_footer_user_info).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the friend list with the first page and sets up paging for the rest. The plural
     * format chosen from the friend total goes into frndTxt's tag before applyFormatArg receives
     * that total at the end of this method.
     */
    private void setFriendRankingList(Scores scores) {
        Resources resources = getApplicationContext().getResources();
        String format = resources
                .getQuantityString(
                        R.dimen.pp_btn_radius_small,
                        Utility.getPPQuantity(scores.getRankers().getTotal()));

        frndTxt.setTag(format);

        rankers_friend = scores.getRankers();

        final String unit = scores.getUnit();

        adapterFrnd.clear();
        for (Ranker ranker : rankers_friend.getList()) {
            PPLB item = new RankingMember(ranker, scores.getUnit());
            adapterFrnd.add(item);
        }

        // The first page's nextPageParam is where paging continues. Each onMore call asks for
        // friend ranking with the current lbParam. WrappedApiCallback receives Scores, and
        // onSuccess hands only its rankers to the adapter's MoreApiCallback.
        adapterFrnd.setPagingParam(rankers_friend.nextPageParam());
        adapterFrnd.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMore(PagingParam param) {
                PPCore.getInstance().listFriendRanking(
                        new WrappedApiCallback<PagingList<Ranker>, Scores>(
                                adapterFrnd.new MoreApiCallback<Ranker>() {
                                    @Override
                                    public void addItem(List<Ranker> list) {
                                        for (Ranker ranker : list) {
                                            // Later pages are filtered with checkLimit, but the
                                            // first page is added unfiltered.
                                            if (checkLimit(ranker)) {
                                                adapterFrnd
                                                        .add(new RankingMember(
                                                                ranker, unit));
                                            }
                                        }
                                    }
                                }) {
                            @Override
                            public void onSuccess(Scores scores) {
                                getOriginal().onSuccess(scores.getRankers());
                            }
                        }, lbParam, param);
            }
        });

        adapterFrnd.notifyDataSetChanged();
        Utility.applyFormatArg(frndTxt, scores.getRankers().getTotal());
    }

    /**
     * Runs its body at most once per activity. It shows the location button and sets countySrl to
     * the sentinel when PPCore has an area name, or to 9999 otherwise. lbParam is not rebuilt
     * here, so the new county only applies from the next generateLeaderboardParam call.
     */
    private void setGeoInfo() {
        if (isGeoInfoSet.getAndSet(true) == false) {
            selectedLocation.setVisibility(View.VISIBLE);
            areaName = PPCore.getInstance().getAreaName();

            if (areaName != null) {
                countySrl = PPLeaderBoard.countyCdDefault;
            } else {
                countySrl = 9999;
            }
            selectedLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSelectDistrictActivity();
                }
            });
        }
    }

    /**
     * Rebuilds the global list from the first page. Rows whose member id is in hashFriendRequested
     * are marked as requested again, so a friend request made earlier stays visible after reloads.
     * hashDoneFriend is emptied on each rebuild, so those rows fall back to the server's friendYn.
     * The geo preview block is shown only when the total is below 1; for example, a total of 0
     * shows it.
     */
    private void setGlobalList(Scores scores, long myRank, long totalPlayers) {
        Resources resources = getApplicationContext().getResources();
        String format = resources.getQuantityString(R.dimen.pp_btn_radius,
                Utility.getPPQuantity(totalPlayers));
        globalPlayerCount.setText(String.format(format, totalPlayers));

        rankers_global = scores.getRankers();

        final String unit = scores.getUnit();

        adapterGlobal.clear();

        hashDoneFriend.clear();
        for (Ranker ranker : rankers_global.getList()) {
            RankingMember item = new RankingMember(ranker, scores.getUnit());
            // The size check only skips the lookup when no requests have been recorded.
            if (hashFriendRequested.size() > 0) {
                if (hashFriendRequested.contains(item.getRanker().getMemberId())) {
                    item.setFriendRequested(true);
                }
            }
            adapterGlobal.add(item);
        }

        adapterGlobal.setPagingParam(rankers_global.nextPageParam());
        adapterGlobal.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMore(PagingParam param) {
                PPCore.getInstance().listLeaderboardRankInGlobal(
                        new WrappedApiCallback<PagingList<Ranker>, Scores>(
                                adapterGlobal.new MoreApiCallback<Ranker>() {
                                    @Override
                                    public void addItem(List<Ranker> list) {
                                        for (Ranker ranker : list) {
                                            if (checkLimit(ranker)) {
                                                adapterGlobal
                                                        .add(new RankingMember(
                                                                ranker, unit));
                                            }
                                        }
                                    }
                                }) {
                            @Override
                            public void onSuccess(Scores scores) {
                                getOriginal().onSuccess(scores.getRankers());
                                setFooter(scores, scores.getMyRanking(), scores
                                        .getRankers().getTotal());
                            }
                        }, lbParam, param);
            }
        });

        adapterGlobal.notifyDataSetChanged();

        if (scores.getRankers().getTotal() < 1) {
            findViewById(R.id.layout_lb_geo_preview).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_lb_geo_preview).setVisibility(View.GONE);
        }
    }

    /**
     * Strictly below the limit: a ranker whose rank equals UIHelper.LEADERBOARD_LIMIT is left out
     * of paged results.
     */
    boolean checkLimit(Ranker ranker) {
        return ranker.getRanking() < UIHelper.LEADERBOARD_LIMIT;
    }

    /**
     * The rank, total and period are cached before the list is built, and the footer is updated
     * last from those cached values. The period from the server becomes the one that later params
     * request.
     */
    private void setGlobalScore(Scores scores) {
        myRank = scores.getMyRanking();
        totalPlayers = scores.getRankers().getTotal();
        periodSrl = scores.getPeriodSrl();

        setGlobalList(scores, myRank, totalPlayers);

        useGeo = YN.getBoolean(scores.getBoard().getUseGeoYn());
        boardName = scores.getBoard().getName();
        if (useGeo) {
            setGeoInfo();
        }
        setTitle(boardName);

        // Tabs are built only after the board and its events are known, that is, from the first
        // global response.
        if (!headerLoaded) {
            setEventHeader(scores);
            headerLoaded = true;
        }

        if (useGeo) {
            // The button text is refreshed from the server's county name only in local or
            // device-area mode; explicit picker choices set their text in onActivityResult.
            if (countySrl == 9999 || countySrl == countyCdDefault) {
                setLocationBtnText(scores.getCountyName(), null);
            }
        }

        setFooter(scores, myRank, totalPlayers);
    }

    /**
     * Chooses the label by countySrl. The sentinel uses a string built from the area-name text, 0
     * uses a fixed string, and 9999 keeps the name passed in. Any other county joins both parts,
     * so "A" and "B" give "A B". The result is then wrapped in another format string, except in
     * sentinel mode while PPCore still has no area name, where the text is used as it is.
     */
    private void setLocationBtnText(String districtName, String itemSecond) {
        switch (countySrl) {
        case PPLeaderBoard.countyCdDefault:
            districtName = getString(2130968760,
                    Utility.getAreaNameTxt(getResources()));
            break;
        case 0:
            districtName = getString(2130968761);
            break;
        case 9999:

            break;
        default:
            districtName = districtName + " " + itemSecond;
            break;
        }

        if (countySrl == PPLeaderBoard.countyCdDefault
                && PPCore.getInstance().getAreaName() == null) {
            // 아직 location 설정 된 게 없으면,
            selectedLocation.setText(districtName);
        } else {
            selectedLocation.setText(getString(
                    2130968763, districtName));
        }
    }

    /**
     * Anonymous members get a visible find-friends button, and a relabelled share button. Both
     * open the merge screen with different request codes, which onActivityResult later handles.
     * Email-authenticated members get the share confirmation, and logged-out users get no
     * listener.
     */
    private void setShareButton() {
        Button shareBtn = ((Button) findViewById(R.id.btn_share_myscore));

        if (isAnonyUser()) {
            Button findFriendBtn = ((Button) findViewById(R.id.btn_find_my_friends));
            findFriendBtn.setVisibility(View.VISIBLE);
            findFriendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIHelper.openAnonymousMerge(
                            PPLeaderBoard.this,
                            UIHelper.REQ_CODE_ANONY_MERGE_FIND_FRND,
                            null,
                            PPCore.getInstance().getLoginMember().getNickname());
                }
            });

            shareBtn.setText(getString(2130968820));
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIHelper.openAnonymousMerge(
                            PPLeaderBoard.this,
                            UIHelper.REQ_CODE_ANONY_MERGE_CHG_PROFILE,
                            null,
                            PPCore.getInstance().getLoginMember().getNickname());
                }
            });
        } else if (isEmailAuthMember()) {
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DIAG_SHARE_SNS);
                }
            });
        }
    }

    /**
     * Looks up the views, loads the row icons and inserts the period tab layout at index 0 of its
     * container, so it sits above the lists. It then builds one adapter per list, each with a list
     * whose height follows its content and a header text hidden while that list is empty.
     */
    private void setWidget() {
        title = (PPTitle) findViewById(R.style.pp_diag_disable_edit_item);
        // A score and its unit, with grouping separators: score 12345 and unit "pts" format as
        // "12,345pts", with the separator depending on the default locale.
        defaultStr = "%,d%s";
        loadingIcon = Utility.getBitmapDrawable(
                R.drawable.pp_loading_icon_small, getResources());
        defaultIcon = Utility.getBitmapDrawable(
                R.drawable.pp_user_icon_small, getResources());

        // 기간 탭 영역을 목록 컨테이너 맨 앞에 붙인다
        View periodTab = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.pp_leader_board_period_tab, null);
        ((ViewGroup) findViewById(2131362131)).addView(periodTab, 0);

        eventDateTxt = (TextView) findViewById(2131362024);
        selectedLocation = (Button) findViewById(2131362008);
        globalPlayerCount = (TextView) findViewById(2131362014);
        frndTxt = (TextView) findViewById(2131362011);
        switcher = (ViewSwitcher) findViewById(R.id.layout_main_container);

        LinearLayout container = (LinearLayout) findViewById(2131362132);
        container.setPadding(container.getPaddingLeft(),
                container.getPaddingTop(), container.getPaddingRight(), 0);

        setShareButton();

        // Two listener instances differ only in isGlobal, which ties each list to its own adapter
        // and request code.
        OnItemClickListenerEx friendClickListener = new OnItemClickListenerEx();
        OnItemClickListenerEx globalClickListener = new OnItemClickListenerEx();
        friendClickListener.isGlobal = false;
        globalClickListener.isGlobal = true;

        friendList = (RoundedRectListView) findViewById(2131362012);
        adapterFrnd = new PPLBAdapter(getApplicationContext());
        friendList.setAdapter(adapterFrnd);
        adapterFrnd.setListViewHeightAutoChange(friendList);
        adapterFrnd.addEmptyGoneView(frndTxt);
        friendList.setOnItemClickListener(friendClickListener);

        globalList = (RoundedRectListView) findViewById(2131362015);
        adapterGlobal = new PPLBAdapter(getApplicationContext());
        globalList.setAdapter(adapterGlobal);
        adapterGlobal.setListViewHeightAutoChange(globalList);
        adapterGlobal.addEmptyGoneView(globalPlayerCount);
        globalList.setOnItemClickListener(globalClickListener);

        View contentView = findViewById(2131362132);
        contentView.setPadding(0, contentView.getPaddingTop(), 0,
                contentView.getPaddingBottom());
    }

    /**
     * SNS login results are handled by SnsLoginHelper first. The request-code switch acts only on
     * RESULT_OK, and the friend-info block after it runs for any result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (SnsLoginHelper
                .handleActivityResult(requestCode, resultCode, data, this,
                        snsLoginCb)) {
            // handled inside of this method
        } else {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                case UIHelper.REQ_CODE_GET_DISTRICT_CODE:
                    District district = (District) data.getExtras()
                            .getParcelable("county");
                    // The county from the result is only a starting value. The district serial
                    // then decides the final value: the sentinel, 0 or 9999 override it, and any
                    // other serial keeps the county.
                    countySrl = district.getCountySrl();
                    switch (district.getDistrictSrl()) {
                    case PPLeaderBoard.countyCdDefault: // autoText
                        countySrl = PPLeaderBoard.countyCdDefault;
                        setLocationBtnText(null, null);
                        break;
                    case 0: // world
                        countySrl = 0;
                        setLocationBtnText(district.getDistrictName(), null);
                        break;
                    case 9999: // local
                        countySrl = 9999;
                        setLocationBtnText(district.getDistrictName(), null);
                        break;
                    default:
                        countySrl = district.getCountySrl();
                        setLocationBtnText(district.getDistrictName(),
                                district.getCountyName());
                        break;
                    }
                    // Picker results use the full reload, so both lists and the app info are
                    // fetched again with the new county filter.
                    lbParam = generateLeaderboardParam();
                    loadData();
                    break;
                case UIHelper.REQ_CODE_ANONY_MERGE_FIND_FRND:
                    // The friends screen is started before this activity exits, so the user lands
                    // there.
                    startActivityForResult(new Intent(this,
                            PPFriendsFriends.class), UIHelper.REQ_CODE_NORM);
                    exit(this, false);
                    break;
                case UIHelper.REQ_CODE_ANONY_MERGE_CHG_PROFILE:
                    exit(this, false);
                    // After the merge to change a profile, the leaderboard closes and the
                    // dashboard opens on the Me tab.
                    UIHelper.openDashboard(this, BrareNoMain.TabId.Me);
                    break;
                case UIHelper.REQ_CODE_ANONY_MERGE_REQUEST_FRND:
                    TextView myNickname = (TextView) findViewById(R.id.im_lb_my_nickname);
                    if (myNickname != null) {
                        try {
                            myNickname.setText(UIHelper
                                    .getUserName(getApplicationContext()));
                        } catch (Exception e) {
                        }
                    }
                    loadData();
                    break;
                default:
                    break;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);

            // Runs whatever the result code is, so the friend screen can report changes even when
            // the user backs out. A value of 0 in either extra means "no change". The position
            // from that screen is looked up in the list the row was tapped in: 1124002 the global
            // one, 1124003 the friends'.
            if ((requestCode == 1124002 || requestCode == 1124003) && (data != null)) {
                // Nothing is updated when the position is missing, which yields -1.
                int position = data.getIntExtra("LIST_POSITION", -1);
                if (position >= 0) {
                    long requestedId = data.getLongExtra("REQUEST_FRIEND", 0L);
                    if (requestedId != 0L) {
                        hashFriendRequested.add(Long.valueOf(requestedId));
                    }
                    long doneFriendId = data.getLongExtra("DONE_REQUEST_FRIEND",
                            0L);
                    if (doneFriendId != 0L) {
                        hashDoneFriend.add(Long.valueOf(doneFriendId));
                    }
                    // The request code shows which list the row was tapped in, and the stored
                    // position is looked up in that adapter.
                    PPLBAdapter tapped = requestCode == 1124002 ? adapterGlobal : adapterFrnd;
                    RankingMember member = (RankingMember) tapped.getItem(position);
                    if (member != null) {
                        if (requestedId != 0L) {
                            member.setFriendRequested(true);
                        }
                        if (doneFriendId != 0L) {
                            member.setIsDoneFriend(true);
                        }
                        // The list is redrawn only when one of the two extras reported a change.
                        if ((requestedId != 0L) || (doneFriendId != 0L)) {
                            tapped.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate from WHITELABEL_TOP, defaulting to false, and returned by
        // isTopOfWhiteLabeling.
        if (getIntent().getExtras() != null)
            isTopOfWhitelabeling = getIntent().getExtras().getBoolean(
                    "WHITELABEL_TOP", false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIAG_POST_SNS is the SNS choice sheet, reached through the positive button of the share
        // confirmation. DIAG_FIND_FRIEND is the find-friend dialog.
        if (id == UIHelper.DIAG_POST_SNS) {
            return getPostSnsActionSheet(snsLoginCb);
        } else if (id == UIHelper.DIAG_FIND_FRIEND) {
            return UIHelper.findFriend(this, snsLoginCb);
        } else if (id == DIAG_SHARE_SNS) {
            // The share confirmation acts only on the positive button, which opens the SNS choice
            // sheet. Any other dialog id goes to the superclass.
            return UIHelper.makeConfirmDiag(this,
                    getString(2130968941), true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                showDialog(UIHelper.DIAG_POST_SNS);
                                break;
                            }
                        }
                    }, 2130968674);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void reloadData() {
        // A reload requested by the base class uses the full loadData path, including splash and
        // app info.
        loadData();
    }

    protected void showPeriodLoading() {
        // showNext and showPrevious must stay paired. loadPeriodData shows the loading view in
        // onPrepare and calls stopPeriodLoading on both success and error.
        switcher.showNext();
        findViewById(R.id.layout_main_container).requestLayout();

    }

    protected void stopPeriodLoading() {
        findViewById(R.id.layout_content).invalidate();
        switcher.showPrevious();
        scrollToTop();
    }

    @Override
    boolean useFooter() {
        return true;
    }

    /** 리더보드 목록의 항목 */
    interface PPLB extends PPCommonBaseItem {
        /**
         * Leaderboard row data. The adapter reads rank, friend state and the isMe flag through
         * this interface, which RankingMember implements.
         */
        public long getPoint();

        public long getRanking();

        public boolean isFriend();

        public boolean isFriendRequested();

        public boolean isMe();
    }

    /**
     * View holder stored in each row's tag, so recycled rows skip repeated findViewById calls.
     */
    static class PPLBTag {
        final ImageView friendImageView;
        final ImageView imageView;
        final TextView name;
        final TextView point;
        final TextView ranking;

        PPLBTag(View view) {
            friendImageView = (ImageView) view
                    .findViewById(R.id.imv_row_leaderboard_friend);
            imageView = (ImageView) view.findViewById(R.id.imv_row_lb_score_background);
            name = (TextView) view.findViewById(R.id.tv_row_lb_name);
            point = (TextView) view.findViewById(R.id.tv_row_lb_point);
            ranking = (TextView) view.findViewById(R.id.tv_row_lb_ranking);
        }
    }

    /**
     * Colors and rank text sizes are resolved once per adapter. On screens of 300 dpi or more both
     * sizes are scaled by 0.75; for example, a 40 px dimension becomes 30 px, and below 300 dpi it
     * stays 40 px.
     */
    static class PPLBAdapter extends PPCommonBaseAdapter<PPLB> {
        int myRankColor = getContext().getResources().getColor(
                R.array.pp_yeepay_array_name);
        int defaultTextColor = getContext().getResources().getColor(
                R.array.pp_yeepay_array_code);
        int over100TextSize;
        int defaultTextSize;

        public PPLBAdapter(Context context) {
            super(context, R.layout.pp_row_leaderboard);

            final int dpiThreshold = 300;

            if (dpiThreshold > getContext().getResources().getDisplayMetrics().densityDpi) {
                over100TextSize = getContext().getResources()
                        .getDimensionPixelSize(2131165253);
                defaultTextSize = getContext().getResources()
                        .getDimensionPixelSize(2131165252);
            } else {
                over100TextSize = (int) (getContext().getResources()
                        .getDimensionPixelSize(2131165253) * 0.75F);
                defaultTextSize = (int) (getContext().getResources()
                        .getDimensionPixelSize(2131165252) * 0.75F);
            }
        }

        @Override
        protected void setItemContent(int position, View view, PPLB item) {
            // A recycled row already carries its holder; a new row gets one created and stored.
            PPLBTag tag = (PPLBTag) view.getTag();
            if (tag == null) {
                tag = new PPLBTag(view);
                view.setTag(tag);
            }

            final long ranking = item.getRanking();
            // The user's own row uses a separate color for name, score and rank.
            final int color = item.isMe() ? myRankColor : defaultTextColor;

            final TextView name = tag.name;
            name.setText(item.getTopString());
            name.setTextColor(color);

            final TextView score = tag.point;
            score.setTextColor(color);
            score.setText(item.getBottomString(getContext()));

            final TextView rankingView = tag.ranking;
            // Ranks of 100 or more use the separate size; for example, 99 uses the default size
            // and 100 uses the other one.
            if (ranking >= 100)
                rankingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, over100TextSize);
            else
                rankingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            rankingView.setTextColor(color);
            Utility.applyFormatArg(rankingView, ranking);

            PPImage image = item.getIcon();
            // The icon may be a placeholder at first. When the image arrives,
            // notifyDataSetInvalidated makes the list redraw its rows so the loaded picture
            // appears.
            tag.imageView.setBackgroundDrawable(image
                    .getIcon(new PPImageCallback() {
                        @Override
                        public void onImageLoaded(BitmapDrawable d) {
                            notifyDataSetInvalidated();
                        }
                    }));

            // Friend status outranks a pending request, so a row marked both shows the friend
            // icon.
            if (item.isFriend()) {
                tag.friendImageView
                        .setImageResource(R.drawable.pp_list_row_friend_offline);
            } else if (item.isFriendRequested()) {
                tag.friendImageView
                        .setImageResource(R.drawable.pp_list_row_friend_request);
            } else {
                tag.friendImageView
                        .setImageResource(R.drawable.pp_list_row_friend_bg);
            }
        }
    }

    /**
     * Wraps a server Ranker with two local flags from the friend-info screen. Its friend icon
     * state is the server's friendYn combined with those flags.
     */
    class RankingMember implements PPLB {
        Ranker ranker;
        PPImage icon;
        String unit;
        boolean isFriendRequested = false;
        boolean isDoneFriend = false;

        public RankingMember(Ranker ranker, String unit) {
            super();
            this.ranker = ranker;
            // Each member gets its own image built from the activity's loading and default icons
            // and the ranker's profile URL.
            icon = new PPUrlImage(loadingIcon, defaultIcon,
                    ranker.getProfileImgUrl());
            this.unit = unit;
        }

        @Override
        public CharSequence getBottomString(Context context) {
            return String.format(defaultStr, ranker.getScore(), unit);
        }

        @Override
        public PPImage getIcon() {
            return icon;
        }

        @Override
        public long getPoint() {
            return ranker.getScore();
        }

        public Ranker getRanker() {
            return ranker;
        }

        @Override
        public long getRanking() {
            return ranker.getRanking();
        }

        @Override
        public CharSequence getTopString() {
            return ranker.getNickname();
        }

        public String getUnit() {
            return unit;
        }

        @Override
        public boolean isFriend() {
            // True when the server reports friendship or the friend-info screen reported an
            // accepted request for this row.
            return ranker.getFriendYn() == YN.Y || isDoneFriend;
        }

        @Override
        public boolean isFriendRequested() {
            return isFriendRequested;
        }

        @Override
        public boolean isMe() {
            // Compares against the id stored in init, which is -1 when nobody was logged in then.
            return ranker.getMemberId() == loggedInMemberId;
        }

        public void setFriendRequested(boolean isYes) {
            isFriendRequested = isYes;
        }

        public void setIsDoneFriend(boolean isYes) {
            isDoneFriend = isYes;
        }
    }

    /**
     * Handles single global responses for logged-out users. Success goes through setGlobalScore
     * and then hides the splash, and errors go to gotoError. loadPeriodData subclasses it to add
     * the period loading view around these steps.
     */
    class NonLoggedInUserCallback extends ApiCallbackAdapter<Scores> {

        public NonLoggedInUserCallback() {
        };

        @Override
        public void onError(Throwable e) {
            gotoError(e);
        }

        @Override
        public void onSuccess(Scores scores) {
            setGlobalScore(scores);
            stopLoadingSplash();
        }
    }
}
