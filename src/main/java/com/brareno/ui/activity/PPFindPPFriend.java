/*
 * Searches members by keyword and lists the matches in a list whose height the adapter adjusts.
 * init inflates a search bar above the rest of the root. Both the search button and the keyboard's
 * search action call doSearch. doSearch flips the view switcher forward, hides the keyboard and
 * requests the first page. On success it refills the adapter, installs a listener that fetches
 * later pages with the same keyword, and flips the switcher back. An empty result hides the list
 * and shows the empty view instead.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPFriendRequestAdapter;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;

public class PPFindPPFriend extends PPTitleActivity {

  RoundedRectListView listViewFriend;
  PPFriendRequestAdapter adapterFriend;
  ViewSwitcher switcher;
  EditText keywordEt;
  View emptyView;
  InputMethodManager imm;

  @Override
  int getContentId() {
    return R.layout.pp_find_pp_friends;
  }

  @Override
  void init() {
    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    setTitle(getString(R.string.pp_friends_find));

    // The top bar is inserted at index 0 so it sits above every child the root already has.
    View viewTop = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pp_find_pp_friends_top, null);
    ViewGroup findRoot = (ViewGroup) findViewById(R.id.pp_find_root);
    findRoot.addView(viewTop, 0);

    switcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
    emptyView = findViewById(R.id.linearLayoutEmpty);

    keywordEt = (EditText) findViewById(R.id.pp_edittext_find_ppfriend);

    ImageButton searchBtn = (ImageButton) findViewById(R.id.pp_button_search_ppfriend);
    searchBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doSearch();
      }
    });
    
    keywordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          doSearch();
        }
        // Returning false leaves the editor action unconsumed, so the default handling still runs
        // after the search starts.
        return false;
      }
    });

    listViewFriend = (RoundedRectListView) findViewById(R.id.listViewFriend);
    listViewFriend.setFocusable(false);
    adapterFriend = new PPFriendRequestAdapter(getApplicationContext());
    listViewFriend.setAdapter(adapterFriend);
    // Lets the adapter change the list view's height as items are added or cleared.
    adapterFriend.setListViewHeightAutoChange(listViewFriend);

    stopLoadingSplash();
  }

  /**
   * Do search
   */
  void doSearch() {
    final String keyword = keywordEt.getText().toString();
    // An empty keyword is never sent; a dialog asks the user for one instead.
    if (keyword.equals("")) {
      UIHelper.showConfirmDiag(this, getString(R.string.pp_no_keyword));
      return;
    }

    switcher.showNext();
    // Hide keyboard
    imm.hideSoftInputFromWindow(keywordEt.getWindowToken(), 0);

    PPCore.getInstance().searchMembers(new ApiCallbackAdapter<PagingList<MemberInfo>>() {
      @Override
      public void onError(Throwable throwable) {
        // The switcher is flipped back only in onSuccess; on failure the throwable goes to
        // gotoError instead.
        gotoError(throwable);
      }

      @Override
      public void onSuccess(PagingList<MemberInfo> ppFriendInfoPagingList) {
        // Clearing first makes each new search replace the previous results rather than add to
        // them.
        adapterFriend.clear();

        if (ppFriendInfoPagingList.getList().size() > 0) {
          for (MemberInfo friend : ppFriendInfoPagingList.getList()) {
            adapterFriend.add(friend);
          }
          // The next-page parameter is stored in the adapter, and the more-listener later receives
          // a page parameter and sends it with the same keyword and "all" value as the first
          // request.
          PagingParam next = ppFriendInfoPagingList.nextPageParam();

          adapterFriend.setPagingParam(next);
          adapterFriend.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMore(PagingParam next) {
              // Later pages use the adapter's MoreApiCallback, and addItem appends each member of
              // that page. Because keyword is a captured final copy, paging keeps the search that
              // produced page one even if the text box has since changed.
              PPCore.getInstance().searchMembers(adapterFriend.new MoreApiCallback<MemberInfo>() {

                @Override
                public void addItem(List<MemberInfo> list) {
                  for (MemberInfo friend : list) {
                    adapterFriend.add(friend);
                  }
                }
              }, keyword, "all", next);
            }
          });
          adapterFriend.notifyDataSetChanged();
          listViewFriend.setVisibility(View.VISIBLE);
          emptyView.setVisibility(View.GONE);
        } else {
          listViewFriend.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
        }
        switcher.showPrevious();
      }
    }, keyword, "all", new PagingParam(0L));
  }

  @Override
  protected void reloadData() {
  }
}
