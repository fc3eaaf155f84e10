/*
 * Shows the member's pending friend requests in a list where each row has a decline and an accept
 * button. init builds the two-button adapter, attaches it to the list, hides or shows the empty
 * text through an observer, loads the row icons and then calls reloadData. reloadData fetches the
 * first page of requests, rebuilds the rows and installs a listener that appends later pages. A
 * button press marks its row as processing and sends a deny or accept call; ButtonCallbackAdapter
 * clears that flag and removes the row only when the call succeeds.
 */
package com.brareno.ui.activity;

import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.FriendRequest;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.OnRowItemBtnClickListener;
import com.brareno.ui.widget.PPCommon2ButtonAdapter;
import com.brareno.ui.widget.PPCommonButtonItem;
import com.brareno.ui.widget.PPFriendRequestItem;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.List;

/**
 * 개요          : 친구요청창
 * 상세설명      : 친구요청창
 */
public class PPFriendRequested extends PPTitleActivity {

	RoundedRectListView listView;

	BitmapDrawable loadingIcon;
	BitmapDrawable defaultIcon;

	/**
	 * Listeners and callbacks read this field when they run rather than capturing a local, so it
	 * must be assigned in init before any row can be clicked or any callback can arrive.
	 */
	PPCommon2ButtonAdapter<PPCommonButtonItem> adapter = null;

	@Override
	int getContentId() {
		return R.layout.pp_friends_requested;
	}

	@Override
	void init() {
		// Set here: the result set in onDestroy comes after finishing, too late for the caller.
		setResult(RESULT_OK);
		setTitle(getString(R.string.pp_friend_title));

		// The first label and the first listener belong to the decline button, and the second pair
		// to the accept button.
		adapter = new PPCommon2ButtonAdapter<PPCommonButtonItem>(
				getApplicationContext(), getString(R.string.pp_btn_decl), getString(R.string.pp_btn_accept),
				// decline button
				new OnRowItemBtnClickListener() {

					public void onClick(View view, Object item) {
						PPFriendRequestItem frndRequest = (PPFriendRequestItem) item;
						// The flag is set before the request goes out, and the invalidate redraws
						// the row in its processing state. ButtonCallbackAdapter resets the flag
						// on both outcomes, so the row never stays stuck as processing.
						frndRequest.setProcessing(true);

						adapter.notifyDataSetInvalidated();
						
						// The requester's member id identifies the request. A fresh callback is
						// bound to this exact row, so concurrent presses on different rows each
						// clear their own flag.
						PPCore.getInstance().denyFriendRequest(
								new ButtonCallbackAdapter(frndRequest),
								frndRequest.getMemberId());
					}
				},
				// accept button
				new OnRowItemBtnClickListener() {

					public void onClick(View view, Object item) {
						PPFriendRequestItem frndRequest = (PPFriendRequestItem) item;
						frndRequest.setProcessing(true);
						
						adapter.notifyDataSetInvalidated();
						
						PPCore.getInstance().acceptFriendRequest(
								new ButtonCallbackAdapter(frndRequest),
								frndRequest.getMemberId());
					}
				});

		// set list view
		listView = (RoundedRectListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		adapter.setListViewHeightAutoChange(listView);

		// Only onChanged is overridden, so notifyDataSetChanged updates the empty text but
		// notifyDataSetInvalidated does not. The text shows after a reload that returns no
		// requests, or after the last row is removed on success.
		adapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				if (adapter.isEmpty()) {
					findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.tv_empty).setVisibility(View.GONE);
				}
			}
		});

		// Both icons are handed to every row's PPUrlImage with the profile URL, so they must be
		// loaded before reloadData builds any row.
		loadingIcon = Utility.getBitmapDrawable(
				R.drawable.pp_loading_icon_small, getResources());
		defaultIcon = Utility.getBitmapDrawable(
				R.drawable.pp_user_icon_small, getResources());

		reloadData();
	}
	
	/**
	 * One instance is made per button press and holds the pressed row, so the result of a call
	 * always applies to the row that started it.
	 */
	class ButtonCallbackAdapter extends ApiCallbackAdapter<Boolean> {
		
		private final PPFriendRequestItem item;
		
		ButtonCallbackAdapter(PPFriendRequestItem item) {
			this.item = item;
		}
		
		@Override
		public void onError(Throwable e) {
			item.setProcessing(false);
			// On failure the row stays in the list and only its processing state is redrawn.
			adapter.notifyDataSetInvalidated();
		}

		@Override
		public void onSuccess(Boolean value) {
			item.setProcessing(false);
			adapter.remove(item);
			// notifyDataSetChanged, not invalidate, so the empty-text observer runs after the
			// removal.
			adapter.notifyDataSetChanged();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		setResult(RESULT_OK);
	}

	@Override
	protected void reloadData() {
		// The splash stays up until onSuccess stops it; on error gotoError takes over instead.
		showLoadingSplash();

		// Always asks for page 0; later pages come only through the more-listener installed in
		// onSuccess.
		PPCore.getInstance().getFrndReqList(
				new ApiCallbackAdapter<PagingList<FriendRequest>>() {

					@Override
					public void onError(Throwable e) {
						gotoError(e);
					}

					@Override
					public void onSuccess(PagingList<FriendRequest> result) {
						// Clearing first makes a reload replace the rows rather than append to
						// them.
						adapter.clear();
						for (FriendRequest frndRequest : result.getList()) {
							adapter.add(new PPFriendRequestItem(new PPUrlImage(
									loadingIcon, defaultIcon, frndRequest
											.getProfileImgUrl()), frndRequest,
									null));
						}

						// The next-page parameter from this result is what onMore later receives,
						// and MoreApiCallback.addItem appends each further page.
						adapter.setPagingParam(result.nextPageParam());
						adapter.setOnMoreListener(new OnMoreListener() {
							public void onMore(PagingParam pagingParam) {
								PPCore.getInstance().getFrndReqList(
										adapter.new MoreApiCallback<FriendRequest>() {
											public void addItem(List<FriendRequest> result) {
												for (FriendRequest frndRequest : result) {
													adapter.add(new PPFriendRequestItem(
															new PPUrlImage(
																	loadingIcon,
																	defaultIcon,
																	frndRequest.getProfileImgUrl()),
															frndRequest, null));
												}
											}
										}, pagingParam);
							}
						});

						// Runs after all rows are added, so the empty-text observer sees the final
						// count.
						adapter.notifyDataSetChanged();

						stopLoadingSplash();
					}
				}, new PagingParam(0));
	}
}
