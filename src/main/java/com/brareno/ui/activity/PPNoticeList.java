/*
 * Shows a list of notices inside a scroll view, where tapping a row folds or unfolds its content
 * and only one row stays open at a time. init builds the adapter and calls reloadData, which
 * fetches the first page through PPCore and passes it to setNoticeList; later pages arrive through
 * the adapter's more-listener. Because the ListView sits inside a ScrollView, its height is set by
 * hand in modifyListviewHeight. That runs on each adapter change and again once an unfolded
 * description has been measured. The click handler, the row binder and the height calculation
 * share lastClickedItem, expandedView and expandedViewHeight.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Notice;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.PPCommonBaseItem;
import com.brareno.ui.widget.image.PPImage;

import java.util.HashMap;
import java.util.List;

public class PPNoticeList extends PPTitleActivity {

   
    ScrollView scrollView;
    ListView noticeList;
    NoticeAdapter noticeAdapter;
    LinearLayout linearlayout;

    /**
     * Row contract used by NoticeAdapter: the base row item plus a fold flag and the body text
     * shown when the row is unfolded.
     */
    interface PPNoticeItem extends PPCommonBaseItem {
        boolean isFolding();
        boolean setFolding(boolean b);
        CharSequence getDescription();
    }
    
    /**
     * The row tapped most recently; the click handler folds it when a different row is tapped, so
     * at most one row is open.
     */
    PPNoticeItem lastClickedItem = null;
    
    @Override
    int getContentId() {
        return R.layout.pp_noticelist;
    }
    
	@Override
    void init() {
        setTitle(getString(R.string.pp_notice));
        noticeList = (ListView) findViewById(R.id.pp_notice_list);
        noticeAdapter = new NoticeAdapter(this);
        noticeList.setAdapter(noticeAdapter);
        // The list's height has to follow its contents, so every notifyDataSetChanged on the
        // adapter recomputes it here.
        noticeAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
               modifyListviewHeight();
            }
        });
        noticeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        scrollView = ((ScrollView) findViewById(R.id.pp_notice_scrollview));
        linearlayout = ((LinearLayout) findViewById(R.id.pp_notice_linear_whole_content));
        reloadData();
    }

	/**
	 * Measured height of the unfolded description, added to the list height; the click handler
	 * sets it back to 0 when the open row is tapped again.
	 */
	private int expandedViewHeight = 0;
    
    View expandedView = null;
    PPNoticeItem expandedNoticeItem = null;
	
	/**
	 * Height is count × (row height + divider) plus the open description. Example: 5 items, 60px
	 * rows, 1px divider, 200px expanded gives 5×60 + 5×1 + 200 = 505px.
	 */
	public void modifyListviewHeight() {
	    ViewGroup.LayoutParams layoutParams = noticeList.getLayoutParams();
	    int oneHeight = getResources().getDimensionPixelSize(R.color.pp_btn_grad_red_start);
	    layoutParams.height = (oneHeight * noticeAdapter.getCount()) + (noticeList.getDividerHeight() * noticeAdapter.getCount()) +expandedViewHeight;
        noticeList.setLayoutParams(layoutParams);
        noticeList.requestLayout();
	}

    @Override
    protected void reloadData() {
        // Always asks for the first page (PagingParam(0L)); a failure is handed to gotoError
        // instead of filling the list.
        PPCore.getInstance().listNotices(new ApiCallbackAdapter<PagingList<Notice>>() {
            @Override
            public void onError(Throwable e) {
                gotoError(e);
            }

            @Override
            public void onSuccess(PagingList<Notice> noticeList) {
                setNoticeList(noticeList);
            }
        }, new PagingParam(0L));
    }

    void setNoticeList(PagingList<Notice> noticeList) {
    	// Existing rows are dropped first, so a reload replaces the list rather than appending to
    	// it.
    	noticeAdapter.clear();
        noticeAdapter.setNotifyOnChange(false);
        for (Notice notice : noticeList.getList()) {
            PPNoticeItem item = new NoticeItem(notice);
            noticeAdapter.add(item);
        }
        // The next-page parameter is kept on the adapter so that it can pass it to onMore when
        // more rows are wanted.
        noticeAdapter.setPagingParam(noticeList.nextPageParam());
        noticeAdapter.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMore(PagingParam pagingParam) {
                // The adapter's MoreApiCallback only needs addItem here; each notice of the new
                // page is wrapped as a NoticeItem and appended.
                PPCore.getInstance().listNotices(noticeAdapter.new MoreApiCallback<Notice>() {
                    @Override
                    public void addItem(List<Notice> noticeList) {
                        for (Notice notice : noticeList) {
                            noticeAdapter.add(new NoticeItem(notice));
                        }
                    }
                }, pagingParam);
            }
        });
        // One refresh after all rows are added; through the observer this also resizes the list.
        // stopLoadingSplash follows once the data is in place.
        noticeAdapter.notifyDataSetChanged();
        stopLoadingSplash();
    }

    /**
     * Starts folded; the date text comes from Utility.getLastPlayedTxt once, in the constructor,
     * rather than on each bind.
     */
    static class NoticeItem implements PPNoticeItem {
        boolean folded = true;
        final Notice notice;
        final String updDt;

        public NoticeItem(Notice notice) {
            this.notice = notice;
            this.updDt = Utility.getLastPlayedTxt(notice.getUpdDt());
        }

        @Override
        public PPImage getIcon() {
            return null;
        }

        @Override
        public CharSequence getTopString() {
            return notice.getTitle();
        }

        @Override
        public CharSequence getBottomString(Context context) {
            return updDt;
        }

        @Override
        public CharSequence getDescription() {
            return notice.getContent();
        }

        @Override
        public boolean isFolding() {
            return folded;
        }

        @Override
        public boolean setFolding(boolean b) {
            folded = b;
            // Returns the value just stored.
            return folded;
        }
    }

    /**
     * Position of a row in the list: TOP for the first, BOTTOM for the last, BOTH for a lone row
     * and NONE in between. It picks corner rounding and insets.
     */
    enum BgType {
        TOP, NONE, BOTH, BOTTOM
    };

    class NoticeAdapter extends PPCommonBaseAdapter<PPNoticeItem> {

        public NoticeAdapter(Context context) {
            super(context, R.layout.pp_row_notice);
            initNoticeBg();
        }

        HashMap<BgType, Drawable> bgDrawablePressedMap;
        HashMap<BgType, Drawable> bgDrawableNormMap;

        /**
         * With isEnable true the pressed drawable is bound to the enabled state, so the row keeps
         * the pressed colour. Otherwise the row switches between the pressed and normal drawables
         * on touch.
         */
        private StateListDrawable getBg(BgType type, boolean isEnable) {
            StateListDrawable sld = new StateListDrawable();
            if (isEnable) {
                sld.addState(new int[] { android.R.attr.state_enabled }, bgDrawablePressedMap.get(type));
            } else {
                sld.addState(new int[] { android.R.attr.state_pressed }, bgDrawablePressedMap.get(type));
                sld.addState(new int[] { -android.R.attr.state_pressed }, bgDrawableNormMap.get(type));
            }
            return sld;
        }

        /**
         * Insets in pixels in the order left, top, right, bottom. Edges shared with a neighbouring
         * row get 0; TOP gives {1,1,1,0}, for example.
         */
        private int[] getInset(BgType type) {
            int ins[] = null;
            switch (type) {
            case TOP:
                ins = new int[] { 1, 1, 1, 0 };
                break;
            case BOTTOM:
                ins = new int[] { 1, 0, 1, 1 };
                break;
            case BOTH:
                ins = new int[] { 1, 1, 1, 1 };
                break;
            case NONE:
            default:
                ins = new int[] { 1, 0, 1, 0 };
            }
            return ins;
        }

        /**
         * RoundRectShape takes eight values, an x and y radius for the top-left, top-right,
         * bottom-right and bottom-left corners in that order. TOP rounds only the first four.
         */
        private float[] getRadius(BgType type, int roundpx) {

            float[] radius = null;
            switch (type) {
            case TOP:
                radius = new float[] { roundpx, roundpx, roundpx, roundpx, 0, 0, 0, 0 };
                break;
            case BOTTOM:
                radius = new float[] { 0, 0, 0, 0, roundpx, roundpx, roundpx, roundpx };
                break;
            case BOTH:
                radius = new float[] { roundpx, roundpx, roundpx, roundpx, roundpx, roundpx, roundpx, roundpx };
                break;
            case NONE:
            default:
                radius = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
            }
            return radius;
        }

        private void setBg(int position, View root, boolean isEnable) {
            BgType bgType = null;
            // Example with three rows: position 0 is TOP, 1 is NONE and 2 is BOTTOM. With a single
            // row, position 0 is BOTH instead.
            if (position == 0 && PPNoticeList.this.noticeAdapter.getCount() == 1) {
                bgType = BgType.BOTH;
            } else if (position == 0) {
                bgType = BgType.TOP;
            } else if (position == (PPNoticeList.this.noticeAdapter.getCount() - 1)) {
                bgType = BgType.BOTTOM;
            } else {
                bgType = BgType.NONE;
            }
            root.setBackgroundDrawable(getBg(bgType, isEnable));
        }

        void initNoticeBg() {
            bgDrawablePressedMap = new HashMap<PPNoticeList.BgType, Drawable>();
            bgDrawableNormMap = new HashMap<PPNoticeList.BgType, Drawable>();
            // one normal and one pressed background for each row position type
            int rad = getResources().getDimensionPixelSize(2131165250);

            for (BgType type : BgType.values()) {
                float[] radius = getRadius(type, rad);
                int[] inset = getInset(type);

                // The same shape backs both the normal and the pressed drawable; only the paint
                // colour differs.
                RoundRectShape rrs = new RoundRectShape(radius, null, null);
                ShapeDrawable normalShape = new ShapeDrawable(rrs);
                normalShape.getPaint().setColor(getResources().getColor(R.color.pp_bg_row_normal));
                ShapeDrawable pressedShape = new ShapeDrawable(rrs);
                pressedShape.getPaint().setColor(getResources().getColor(R.color.pp_bg_row_pressed));
                InsetDrawable normalBg = new InsetDrawable(normalShape, inset[0], inset[1], inset[2], inset[3]);
                InsetDrawable pressedBg = new InsetDrawable(pressedShape, inset[0], inset[1], inset[2], inset[3]);
                bgDrawableNormMap.put(type, normalBg);
                bgDrawablePressedMap.put(type, pressedBg);
            }
        }

        @Override
        protected void setItemContent(final int position, final View root, final PPNoticeItem item) {
            TextView title = (TextView) root.findViewById(R.id.pp_row_noti_title);
            if (title != null)
                title.setText(item.getTopString());
            TextView subtitle = (TextView) root.findViewById(R.id.pp_row_noti_subtitle);
            if (subtitle != null && item.getBottomString(getContext()) != null)
                subtitle.setText(item.getBottomString(getContext()));
            final TextView description = (TextView) root.findViewById(R.id.pp_row_noti_description);
            if (description != null) {
                CharSequence desc = item.getDescription();
                // Set even when null, so a recycled row drops the text it showed before.
                description.setText(desc);
                if (item.isFolding()) {
                    description.setVisibility(View.GONE);
                } else{
                    description.setVisibility(View.VISIBLE);
                    
                    // Remembers the most recently bound unfolded description for the posted
                    // measurement below.
                    expandedView = description;
                    
                    // Posting defers the work until after layout, when getMeasuredHeight is valid.
                    // A changed height resizes the list. If the row's top lies above the visible
                    // area, the view scrolls back to it with a 50px margin. Example: top 400,
                    // scrollY 500 gives over = -100 and scrollBy(0, -150).
                    expandedView.post(new Runnable() {
						
						@Override
						public void run() {	
							int oldHeight = expandedViewHeight;
							expandedViewHeight = expandedView.getMeasuredHeight();
							if(oldHeight != expandedViewHeight)
								modifyListviewHeight();
							int over = ((View)expandedView.getParent()).getTop() - scrollView.getScrollY();							
							if(over < 0)
								scrollView.scrollBy(0,over-50);				
						}
					});
                }
            }
            // The expand and collapse icons mirror the fold state; only one of them is visible at
            // a time.
            final View expandIcon = root.findViewById(R.id.pp_row_noti_expand);
            final View collapseIcon = root.findViewById(R.id.pp_row_noti_collapase);
            if (item.isFolding()) {
                expandIcon.setVisibility(View.VISIBLE);
                collapseIcon.setVisibility(View.GONE);
            } else {
                expandIcon.setVisibility(View.GONE);
                collapseIcon.setVisibility(View.VISIBLE);
            }
            // Each bind sets a fresh listener capturing this row's item, so recycled views act on
            // the item they show now.
            root.setClickable(true);
            root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	// Toggles this row. Tapping the open row again clears the extra height, and a
                	// different previously open row is folded. The refresh then rebinds all rows
                	// and resizes the list.
                	item.setFolding(!item.isFolding());                	
                	if(item == lastClickedItem)
                		expandedViewHeight = 0;
                    if(lastClickedItem != null && lastClickedItem != item)
                    	lastClickedItem.setFolding(true);
                	lastClickedItem = item;
                	noticeAdapter.notifyDataSetChanged();                                         
                }
            });
            // Unfolded rows pass true and so keep the pressed colour; folded rows react to touch
            // instead.
            setBg(position, root, !item.isFolding());
        }
    }

}
