package com.brareno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nwi.london2012p.R;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

/**
 * A ListView whose header row is pulled down to trigger a refresh. The state moves INVISIBLE ->
 * PULL_TO_REFRESH -> RELEASE_TO_REFRESH -> REFRESHING and returns to INVISIBLE through
 * resetHeader. The header sits at list position 0, so position 1 is the first adapter item.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	private static final int STATE_INVISIBLE = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	private OnRefreshListener mOnRefreshListener;

	private LayoutInflater mInflater;

	private LinearLayout mRefreshView;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewText;
	private int mRefreshViewHeight;
	private int mRefreshState;

	private int mCurrentScrollState;
	private int mFirstVisibleItem;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Used for adjusting the refresh header view during scrolling
	 * @param ev MotionEvent
	 */
	private void applyHeaderPadding(MotionEvent ev) {
		// Reflection for getPointerCount() and getHistoricalY(int, int) so that the multi-touch
		// variants are used only where they exist.
		int pointerCount = 1;
		try {
			// When getPointerCount cannot be found, one pointer is assumed.
			pointerCount = (Integer) MotionEvent.class.getMethod("getPointerCount").invoke(ev);
		} catch (NoSuchMethodException nsme) {
			// Assume no multi-touch available
		} catch (IllegalArgumentException e) {
			throw e; // Should not happen!
		} catch (IllegalAccessException e) {
			System.err.println("unexpected " + e);
		} catch (InvocationTargetException e) {
			System.err.println("unexpected " + e);
		}

		int historySize = ev.getHistorySize();
		for (int h = 0; h < historySize; h++) {
			for (int p = 0; p < pointerCount; p++) {
				// The header follows the finger only in RELEASE_TO_REFRESH or STATE_INVISIBLE; in
				// other states the move history is ignored.
				if (mRefreshState == RELEASE_TO_REFRESH || mRefreshState == STATE_INVISIBLE) {
					int topPadding;

					try {
						topPadding = ((Float) MotionEvent.class.getMethod(
								"getHistoricalY", Integer.TYPE, Integer.TYPE).invoke(ev, p, h)).intValue();
					} catch (NoSuchMethodException nsme) {
						// Without the two-argument variant, the single-pointer historical Y is
						// used for every pointer index.
						topPadding = (int) ev.getHistoricalY(h);
					} catch (IllegalArgumentException e) {
						throw e; // Should not happen!
					} catch (IllegalAccessException e) {
						System.err.println("unexpected " + e);
						topPadding = 0;
					} catch (InvocationTargetException e) {
						System.err.println("unexpected " + e);
						topPadding = 0;
					}

					// The padding is the distance moved since ACTION_DOWN minus the header height,
					// damped by 1.7. For example, a 200 px move with a 60 px header gives (200 -
					// 60) / 1.7 = 82 px.
					topPadding = (int) ((topPadding - mLastMotionY - mRefreshViewHeight) / 1.7);

					if (isLast) {
						mRefreshViewText.setText(2130968851);
					} else {
						mRefreshViewImage.setVisibility(View.VISIBLE);
						mRefreshViewText.setText(2130968850);
					}
					// Each history sample overwrites the padding, so the last sample decides the
					// final value.
					mRefreshView.setPadding(mRefreshView.getPaddingLeft(), topPadding,
							mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
				}
			}
		}
	}

	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;

	private void init(Context context) {
		// Both flips turn 180 degrees about the image centre over 250 ms and keep their end state.
		// They turn the arrow as the release threshold is crossed.
		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRefreshView = (LinearLayout) mInflater.inflate(R.layout.pull_to_refresh_header, null);

		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pp_pull_to_refresh_text);
		mRefreshViewText.setMinimumHeight(45);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pp_pull_to_refresh_image);
		mRefreshViewImage.setMinimumHeight(45);
		mRefreshViewProgress = (ProgressBar) mRefreshView
				.findViewById(R.id.pp_pull_to_refresh_progress);
		mRefreshViewProgress.setMinimumHeight(45);

		this.setSelector(R.drawable.pp_message_selector);

		// The header is measured before it is added, so its height is known for the pull
		// thresholds before any layout pass.
		measureView(mRefreshView);
		mRefreshViewHeight = mRefreshView.getMeasuredHeight();

		addHeaderView(mRefreshView);

		super.setOnScrollListener(this);

		// The header starts pushed out of sight.
		resetHeaderPadding();

		mRefreshState = STATE_INVISIBLE;
	}

	/**
	 * Measure the pull-to-refresh header view.
	 * @param v View
	 */
	private void measureView(View v) {
		ViewGroup.LayoutParams p = v.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		int width_spec;
		int height_spec;

		// The width comes from the layout params against an unspecified parent. The height is
		// exact only when the params give a positive height; otherwise it is unconstrained, so the
		// header reports its natural height.
		width_spec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		height_spec = lpHeight > 0 ? View.MeasureSpec.makeMeasureSpec(lpHeight,
				View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);

		v.measure(width_spec, height_spec);
	}

	/**
	 * Resets the header view.<br/>
	 */
	private void resetHeader() {
		if (mRefreshState != STATE_INVISIBLE) {
			mRefreshState = STATE_INVISIBLE;
		}

		resetHeaderPadding();
	}

	/**
	 * Sets the header padding back to original size, making the header invisible.<br/>
	 */
	private void resetHeaderPadding() {

		mRefreshViewProgress.setVisibility(View.GONE);
		// A top padding of -70 pushes the header out of view. onScroll uses the same value when
		// the list holds only the header.
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), -70,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
	}

	/**
	 * Sets the header to the loading state.
	 */
	private void showLoadingHeaderPadding() {
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewProgress.setMinimumHeight(45);
		// A top padding of 20 keeps the header and its progress bar visible while refreshing.
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), 20,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The list starts at the first real item with the header hidden.
		setSelection(1);
	}

	/**
	 * Invoked when the refresh header view has been pulled down for long enough to indicate with confidence that the used wants to refresh; to wit, the refresh should happen, and the header view should be updated to reflect that.<br/>
	 */
	public void onRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/**
	 * This method should be called by the application when the UI refresh associated with a refresh has completed. It will reset the header view to its original state.
	 */
	public void onRefreshComplete() {
		resetHeader();
	}

	/**
	 * Invoke when the GUI has finished refreshing.<br/>
	 * @param last Last updated date, or null when there is nothing more to load
	 */
	public void onRefreshComplete(Date last) {
		if (!isVerticalFadingEdgeEnabled())
			setVerticalScrollBarEnabled(true);

		// A null date marks that there is nothing more to load.
		setLastUpdated(last);

		onRefreshComplete();
	}

	@Override//스크롤할때 해야할일
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// A count of 1 means only the header row is present, so the header stays collapsed.
		if (totalItemCount == 1) // totalItemCount 가 1 일땐 끝까지 업데이트 한 상태
		{
			// 리프레쉬 뷰 짤라주기
			mRefreshView.setPadding(mRefreshView.getPaddingLeft(), -70,
					mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		} else {
			mFirstVisibleItem = firstVisibleItem;

			if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL && mRefreshState != REFRESHING)//스크롤 상태이고 아직리프레쉬상태가 아니고
			{
				//해더뷰가 보임
				if (firstVisibleItem == 0 && mRefreshView.getVisibility() == View.VISIBLE) {
					//해더뷰의 밑이 높이보다 작고 top이 0보다 작거나, 새로고침할때가 되었을때
					if (mRefreshView.getBottom() <= mRefreshViewHeight && mRefreshView.getTop() < 0
							|| mRefreshState == RELEASE_TO_REFRESH) {

						//해더뷰의 밑이 높이보다 작고 아직 PULL_TO_REFRESH 상태가 아닐때
						if (mRefreshView.getBottom() < mRefreshViewHeight
								&& mRefreshState != PULL_TO_REFRESH) {
							// The arrow flips back only when coming from RELEASE_TO_REFRESH. From
							// INVISIBLE, or when nothing more loads, the arrow is hidden.
							mRefreshViewText.setText(2130968848);

							if (mRefreshState == STATE_INVISIBLE || isLast) {
								mRefreshViewImage.clearAnimation();
								mRefreshViewImage.setVisibility(View.INVISIBLE);
							} else {
								mRefreshViewImage.clearAnimation();
								mRefreshViewImage.startAnimation(mReverseFlipAnimation);
							}

							mRefreshState = PULL_TO_REFRESH;
						}
					} else {
						// Here the header is fully revealed, so letting go will refresh.
						if (isLast) {
							mRefreshViewImage.clearAnimation();
							mRefreshViewImage.setVisibility(View.INVISIBLE);
						} else {
							mRefreshViewImage.clearAnimation();
							mRefreshViewImage.startAnimation(mFlipAnimation);
						}

						mRefreshState = RELEASE_TO_REFRESH;
					}
				}
				//해더뷰가 안보임
				else {
					resetHeader();
				}
			}
			//플링 상태이면서 REFRESHING 상태가 아닐때
			else if (mCurrentScrollState == SCROLL_STATE_FLING && firstVisibleItem == 0
					&& mRefreshState != REFRESHING) {
				// A fling that reaches the header snaps back to the first item, so flinging alone
				// never reveals it.
				setSelection(1);
			} else if (mRefreshState != REFRESHING) {
				resetHeader();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// onScroll reads this to tell touch scrolls from flings.
		mCurrentScrollState = scrollState;
	}

	public void prepareForRefresh() {
		showLoadingHeaderPadding();

		mRefreshViewText.setText(2130968849);

		// While REFRESHING, onScroll and onTouchEvent leave the header alone until
		// onRefreshComplete resets it.
		mRefreshState = REFRESHING;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView#setAdapter(android.widget.Adapter)
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		// Selecting position 1 hides the header row whenever a new adapter is set.
		setSelection(1);
	}

	private boolean isLast = false;

	/**
	 * This method should be called by the application.<br/>
	 * @param time Last updated date
	 */
	public void setLastUpdated(Date time) {
		if (time == null) {
			isLast = true;
		} else {
			isLast = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// This is the anchor for the pull distance computed in applyHeaderPadding.
				mLastMotionY = y;
				break;
			case MotionEvent.ACTION_UP:
				mRefreshViewImage.setVisibility(View.GONE);
				// When nothing more can load, releasing never starts a refresh; it resets the
				// header and scrolls past it if it is still showing.
				if (isLast) {
					resetHeader();
					onRefreshComplete();
					if (mRefreshView.getBottom() > 0 && mFirstVisibleItem == 0) {
						setSelection(1);
						if (!isVerticalFadingEdgeEnabled())
							setVerticalScrollBarEnabled(true);
					}
				} else {
					mRefreshViewImage.clearAnimation();
					if (getFirstVisiblePosition() == 0 && mRefreshState != REFRESHING) {
						//해더뷰의 밑이 높이보다 크거나, top이 0 이상이면서 RELEASE_TO_REFRESH 상태일때
						if (mRefreshView.getBottom() > mRefreshViewHeight
								|| (mRefreshView.getTop() >= 0 && mRefreshState == RELEASE_TO_REFRESH)) {
							// Initiate the refresh
							mRefreshState = REFRESHING;
							// The progress is shown before the listener runs. The caller must call
							// onRefreshComplete to return to STATE_INVISIBLE.
							prepareForRefresh();
							onRefresh();
						}
						// Abort refresh and scroll down below the refresh view
						else if (mRefreshView.getBottom() < mRefreshViewHeight) {
							resetHeader();
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				applyHeaderPadding(event);
				break;
		}
		// The event is always passed on, so normal list scrolling still works.
		return super.onTouchEvent(event);
	}

	private int mLastMotionY;

	/**
	 * Set the listener that will be notified when the list should be refreshed.
	 * @param onRefreshListener The refresh listener.
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Interface definition for a callback to be invoked when list should be refreshed.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}
}
