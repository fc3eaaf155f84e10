/*
 * Base ArrayAdapter for paged lists that adds one extra "more" row after the items while another
 * page is available. setPagingParam decides whether that row exists. Tapping the row passes the
 * next PagingParam to the OnMoreListener. A MoreApiCallback from the subclass shows the row's
 * spinner, appends the fetched page, stores the following page and refreshes the list. Subclasses
 * supply rows through getItemView rather than getView.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PPListAdapter<T> extends ArrayAdapter<T> {
  /**
   * Callback for one page request; subclasses only say how to add the fetched rows. onPrepare and
   * the stop calls change the more row, so that row must already exist.
   */
  public abstract class MoreApiCallback<Result> extends ApiCallbackAdapter<PagingList<Result>> {
    @Override
    public void onError(Throwable exception) {
      isLoadingMore.set(false);
      stopMoreLoading();
    }
    
    @Override
    public void onPrepare() {
      showMoreLoading();
    }
    
    @Override
    public void onSuccess(PagingList<Result> result) {
      isLoadingMore.set(false);
      // Notification is turned off so adding the page does not refresh the list item by item;
      // notifyDataSetChanged below refreshes it once, after the paging state and the more row are
      // updated.
      PPListAdapter.this.setNotifyOnChange(false);
      addItem(result.getList());
      setPagingParam(result.nextPageParam());
      stopMoreLoading();
      notifyDataSetChanged();
    }

    public abstract void addItem(List<Result> list);
  }

  private View viewMore;
  private AtomicBoolean haveMore = new AtomicBoolean(false);
  OnMoreListener onMoreListener = null;
  List<View> emptyGoneViews = Util.newList();
  private PagingParam nextPaging = null;
  AtomicBoolean isLoadingMore = new AtomicBoolean(false);
  final LayoutInflater layoutInflater;

  public PPListAdapter(Context context, int rowRes) {
    super(context, rowRes, new ArrayList<T>());
    layoutInflater = LayoutInflater.from(context);
  }

  private void initViewMore(ViewGroup parent) {
    viewMore = layoutInflater.inflate(R.layout.pp_row_more, parent, false);
    viewMore.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (onMoreListener != null) {
          // getAndSet lets only the first tap start a request; MoreApiCallback clears the flag
          // again on success or error.
          if (!isLoadingMore.getAndSet(true)) {
            if (nextPaging != null) {
              onMoreListener.onMore(nextPaging);
            }
          }
        }
      }
    });
  }

  /**
   * Registers a view whose visibility follows the list: it is set to gone
   * when there is no item.
   * 
   * @param goneView
   *            view to be set to gone when there is no item
   */
  public void addEmptyGoneView(View goneView) {
    emptyGoneViews.add(goneView);
  }

  @Override
  public int getCount() {
    // The more row takes one extra position, e.g. 10 items with another page give a count of 11.
    return super.getCount() + (haveMore.get() ? 1 : 0);
  }
  
  public int getItemCount(){
    return super.getCount();
  }

  /**
   * List Adapter Must implement this method not getView(). can neutralize 'view
   * more' view controlled in super class without complex in child implementation
   */
  abstract View getItemView(int position, View convertView, ViewGroup parent);

  @Override
  public int getItemViewType(int position) {
    // The more row's position gets type -1, the ignore type, so the list does not recycle it as an
    // item row.
    if (position == super.getCount()) return -1;
    return super.getItemViewType(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (position == super.getCount() && haveMore.get()) {
      if (viewMore == null) {
        initViewMore(parent);
      }
      return viewMore;
    }
    // The more row is never handed to getItemView as a view to reuse.
    return getItemView(position, viewMore == convertView ? null : convertView, parent);
  }

  public View getViewMore() {
    return viewMore;
  }

  @Override
  public int getViewTypeCount() {
    return super.getViewTypeCount() + 1;
  }

  /**
   * Whether all rows have the same height, used when resizing the list view.
   */
  public boolean isRowHasSameHeight() {
    return true;
  }

  @Override
  public void remove(T object) {
    super.remove(object);
    // Removing an item shifts later items down, so the next page's start drops by one, e.g. 20 to
    // 19, and no row is skipped.
    if (nextPaging != null) {
      nextPaging = new PagingParam(nextPaging.start - 1, nextPaging.size);

      // A count of 1 here means no items are left and only the more row remains, so the next page
      // is requested at once.
      if (getCount() == 1) {
        onMoreListener.onMore(nextPaging);
      }
    }
  }

  /**
   * This also turns off automatic notification, so callers must call notifyDataSetChanged for the
   * observer to run.
   */
  public void setListViewHeightAutoChange(final ListView lv) {
    setNotifyOnChange(false);
    registerDataSetObserver(new DataSetObserver() {

      @Override
      public void onChanged() {
        int visibility;
        // isEmpty goes by getCount, so a list with no items but a more row still counts as
        // non-empty.
        if (isEmpty()) {
          visibility = View.GONE;
        } else {
          visibility = View.VISIBLE;
        }

        lv.setVisibility(visibility);
        for (View emptyGoneView : emptyGoneViews) {
          emptyGoneView.setVisibility(visibility);
        }

        // resize the list view to fit its rows
        if (!isEmpty()) {
          Utility.setListViewHeightBasedOnChildren(lv, isRowHasSameHeight());
        }
      }
    });
  }

  public void setOnMoreListener(OnMoreListener onMoreListener) {
    this.onMoreListener = onMoreListener;
  }

  public void setPagingParam(PagingParam pparam) {
    // no further paging once the start offset passes 1000
    nextPaging = (pparam == null || 1000L < pparam.start) ? null : pparam;
    // For example, a start of 1001 clears the page and hides the more row.
    haveMore.set(nextPaging != null);
  }

  public void setViewMore(View viewMore) {
    this.viewMore = viewMore;
  }

  /**
   * showMoreLoading and stopMoreLoading swap the row's content for a progress view and back;
   * viewMore must already be set.
   */
  public void showMoreLoading() {
    getViewMore().findViewById(R.id.pp_more_rl_layout).setVisibility(View.GONE);
    getViewMore().findViewById(R.id.pp_more_pb_loading).setVisibility(View.VISIBLE);
  }
  
  public void stopMoreLoading() {
    getViewMore().findViewById(R.id.pp_more_rl_layout).setVisibility(View.VISIBLE);
    getViewMore().findViewById(R.id.pp_more_pb_loading).setVisibility(View.GONE);
  }
}
