/*
 * Lists the friends the user has message threads with and opens PPMessageList for a tapped friend.
 * init sets the result, builds the list and its adapter, and calls reloadData, which shows a
 * loading splash, fetches the first page from PPCore, fills the adapter and installs a
 * more-listener that appends later pages. A data set observer shows a grey-out view whenever the
 * adapter reports a change while empty. Tapping a friend clears that friend's new-message flag
 * locally before starting the thread screen.
 */
package com.brareno.ui.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Friend;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.YN;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.PPFriendItem;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;

public class PPMessageMain extends PPTitleActivity {

    PPCommonBaseAdapter<PPFriendItem> frndsAdapter;
    RoundedRectListView frndsList;
    PagingList<Friend> frnds;

    BitmapDrawable loadingIcon;
    BitmapDrawable defaultIcon;

    /**
     * Builds the list and adapter; it must run before reloadData, whose callback fills
     * frndsAdapter.
     */
    private void setWidget() {
        setTitle(getString(R.string.pp_message));

        frndsList = (RoundedRectListView) findViewById(R.id.pp_id_list_messege);

        frndsAdapter = new PPCommonBaseAdapter<PPFriendItem>(getApplicationContext(), R.layout.pp_row_message_friendlist) {

            @Override
            protected void setItemContent(int position, View convertView, PPFriendItem item) {
                // The holder is created on the first use of a row view and then kept in its tag.
                Tag tag = (Tag) convertView.getTag();
                if (tag == null) {
                    tag = new Tag(convertView);
                    convertView.setTag(tag);
                }
                tag.friendImageView.setImageResource(R.drawable.pp_list_row_friend_offline);

                PPImage img = item.getIcon();
                final ImageView iv = tag.imageView;
                // The row shows whatever drawable PPImage returns now; when the image loads, it is
                // set on this row's view.
                iv.setBackgroundDrawable(img.getIcon(new PPImageCallback() {

                    @Override
                    public void onImageLoaded(BitmapDrawable loadedIcon) {
                        iv.setBackgroundDrawable(loadedIcon);
                        // Redraws the list once an icon arrives so rows showing the placeholder
                        // update. The data is still valid, so it is changed, not invalidated.
                        notifyDataSetChanged();
                    }
                }));

                tag.textViewTop.setText(item.getTopString());
                Utility.applyFormatArg(tag.textViewBottom, Utility.getLastPlayedTxt(item.getFrnd().getLastMsgDt()),
                        item.getFrnd().getRecentAppTitle());
                // The new-message badge shows only for Y; any other value hides it, so a recycled
                // row never keeps a stale badge.
                if (item.getFrnd().getNewMsgYn() == YN.Y) {
                    tag.newImg.setVisibility(View.VISIBLE);
                } else {
                    tag.newImg.setVisibility(View.GONE);
                }
            }

            class Tag {
                final ImageView friendImageView;
                final ImageView imageView;
                final TextView textViewTop;
                final TextView textViewBottom;
                final ImageView newImg;

                Tag(View convertView) {
                    friendImageView = (ImageView) convertView.findViewById(R.id.pp_id_row_friendlist_profile_me_frame);
                    imageView = (ImageView) convertView.findViewById(R.id.pp_id_row_friendlist_profile);
                    textViewTop = (TextView) convertView.findViewById(R.id.pp_id_row_friendlist_name);
                    textViewBottom = (TextView) convertView.findViewById(R.id.pp_id_row_friendlist_playing_state);
                    newImg = (ImageView) convertView.findViewById(R.id.pp_id_row_messege_newmsg);
                }
            }
        };
        frndsList.setAdapter(frndsAdapter);
        frndsAdapter.setListViewHeightAutoChange(frndsList);
        frndsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        frndsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is cleared on the local Friend model so the badge is gone when the list
                // is shown again; nothing here sends it to the server.
                frndsAdapter.getItem(position).getFrnd().setNewMsgYn(YN.N);
                frndsAdapter.notifyDataSetInvalidated();
                // The friend id and nickname go under the keys PPMessageList reads in onCreate,
                // and the screen starts for a result with REQ_CODE_NORM.
                Intent intent = new Intent(getApplicationContext(), PPMessageList.class);
                intent.putExtra("MEMBER_ID", frndsAdapter.getItem(position).getFrnd().getMemberId());
                intent.putExtra("MEMBER_NAME", frndsAdapter.getItem(position).getFrnd().getNickname());
                startActivityForResult(intent, UIHelper.REQ_CODE_NORM);
            }
        });

        // onChanged runs after notifyDataSetChanged, so each reload and each appended page updates
        // the grey-out view, which is shown only when no friends are listed.
        frndsAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (frndsAdapter.isEmpty()) {
                    findViewById(R.id.pp_greyout_wrap).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.pp_greyout_wrap).setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setResult(RESULT_OK);
    }

    @Override
    int getContentId() {
        return R.layout.pp_message_main;
    }

    @Override
    void init() {
        // Set here: the result set in onDestroy comes after finishing, too late for the caller.
        setResult(RESULT_OK);
        setWidget();
        reloadData();
        // These drawables are read when onSuccess or onMore builds PPFriendItem objects, after the
        // asynchronous fetch started by reloadData returns.
        loadingIcon = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_small, getResources());
        defaultIcon = Utility.getBitmapDrawable(R.drawable.pp_user_icon_small, getResources());
    }

    /**
     * Fetches the first page with PagingParam(0L); errors go to gotoError. The adapter is cleared
     * before adding, so a repeated reload does not list friends twice.
     */
    @Override
    protected void reloadData() {
        showLoadingSplash();

        PPCore.getInstance().listMsgFrnds(new ApiCallbackAdapter<PagingList<Friend>>() {

            @Override
            public void onError(Throwable e) {
                gotoError(e);
            }

            @Override
            public void onSuccess(PagingList<Friend> friends) {
                frndsAdapter.clear();
                frnds = friends;
                for (Friend friend: frnds.getList()) {
                    frndsAdapter.add(new PPFriendItem(friend, loadingIcon, defaultIcon));
                }
                // The next page parameter is stored in the adapter; onMore receives a parameter,
                // and MoreApiCallback hands the resulting list to addItem, which appends to the
                // rows already there.
                frndsAdapter.setPagingParam(frnds.nextPageParam());
                frndsAdapter.setOnMoreListener(new OnMoreListener() {
                    @Override
                    public void onMore(PagingParam param) {
                        PPCore.getInstance().listMsgFrnds(frndsAdapter.new MoreApiCallback<Friend>() {
                            @Override
                            public void addItem(java.util.List<Friend> list) {
                                for (Friend friend: list) {
                                    frndsAdapter.add(new PPFriendItem(friend, loadingIcon, defaultIcon));
                                }
                            }
                        }, param);
                    }
                });
                // Fires the observer so the grey-out state matches the new list, then removes the
                // splash.
                frndsAdapter.notifyDataSetChanged();
                stopLoadingSplash();
            }

        }, new PagingParam(0L));
    }
}
