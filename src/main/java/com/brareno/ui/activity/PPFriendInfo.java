/*
 * Shows another member's profile screen and, depending on whether that member is already a friend,
 * either a friend-request view or a full friend view. init reads the intent extras and calls
 * initUI, which shows or hides views for the chosen mode and ends by calling reloadData. For a
 * non-friend, reloadData fetches only the member record. For a friend, it sends one composite
 * request whose four results are handed to setFriendInfo, setCommonGameInfo, setUniqGameInfo and
 * setFrndFrnds. Request and delete outcomes are reported through managed dialogs. onBackPressed
 * hands a result bundle back to the caller.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.FriendInfo;
import com.brareno.core.internal.model.FriendRequestResult;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Friend;
import com.brareno.core.model.MemberAchvSummary;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.YN;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPAchievementInfo;
import com.brareno.ui.widget.PPFriendRequestAdapter;
import com.brareno.ui.widget.PPFriendRequestItem;
import com.brareno.ui.widget.PPGameAdapter;
import com.brareno.ui.widget.PPGameAdapterForMemberShipApp;
import com.brareno.ui.widget.PPGameItem;
import com.brareno.ui.widget.PPPlayerInfo;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPImageCallback;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.List;
import java.util.Map;

public class PPFriendInfo extends PPTitleActivity {

	/**
	 * Shown only in non-friend mode; it is disabled and relabelled once a request is pending or
	 * has just been sent.
	 */
	Button requestFriendBtn;
	Button sendMsgBtn;
	Button deleteFrndBtn;
	PPAchievementInfo achvInfo;
	/**
	 * Created only in friend mode by initUI, so setFrndFrnds must not run before initUI has taken
	 * the friend branch.
	 */
	PPFriendRequestAdapter adapterFrndFrnds;
	PPGameAdapterForMemberShipApp commonGameAdapter;
	private RoundedRectListView commonGameLv, exclusiveGameLv;
	RoundedRectListView frndFrndList;

	private PPGameAdapter exclusiveGameAdapter;

	TextView frndOfFrndCountTv;

	/**
	 * Row index in the calling screen's list, or -1 when the extra is absent; it is echoed back in
	 * resultExtras.
	 */
	int previousListPosition;

	long friendId;
	String friendName;

	/**
	 * Holds the negation of the IS_FRIEND extra, so a true extra yields friend mode; it selects
	 * the branch in both initUI and reloadData.
	 */
	boolean isNotFriendOfLoginUser;
	boolean isFriendRequested;

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	final int DIAG_DELETE_FRIEND = 28;
	final int DIAG_REQUEST_FRIEND_SENT = 29;
	final int DIAG_REQUEST_FRIEND_DONE = 30;
	final int DIAG_REQUEST_FRIEND_FAIL = 31;

	/**
	 * Stays null until a sent or done dialog is dismissed; when non-null, onBackPressed returns it
	 * with RESULT_OK.
	 */
	Bundle resultExtras;

	/**
	 * Server total of friends-of-friend, not the number of loaded rows; the count title formats
	 * this value.
	 */
	long frndOfFrndCountValue = 0;

	// composite request item ids
	final String reqIdFrnd = "frnd";
	/**
	 * These keys must match between makeReq, which names each sub-request, and reloadData, which
	 * looks up each response.
	 */
	final String reqIdCommonGame = "frnd_common";
	final String reqIdUniqGame = "frnd_uniq";
	final String reqIdFrndFrnd = "frnd_frnd";

	@Override
	int getContentId() {
		return R.layout.pp_friend_info;
	}

	@Override
	void init() {
		// The intent must carry extras; getExtras() returning null would fail here before any UI
		// is set up.
		friendName = getIntent().getExtras().getString("MEMBER_NAME");
		setTitle(friendName);

		// should be friend id
		friendId = getIntent().getExtras().getLong("MEMBER_ID");

		// check friend of login user
		isNotFriendOfLoginUser = getIntent().getExtras().getBoolean("IS_FRIEND");

		// is friend requested
		isFriendRequested = getIntent().getExtras().getBoolean("IS_FRIEND_REQUESTED");

		// position in the previous list
		previousListPosition = getIntent().getExtras().getInt("LIST_POSITION", -1);

		// After this flip, for example IS_FRIEND=true gives isNotFriendOfLoginUser=false and the
		// friend layout.
		isNotFriendOfLoginUser = !isNotFriendOfLoginUser;

		initUI();

	}

	/**
	 * Also called again after an auto-accepted request with the flag cleared, so it rebuilds the
	 * friend-mode widgets and reloads data for the new mode.
	 */
	private void initUI() {
		requestFriendBtn = (Button) findViewById(R.id.pp_frnd_info_btn_req);
		sendMsgBtn = (Button) findViewById(R.id.pp_frnd_info_btn);
		LinearLayout notFriendLayout = (LinearLayout) findViewById(R.id.pp_frnd_info_not_frnd_layout);
		LinearLayout friendLayout = (LinearLayout) findViewById(R.id.PPFriendSendMsgGameAchvLayout);

		// Exactly one of the two layouts and one of the two buttons is visible in each mode.
		if (isNotFriendOfLoginUser) {
			requestFriendBtn.setVisibility(View.VISIBLE);
			sendMsgBtn.setVisibility(View.GONE);
			notFriendLayout.setVisibility(View.VISIBLE);
			friendLayout.setVisibility(View.GONE);
		} else {
			requestFriendBtn.setVisibility(View.GONE);
			sendMsgBtn.setVisibility(View.VISIBLE);
			notFriendLayout.setVisibility(View.GONE);
			friendLayout.setVisibility(View.VISIBLE);
		}

		if (isNotFriendOfLoginUser) {
			// A request already pending on entry shows the same disabled button state that a newly
			// sent request produces.
			if (isFriendRequested) {
				requestFriendBtn.setText(R.string.pp_diag_title_friend_request);
				requestFriendBtn.setBackgroundResource(R.drawable.pp_btn_black);
				requestFriendBtn.setTextColor(getResources().getColor(R.array.pp_share_types_chinese));
				requestFriendBtn.setEnabled(false);
			}

			Utility.applyFormatArg((TextView) findViewById(R.id.pp_frnd_info_not_frnd), friendName);

			requestFriendBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Outcomes: result true with auto-accept switches to friend mode, result true
					// without it shows the sent dialog and locks the button, and result false or
					// an error shows the failure dialog.
					PPCore.getInstance().friendRequestDetail(new ApiCallbackAdapter<FriendRequestResult>() {
						@Override
						public void onSuccess(FriendRequestResult result) {
							if (result.isResult()) {
								if (result.isAutoAccept()) {
									showDialog(DIAG_REQUEST_FRIEND_DONE);
									// Clearing the flag before initUI makes it take the friend
									// branch and then load the composite friend data.
									isNotFriendOfLoginUser = false;
									initUI();
								} else {
									showDialog(DIAG_REQUEST_FRIEND_SENT);

									requestFriendBtn.setText(R.string.pp_diag_title_friend_request);
									requestFriendBtn.setBackgroundResource(R.drawable.pp_btn_black);
									requestFriendBtn.setTextColor(R.array.pp_share_types_chinese);
									requestFriendBtn.setTextColor(getResources().getColor(R.array.pp_share_types_chinese));
									requestFriendBtn.setEnabled(false);
								}
							} else {

								showDialog(DIAG_REQUEST_FRIEND_FAIL);
							}
						}

						@Override
						public void onError(Throwable e) {
							showDialog(DIAG_REQUEST_FRIEND_FAIL);
						}

						@Override
						public void onPrepare() {

						}

					}, friendId);

				}
			});

		} else {

			adapterFrndFrnds = new PPFriendRequestAdapter(getApplicationContext()) {
				@Override
				public void onBtnSuccess(PPFriendRequestItem item) {
					// Decrementing before super means any count title rebuilt by the adapter's
					// change notification uses the reduced total.
					frndOfFrndCountValue--;
					super.onBtnSuccess(item);

				}
			};

			frndOfFrndCountTv = (TextView) findViewById(R.id.pp_frnd_info_frndfrnd_tv);

			frndFrndList = (RoundedRectListView) findViewById(R.id.pp_friend_info_frndfrnd_listview);
			frndFrndList.setAdapter(adapterFrndFrnds);
			adapterFrndFrnds.setListViewHeightAutoChange(frndFrndList);

			adapterFrndFrnds.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					// The count title is hidden when the list is empty and otherwise shown,
					// formatted with the friend's name and the current total.
					if (adapterFrndFrnds.isEmpty()) {
						frndOfFrndCountTv.setVisibility(View.GONE);
					} else {
						frndOfFrndCountTv.setVisibility(View.VISIBLE);
						// The plural form comes from Utility.getPPQuantity of the server total,
						// not from the adapter's row count.
						String text = getApplicationContext().getResources().getQuantityString(R.dimen.pp_diag_text_margin,
								Utility.getPPQuantity(frndOfFrndCountValue));
						frndOfFrndCountTv.setText(text);
						Utility.applyFormatArg(frndOfFrndCountTv, friendName, frndOfFrndCountValue);
					}
				};
			});

			achvInfo = (PPAchievementInfo) findViewById(R.id.pp_frnd_info_achv);

			deleteFrndBtn = (Button) findViewById(R.id.pp_frnd_info_delete_btn);
			deleteFrndBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(DIAG_DELETE_FRIEND);
				}
			});

			exclusiveGameAdapter = new PPGameAdapter(getApplicationContext()) {
				@Override
				protected boolean showArrow() {
					return false;
				}

				@Override
				protected boolean showBottom() {
					return false;
				}
			};

			exclusiveGameLv = (RoundedRectListView) findViewById(R.id.pp_frnd_info_frnd_uniq_lv);
			exclusiveGameLv.setAdapter(exclusiveGameAdapter);
			exclusiveGameAdapter.setListViewHeightAutoChange(exclusiveGameLv);
			// The given title view is tied to the adapter's empty state through addEmptyGoneView.
			exclusiveGameAdapter.addEmptyGoneView(findViewById(R.id.pp_frnd_info_frnd_game));

			exclusiveGameLv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// Apps flagged N for Android get an information-only dialog with no action;
					// the others ask for confirmation before opening the shop URL.
					if (((PPGameItem) exclusiveGameAdapter.getItem(position)).getApp().getAndroidYn() == YN.N) {
						UIHelper.showConfirmDiag(PPFriendInfo.this, getString(R.string.pp_diag_goto_gm_ch), false, null);
					} else {
						UIHelper.showConfirmDiag(PPFriendInfo.this, getString(R.string.pp_diag_goto_gm), true, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// position is final so that this callback, which runs later,
									// reads the same row that was tapped.
									UIHelper.openUrl(getApplicationContext(), ((PPGameItem) exclusiveGameAdapter.getItem(position)).getApp().getShopUrl());
									break;
								}

							}
						});
					}

				}
			});

		}

		// Runs in both modes, so every path through initUI triggers a load.
		reloadData();

	}

	private CompositeUrlRequest makeReq() {

		// Bundles four GET sub-requests into one call; the all-success flag is set so the
		// sub-responses are handled together rather than per item.
		CompositeUrlRequest request = new CompositeUrlRequest(HttpMethod.GET);

		request.setShouldAllRequestSuccess(true);
		// 친구 정보
		request.addReqItem(new CompositeReqItem(reqIdFrnd, RequestFactory.FRND_INFO, Util.newMap("frnd_id", friendId)));

		// 공통 게임
		request.addReqItem(new CompositeReqItem(reqIdCommonGame, RequestFactory.FRND_APPS, Util.newMap("frnd_id", friendId, "selector",
				"@common")));
		// 배타 게임
		request.addReqItem(new CompositeReqItem(reqIdUniqGame, RequestFactory.FRND_APPS, Util.newMap("frnd_id", friendId, "selector",
				"@friendonly")));
		// 친구의 친구
		request.addReqItem(new CompositeReqItem(reqIdFrndFrnd, RequestFactory.FRND_FRNDS, Util.newMap("frnd_id", friendId)));
		return request;
	}

	/**
	 * Replaces the list with the first page, then wires the "more" listener to append later pages
	 * using the paging param from this result.
	 */
	private void setFrndFrnds(PagingList<Friend> result) {
		// The total is stored before notifyDataSetChanged so the observer formats the title with
		// the new value.
		frndOfFrndCountValue = result.getTotal();
		adapterFrndFrnds.clear();
		for (Friend item : result.getList()) {
			adapterFrndFrnds.add(item);
		}

		// The next-page parameter comes from this result; each onMore call appends the fetched
		// page to the rows already loaded.
		adapterFrndFrnds.setPagingParam(result.nextPageParam());
		adapterFrndFrnds.setOnMoreListener(new OnMoreListener() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onMore(PagingParam param) {

				PPCore.getInstance().listFriendsOfFriends(adapterFrndFrnds.new MoreApiCallback<Friend>() {
					public void addItem(List<Friend> list) {
						for (Friend item : list) {
							adapterFrndFrnds.add(item);

						}

					};

				}, friendId, param);

			}
		});

		adapterFrndFrnds.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		if (resultExtras != null) {
			// The extras carry either REQUEST_FRIEND or DONE_REQUEST_FRIEND with the friend id,
			// plus LIST_POSITION.
			Intent data = new Intent(getApplicationContext(), PPFriendInfo.class);
			data.putExtras(resultExtras);
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// With managed dialogs, Android builds each id once and reuses it, so strings formatted
		// with friendName here keep the name held on first display.
		Dialog diag = null;
		if (id == DIAG_DELETE_FRIEND) {
			diag = UIHelper.makeConfirmDiag(this, getString(R.string.pp_diag_friend_delete_fmt), true, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Only the positive button deletes. Success reports RESULT_CODE_UPDATE and
						// closes the screen; failure shows an error dialog and stays.
						PPCore.getInstance().deleteFriend(new ApiCallbackAdapter<Boolean>() {
							@Override
							public void onError(Throwable e) {
								showErrorDialog(e);
							}

							@Override
							public void onSuccess(Boolean result) {
								setResult(UIHelper.RESULT_CODE_UPDATE);
								finish();
							}
						}, friendId);
						break;

					default:
						break;
					}
				}
			}, R.string.pp_diag_title_warning);
		} else if (id == DIAG_REQUEST_FRIEND_SENT) {
			diag = UIHelper.makeConfirmDiag(this, getString(R.string.pp_diag_request_friend, friendName), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}, R.string.pp_diag_title_warning);

			diag.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// resultExtras is filled on dismissal rather than when the request succeeds,
					// so leaving with back before dismissal returns no result.
					dialog.dismiss();
					resultExtras = new Bundle();
					resultExtras.putLong("REQUEST_FRIEND", friendId);
					resultExtras.putInt("LIST_POSITION", previousListPosition);
				}
			});
		} else if (id == DIAG_REQUEST_FRIEND_DONE) {
			diag = UIHelper.makeConfirmDiag(this, getString(R.string.pp_diag_done_request_friend, friendName), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}, R.string.pp_diag_title_warning);

			diag.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();
					// Uses a different key from the sent case, which tells the caller the member
					// became a friend immediately.
					resultExtras = new Bundle();
					resultExtras.putLong("DONE_REQUEST_FRIEND", friendId);
					resultExtras.putInt("LIST_POSITION", previousListPosition);
				}
			});
		} else if (id == DIAG_REQUEST_FRIEND_FAIL) {
			diag = UIHelper.makeConfirmDiag(this, getString(R.string.pp_diag_request_friend_fail), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, R.string.pp_diag_title_warning);
		} else {
			diag = super.onCreateDialog(id);
		}
		return diag;
	}

	@Override
	protected void reloadData() {
		// Each success path ends with stopLoadingSplash, and each error path goes to gotoError.
		showLoadingSplash();

		if (isNotFriendOfLoginUser) {
			long[] memberIds = new long[] { friendId };

			PPImpl.getInstance().listMembers(memberIds, new ApiCallbackAdapter<List<MemberInfo>>() {
				@Override
				public void onError(Throwable e) {
					gotoError(e);
				}

				@Override
				public void onSuccess(List<MemberInfo> result) {

					// An empty member list leaves the profile unfilled but still removes the
					// loading splash.
					if (result.size() > 0) {
						final PPPlayerInfo pInfo = (PPPlayerInfo) findViewById(R.id.pp_frnd_info_profile);
						pInfo.setNonEditable();

						MemberInfo info = result.get(0);
						// The displayed name is replaced with the server nickname; the activity
						// title set in init is not updated.
						friendName = info.getNickname();
						pInfo.getNick().setText(friendName);

						if (isNotFriendOfLoginUser) {
							pInfo.getFeeling().setText(R.string.pp_text_fbfriend_info);
						}

						int imageDimen = getResources().getDimensionPixelSize(R.dimen.pp_friend_img_dimen);

						// A loading icon is shown at once, with a default user icon as the
						// fallback. The callback swaps in the downloaded bitmap at imageDimen by
						// imageDimen pixels.
						pInfo.getImage().setBackgroundDrawable(
								new PPUrlImage(Utility.getBitmapDrawable(R.drawable.pp_loading_icon_default, getResources()), Utility.getBitmapDrawable(
										R.drawable.pp_user_icon_default, getResources()), info.getProfileImgUrl()).setCustomImageCoord(
										new int[] { imageDimen, imageDimen }).getIcon(new PPImageCallback() {
									@Override
									public void onImageLoaded(BitmapDrawable bitmap) {
										pInfo.getImage().setBackgroundDrawable(bitmap);
									}
								}));
					}

					stopLoadingSplash();
				}
			});

		} else {
			PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
				@Override
				public void onError(Throwable e) {
					gotoError(e);
				}

				@Override
				public void onSuccess(Map<String, CompositeRespItem> result) {

					// 친구정보
					CompositeRespItem compositeRespItem = result.get(reqIdFrnd);
					// setFriendInfo runs first so friendName already holds the server nickname
					// when setUniqGameInfo and the friends-of-friend title format it.
					setFriendInfo(compositeRespItem);

					// 동일 게임(app Pagin list에서 해야한다)
					compositeRespItem = result.get(reqIdCommonGame);

					// Each response object is cast to the type its endpoint returns; a missing key
					// makes result.get return null.
					PagingList<App> commonGameList = (PagingList<App>) compositeRespItem.getResultObject();
					setCommonGameInfo(commonGameList);

					// 고유게임(App Pagin list에서 해야 한다. )
					compositeRespItem = result.get(reqIdUniqGame);

					PagingList<App> exclusiveGameList = (PagingList<App>) compositeRespItem.getResultObject();

					setUniqGameInfo(exclusiveGameList);

					// 친구의 친구(Friend Pagin list에서 해야한다)
					compositeRespItem = result.get(reqIdFrndFrnd);
					PagingList<Friend> frndFrndsList = (PagingList<Friend>) compositeRespItem.getResultObject();
					setFrndFrnds(frndFrndsList);

					// 전체 게임 수 = 동일 게임 + 고유 게임
					achvInfo.setTotalGameCount(commonGameList.getTotal() + exclusiveGameList.getTotal());

					stopLoadingSplash();
				}

			}, makeReq(), null);
		}
	}

	void setCommonGameInfo(PagingList<App> result) {

		// A new adapter is created on every call, unlike the friend-only adapter, which initUI
		// creates once and this code clears.
		commonGameAdapter = new PPGameAdapterForMemberShipApp(PPFriendInfo.this);
		commonGameAdapter.clear();

		// 동일 게임 타이틀 셋팅 {D}
		String text = getApplicationContext().getResources().getQuantityString(R.dimen.pp_btn_radius_short, Utility.getPPQuantity(result.getTotal()));
		TextView tv = (TextView) findViewById(R.id.pp_frnd_info_game);
		tv.setText(text);
		// 타이틀 포맷팅
		Utility.applyFormatArg((TextView) findViewById(R.id.pp_frnd_info_game), result.getTotal());

		for (App application : result.getList()) {
			commonGameAdapter.add(application);
		}
		// Later pages are fetched by onMore through getCommonGameList and appended to this
		// adapter.
		commonGameAdapter.setPagingParam(result.nextPageParam());

		commonGameAdapter.setOnMoreListener(new OnMoreListener() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onMore(PagingParam param) {

				PPCore.getInstance().getCommonGameList(commonGameAdapter.new MoreApiCallback<App>() {
					public void addItem(List<App> list) {
						for (App item : list) {
							commonGameAdapter.add(item);
						}

					};

				}, friendId, param);

			}
		});

		commonGameLv = (RoundedRectListView) findViewById(R.id.pp_frnd_info_frnd_game_lv);
		commonGameLv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				/* 업적 또는 리더보드가 있는 경우 */
				if ((commonGameAdapter.getItem(position).getApp().getAchievementYn() != YN.N)
						|| (commonGameAdapter.getItem(position).getApp().getLeaderboardYn() != YN.N)) {

					Intent startIntent = new Intent(PPFriendInfo.this, PPCompareFriend.class);

					// 친구 멤버 정보 셋팅
					startIntent.putExtra("MEMBER_ID", friendId);
					startIntent.putExtra("MEMBER_NAME", friendName);

					// app 정보 셋팅
					startIntent.putExtra("APP_ID", commonGameAdapter.getItem(position).getApp().getAppId());
					startIntent.putExtra("APP_TITLE", commonGameAdapter.getItem(position).getApp().getAppTitle());

					startActivityForResult(startIntent, UIHelper.REQ_CODE_NORM);
				}
			}
		});
		// The adapter is attached after the click listener is set, then the list height and the
		// title's empty-state visibility are bound to it.
		commonGameLv.setAdapter(commonGameAdapter);
		commonGameAdapter.setListViewHeightAutoChange(commonGameLv);
		commonGameAdapter.addEmptyGoneView(findViewById(R.id.pp_frnd_info_game));
		commonGameAdapter.notifyDataSetChanged();

	}

	void setFriendInfo(CompositeRespItem compositeRespItem) {
		final PPPlayerInfo pInfo = (PPPlayerInfo) findViewById(R.id.pp_frnd_info_profile);
		pInfo.setNonEditable();

		// The composite item must hold a FriendInfo. Its Friend record supplies the name, status
		// text, image and member id used below.
		FriendInfo frndInfo = (FriendInfo) compositeRespItem.getResultObject();
		final Friend frnd = frndInfo.getFriend();

		// Overwrites the name from the intent, so later dialogs and list titles use the server
		// nickname.
		friendName = frnd.getNickname();
		pInfo.getNick().setText(frnd.getNickname());
		pInfo.getFeeling().setText(frnd.getFeeling());

		int imageDimen = getResources().getDimensionPixelSize(R.dimen.pp_friend_img_dimen);

		pInfo.getImage().setBackgroundDrawable(
				new PPUrlImage(Utility.getBitmapDrawable(R.drawable.pp_loading_icon_default, getResources()), Utility.getBitmapDrawable(
						R.drawable.pp_user_icon_default, getResources()), frnd.getProfileImgUrl()).setCustomImageCoord(
						new int[] { imageDimen, imageDimen }).getIcon(new PPImageCallback() {
					@Override
					public void onImageLoaded(BitmapDrawable bitmap) {
						pInfo.getImage().setBackgroundDrawable(bitmap);
					}
				}));

		// 개별 게임 합계용
		MemberAchvSummary achvSummary = frndInfo.getAchv();
		// Sets the achievement points and counts as total-versus-earned pairs; the total game
		// count is set separately by reloadData.
		achvInfo.setPoint(achvSummary.getTotalPoint(), achvSummary.getEarnedPoint()).setCount(achvSummary.getTotalCount(), achvSummary.getAchievedCount());

		// 메시지 보내기 버튼 셋팅
		Utility.applyFormatArgWithEllipsize(sendMsgBtn, frnd.getNickname());

		sendMsgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent(PPFriendInfo.this, PPMessageList.class);
				// The message screen receives the id and nickname from the server record, which
				// frnd captures when this listener is built.
				startIntent.putExtra("MEMBER_ID", frnd.getMemberId());
				startIntent.putExtra("MEMBER_NAME", frnd.getNickname());
				startActivityForResult(startIntent, UIHelper.REQ_CODE_NORM);
			}
		});

		// 삭제
		Utility.applyFormatArgWithEllipsize(deleteFrndBtn, friendName);
	}

	void setUniqGameInfo(PagingList<App> result) {
		// This reuses the adapter created in initUI, so old rows are cleared before the first page
		// is added.
		exclusiveGameAdapter.clear();

		String text = getApplicationContext().getResources().getQuantityString(R.dimen.pp_diag_item_padding, Utility.getPPQuantity(result.getTotal()));
		TextView tv = (TextView) findViewById(R.id.pp_frnd_info_frnd_game);
		tv.setText(text);

		// The title is formatted with both the friend's name and the server total of friend-only
		// games.
		Utility.applyFormatArg((TextView) findViewById(R.id.pp_frnd_info_frnd_game), friendName, result.getTotal());

		for (App application : result.getList()) {
			exclusiveGameAdapter.add(application);
		}

		// Later pages come from getExclusiveGameList and are appended after the rows already
		// shown.
		exclusiveGameAdapter.setPagingParam(result.nextPageParam());

		exclusiveGameAdapter.setOnMoreListener(new OnMoreListener() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onMore(PagingParam param) {

				PPCore.getInstance().getExclusiveGameList(exclusiveGameAdapter.new MoreApiCallback<App>() {
					public void addItem(List<App> list) {
						for (App item : list) {
							exclusiveGameAdapter.add(item);
						}

					};

				}, friendId, param);

			}
		});

		exclusiveGameAdapter.notifyDataSetChanged();

	}

}
