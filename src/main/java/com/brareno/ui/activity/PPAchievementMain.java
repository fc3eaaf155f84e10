/*
 * Shows the achievements of one app, given by the APP_ID intent extra, as a list with a points
 * summary panel above it. init sets up the list and its adapter and preloads the three icons each
 * row image uses. For a logged-in anonymous member it also shows a merge button, and it calls
 * reloadData last. reloadData sends a composite request when logged in, fetching the member
 * summary and the list together, and otherwise fetches only the list. Both paths end in setAchvs,
 * which refills the adapter and switches between the list and the empty view. A successful merge
 * result refreshes the shown user name and reruns init.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.brareno.core.model.Achievement;
import com.brareno.core.model.MemberAchvSummary;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.YN;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPAchievementInfoNoHeader;
import com.brareno.ui.widget.image.PPAchvImage;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;

import java.util.List;
import java.util.Map;

public class PPAchievementMain extends PPWhiteLabelSupportingActivity {

	ListView listView;
	AchievementAdapter adapter;
	/**
	 * The locked, default and loading drawables are created in init and handed to every AchvItem.
	 * init must therefore run before setAchvs builds any item.
	 */
	BitmapDrawable locked;
	BitmapDrawable defaultImg;
	BitmapDrawable loading;
	/**
	 * Taken from the APP_ID extra. It is sent as app_id in both request paths of reloadData.
	 */
	long appId;

	/**
	 * Needs both conditions. The && short-circuits, so getLoginMember is only called when a member
	 * is logged in.
	 */
	private boolean isAnonyUser() {
		return PPCore.getInstance().isLoggedIn()
				&& PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y;
	}

	/**
	 * init turns off the adapter's notify-on-change, so the clear and add calls refresh nothing.
	 * The single notifyDataSetChanged after the loop publishes the whole new list at once.
	 */
	private void setAchvs(List<Achievement> achvs) {
		// clear achievement list
		adapter.clear();
		// set achv list
		for (Achievement a : achvs) {
			adapter.add(new AchvItem(a));
		}

		adapter.notifyDataSetChanged();

		/**
		 * ListView 내용이 없을 때
		 */
		if (adapter.isEmpty()) {
			// With no achievements the list is hidden and the alternate view is shown. Otherwise
			// the list is shown again, the alternate view hidden, and the list height is resized
			// to fit all of its rows.
			listView.setVisibility(View.GONE);
			findViewById(R.style.pp_diag_edit_label).setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			findViewById(R.style.pp_diag_edit_label).setVisibility(View.GONE);
			// resize list height
			Utility.setListViewHeightBasedOnChildren(listView, true);
		}

	}

	/**
	 * Implementing ArrayAdapter to display list with icons
	 */
	private class AchievementAdapter extends ArrayAdapter<AchvItem> {

		public AchievementAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		/**
		 * Uses the view-holder pattern. A row is inflated and its Tag built only when no recycled
		 * view is offered. A recycled row reuses the Tag stored on it, so the child views are
		 * looked up once per inflated row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Tag tag = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.pp_row_achievement, parent, false);
				tag = new Tag(convertView);
				convertView.setTag(tag);
			} else {
				tag = (Tag) convertView.getTag();
			}

			AchvItem item = getItem(position);
			if (item != null) {
				tag.title.setText(item.achv.getTitle());
				tag.desc.setText(item.achv.getDesc());
				tag.point.setText(getString(2130968802,
						item.achv.getPoint()));
				// The drawable returned now becomes the icon background. When the image later
				// finishes loading, the callback invalidates the data set, so the list rebuilds
				// its rows and getView asks for the icon again.
				tag.iconView.setBackgroundDrawable(item.icon
						.getIcon(new PPImageCallback() {
							@Override
							public void onImageLoaded(BitmapDrawable drawable) {
								AchievementAdapter.this.notifyDataSetInvalidated();
							}
						}));
				// Both branches set the check visibility and the point colour. A recycled row
				// would otherwise keep the state of the achievement it showed before.
				if (item.achv.getStatus() == Achievement.Status.DONE) {
					tag.doneCheck.setVisibility(View.VISIBLE);
					tag.point.setTextColor(getResources().getColor(
							R.array.pp_yeepay_array_code));
				} else {
					tag.doneCheck.setVisibility(View.GONE);
					tag.point.setTextColor(getResources().getColor(
							R.array.pp_share_types_chinese));
				}
			} 
			// Copies the row's pressed state onto the icon view.
			tag.iconView.setPressed(convertView.isPressed());
			return convertView;
		}

	}

	/**
	 * Caches a row's five child views so getView can fill a recycled row without searching it
	 * again.
	 */
	class Tag {
		final ImageView iconView;
		final TextView title;
		final TextView desc;
		final TextView point;
		final ImageView doneCheck;

		Tag(View baseView) {
			iconView = (ImageView) baseView.findViewById(2131362083);
			title = (TextView) baseView.findViewById(2131362084);
			desc = (TextView) baseView.findViewById(2131362085);
			point = (TextView) baseView.findViewById(2131362086);
			doneCheck = (ImageView) baseView
					.findViewById(2131362087);
		}
	}

	/**
	 * Pairs an achievement with the image object that supplies its icon. The image gets the three
	 * shared drawables from the activity.
	 */
	class AchvItem {
		Achievement achv;
		PPImage icon;
		boolean isSelected;

		AchvItem(Achievement achv) {
			this.achv = achv;
			this.icon = new PPAchvImage(loading, defaultImg, locked, achv);
		}
	}

	@Override
	int getContentId() {
		return R.layout.pp_achievement_main;
	}

	@Override
	protected void reloadData() {

		// The splash stays up until a success callback, or the error path, stops it.
		showLoadingSplash();
		if (PPCore.getInstance().isLoggedIn()) {
			// One GET carries two named sub-requests. The names "achv_sum" and "achv_list" are the
			// keys onSuccess uses to find each response in the result map. The member is given as
			// "@self".
			CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);
			req.addReqItem(new CompositeReqItem("achv_sum",
					RequestFactory.MEMBER_APP_INFO, Util.newMap("app_id",
							appId, "member_id", "@self")));
			req.addReqItem(new CompositeReqItem("achv_list",
					RequestFactory.APP_ACHV_LIST_LOGIN, Util.newMap("app_id",
							appId)));

			PPCore.getInstance().executeCompositeReq(
					new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
						@Override
						public void onError(Throwable e) {
							gotoError(e);
						}

						@Override
						public void onSuccess(
								Map<String, CompositeRespItem> result) {
							// The summary panel is shown first and hidden again when the member
							// app info carries no achievement summary.
							PPAchievementInfoNoHeader info = (PPAchievementInfoNoHeader) findViewById(R.style.pp_notification);
							info.setVisibility(View.VISIBLE);
							MemberAchvSummary summaryInfo = ((MemberAppInfo) result
									.get("achv_sum").getResultObject())
									.getAchvSummary();
							if (summaryInfo != null) {
								info.setCount(summaryInfo.getTotalCount(),
										summaryInfo.getAchievedCount());
								info.setPoint(summaryInfo.getTotalPoint(),
										summaryInfo.getEarnedPoint());
							} else {
								info.setVisibility(View.GONE);
							}

							// end draw user info summary

							@SuppressWarnings("unchecked")
							List<Achievement> achvs = (List<Achievement>) result
									.get("achv_list").getResultObject();
							setAchvs(achvs);

							stopLoadingSplash();
						}
					}, req, null);

		} else {

			// When no one is logged in, only the list is fetched and the summary panel is left
			// untouched.
			PPCore.getInstance().getAchievements(
					new ApiCallbackAdapter<List<Achievement>>() {

						@Override
						public void onError(Throwable e) {
							stopLoadingSplash();
							gotoError(e);
						}

						@Override
						public void onSuccess(List<Achievement> achvs) {
							setAchvs(achvs);
							stopLoadingSplash();
						}

					}, appId);
		}
	}

	@Override
	void init() {
		setTitle(getString(2130968773));

		// Bundle.getLong yields 0 when the key is missing.
		appId = getIntent().getExtras().getLong("APP_ID");
		listView = (ListView) findViewById(R.style.pp_diag_title);
		adapter = new AchievementAdapter(this,
				R.layout.pp_row_achievement);

		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// Set before any data arrives, so setAchvs controls when the list refreshes.
		adapter.setNotifyOnChange(false);

		// Disabling the list leaves rows display-only, with no row selection or clicks.
		listView.setEnabled(false);

		locked = Utility.getBitmapDrawable(
				R.drawable.pp_locked_achivement_icon, getResources());
		defaultImg = Utility.getBitmapDrawable(
				R.drawable.pp_ic_achievement_list, getResources());
		loading = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_game,
				getResources());

		final Button btnAnonyConnect = (Button) findViewById(R.style.pp_text_shadow_on_light);
		// anony user
		if (isAnonyUser()) {
			btnAnonyConnect.setVisibility(View.VISIBLE);
			btnAnonyConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request code must match the one checked in onActivityResult.
					UIHelper.openAnonymousMerge(PPAchievementMain.this,
							UIHelper.REQ_CODE_ANONY_MERGE_ACHV_COMPARE, null,
							PPCore.getInstance().getLoginMember().getNickname());
				}
			});
		} else {
			btnAnonyConnect.setVisibility(View.GONE);
		}
		// Runs last, after the adapter and the drawables exist, because its callbacks fill the
		// adapter with items that need them.
		reloadData();
	}

	@Override
	PPDelegate.UIType getWhiteLabelType() {
		return PPDelegate.UIType.ACHIEVEMENT;
	}

	@Override
	boolean isTopOfWhiteLabeling() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// The merge changes the logged-in member. The subtitle name is refreshed if that view
		// exists, and any failure while doing so is ignored. init then reruns in full: it rereads
		// the app id, builds a new adapter, rechecks anonymity so the button can hide, and reloads
		// the data.
		if (requestCode == UIHelper.REQ_CODE_ANONY_MERGE_ACHV_COMPARE
				&& resultCode == RESULT_OK) {
			// load data because login id is changed
			TextView tv = (TextView) findViewById(R.id.public_profile_subtitle);
			if (tv != null) {
				try {
					tv.setText(UIHelper.getUserName(getApplicationContext()));
				} catch (Exception e) {
				}
			}
			init();

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
