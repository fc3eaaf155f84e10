/*
 * Shows promotion banners full screen and pages between them with left and right arrow buttons.
 * onCreate wraps the banners from PPCore, then runs setWidget, setListener and the first image
 * load in that order, because each later step uses the views and list that the earlier ones set
 * up. If the intent's APPBANNER_IDX extra is in range, only that banner is wrapped; otherwise
 * every banner is. Two slide item views take turns: the visible one slides out while the hidden
 * one loads the neighbouring banner and slides in. mCurIdx tracks which banner is on screen, and
 * finish reports the close to the delegate.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nwi.london2012p.R;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.AppBanner;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.AppBannerWrapper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPPromotionSlideItemView;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.ArrayList;
import java.util.List;

public class PPPromotionBanner extends PPBaseActivity {
	
	// image
	private Drawable imgDefault;
	
	private ImageButton btnLeft;
	private ImageButton btnRight;
	private Button btnClose;
	private PPPromotionSlideItemView ivLeft;
	private PPPromotionSlideItemView ivRight;
	private ProgressBar loadingProgress;
	
	/**
	 * Its width sets the slide distance, so every page move covers one full screen width.
	 */
	private Display display;
	private int defaultBgColor = Color.rgb(38, 38, 38);
	private SlideTranslateAnimation animationLeft;
	private SlideTranslateAnimation animationRight;
	
	/**
	 * Stays -1 until onCreate sets it to 0 after the views exist; the slide guards then keep it
	 * within 0..size-1.
	 */
	private int mCurIdx = -1;
	/**
	 * Holds one wrapper per banner, pairing the banner with an image loader, or with null when the
	 * banner has no image URL.
	 */
	private ArrayList<AppBannerWrapper> mAppBannerList;

	/**
	 * Read by the delayed runnable in showLoadingBar, so a bar that is requested and then
	 * cancelled within 200 ms never appears.
	 */
	private boolean isShowLoadingBar = false;
	
	/**
	 * Reads mAppBannerList.size(), so the list must be filled before this runs.
	 */
	private void setWidget() {
		ivLeft = (PPPromotionSlideItemView) findViewById(R.id.pp_iv_banner_1);
		ivRight = (PPPromotionSlideItemView) findViewById(R.id.pp_iv_banner_2);
		// Only ivLeft starts visible; the slide methods treat whichever view is visible as the
		// current one.
		ivRight.setVisibility(View.INVISIBLE);
		btnLeft = (ImageButton) findViewById(R.id.pp_btn_left);
		btnRight = (ImageButton) findViewById(R.id.pp_btn_right);
		loadingProgress = (ProgressBar) findViewById(R.id.pp_banner_loading_progress);
		loadingProgress.setVisibility(View.INVISIBLE);
		display = getWindowManager().getDefaultDisplay();
		
		ivLeft.setBackgroundColor(defaultBgColor);
		ivRight.setBackgroundColor(defaultBgColor);
		ivLeft.setInitialParams(this, imgDefault, ImageView.ScaleType.FIT_XY);
		ivRight.setInitialParams(this, imgDefault, ImageView.ScaleType.FIT_XY);
		
		// With zero or one banner the arrows are hidden outright; otherwise only Left is disabled,
		// because the display starts at index 0.
		if (mAppBannerList.size() <= 1) {
			btnLeft.setVisibility(View.INVISIBLE);
			btnRight.setVisibility(View.INVISIBLE);
		}
		else {
			btnLeft.setEnabled(false);	
		}
		btnClose = (Button)findViewById(R.id.pp_close);
		// Close stays disabled for 3 seconds, or until onFinishSlideItemLoad enables it first
		// after a load.
		btnClose.setEnabled(false);
		btnClose.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips the call when the load-finished callback has already enabled the button.
				if (!btnClose.isEnabled())
					btnClose.setEnabled(true);
			}
		}, 3*1000);
	}
	
	/**
	 * With more than one banner, the arrows are hidden while a banner loads, so they cannot be
	 * tapped mid-load.
	 */
	private void showLoadingBar(boolean isShow) {
		if (mAppBannerList.size() > 1) {
			if (isShow) {
				btnLeft.setVisibility(View.INVISIBLE);
				btnRight.setVisibility(View.INVISIBLE);
			} else {
				btnLeft.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
			}
		}
			
		isShowLoadingBar = isShow;
		if ( isShow ) {
			// The bar appears only after 200 ms, and only if loading is still flagged then, so a
			// fast load never flashes it.
			loadingProgress.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isShowLoadingBar)
						loadingProgress.setVisibility(View.VISIBLE);
				}
			}, 200);
		} else {
			loadingProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Both slide views share one load listener and one click listener, so load events from either
	 * view drive the same loading bar and Close button.
	 */
	private void setListener() {
		PPPromotionSlideItemView.OnSlideItemListener slideListener = new PPPromotionSlideItemView.OnSlideItemListener() {

			@Override
			public void onStartSlideItemLoad() {
				showLoadingBar(true);
			}

			@Override
			public void onFinishSlideItemLoad() {
				showLoadingBar(false);
				if (!btnClose.isEnabled())
					btnClose.setEnabled(true);
			}

			@Override
			public void onTimeOut(final PPPromotionSlideItemView view, final AppBannerWrapper appBannerWrapper) {
				showLoadingBar(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(PPPromotionBanner.this);
				builder.setMessage(R.string.pp_alert_msg_download_retry)
				.setPositiveButton(R.string.pp_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						view.downloadView(appBannerWrapper);
					}
				})
				.setNegativeButton(R.string.pp_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});
				builder.show();
			}
		};
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close ends the screen; a tap on a banner view is handed to that view's
				// onClickView.
				if (v.getId() == R.id.pp_close) {
					finish();
				}
				else if (v instanceof PPPromotionSlideItemView) {
						((PPPromotionSlideItemView)v).onClickView();
				}
			}
		};
		
		ivLeft.setOnSlideItemListener(slideListener);
		ivRight.setOnSlideItemListener(slideListener);
		ivLeft.setOnClickListener(clickListener);
		ivRight.setOnClickListener(clickListener);
		btnClose.setOnClickListener(clickListener);

		// Arrow listeners are attached only when setWidget left the arrows visible.
		if (mAppBannerList.size() > 1) {
			btnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slideLeft();
				}
			});
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slideRight();
				}
			});
		}
	}
	
	/**
	 * Blocks sliding while an animation runs and keeps the index from going below 0. For example,
	 * with 3 banners at index 0 this is false, and at index 2 enableSlideRight is false.
	 */
	private boolean enableSlideLeft() {
		return !isAnimating() && mAppBannerList.size() > 1 && mCurIdx > 0;
	}
	
	private boolean enableSlideRight() {
		return !isAnimating() && mAppBannerList.size() > 1 && mCurIdx < mAppBannerList.size() - 1;
	}

	private boolean isAnimating() {
		// Before the first slide both animations are null, which counts as not animating.
		return (animationLeft != null && animationLeft.hasEnded() == false) || (animationRight != null && animationRight.hasEnded() == false);
	}

	/**
	 * Only reached when there are at least two banners, so index 0 and the last index are never
	 * the same value.
	 */
	private void updateSlideButton() {
		if (mCurIdx == 0) {
			btnLeft.setEnabled(false);
			btnRight.setEnabled(true);		
		}
		else if(mCurIdx == (mAppBannerList.size() - 1)) {
			btnLeft.setEnabled(true);
			btnRight.setEnabled(false);		
		}
		else {
			btnLeft.setEnabled(true);
			btnRight.setEnabled(true);					
		}
	}
	
	/**
	 * Shows the previous banner and returns true, or returns false and changes nothing when
	 * enableSlideLeft refuses.
	 */
	public boolean slideLeft() {
		if (!enableSlideLeft())
			return false;

		PPPromotionSlideItemView leftIv, rightIv;
		
		// The visible view holds the current banner; the hidden one is reused for the incoming
		// banner.
		if (ivLeft.getVisibility() == PPPromotionSlideItemView.VISIBLE) {
			leftIv = ivLeft;
			rightIv = ivRight;
		} else {
			leftIv = ivRight;
			rightIv = ivLeft;			
		}
		
		// right view
		rightIv.setVisibility(PPPromotionSlideItemView.VISIBLE);
		// mCurIdx - 1 is read here, before the decrement below.
		setViewAppBannerItem(rightIv, mCurIdx-1);

		// run left animation
		animationLeft = new SlideTranslateAnimation(0, display.getWidth(), 0,0);
		leftIv.startAnimation(animationLeft);
		
		// run right animation
		animationRight = new SlideTranslateAnimation(-display.getWidth(), 0, 0, 0);
		rightIv.startAnimation(animationRight);
		
		// set mCurIdx
		mCurIdx -= 1;
		
		// Hiding the outgoing view right after its animation starts makes visibility mark the new
		// current view for the next slide.
		leftIv.setVisibility(PPPromotionSlideItemView.INVISIBLE);
		updateSlideButton();
		return true;
	}

	/**
	 * Mirror of slideLeft: the outgoing view moves to -width and the incoming view enters from
	 * +width, advancing the index by one.
	 */
	public boolean slideRight() {
		if (!enableSlideRight())
			return false;

		PPPromotionSlideItemView leftIv, rightIv;
		if (ivLeft.getVisibility() == PPPromotionSlideItemView.VISIBLE) {
			leftIv = ivLeft;
			rightIv = ivRight;
		} else {
			leftIv = ivRight;
			rightIv = ivLeft;
		}

		// right view
		rightIv.setVisibility(PPPromotionSlideItemView.VISIBLE);
		setViewAppBannerItem(rightIv, mCurIdx + 1);

		// run left animation
		animationLeft = new SlideTranslateAnimation(0, -display.getWidth(), 0, 0);
		leftIv.startAnimation(animationLeft);

		// run right animation
		animationRight = new SlideTranslateAnimation(display.getWidth(), 0, 0, 0);
		rightIv.startAnimation(animationRight);

		// set mCurIdx
		mCurIdx += 1;

		leftIv.setVisibility(PPPromotionSlideItemView.INVISIBLE);
		updateSlideButton();
		return true;
	}

	/**
	 * Resets the background and the default drawable before downloadView, so the view does not
	 * show the previous banner's image while the new one loads.
	 */
	private void setViewAppBannerItem(PPPromotionSlideItemView view, int idx) {
		AppBannerWrapper app = mAppBannerList.get(idx);
		view.setBackgroundColor(defaultBgColor);
		view.setImageDrawable(imgDefault);
		view.downloadView(app);
	}
	
	/**
	 * Also runs on the early exit in onCreate when there are no banners, so the delegate is told
	 * about that close as well.
	 */
	@Override
	public void finish() {
		super.finish();
		PPImpl.getInstance().getDelegate().onClosePromotionBanner();
	}

	// ============================================================
	// CLASS: SlideTranslateAnimation
	// ============================================================
	private class SlideTranslateAnimation extends TranslateAnimation {

		/**
		 * The deltas are pixel offsets from the view's own position, as passed by slideLeft and
		 * slideRight.
		 */
		public SlideTranslateAnimation(float fromXDelta, float toXDelta,
				float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// Sets the duration to 400 ms each time the animation is initialized for its view.
			setDuration(400);
		}

	}

	// ============================================================
	// METHOD: onCreate
	// ============================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the list is null or empty, the screen finishes before any view is wired, and
		// setWidget and setListener never run.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_promotion_banner);
		List<AppBanner> list = PPCore.getInstance().getPromotionBannerList();
		mAppBannerList = new ArrayList<AppBannerWrapper>();
		if (list == null || list.size() == 0) {
			finish();
			return;
		}

		int initIndex = -1;
		Intent intent = getIntent();
		if (intent != null) {
			initIndex = intent.getIntExtra("APPBANNER_IDX", -1);
		}
		
		// A missing extra gives -1 and falls to the all-banners branch. For example, index 2 of a
		// 5-banner list wraps only that banner, so setWidget hides the arrows.
		if (initIndex >= 0 && initIndex < list.size()) {
			// only the requested banner
			AppBanner banner = list.get(initIndex);
			String imgUrl = banner.getImgUrl();
			mAppBannerList.add(new AppBannerWrapper(banner, imgUrl==null ? null : new PPUrlImage(null, null, imgUrl)));
		} else {
			for (AppBanner banner : list) {
				String imgUrl = banner.getImgUrl();
				mAppBannerList.add(new AppBannerWrapper(banner, imgUrl==null ? null : new PPUrlImage(null, null, imgUrl)));
			}
		}
		// The default drawable must exist before setWidget hands it to both slide views.
		imgDefault = Utility.getBitmapDrawable(R.drawable.pp_bg_loading, getResources());
		setWidget();
		setListener();
		// The first banner always loads into ivLeft, the view that starts visible.
		mCurIdx = 0;
		setViewAppBannerItem(ivLeft, mCurIdx);
	}

}
