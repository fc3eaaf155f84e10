package com.brareno.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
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
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;
import java.util.Map;

/**
 * The leaderboard menus of an app (extra APP_ID): the top menus, or the entries of the menu given
 * as the extra BOARD. A leaf opens its board in PPLeaderBoard, any other menu lists its own
 * entries. When the top has a single leaf, its board takes this screen's place. Opened by the game
 * (WHITELABEL) it is the top of the white-labelled screens.
 */
public class PPLeaderBoardList extends PPWhiteLabelSupportingActivity {

	long appId;
	/** The menu whose entries are listed; null for the top menus. */
	LeaderboardMenu parentMenu;
	PPCommonBaseAdapter<LeaderboardMenu> adapter;

	@Override
	int getContentId() {
		return R.layout.pp_select_county;
	}

	@Override
	PPDelegate.UIType getWhiteLabelType() {
		return PPDelegate.UIType.LEADERBOARD;
	}

	@Override
	boolean isTopOfWhiteLabeling() {
		return isWhiteLabel && parentMenu == null;
	}

	@Override
	void init() {
		appId = getIntent().getLongExtra(UIHelper.BUNDLE_KEY_APP_ID, PPCore.getInstance().getConfig().appId);
		parentMenu = (LeaderboardMenu) getIntent().getSerializableExtra(UIHelper.BUNDLE_KEY_BOARD);
		setTitle(parentMenu != null ? parentMenu.getMenuName() : getString(2130968697));

		RoundedRectListView list = (RoundedRectListView) findViewById(R.id.lv);
		adapter = new PPCommonBaseAdapter<LeaderboardMenu>(getApplicationContext(), R.layout.pp_row_label) {
			@Override
			protected void setItemContent(int position, View v, LeaderboardMenu menu) {
				((TextView) v.findViewById(R.id.pp_tv)).setText(menu.getMenuName());
			}
		};
		list.setAdapter(adapter);
		adapter.setListViewHeightAutoChange(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(adapter.getItem(position), false);
			}
		});
		reloadData();
	}

	@Override
	protected void reloadData() {
		showLoadingSplash();
		Map<String, Object> params = Util.newMap("app_id", appId, "menu_id",
				parentMenu == null ? "@top" : Long.toString(parentMenu.getMenuId()));
		CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);
		req.setShouldAllRequestSuccess(true);
		req.addReqItem(new CompositeReqItem("menus", RequestFactory.APP_LB_LIST, params));
		PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
			@Override
			public void onSuccess(Map<String, CompositeRespItem> resp) {
				List<LeaderboardMenu> menus = (List<LeaderboardMenu>) resp.get("menus").getResultObject();
				stopLoadingSplash();
				if (parentMenu == null && menus.size() == 1 && menus.get(0).isLeaf()) {
					open(menus.get(0), true);
					finish();
					return;
				}
				adapter.clear();
				for (LeaderboardMenu menu : menus) {
					adapter.add(menu);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(Throwable e) {
				gotoError(e);
			}
		}, req, null);
	}

	/**
	 * Opens a board, or the entries of a menu. A board that replaces this list gets its result
	 * target and its place at the top of the white-labelled screens.
	 */
	void open(LeaderboardMenu menu, boolean replaceList) {
		Intent intent = new Intent(this, menu.isLeaf() ? PPLeaderBoard.class : PPLeaderBoardList.class);
		intent.putExtra(UIHelper.BUNDLE_KEY_APP_ID, appId);
		intent.putExtra(UIHelper.BUNDLE_KEY_BOARD, menu);
		intent.putExtra(UIHelper.BUNDLE_KEY_WHITELABEL, isWhiteLabel);
		if (replaceList) {
			intent.putExtra(UIHelper.BUNDLE_KEY_WHITELABEL_TOP, isTopOfWhiteLabeling());
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
		} else {
			startActivityForResult(intent, UIHelper.REQ_CODE_NORM);
		}
	}
}
