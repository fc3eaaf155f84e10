/*
 * Shows the Friend tab's three rows in a list and fills their counts from one composite GET
 * request that asks for the friend requests, the message count and the friends together. init
 * builds the adapter, wires the row clicks and starts the first load through reloadData. The
 * isLoadingData flag is set when a load starts, and any call made while it is set returns at once.
 * On success the counts are stored in the Entry fields, the list is redrawn and initFinished is
 * called; on error the tab goes to gotoError.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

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
import com.brareno.ui.widget.PPLabelValueAdapter;
import com.brareno.ui.widget.PPLabelValueItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.Map;

/**
 * The dashboard's Friend tab: the entries to the friend requests, the messages and the friends,
 * each with its count (requests waiting, unread messages, friends). Coming back from one of them
 * reloads the counts and refreshes the tab's badge.
 */
public class PPMainFriend extends PPMainActivity {

	/** One entry of the tab: its screen and the count shown beside it. */
	class Entry implements PPLabelValueItem {
		final int labelRes;
		final Class<? extends Activity> screen;
		/**
		 * Starts at 0, so each row shows "0" until the first load succeeds; only onSuccess in
		 * reloadData changes it.
		 */
		long count;

		Entry(int labelRes, Class<? extends Activity> screen) {
			this.labelRes = labelRes;
			this.screen = screen;
		}

		@Override
		public String getLabel() {
			return getString(labelRes);
		}

		@Override
		public String getValue() {
			return Long.toString(count);
		}
	}

	final Entry requests = new Entry(R.string.pp_friend_title, PPFriendRequested.class);
	final Entry messages = new Entry(R.string.pp_message, PPMessageMain.class);
	final Entry friends = new Entry(R.string.pp_friend_friends_title, PPFriendsFriends.class);

	PPLabelValueAdapter<Entry> adapter;

	@Override
	int getContentId() {
		return R.layout.pp_select_county;
	}

	@Override
	void init() {
		RoundedRectListView list = (RoundedRectListView) findViewById(R.id.lv);
		adapter = new PPLabelValueAdapter<Entry>(getApplicationContext());
		adapter.add(requests);
		adapter.add(messages);
		adapter.add(friends);
		list.setAdapter(adapter);
		adapter.setListViewHeightAutoChange(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position follows the order the rows were added in init: 0 requests, 1 messages,
				// 2 friends. REQ_CODE_NORM is the code onActivityResult checks before it reloads.
				startActivityForResult(new Intent(PPMainFriend.this, adapter.getItem(position).screen),
						UIHelper.REQ_CODE_NORM);
			}
		});
		reloadData();
	}

	@Override
	protected void reloadData() {
		// A second call, for example a return from a row's screen while the first load runs, sends
		// no duplicate request.
		if (isLoadingData.get()) {
			return;
		}
		isLoadingData.set(true);
		showLoadingSplash();

		CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);
		req.setShouldAllRequestSuccess(true);
		// The keys "requests", "messages" and "friends" must match the resp.get calls in
		// onSuccess. Only the total of this paged list is read there.
		req.addReqItem(new CompositeReqItem("requests", RequestFactory.FRND_REQUEST_LIST, new PagingParam(0, 0).toMap()));
		req.addReqItem(new CompositeReqItem("messages", RequestFactory.MSG_COUNT, Util.<String, Object>newMap("friend_id", "@all")));
		req.addReqItem(new CompositeReqItem("friends", RequestFactory.FRNDS, new PagingParam(0, 0).toMap()));
		PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
			@Override
			public void onSuccess(Map<String, CompositeRespItem> resp) {
				requests.count = ((PagingList<?>) resp.get("requests").getResultObject()).getTotal();
				// The server's message count is read as an Integer and widened to the long field.
				messages.count = (Integer) resp.get("messages").getResultObject();
				friends.count = ((PagingList<?>) resp.get("friends").getResultObject()).getTotal();
				adapter.notifyDataSetChanged();
				stopLoadingSplash();
				initFinished();
			}

			@Override
			public void onError(Throwable e) {
				// The counts and the list keep their previous values.
				gotoError(e);
			}
		}, req, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests answered or messages read change the counts and the badge. The screens answer
		// RESULT_OK, so any result but the exit counts.
		if (requestCode == UIHelper.REQ_CODE_NORM && resultCode != UIHelper.RESULT_CODE_FINISH) {
			reloadData();
			sendBroadcast(new Intent(UIHelper.BROADCAST_BADGE_UPDATE));
		}
	}
}
