/*
 * Shows an app list with a top banner, and lets the user either launch an installed game or open
 * its shop page. Taps on a list row check the app's launch info against installed packages. A
 * match offers a launch dialog, and otherwise a confirm dialog opens the app's shop URL. moveUrl,
 * startPackageName and startGameName are set before showDialog and read later by the dialog click
 * handlers. reloadData sends one composite GET whose "banner" and "apps" results fill the banner
 * and the paged list.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.Banner;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPGameAdapter;
import com.brareno.ui.widget.PPGameItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * screen for pmang +
 *  
 */
public class PPMainPP extends PPMainActivity {

  /**
   * Dialog ids used only by this activity's onCreateDialog and onPrepareDialog.
   */
  final int DIAG_GOTO_SHOP = 1;
  final int DIAG_LAUNCH_APP = 2;

  /**
   * URL opened by the shop dialog's positive button. openMarketUrl and banner clicks set it just
   * before the dialog is shown.
   */
  String moveUrl;
  /**
   * The first installed package found in the tapped app's launch info; the launch dialog's
   * positive button reads it.
   */
  String startPackageName;
  String startGameName;
  private PackageManager packageManager;

  PPGameAdapter adapter;

  /**
   * Stores the shop URL of the app at this position and asks the user to confirm opening it.
   */
  private void openMarketUrl(int position) {
    App app = adapter.getItem(position).getApp();
    moveUrl = app.getShopUrl();

    showDialog(DIAG_GOTO_SHOP);
  }

  @Override
  int getContentId() {
    return R.layout.pp_main_pp;
  }

  @Override
  void init() {

    // Kept for the launch dialog, which turns startPackageName into a launch intent.
    packageManager = getApplication().getPackageManager();

    RoundedRectListView gameList;
    gameList = (RoundedRectListView) findViewById(2131362032);
    // This adapter variant hides the row arrow.
    adapter = new PPGameAdapter(getApplicationContext()) {
      @Override
      protected boolean showArrow() {
        return false;
      }
    };
    gameList.setAdapter(adapter);
    adapter.setListViewHeightAutoChange(gameList);
    gameList.setChoiceMode(RoundedRectListView.CHOICE_MODE_SINGLE);
    gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        App app = adapter.getItem(position).getApp();
        String mobileLaunchInfo = app.getMobileLaunchInfo();
        boolean launchOffered = false;
        if (null != mobileLaunchInfo) {
          // The launch info is split on a literal pipe. For "a.one|b.two", a.one is checked first,
          // and b.two only if a.one is not installed.
          String[] packageNames = mobileLaunchInfo.split("\\|");

          for (int i = 0; i < packageNames.length; i++) {
            if (UIHelper.isAppInstalled(PPMainPP.this, packageNames[i])) {
              startPackageName = packageNames[i];
              startGameName = app.getAppTitle();
              // A dialog left with back is not removed, so it is rebuilt here for this game.
              removeDialog(DIAG_LAUNCH_APP);
              showDialog(DIAG_LAUNCH_APP);
              launchOffered = true;
              break;
            }
          }

          // No listed package is installed, so the shop page is offered instead.
          if (false == launchOffered) {
            openMarketUrl(position);
          }

        } else {
          openMarketUrl(position);
        }
      }
    });

    reloadData();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIAG_GOTO_SHOP:
        // The positive button reads moveUrl when clicked, not when the dialog is built, so a
        // cached dialog still opens the latest URL.
        dialog = UIHelper.makeConfirmDiag(this, getString(R.string.goto_shop_msg), true,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    UIHelper.openUrl(getApplicationContext(), moveUrl);
                    break;
                }
              }
            }, R.string.ok);
        break;

      case DIAG_LAUNCH_APP:
        // The game name is fixed into the message when the dialog is built, which is why each tap
        // removes the old launch dialog first.
        dialog = UIHelper.makeConfirmDiag(this,
            getString(R.string.execute_game_message, startGameName), true,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Launches only when the package manager, a package name and its launch intent
                    // are there.
                    if (null != packageManager) {
                      if (null != startPackageName) {
                        Intent intent = packageManager.getLaunchIntentForPackage(startPackageName);
                        if (intent != null) {
                          startActivity(intent);
                        }
                      }
                    }

                    // Either button removes the dialog, so the next tap builds it again with the
                    // new game's name.
                    removeDialog(DIAG_LAUNCH_APP);
                    break;

                  default:
                    removeDialog(DIAG_LAUNCH_APP);
                    break;
                }
              }
            }, R.string.ok);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      case DIAG_GOTO_SHOP:
        break;
      case DIAG_LAUNCH_APP:
        break;
    }
  }

  @Override
  protected void reloadData() {
    if (isLoadingData.get()) {
      return;
    }
    isLoadingData.set(true);

    showLoadingSplash();

    CompositeUrlRequest compositeRequest = new CompositeUrlRequest(HttpMethod.GET);

    HashMap<String, Object> bannerParam = new HashMap<String, Object>();

    // Landscape asks for the wide banner type and portrait for the plain one.
    bannerParam.put("banner_type", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            ? "WIDE_LIST_TOP" : "LIST_TOP");
    bannerParam.put("device_cd", "ANDROID");

    compositeRequest.addReqItem(new CompositeReqItem("banner",
        RequestFactory.MISC_BANNERS, bannerParam));
    // PagingParam(0L) requests the first page of apps.
    compositeRequest.addReqItem(new CompositeReqItem("apps",
        RequestFactory.APPS, new PagingParam(0L).toMap()));
    
    PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {

      @Override
      public void onSuccess(Map<String, CompositeRespItem> respMap) {

        CompositeRespItem respItem = respMap.get("banner");
        // The result objects are cast unchecked; the keys match the ones given to addReqItem.
        List<Banner> banners = (List<Banner>) respItem.getResultObject();
        setBanner(banners);

        respItem = respMap.get("apps");
        PagingList<App> responseObj = ((PagingList<App>) respItem.getResultObject());
        setApps(responseObj);

        // The splash is stopped before initFinished runs.
        stopLoadingSplash();
        initFinished();
      }

      @Override
      public void onError(Throwable e) {
        gotoError(e);
      }
    }, compositeRequest, null);

  }

  /**
   * Replaces the list with the first page of apps and sets up paging for later pages. Each item
   * shows the app's short description as its bottom text. Appended pages use the same item
   * subclass, default icon and width, so all rows look alike.
   */
  protected void setApps(PagingList<App> apps) {

    final BitmapDrawable appDefault = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_game, getResources());
    final int imgWidth = getResources().getDimensionPixelSize(R.dimen.pp_img_width_icon_size);

    adapter.clear();
    for (final App app : apps.getList()) {
      adapter.add(new PPGameItem(app, appDefault, imgWidth) {
        @Override
        public CharSequence getBottomString(Context ctx) {
          return app.getShortDesc();
        }
      });
    }
    // The adapter keeps the next page's param and hands it to onMore.
    adapter.setPagingParam(apps.nextPageParam());
    adapter.setOnMoreListener(new OnMoreListener() {
      @Override
      public void onMore(PagingParam nextParam) {
        // more
        PPCore.getInstance().getAppList(adapter.new MoreApiCallback<App>() {
          @Override
          public void addItem(List<App> addedItemList) {
            for (final App app : addedItemList) {
              adapter.add(new PPGameItem(app, appDefault, imgWidth) {
                @Override
                public CharSequence getBottomString(Context ctx) {
                  return app.getShortDesc();
                }
              });
            }
          }

        }, nextParam);

      }
    });

    // The list is notified once, after the whole first page has been added.
    adapter.notifyDataSetChanged();
  }

  protected void setBanner(List<Banner> banners) {

    final ImageView iv = (ImageView) findViewById(R.id.pp_banner);
    // Only the first banner is used. An empty list leaves the banner unset.
    if (banners.isEmpty()) {
      return;
    }
    final Banner banner = banners.get(0);
    // The banner bitmap loads asynchronously and is set on the view when it arrives.
    ImageGetter.getImage(new ImageCallbackAdapter() {
      @Override
      public void onLoad(Bitmap bitmap) {
        iv.setImageBitmap(bitmap);
      }
    }, banner.getImgUrl(), true);
    iv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The URL is read at click time, so the shop dialog opens the banner's link even if the
        // dialog was built earlier.
        moveUrl = banner.getUrl();
        showDialog(DIAG_GOTO_SHOP);
      }
    });
  }

}
