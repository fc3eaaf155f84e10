/*
 * Shows the logged-in member's screen: a profile header, an achievement summary and a paged list
 * of the member's games. init finds the views, builds the game adapter, wires the listeners and
 * then calls reloadData. reloadData returns at once while isLoadingData is set. Otherwise it fills
 * the header from the cached login member and sends one composite GET whose "my_info" and
 * "my_games" results fill the summary and the list before initFinished runs. prevFeeling is shared
 * by the summary, the feeling listener and onResume, so the last known feeling text is put back
 * when the screen returns. A successful image pick uploads the new profile image.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.ImageLibraryItem;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.model.MemberAchvSummary;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPAchievementInfo;
import com.brareno.ui.widget.PPGameAdapter;
import com.brareno.ui.widget.PPGameItem;
import com.brareno.ui.widget.PPPlayerInfo;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPImageCallback;
import com.brareno.ui.widget.image.PPUrlImage;

import java.io.File;
import java.util.List;
import java.util.Map;

public class PPMainMe extends PPMainActivity {

  /**
   * Header widget; setMemberProfileInfo fills its image, nick and feeling views, and it also
   * builds the profile and feeling dialogs.
   */
  PPPlayerInfo playerInfo; 
  PPAchievementInfo achvInfo;
  RoundedRectListView gameList;
  private PPGameAdapter gameAdapter;

  /**
   * Last known feeling text. Server data and successful feeling edits set it, and onResume
   * restores it only when it is non-null.
   */
  String prevFeeling = null;

  /**
   * Replaces the adapter contents with the first page of games and sets up paging for later pages.
   * One decoded icon and one width value are shared by every item, including items that paging
   * adds later.
   */
  private void setGameList(PagingList<App> gameProfile) {

    final BitmapDrawable icon =
        new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(),
            R.drawable.pp_loading_icon_game));
    final int imgWidth = getResources().getDimensionPixelSize(R.color.pp_btn_grad_red_press_end);

    // Clearing first keeps a second reload from adding the same games twice.
    gameAdapter.clear();
    List<App> apps = gameProfile.getList();
    for (App app : apps) {
      gameAdapter.add(new PPGameItem(app, icon, imgWidth) );
    }
    // The adapter keeps the next page's param and passes it back to onMore when more items are
    // needed.
    gameAdapter.setPagingParam(gameProfile.nextPageParam());
    gameAdapter.setOnMoreListener(new OnMoreListener() {

      @Override
      public void onMore(PagingParam nextParam) {
        // more
        PPCore.getInstance().getMemberAppList(gameAdapter.new MoreApiCallback<App>() {

          @Override
          public void addItem(List<App> addedItemList) {
            for (App app : addedItemList) {
              gameAdapter.add(new PPGameItem(app, icon, imgWidth) );
            }
          }

        }, -1, nextParam);

      }
    });

    // The list is notified once, after all first-page items have been added.
    gameAdapter.notifyDataSetChanged();
    
    String btnText = getApplicationContext().getResources().getQuantityString(R.dimen.pp_btn_total_height, Utility.getPPQuantity(gameProfile.getTotal()));
    ((TextView) findViewById(R.id.pp_game_total)).setText(btnText);
    // The quantity string is set first, then the total is applied to the same view as its format
    // argument.
    Utility.applyFormatArg((TextView) findViewById(R.id.pp_game_total), gameProfile.getTotal());
    // The same total is also shown in the achievement widget.
    achvInfo.setTotalGameCount(gameProfile.getTotal());
  }

  private void setListener() {
    playerInfo.setFeelingUpdateListener(new PPPlayerInfo.PlayerFeelingUpdateListener() {
      @Override
      public void prepareFeelingUpdate() { }

      @Override
      public void onFeelingUpdate(String prevFeeling) {
        // The value is saved so onResume can restore it after other screens return.
        PPMainMe.this.prevFeeling = prevFeeling;
      }

      @Override
      public void onFeelingUpdateFail(Throwable t) {
          UIHelper.showConfirmDiag(PPMainMe.this, getString(R.string.feeling_update_fali));
      }
    });

    findViewById(R.id.pp_me_setting).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(PPMainMe.this, PPMemberSetting.class);
        startActivity(intent);
      }
    });

    gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(PPMainMe.this, PPGameInfo.class);

        // The adapter item at the tapped position is a PPGameItem. Its app id and title go to
        // PPGameInfo under the keys "APP_ID" and "APP_TITLE".
        App readApp = ((PPGameItem) gameAdapter.getItem(position)).getApp();
        intent.putExtra("APP_ID", readApp.getAppId());
        intent.putExtra("APP_TITLE", readApp.getAppTitle());
        startActivity(intent);
      }
    });
  }

  private void setMemberSummaryInfo(MemberInfo memberInfo){
    // The server's feeling replaces any value saved from an earlier edit.
    prevFeeling = memberInfo.getFeeling();

    MemberAchvSummary userAchvSummary = memberInfo.getSummary();
    // Points are passed as total and then earned, and counts as total and then achieved.
    achvInfo.setPoint(userAchvSummary.getTotalPoint(), userAchvSummary.getEarnedPoint());
    achvInfo.setCount(userAchvSummary.getTotalCount(), userAchvSummary.getAchievedCount());
  }

  @Override
  int getContentId() {
    return R.layout.pp_main_me;
  }

  @Override
  void init() {
    this.playerInfo = (PPPlayerInfo) findViewById(R.id.pp_me_player_info);
    this.achvInfo = (PPAchievementInfo) findViewById(R.id.pp_me_user_achv_summary);
    
    gameList = (RoundedRectListView) findViewById(R.id.pp_game_list);
    gameList.setChoiceMode(RoundedRectListView.CHOICE_MODE_SINGLE);
    // This adapter variant shows an arrow on each row, because rows open the game info screen.
    gameAdapter = new PPGameAdapter(getApplicationContext()) {  
      @Override
      protected boolean showArrow() {      
        return true;
      }
    };
    // The list's height follows the adapter's contents.
    gameAdapter.setListViewHeightAutoChange(gameList);
    gameList.setAdapter(gameAdapter);

    // Registers the total label with the adapter through addEmptyGoneView.
    gameAdapter.addEmptyGoneView(findViewById(R.id.pp_game_total));

    PPPlayerInfo player = (PPPlayerInfo) findViewById(R.id.pp_me_player_info);
    // This looks up the same view as playerInfo; onResume sets the context again.
    player.setContext(this);
    
    setListener();

    // This runs last so that views, adapter and listeners exist before any response arrives.
    reloadData();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only successful image-get requests are handled. The saved image is uploaded with playerInfo,
    // and a failure shows a confirm dialog.
    if (resultCode == RESULT_OK && UIHelper.isImageGetRequest(requestCode)) {
      ImageLibraryItem savedFile = UIHelper.onReturnImageGet(this, data, requestCode);
      UIHelper.uploadImage(savedFile, this, new ApiCallbackAdapter<Boolean>() {
        @Override
        public void onError(Throwable t) {
            UIHelper.showConfirmDiag(PPMainMe.this, getString(R.string.profile_img_upload_fail));
        }
      }, playerInfo);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog = null;

    switch (id) {
      case UIHelper.DIAG_PROFILE:
        dialog = playerInfo.makeProfileEditDialog();
        break;

      case UIHelper.DIAG_FEELING:
        dialog = playerInfo.makeFeelingEditDialog(this);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      case UIHelper.DIAG_FEELING:
        // onCreateDialog builds a dialog only once per id, so the feeling dialog is refreshed here
        // each time before it is shown.
        playerInfo.prepareEditFeelingDialog(dialog);
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restores the feeling text that was saved by an edit or by the last summary.
    if (null != prevFeeling) {
      playerInfo.getFeeling().setText(prevFeeling);
    }
    ((PPPlayerInfo) findViewById(R.id.pp_me_player_info)).setContext(this);
  }

  @Override
  protected void reloadData() {

    // The flag is set before any work starts, so a second call during a load is ignored.
    if (isLoadingData.get()) {
      return;
    }
    isLoadingData.set(true);

    showLoadingSplash();

    // The header comes from the cached login member rather than the response, so it fills before
    // the network returns.
    setMemberProfileInfo();

    // game, achievement info
    PagingParam paging = new PagingParam(0L);
    Map<String, Object> gameListParam = paging.toMap();
    gameListParam.putAll(Util.<String,Object>newMap("member_id", "@self"));

    CompositeUrlRequest compositeRequest = new CompositeUrlRequest(HttpMethod.GET);
    // The keys "my_info" and "my_games" must match the keys read in onSuccess.
    compositeRequest.addReqItem(new CompositeReqItem("my_info", RequestFactory.MEMBER_INFO, Util.<String,Object>newMap("member_id", "@self")));
    compositeRequest.addReqItem(new CompositeReqItem("my_games", RequestFactory.MEMBER_APPS, gameListParam));

    PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
      @Override
      public void onSuccess(Map<String, CompositeRespItem> respMap) {
        
        //summary
        CompositeRespItem respItem = respMap.get("my_info");
        MemberInfo memberInfo = (MemberInfo) respItem.getResultObject();
        setMemberSummaryInfo(memberInfo);

        // game list
        respItem = respMap.get("my_games");
        // The result object is cast unchecked to a paged list of apps.
        PagingList<App> responseObj = ((PagingList<App>) respItem.getResultObject());
        setGameList(responseObj);

        // This runs only after both the summary and the game list have been applied.
        initFinished();
      }
      
      @Override
      public void onError(Throwable e) {
        // Any failure of the composite request leaves the screen through gotoError.
        gotoError(e);
      }
      
    }, compositeRequest, null);

  }

  /**
   * Sets the profile image, nickname and feeling from the logged-in member. The image drawable
   * uses the loading and default icons with the member's URL. getIcon's result is set right away,
   * and the callback replaces it with the loaded bitmap.
   */
  protected void setMemberProfileInfo(){
    Member member = PPCore.getInstance().getLoginMember();
    playerInfo.getImage()
        .setBackgroundDrawable(new PPUrlImage(Utility.getBitmapDrawable(R.drawable.pp_loading_icon_default, getResources()),
            Utility.getBitmapDrawable(R.drawable.pp_user_icon_default, getResources()), member.getProfileImgUrl())
            .setCustomImageCoord(Utility.getBigProfileImageCoord(getResources()))
            .getIcon(new PPImageCallback() {
              @Override
              public void onImageLoaded(BitmapDrawable image) { 
                playerInfo.getImage().setBackgroundDrawable(image);
              }
            }));
    playerInfo.getNick().setText(member.getNickname());
    playerInfo.getFeeling().setText(member.getFeeling());
  }

}
