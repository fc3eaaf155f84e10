/*
 * Shows a user's friends on one social network in two lists: friends who are already members, each
 * with a request button, and friends who are not, each with an invite button. init reads the
 * network from the "SNS" intent extra, builds both lists in setWidget, then reloadData sends one
 * composite GET that bundles the member list, the non-member list and the app info. onSuccess
 * fills both adapters and stores the app, whose title and shop URL the invite message needs later.
 * When the server answers that friends are still being mapped, the error's delay drives a
 * countdown that requests again, and a second such answer shows a retry button instead. Both lists
 * load further pages on demand, and observers keep their count labels in step with the data.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.SnsRegInfo;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.SnsService;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonButtonAdapter;
import com.brareno.ui.widget.PPCommonButtonItem;
import com.brareno.ui.widget.PPFriendRequestAdapter;
import com.brareno.ui.widget.PPFriendRequestItem;
import com.brareno.ui.widget.PPTitle;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.List;
import java.util.Map;

public class PPFindSnsFriend extends PPTitleActivity {

    RoundedRectListView nonPPLv;
    TextView nonPPUserNumTv;

    RoundedRectListView ppMemberLv;
    TextView ppUserNumTv;

    PPFriendRequestAdapter ppMemberAdapter;
    PPCommonButtonAdapter<SNSFriendItem> nonPPMemberAdapter;

    App app;
    /**
     * Holds the member total the server reported, not the number of rows shown. A successful
     * request button lowers it, and it drives the member count label.
     */
    long ppMemberNum;
    /**
     * Holds the non-member total the server reported. Each successful invite lowers it by one.
     */
    long nonPPMemberNum;

    BitmapDrawable userLoadingImg;
    BitmapDrawable userDefaultImg;

    /**
     * One listener shared by every SNSFriendItem row. It gets the row's item back from the clicked
     * view's tag.
     */
    OnClickListener snsFrndOnclickListener;

    View loadingView;

    SnsService svc;

    /**
     * Stays null until the switch in init sets it. It is used in the page title and in the
     * non-member count label.
     */
    String snsTitle = null;

    Map<String, SNSFriendItem> snsFrndItemMap = Util.newMap();

    /**
     * Set by the first automatic countdown. Any later busy response shows the manual retry button
     * instead of starting another countdown.
     */
    boolean alreadyTriedProgress = false;

    /**
     * Each key links one sub-request in makeReq to its entry in the response map read in
     * onSuccess, so the two places must use the same strings.
     */
    final String reqKeyPPUsers = "pp_users";
    final String reqKeyNonPPUsers = "non_pp_users";
    final String reqKeyAppInfo = "app_info";

    Thread countdownThread = null;

    @Override
    int getContentId() {
	return R.layout.pp_find_facebook_friends;
    }

    @Override
    void init() {

	setTitle(getString(R.string.pp_title_find_friends));

	userLoadingImg = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_small, getResources());
	userDefaultImg = Utility.getBitmapDrawable(R.drawable.pp_user_icon_small, getResources());

	// The launching intent must carry a SnsService under "SNS", and its name is sent as sns_cd.
	svc = (SnsService) getIntent().getExtras().get("SNS");
	
	switch (svc) {
	case FB:
	    snsTitle = getString(R.string.pp_sns_facebook_name);
	    break;
	case TWT:
	    snsTitle = getString(R.string.pp_sns_twitter_name);
	    break;
	case WEIBO:
	    snsTitle = getString(R.string.pp_sns_weibo_name);
	    break;
	case KAIXIN:
	    snsTitle = getString(R.string.pp_sns_kaixin_name);
	    break;
	}
	
	((PPTitle)findViewById(R.id.pp_find_facebook_title)).setText(getString(R.string.pp_find_facebook_title, snsTitle));

	// Must run before reloadData, because getData's callbacks use loadingView and both adapters.
	setWidget();

	reloadData();

    }

    @Override
    protected void reloadData() {
	showLoadingSplash();
	getData();
    }

    /**
     * The delay is in seconds and becomes the bar's maximum, so a delay of 5 fills the bar about
     * one step per second before getData is called again from the background thread.
     */
    protected void retryAfter(final int delay) {
	alreadyTriedProgress = true;
	// If the loading view is not already showing, the member list and the retry layout are hidden
	// and the loading view hosts the countdown bar.
	if (!(loadingView.getVisibility() == View.VISIBLE)) {
	    findViewById(R.id.pp_find_pp_users).setVisibility(View.GONE);
	    findViewById(R.id.pp_sns_retry_layout).setVisibility(View.GONE);
	    loadingView.setVisibility(View.VISIBLE);
	}

	final ProgressBar pgBar = (ProgressBar) findViewById(R.id.pp_sns_retry_progress);
	pgBar.setMax(delay);
	pgBar.setProgress(0);

	countdownThread = new Thread(new Runnable() {

	    @Override
	    public void run() {
		// advance the bar one step per second, then request again
		while (pgBar.getMax() - pgBar.getProgress() > 1) {

		    // Views may only change on the UI thread, so the step is posted to the bar rather than
		    // applied on this thread.
		    pgBar.post(new Runnable() {

			@Override
			public void run() {
			    pgBar.incrementProgressBy(1);
			}
		    });

		    try {
			Thread.sleep(1000);
		    } catch (Exception e) {
		    }
		}

		getData();

	    }
	});

	countdownThread.start();

    }

    private void getData() {
	// Each response entry is cast by its key to the type that makeReq's matching sub-request
	// returns.
	PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
	    @SuppressWarnings("unchecked")
	    @Override
	    public void onSuccess(Map<String, CompositeRespItem> result) {

		CompositeRespItem ppComposite = result.get(reqKeyPPUsers);
		PagingList<MemberInfo> ppList = (PagingList<MemberInfo>) ppComposite.getResultObject();
		
		// Sums the server totals of both lists. A sum of 0 means no friends were found on this
		// network, so the empty-state layout naming the network is shown.
		long userTotal = 0;
		userTotal += ppList.getTotal();
		setPPFriends(ppList);

		CompositeRespItem nonPPComposite = result.get(reqKeyNonPPUsers);
		PagingList<SnsRegInfo> nonPPList = (PagingList<SnsRegInfo>) nonPPComposite.getResultObject();
		userTotal += nonPPList.getTotal();
		setNonPPFriends(nonPPList);

		CompositeRespItem appComposite = result.get(reqKeyAppInfo);
		app = (App) appComposite.getResultObject();

		// The loading view is visible here only after a countdown retry. It is swapped back for
		// the member list.
		if (loadingView.getVisibility() == View.VISIBLE) {
		    findViewById(R.id.pp_find_pp_users).setVisibility(View.VISIBLE);
		    loadingView.setVisibility(View.GONE);
		}

		if (userTotal == 0) {
		    Utility.applyFormatArg((TextView) findViewById(R.id.pp_no_request_title), UIHelper
			    .getSnsTitleText(PPFindSnsFriend.this, svc));
		    findViewById(R.id.pp_no_request_layout).setVisibility(View.VISIBLE);
		}

		stopLoadingSplash();

	    }

	    @Override
	    public void onError(Throwable e) {
		if (e instanceof ApiFailException) {
		    ApiFailException afe = (ApiFailException) e;
		    // The busy answer carries a "delay" error parameter. If it is missing or not a number,
		    // the catch sends the original error to gotoError.
		    if (afe.resultCode == ErrorCode.API_ERR_REQ_SNS_MAPPING_FRIENDS) {// Busy
			try {
			    int delay = Integer.parseInt(afe.errorParams.get("delay").toString());
			    // The first busy answer retries on its own. Later ones wait for a tap, so the
			    // screen does not keep polling by itself.
			    if (!alreadyTriedProgress) {
				stopLoadingSplash();
				retryAfter(delay);
			    } else {
				showRetryBtn(delay);
			    }

			} catch (Throwable ex) {
			    gotoError(e);
			}

		    } else if (afe.resultCode == ErrorCode.API_ERR_REQ_SNS_REGISTER) {
			PPCore.getInstance().updateSnsStatusByError(svc);
			gotoError(e);

		    } else {
			gotoError(e);
		    }
		} else {
		    gotoError(e);
		}

	    }

	}, makeReq(), null);

    }

    /**
     * Hides the loading view and the member list and shows the retry layout. The button starts a
     * new countdown with the same delay.
     */
    private void showRetryBtn(final int delay) {
	loadingView.setVisibility(View.GONE);
	findViewById(R.id.pp_find_pp_users).setVisibility(View.GONE);
	findViewById(R.id.pp_sns_retry_layout).setVisibility(View.VISIBLE);

	final Button retryBtn = (Button) findViewById(R.id.pp_sns_retry_btn);
	retryBtn.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		retryAfter(delay);
	    }
	});

    }

    private CompositeUrlRequest makeReq() {
	// Asks for the first page with sns_cd set to the enum name, for example "FB". The same params
	// map is shared by both list sub-requests.
	Map<String, Object> params = new PagingParam(0).toMap();
	params.put("sns_cd", svc.name());

	CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);

	// All three sub-requests must succeed, because onSuccess reads every key without a null check.
	req.setShouldAllRequestSuccess(true);

	req.addReqItem(new CompositeReqItem(reqKeyPPUsers, RequestFactory.EXTERN_PP_USERS, params));
	req.addReqItem(new CompositeReqItem(reqKeyNonPPUsers, RequestFactory.EXTERN_NON_PP_USERS, params));

	// App info is requested by the configured app id and the fixed device code "ANDROID".
	req.addReqItem(new CompositeReqItem(reqKeyAppInfo, RequestFactory.APP_INFO, Util.newMap("app_id", PPCore
		.getInstance().getConfig().appId, "device_cd", "ANDROID")));

	return req;
    }

    private void setWidget() {

	ppMemberLv = (RoundedRectListView) findViewById(R.id.pp_facebook_friends);
	ppUserNumTv = (TextView) findViewById(R.id.pp_find_facebook_pp_user_num);

	nonPPUserNumTv = (TextView) findViewById(R.id.pp_find_facebook_nonpp_user_num);
	nonPPLv = (RoundedRectListView) findViewById(R.id.pp_find_facebook_nonpp_user_list);

	loadingView = findViewById(R.id.pp_loading);

	// Lowers the member count when a row's button action succeeds, then hands the item to the
	// adapter's own handling.
	ppMemberAdapter = new PPFriendRequestAdapter(getApplicationContext()) {
	    @Override
	    public void onBtnSuccess(PPFriendRequestItem item) {
		ppMemberNum--;
		super.onBtnSuccess(item);
	    }
	};

	ppMemberAdapter.registerDataSetObserver(new DataSetObserver() {

	    @Override
	    public void onChanged() {

		// At 0 the label is hidden. Otherwise the text is set and the count is applied as its
		// format argument.
		if (ppMemberNum == 0) {
		    ppUserNumTv.setVisibility(View.GONE);
		} else {
		    String text = getApplicationContext().getResources().getQuantityString(R.dimen.pp_btn_text_size,
			    Utility.getPPQuantity(ppMemberNum));
		    ppUserNumTv.setText(text);
		    Utility.applyFormatArg(ppUserNumTv, ppMemberNum);
		}
	    }
	});

	ppMemberLv.setAdapter(ppMemberAdapter);
	ppMemberAdapter.setListViewHeightAutoChange(ppMemberLv);

	// Non PP Member

	snsFrndOnclickListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// The tag comes from getButtonTagInfo, which returns the item itself.
		final SNSFriendItem item = (SNSFriendItem) v.getTag();

		// Marks the row as processing and redraws it while the invite is in flight. Both callbacks
		// clear the mark.
		item.setProcessing(true);
		nonPPMemberAdapter.notifyDataSetInvalidated();

		// The message uses the logged-in member's nickname and the app's title and short shop URL,
		// so app must already have been set by a successful getData.
		String inviteMessage = getString(R.string.pp_invite_facebook_message, PPCore.getInstance().getLoginMember()
			.getNickname(), app.getAppTitle(), app.getShortShopUrl());

		PPCore.getInstance().inviteSnsFriend(new ApiCallbackAdapter<Boolean>() {

		    @Override
		    public void onError(Throwable e) {
			item.setProcessing(false);
			nonPPMemberAdapter.notifyDataSetInvalidated();
		    }

		    @Override
		    public void onSuccess(Boolean result) {
			item.setProcessing(false);

			// The row is removed and the count lowered before notifyDataSetChanged, so the
			// observer shows the new total, for example 12 becoming 11.
			nonPPMemberAdapter.remove(item);

			nonPPMemberNum--;

			nonPPMemberAdapter.notifyDataSetChanged();

		    }

		}, svc, item.regInfo.getSnsUserSrl(), inviteMessage);
	    }
	};

	nonPPMemberAdapter = new PPCommonButtonAdapter<SNSFriendItem>(getApplicationContext(),
		getString(R.string.pp_invite_button));

	nonPPLv.setAdapter(nonPPMemberAdapter);
	nonPPMemberAdapter.setListViewHeightAutoChange(nonPPLv);

	nonPPMemberAdapter.registerDataSetObserver(new DataSetObserver() {

	    @Override
	    public void onChanged() {

		// Works like the member observer, but the label's format arguments also include the
		// network title.
		if (nonPPMemberNum == 0) {
		    nonPPUserNumTv.setVisibility(View.GONE);
		} else {
		    String text = getApplicationContext().getResources().getQuantityString(
			    R.dimen.pp_diag_btn_item_padding, Utility.getPPQuantity(nonPPMemberNum));
		    nonPPUserNumTv.setText(text);
		    Utility.applyFormatArg(nonPPUserNumTv, snsTitle, nonPPMemberNum);
		}

	    }
	});
    }

    /**
     * Replaces the rows with the first page while the count takes the server total, which can
     * exceed the rows shown. onMore fetches the next page for this network and appends it through
     * the adapter's MoreApiCallback.
     */
    protected void setNonPPFriends(PagingList<SnsRegInfo> list) {
	nonPPMemberAdapter.clear();

	if (list != null) {
	    nonPPMemberNum = list.getTotal();
	    for (SnsRegInfo reg : list.getList()) {
		SNSFriendItem item = new SNSFriendItem(reg);
		nonPPMemberAdapter.add(item);
	    }
	}

	nonPPMemberAdapter.setPagingParam(list.nextPageParam());
	nonPPMemberAdapter.setOnMoreListener(new OnMoreListener() {
	    @Override
	    public void onMore(PagingParam paging) {
		PPCore.getInstance().listExternNonPPMember(
			nonPPMemberAdapter.new MoreApiCallback<SnsRegInfo>() {
			    @Override
			    public void addItem(List<SnsRegInfo> regList) {
				for (SnsRegInfo reg : regList) {
				    SNSFriendItem item = new SNSFriendItem(reg);
				    nonPPMemberAdapter.add(item);
				}
			    }
			}, svc, paging);
	    }
	});

	nonPPMemberAdapter.notifyDataSetChanged();
    }

    /**
     * Mirrors setNonPPFriends for members, keeping ppMemberNum as the server total and appending
     * later pages through onMore.
     */
    protected void setPPFriends(PagingList<MemberInfo> list) {
	ppMemberAdapter.clear();

	if (list != null) {
	    ppMemberNum = list.getTotal();
	    for (MemberInfo member : list.getList()) {
		ppMemberAdapter.add(member);
	    }
	}

	ppMemberAdapter.setPagingParam(list.nextPageParam());
	ppMemberAdapter.setOnMoreListener(new OnMoreListener() {
	    @Override
	    public void onMore(PagingParam paging) {
		PPCore.getInstance().listExternPPMember(
			ppMemberAdapter.new MoreApiCallback<MemberInfo>() {
			    @Override
			    public void addItem(List<MemberInfo> memberList) {
				for (MemberInfo member : memberList) {
				    ppMemberAdapter.add(member);
				}
			    }
			}, svc, paging);
	    }
	});

	ppMemberAdapter.notifyDataSetChanged();

    }

    /**
     * Adapts one SnsRegInfo to a button row. The icon is built from the loading drawable, the
     * default drawable and the profile image URL.
     */
    class SNSFriendItem implements PPCommonButtonItem {

	boolean isProcessing;
	SnsRegInfo regInfo;
	PPUrlImage icon;

	public SNSFriendItem(SnsRegInfo regInfo) {
	    this.regInfo = regInfo;
	    this.icon = new PPUrlImage(userLoadingImg, userDefaultImg, regInfo.getSnsProfileImgUrl());
	}

	@Override
	public void setProcessing(boolean isProcessing) {
	    this.isProcessing = isProcessing;
	}

	@Override
	public boolean isProcessing() {
	    return this.isProcessing;
	}

	@Override
	public int getItemId() {
	    // The row id is the hash of the network user serial, so two different users can produce
	    // the same id.
	    return regInfo.getSnsUserSrl().hashCode();
	}

	@Override
	public PPImage getIcon() {
	    return icon;
	}

	@Override
	public CharSequence getTopString() {
	    return regInfo.getSnsName();
	}

	@Override
	public CharSequence getBottomString(Context context) {
	    return null;
	}

	@Override
	public OnClickListener getButtonClickListener() {
	    return snsFrndOnclickListener;
	}

	@Override
	public Object getButtonTagInfo() {
	    // Returns the item itself, so snsFrndOnclickListener can recover it from the view tag.
	    return this;
	}

    }
}
