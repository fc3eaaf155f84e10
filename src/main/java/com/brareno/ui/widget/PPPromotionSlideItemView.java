/*
 * Shows one promotion banner in a FrameLayout that stacks an ImageView under a WebView.
 * downloadView shows the image view first. It then either loads the banner's HTML page into the
 * web view, which takes over once the page finishes, or loads the banner image through PPUrlImage.
 * Load start, finish and image time-out go to the OnSlideItemListener, which must be set before
 * downloadView because every load path calls it. Links from tapped image banners or from the page
 * go through ckInnerAndOpenUrl.
 */
package com.brareno.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brareno.core.model.YN;
import com.brareno.ui.internal.AppBannerWrapper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.image.PPImageCallbackTimeOut;
import com.brareno.ui.widget.image.PPUrlImage;

public class PPPromotionSlideItemView extends FrameLayout {

	// ////////////////////////////////////////// ////////////////////////////////////////// ////////////////////////////////////////// //////////////////////////////////////////
	// Interface
	
	public interface OnSlideItemListener {
	  public void onFinishSlideItemLoad();
	  public void onStartSlideItemLoad();
	  /**
	   * Called with this view and its banner when the image does not load in time.
	   */
	  public void onTimeOut(PPPromotionSlideItemView view, AppBannerWrapper banner);
	}

	// ////////////////////////////////////////// ////////////////////////////////////////// ////////////////////////////////////////// //////////////////////////////////////////
	// Field
	
	private Activity mActivity;
	private Context mContext;
	private ImageView mImageView;
	private WebView mWebView;
	private AppBannerWrapper mAppBannerWrapper;
	/**
	 * Set as soon as loadUrl is issued, so the HTML page is requested once per view and later
	 * calls only show the web view.
	 */
	private boolean mIsWebViewLoadingComplete;
	private OnSlideItemListener mSlideItemListener;
	
	
	// ////////////////////////////////////////// ////////////////////////////////////////// ////////////////////////////////////////// //////////////////////////////////////////
	// Constructor
	
	public PPPromotionSlideItemView(Context context) {
		super(context);
		init(context);
	}

	public PPPromotionSlideItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PPPromotionSlideItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	// ////////////////////////////////////////// ////////////////////////////////////////// ////////////////////////////////////////// //////////////////////////////////////////
	// Private Method
	
	private void ckInnerAndOpenUrl(String url){
		
		// Banners flagged N open the link outside the app and close the activity if it opened;
		// other banners use the internal browser. mActivity comes from setInitialParams.
		if(mAppBannerWrapper.appBanner.getInnerWebViewYn() ==  YN.N){
			if(UIHelper.openUrl(mContext, url)){
				mActivity.finish();
			}
		}else {
			UIHelper.openUrlWithInternalBrowser(mContext, url);
		}
		
	}
	
	private void init(Context context) {
		
		mContext = context;
		
		mImageView = new ImageView(mContext);

		mWebView = new WebView(mContext);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	
		WebSettings webSetting = mWebView.getSettings(); 
	    webSetting.setJavaScriptEnabled(true); 
	    // Pages are always fetched from the network, and JavaScript is on for the banner page.
	    webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE); 
	    webSetting.setBuiltInZoomControls(false);
	    webSetting.setSaveFormData(false);
	    webSetting.setSavePassword(false);
	    webSetting.setSupportZoom(false);
	    
	    mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// The web view replaces the image placeholder only once its page has finished.
				mWebView.setVisibility(View.VISIBLE);
			    mImageView.setVisibility(View.GONE);

				mSlideItemListener.onFinishSlideItemLoad();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				mSlideItemListener.onStartSlideItemLoad();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ckInnerAndOpenUrl(url);
				// Returning true keeps link navigation out of the banner's web view;
				// ckInnerAndOpenUrl handles the link instead.
				return true;
			}
			
		});
	    

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		this.addView(mImageView, params);
		this.addView(mWebView, params);
		
		// Starts hidden so the image shows until a page finishes.
		mWebView.setVisibility(View.GONE);
	    
	    
	}
	
	private void setImageToView(final ImageView view, PPUrlImage urlImage){
		// A loaded image is set at once, with getPromotionBannerImg(null) returning it; otherwise
		// the callback sets it later or reports a time-out.
		if(urlImage.isLoadingComplete()) {
			mSlideItemListener.onFinishSlideItemLoad();
			view.setImageDrawable(urlImage.getPromotionBannerImg(null));
		}else {
			mSlideItemListener.onStartSlideItemLoad();
			urlImage.getPromotionBannerImg(new PPImageCallbackTimeOut() {

				@Override
				protected void onTimeOut() {
				  mSlideItemListener.onTimeOut(PPPromotionSlideItemView.this, mAppBannerWrapper);
				}
				
				@Override
				public void onImageLoaded(BitmapDrawable drawable) {
					mSlideItemListener.onFinishSlideItemLoad();
					view.setImageDrawable(drawable);
				}
				
			});
		
		}
	}
	
	// ////////////////////////////////////////// ////////////////////////////////////////// ////////////////////////////////////////// //////////////////////////////////////////
	// Public Method
	
	public void downloadView(AppBannerWrapper bannerWrapper){
		
		mAppBannerWrapper = bannerWrapper;
		// Each call resets to the image view; an HTML banner's web view comes back through
		// onPageFinished on the first load, or right away on later calls.
		mImageView.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);

		if(mAppBannerWrapper.appBanner.getAppBannerCd().equals("HTML")){
			
			if(!mIsWebViewLoadingComplete){
				mWebView.loadUrl(mAppBannerWrapper.appBanner.getHtmlUrl());
				mIsWebViewLoadingComplete = true;
			}else {
				mWebView.setVisibility(View.VISIBLE);
			    mImageView.setVisibility(View.GONE);
			}
			
		}else {

		    // A banner without a URL image keeps whatever drawable the image view already has and
		    // reports nothing to the listener.
		    if(mAppBannerWrapper.urlImage != null){
		    	setImageToView(mImageView, mAppBannerWrapper.urlImage);
		    }
		    
		}
		
	}
	
	public void onClickView(){
		
		// Only image banners react to this call; HTML banners handle links through the web view.
		if(mAppBannerWrapper.appBanner.getAppBannerCd().equals("IMG")){
			ckInnerAndOpenUrl(mAppBannerWrapper.appBanner.getLinkUrl());
		}
		
	}

	
	public void setImageDrawable(Drawable drw) {
		mImageView.setImageDrawable(drw);
	} 
	
	/**
	 * Must be called before a link opens, as mActivity is only set here.
	 */
	public void setInitialParams(Activity activity, Drawable drawable, ImageView.ScaleType scaleType){
		mActivity = activity;
		mImageView.setImageDrawable(drawable);
		mImageView.setScaleType(scaleType);
	}
	
	public void setOnSlideItemListener(OnSlideItemListener onSlideItemListener){
		mSlideItemListener = onSlideItemListener;
	}
	
}
