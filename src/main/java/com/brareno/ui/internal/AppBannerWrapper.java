package com.brareno.ui.internal;

import com.brareno.core.model.AppBanner;
import com.brareno.ui.widget.image.PPUrlImage;

/** A promotion banner and its image, which loads when the banner is first shown. */
public class AppBannerWrapper {
	public final AppBanner appBanner;
	/** null when the banner has no image. */
	public final PPUrlImage urlImage;

	public AppBannerWrapper(AppBanner appBanner, PPUrlImage urlImage) {
		this.appBanner = appBanner;
		this.urlImage = urlImage;
	}
}
