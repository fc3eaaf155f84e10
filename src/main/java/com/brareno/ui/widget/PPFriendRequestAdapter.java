package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.FriendRequestResult;
import com.brareno.core.model.BasicMember;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.image.PPUrlImage;

/**
 * Members the user may ask to be friends. The row's button sends the friend request; once it is
 * sent, onBtnSuccess takes the member off the list.
 */
public class PPFriendRequestAdapter extends PPCommonButtonAdapter<PPFriendRequestItem> {
	private final BitmapDrawable loadingIcon;
	private final BitmapDrawable defaultIcon;

	private final View.OnClickListener requestListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final PPFriendRequestItem item = (PPFriendRequestItem) v.getTag();
			if (item.isProcessing()) {
				return;
			}
			item.setProcessing(true);
			notifyDataSetInvalidated();
			PPCore.getInstance().friendRequestDetail(new ApiCallbackAdapter<FriendRequestResult>() {
				@Override
				public void onSuccess(FriendRequestResult result) {
					item.setProcessing(false);
					if (result != null && result.isResult()) {
						onBtnSuccess(item);
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				public void onError(Throwable e) {
					item.setProcessing(false);
					notifyDataSetInvalidated();
				}
			}, item.getMemberId());
		}
	};

	public PPFriendRequestAdapter(Context context) {
		super(context, context.getString(R.string.pp_lbl_add_friend));
		loadingIcon = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_small, context.getResources());
		defaultIcon = Utility.getBitmapDrawable(R.drawable.pp_user_icon_small, context.getResources());
	}

	/** Adds a row for member (a MemberInfo, Friend, FriendRequest...). */
	public void add(BasicMember member) {
		add(new PPFriendRequestItem(new PPUrlImage(loadingIcon, defaultIcon, member.getProfileImgUrl()), member,
				requestListener));
	}

	/** The request for item was sent: the member leaves the list. */
	public void onBtnSuccess(PPFriendRequestItem item) {
		remove(item);
		notifyDataSetChanged();
	}
}
