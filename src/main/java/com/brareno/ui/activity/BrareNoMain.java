/*
 * Hosts a four-tab dashboard (Game, Me, Friend, PP) and keeps a number on the Friend tab current.
 * A broadcast with action "com.brareno.bc.badge.update" makes BadgeReceiver call getBadgeData.
 * That method fetches the friend-request total and the message count in one composite request and
 * passes their sum to setBadgeCount, which draws it on the Friend tab widget. The receiver is
 * registered in onCreate (via loadData) and in onRestart, and unregistered in onStop and finish,
 * so refreshes arrive only while the activity is started. The selected tab comes from the intent
 * extra or saved state under "DASHBOARD_TAPID" and is written back in onSaveInstanceState.
 */
package com.brareno.ui.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPTabWidget;

import java.util.Map;

/**
 * BrareNo dashboard activity
 * <p>
 * Overview
 * Dashboard Exit
 * Tab Game
 * Tab Me
 * Tab Friend
 * Tab BrareNo
 */
public class BrareNoMain extends TabActivity {

    /**
     * The constant names double as tab tags: addTabSpec tags each tab with toString(), and
     * onTabChanged maps the tag back with valueOf.
     */
    public enum TabId {
        Game, Me, Friend, PP;
    }

    /**
     * Indicator of the Friend tab; addTabSpec replaces it when that tab is built, so setBadgeCount
     * draws on the widget actually shown.
     */
    private PPTabWidget mTabWidget;
    class BadgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.brareno.bc.badge.update")) {
                getBadgeData();
            }
        }
    }
    IntentFilter mFilter;
    BadgeReceiver mReceiver;
    /**
     * Last known badge sum; it seeds the Friend widget's count when addTabSpec creates it.
     */
    private int cntFriendBadge = 0;
    /**
     * Null until initWidget reads it from the intent or saved state; the tab listener keeps it in
     * step afterwards.
     */
    TabId currTabId = null;

    /**
     * Unregisters the receiver and drops the UIHelper registration made in onCreate before the
     * activity finishes.
     */
    public void finish() {
        unregReceiver();
        UIHelper.unregisterPPMain(this);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child screen that returns RESULT_CODE_FINISH closes the dashboard and goes back to the
        // game, not just back to this screen.
        if (resultCode == UIHelper.RESULT_CODE_FINISH) {
            UIHelper.exitToGame(this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Overwrites the reported orientation with the one UIHelper chooses, so the superclass
        // receives that fixed orientation instead of the device's.
        int orientation = UIHelper.getScreenOrientation(this);
        if (newConfig.orientation != orientation) {
            newConfig.orientation = orientation;
        }
        super.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.doRotateScreen(this, UIHelper.getScreenOrientation(this));
        setContentView(com.android.plugin.R.layout.main);

        UIHelper.registerPPMain(this);

        // Order matters: the first two calls need the content view, and loadData runs last so the
        // first badge fetch reaches the Friend widget that initWidget has already created.
        setUserData();
        initWidget(savedInstanceState);
        loadData();
    }

    /**
     * Friend gets a PPTabWidget (image plus cntFriendBadge) stored in mTabWidget; other tabs get a
     * FIT_XY ImageView. Each tab's content is an Intent for activityClass, and its tag is
     * tabId.toString().
     */
    private void addTabSpec(Context context, TabHost tabHost, TabId tabId, int resourceId, Class<?> activityClass) {
        View indicator;

        if (tabId == TabId.Friend) {
            mTabWidget = new PPTabWidget(context);
            mTabWidget.setImage(getResources().getDrawable(resourceId));
            mTabWidget.setCount(cntFriendBadge);
            indicator = mTabWidget;
        } else {
            ImageView v = new ImageView(context);
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            v.setImageDrawable(getResources().getDrawable(resourceId));
            indicator = v;
        }

        Intent intent = new Intent(context, activityClass);
        tabHost.addTab(tabHost.
                newTabSpec(tabId.toString())
                .setIndicator(indicator)
                .setContent(intent));
    }

    /**
     * Sends one GET with two items whose keys, "cnt_friend" and "cnt_message", are also the keys
     * of the response map. Only the total of the paged friend list is read, not its items.
     * Example: 3 pending requests and 2 messages give a badge of 5. The error callback is empty,
     * so the badge keeps its previous value.
     */
    private void getBadgeData() {
        CompositeUrlRequest compReq = new CompositeUrlRequest(HttpMethod.GET);
        compReq.addReqItem(new CompositeReqItem("cnt_friend", RequestFactory.FRND_REQUEST_LIST, new PagingParam(0,0).toMap()));
        compReq.addReqItem(new CompositeReqItem("cnt_message", RequestFactory.MSG_COUNT, Util.newMap("friend_id", "@all")));

        PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>(){
            public void onSuccess(Map<String, CompositeRespItem> responseResult) {
                // getTotal() is cast down to int before the sum.
                int friendRequestCount = (int) ((PagingList<?>) responseResult.get("cnt_friend").getResultObject()).getTotal();
                int messageCount = (Integer) responseResult.get("cnt_message").getResultObject();
                BrareNoMain.this.setBadgeCount(friendRequestCount + messageCount);
            };

            @Override
            public void onError(Throwable e) {
            }
        }, compReq, null);
    }

    private void initWidget(Bundle savedInstanceState) {
        Context context = getApplicationContext();
        TabHost tabHost = getTabHost();
        // Placeholder only; adding the Friend tab below replaces it.
        mTabWidget= new PPTabWidget(context);

        addTabSpec(context, tabHost, TabId.Game, R.drawable.pp_tab_btn_game, PPMainGame.class);
        addTabSpec(context, tabHost, TabId.Me, R.drawable.pp_tab_btn_me, PPMainMe.class);
        addTabSpec(context, tabHost, TabId.Friend, R.drawable.pp_tab_btn_friend, PPMainFriend.class);
        addTabSpec(context, tabHost, TabId.PP, R.drawable.pp_tab_btn_pp, PPMainPP.class);

        // The saved state is read after the extra, so on re-creation the saved tab wins.
        if (getIntent() != null && getIntent().getExtras() != null)
            currTabId = (TabId) getIntent().getExtras().getSerializable("DASHBOARD_TAPID");
        if (savedInstanceState != null)
            currTabId = (TabId) savedInstanceState.getSerializable("DASHBOARD_TAPID");

        tabHost.setCurrentTabByTag(currTabId.toString());
        // The listener is set after the initial selection, so that first selection sends no
        // broadcast.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                try {
                    // A tag that is not a TabId name falls back to Game.
                    currTabId = TabId.valueOf(tabId);
                } catch (Exception e) {
                    currTabId = TabId.Game;
                }
                // Each tab switch sends the badge action, which the registered receiver turns into
                // a new getBadgeData call.
                getApplicationContext().sendBroadcast(new Intent("com.brareno.bc.badge.update"));
            }
        });
    }

    private void loadData() {
        regReceiver();
    }

    /**
     * Registers once and fetches the badge at once. If a receiver already exists, unregReceiver
     * nulls it, so the recursive call takes the first branch and recursion stops after one level.
     */
    private void regReceiver() {
        if(mReceiver == null) {
            mReceiver = new BadgeReceiver();
            mFilter = new IntentFilter("com.brareno.bc.badge.update");
            registerReceiver(mReceiver, mFilter);

            getBadgeData();
        } else {
            unregReceiver();
            regReceiver();
        }
    }

	/**
	 * Fills in the user name when the view exists; a failing lookup leaves the text as it was.
	 * Also called from onRestart.
	 */
	private void setUserData() {
        TextView tvName = (TextView) findViewById(R.id.txtName);
        if (tvName != null)	{
            try {
                String name = UIHelper.getUserName(BrareNoMain.this.getApplicationContext());
                tvName.setText(name);
            } catch (Exception e) {}
        }

        ImageButton btnQuit = (ImageButton) findViewById(R.id.ppBtnQuit);
        btnQuit.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.exitToGame(BrareNoMain.this);
            }
        });
    }

    /**
     * Failures from unregisterReceiver are only logged; mReceiver is cleared in both cases, so the
     * next regReceiver registers a new receiver.
     */
    private void unregReceiver() {
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                Log.w("pplus", "receiver unregister failed", e);
            }
            mReceiver = null;
        }
    }

	/**
	 * Re-registers because onStop unregistered, which also triggers a fresh badge fetch; the name
	 * is refreshed too.
	 */
	protected void onRestart() {
		super.onRestart();
		setUserData();
		regReceiver();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("DASHBOARD_TAPID", currTabId);
	}

	protected void onStop() {
		unregReceiver();
		super.onStop();
	}

    /**
     * Updates both the cached count and the Friend tab widget built by addTabSpec.
     */
    protected void setBadgeCount(int count) {
        cntFriendBadge = count;
        mTabWidget.setCount(cntFriendBadge);
    }
}
