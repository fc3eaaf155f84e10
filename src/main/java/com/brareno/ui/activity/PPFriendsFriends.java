/*
 * Shows the member's friends and a list of recommended members, with a header button that opens a
 * find-friend dialog. reloadData sends one composite GET holding two keyed items. Its success
 * handler stores both paging results and fills each adapter through setFriendsList and
 * setRecommFriends, which also install listeners that append later pages. Tapping a friend opens
 * PPFriendInfo, with isOpeningFriends allowing only one launch until onResume. recommFrndsTotal is
 * shared by the load, the recommend adapter's success hook that lowers it, and the observer that
 * writes it into tv_recomm_empty.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.model.BasicMember;
import com.brareno.core.model.Friend;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.internal.SnsLoginAdapter;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonAdapter;
import com.brareno.ui.widget.PPCommonBaseItem;
import com.brareno.ui.widget.PPFriendItem;
import com.brareno.ui.widget.PPFriendRequestAdapter;
import com.brareno.ui.widget.PPFriendRequestItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 개요          : 친구창
 * 상세설명      : 친구창
 */
public class PPFriendsFriends extends PPTitleActivity {

	RoundedRectListView frndsLv;
	PPCommonAdapter<PPCommonBaseItem> friendAdapter;
	/**
	 * Holds the page-0 friends result; setFriendsList reads it, so it must be assigned before that
	 * call.
	 */
	PagingList<Friend> frnds;
	
	PagingList<BasicMember> recomms;
	RoundedRectListView recommLv;
	PPFriendRequestAdapter recommAdapter;

	BitmapDrawable loadingIcon;
	BitmapDrawable defaultIcon;

	/**
	 * These keys tie each composite request item to its entry in the result map read in onSuccess.
	 * If only one side changes, result.get returns null for that list.
	 */
	final String reqKeyFrnds = "frnds";
	final String reqKeyRecomm = "recomm";
	
	/**
	 * Blocks double taps: getAndSet(true) returns false only for the first tap, and onResume sets
	 * it back to false when the screen returns.
	 */
	AtomicBoolean isOpeningFriends = new AtomicBoolean(false);
	
	/**
	 * Tracks the server's total of recommendations, not the number of loaded rows. For example, a
	 * total of 5 drops to 4 after one successful button action, and the observer then renders 4.
	 */
	long recommFrndsTotal = 0;

	@Override
	int getContentId() {
		return R.layout.pp_friends_friends;
	}
	
	private int DIAG_FIND_FRIEND=1;
	/**
	 * The same instance goes to the find-friend dialog and to SnsLoginHelper.handleActivityResult,
	 * so the result of a login started from the dialog reaches the same adapter.
	 */
	private SnsLoginAdapter snsLoginAdapter = new SnsLoginAdapter();

	@Override
	void init() {
		// Set here: the result set in onDestroy comes after finishing, too late for the caller.
		setResult(RESULT_OK);
		setTitle(getString(R.string.pp_friend_friends_title));

		loadingIcon = Utility.getBitmapDrawable(
				R.drawable.pp_loading_icon_small, getResources());
		defaultIcon = Utility.getBitmapDrawable(
				R.drawable.pp_user_icon_small, getResources());

		// 친구추가
		findViewById(R.id.header_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showDialog(DIAG_FIND_FRIEND);
					}
				});
		
		// 추천 친구
		recommAdapter = new PPFriendRequestAdapter(getApplicationContext()){
			// The total is lowered before the base handling runs, so the count text reflects the
			// reduced total once the adapter next reports a change.
			public void onBtnSuccess(PPFriendRequestItem item) {
				recommFrndsTotal--;
				super.onBtnSuccess(item);
			}
		};
		recommLv = (RoundedRectListView) findViewById(R.id.list_header);
		recommLv.setAdapter(recommAdapter);
		recommAdapter.setListViewHeightAutoChange(recommLv);
		recommAdapter.addEmptyGoneView(findViewById(R.id.tv_recomm_empty));

		recommAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				// Rebuilt on every change: a quantity string is chosen by Utility.getPPQuantity
				// for the current total, and applyFormatArg then fills the total into the text.
				String fmt = getApplicationContext().getResources()
					.getQuantityString(R.dimen.pp_btn_bg_height_short, Utility.getPPQuantity(recommFrndsTotal));
				((TextView)findViewById(R.id.tv_recomm_empty)).setText(fmt);
				Utility.applyFormatArg((TextView)findViewById(R.id.tv_recomm_empty), recommFrndsTotal);
			}
		});

		// 친구 리스트
		frndsLv = (RoundedRectListView) findViewById(2131361943);

		friendAdapter = new PPCommonAdapter<PPCommonBaseItem>(
				getApplicationContext(), R.layout.pp_row_friend_common) {
			@Override
			protected void setItemContent(int position, View v,
					PPCommonBaseItem item) {
				super.setItemContent(position, v, item);
				ImageView imgView = (ImageView) v
						.findViewById(R.id.pp_row_leftimg);
				// super fills the row first, then the left image is set to the offline icon for
				// every friend, whatever the friend's state.
				imgView.setImageResource(R.drawable.pp_list_row_friend_offline);
			}
		};
		frndsLv.setAdapter(friendAdapter);
		friendAdapter.setListViewHeightAutoChange(frndsLv);

		// set click listener
		frndsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				if (!isOpeningFriends.getAndSet(true)) {
					// The cast holds because friendAdapter is filled only with
					// RecentAppFriendItem, in setFriendsList and its more-listener.
					PPFriendItem item = (PPFriendItem)frndsLv.getAdapter().getItem(pos);

					Intent intent = new Intent(getApplicationContext(),
							PPFriendInfo.class);
					intent.putExtra("MEMBER_NAME", item.getFrnd().getNickname());
					intent.putExtra("MEMBER_ID", item.getFrnd().getMemberId());
					intent.putExtra("IS_FRIEND", true);
					// IS_FRIEND is true because every row comes from the friends list.
					// isOpeningFriends stays set until onResume.
					startActivityForResult(intent, UIHelper.REQ_CODE_NORM);
				}
			}
		});

		friendAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				boolean empty = friendAdapter.isEmpty();
				
				// friend count text is hidden when the list is empty
				findViewById(R.id.tv_friend_count).setVisibility(
						empty ? View.GONE : View.VISIBLE);
			}
		});

		reloadData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SnsLoginHelper handles the result first; the base handling runs only when it returns
		// false.
		if (!SnsLoginHelper.handleActivityResult(requestCode, resultCode, data, this, snsLoginAdapter)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		if (id==DIAG_FIND_FRIEND) {
			// Any other dialog id yields null.
			return UIHelper.findFriend(this, snsLoginAdapter);
		}
		return null;
	}

	protected void onDestroy() {
		super.onDestroy();
		setResult(RESULT_OK);
	}

	protected void onResume() {
		super.onResume();

		// Re-enables friend taps on every resume, including the return from PPFriendInfo.
		isOpeningFriends.set(false);
	}

	protected void reloadData() {
		showLoadingSplash();

		// Both list requests start from page 0, sharing parameters built from this PagingParam.
		PagingParam pagingParam = new PagingParam(0);
		Map<String, Object> urlParam = pagingParam.toMap();
		CompositeUrlRequest compositeReq = new CompositeUrlRequest(HttpMethod.GET);
		compositeReq.addReqItem(new CompositeReqItem(reqKeyFrnds, RequestFactory.FRNDS, urlParam));

		// The recommendation item is added with sns_cd set to "@all", the same value its
		// more-listener later sends to getRecommFriendList.
		urlParam.put("sns_cd", "@all");
		compositeReq.addReqItem(new CompositeReqItem(reqKeyRecomm, RequestFactory.EXTERN_RECOMM_PP_FRIENDS, urlParam));

		PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>(){
			public void onError(Throwable e) {
				gotoError(e);
			}

			public void onSuccess(Map<String, CompositeRespItem> result) {
				// The unchecked casts rely on each keyed item returning the matching paging type.
				frnds = (PagingList<Friend>)result.get(reqKeyFrnds).getResultObject();
				setFriendsList();

				recomms = (PagingList<BasicMember>)result.get(reqKeyRecomm).getResultObject();
				// The total is stored before setRecommFriends, so the observer fired by its
				// notifyDataSetChanged renders the new value.
				recommFrndsTotal = recomms.getTotal();
				setRecommFriends();

				// The splash stops only after both lists are filled.
				stopLoadingSplash();
			}
		}, compositeReq, null);
	}

	private void setFriendsList() {
		// The count text picks its quantity form from the friends total, then gets that total
		// filled in by applyFormatArg.
		String formatStr = getApplicationContext().getResources()
				.getQuantityString(R.dimen.pp_btn_bg_height,
						Utility.getPPQuantity(frnds.getTotal()));
		((TextView) findViewById(R.id.tv_friend_count)).setText(formatStr);
		Utility.applyFormatArg((TextView) findViewById(R.id.tv_friend_count),
				frnds.getTotal());

		// Clearing first makes a reload replace the rows; later pages append through
		// MoreApiCallback.addItem.
		friendAdapter.clear();

		for (Friend frnd : frnds.getList()) {
			friendAdapter.add(new RecentAppFriendItem(frnd, loadingIcon, defaultIcon));
		}

		friendAdapter.setPagingParam(frnds.nextPageParam());
		friendAdapter.setOnMoreListener(new OnMoreListener() {
			public void onMore(PagingParam pagingParam) {
				PPCore.getInstance().listFriends(
						friendAdapter.new MoreApiCallback<Friend>() {
							public void addItem(List<Friend> result) {
								for (Friend frnd : result) {
									friendAdapter.add(new RecentAppFriendItem(frnd,
											loadingIcon, defaultIcon));
								}
							}
						}, pagingParam);
			}
		});

		friendAdapter.notifyDataSetChanged();
	}

	private void setRecommFriends() {
		// The recommend adapter takes BasicMember objects directly and builds its own rows.
		recommAdapter.clear();

		for (BasicMember recomm : recomms.getList()) {
			recommAdapter.add(recomm);
		}

		recommAdapter.setPagingParam(recomms.nextPageParam());
		recommAdapter.setOnMoreListener(new OnMoreListener() {
			public void onMore(PagingParam pagingParam) {
				PPCore.getInstance().getRecommFriendList(
						recommAdapter.new MoreApiCallback<BasicMember>() {
							public void addItem(List<BasicMember> result) {
								for (BasicMember recomm : result) {
									recommAdapter.add(recomm);
								}
							}
						}, "@all", pagingParam);
			}
		});

		recommAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A friend row whose bottom line names the friend's recent app together with the last-access
	 * text.
	 */
	class RecentAppFriendItem extends PPFriendItem {
		
		public RecentAppFriendItem(Friend frnd, BitmapDrawable loadingIcon,
				BitmapDrawable defaultIcon) {
			super(frnd, loadingIcon, defaultIcon);
		}

		@Override
		public CharSequence getBottomString(Context context) {
			// If there is no last-access text, the row has no bottom line at all.
			if (lastAccessStr != null) {
				return context.getString(R.string.pp_last_connect_fmt,
						frnd.getRecentAppTitle(), lastAccessStr);
			} else {
				return null;
			}
		}
	}
}
