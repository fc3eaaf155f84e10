/*
 * Wraps an App for list rows: the title is the top text, a URL image built for the size passed to
 * the constructor is the icon, and the last login time becomes the bottom text.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brareno.core.internal.model.App;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPUrlImage;

public class PPGameItem implements PPCommonBaseItem {
  final App app;
  final PPImage icon;
  
  public PPGameItem(App app, BitmapDrawable defaultDrawable, int size) {
    this.icon = new PPUrlImage(defaultDrawable, defaultDrawable, app.getImageUrl(size));
    this.app = app;
  }
  
  public App getApp() {
    return app;
  }

  @Override
  public CharSequence getBottomString(Context context) {
    // Without a login time no bottom line is shown; otherwise the last-played text is formatted
    // into a string resource.
    if (app.getLoginDt() == null) return null;
    return context.getString(2130968694, Utility.getLastPlayedTxt(app.getLoginDt()));
  }

  @Override
  public PPImage getIcon() {
    return icon;
  }

  @Override
  public CharSequence getTopString() {
    return app.getAppTitle();
  }
}
