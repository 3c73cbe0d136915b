/*
 * Parses a JSON payload from an Intent extra, asks the user in a two-button dialog to confirm, and
 * then runs one of two network paths before opening a channel detail screen. Each constructor
 * starts the whole flow at once: the extra is read, a message is built from joinType, and the
 * dialog's confirm handler drives the requests. joinType 1 calls exitSameTopic, broadcasts a
 * refresh and, when targetId is set, calls createSameTopic with it. Any other joinType broadcasts
 * the refresh and calls joinSameTopic. The callback variants repeat these steps and report through
 * JoinCallback with action codes 1, 2 and 0.
 */
package com.privivia.channel.utils.samechannel;

import android.content.Context;
import android.content.Intent;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.TP_ChannelBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.samechannel.TP_ChannelDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.dialog.PlainTwoButtonDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SameChannelJoiner {
   private final Context context;
   private final String channelId;
   private final int joinType;
   /**
    * Only the third constructor sets this. With the empty default, the joinType 1 path ends after
    * the refresh broadcast and no create request is made.
    */
   private String targetId = "";

   public SameChannelJoiner(Context context, String channelId, int joinType, Intent intent) {
      this.context = context;
      this.channelId = channelId;
      this.joinType = joinType;
      // The dialog is shown from inside the constructor, so context must be able to host a dialog
      // at construction time.
      handleIntent(intent);
   }

   public SameChannelJoiner(Context context, String channelId, int joinType, Intent intent, JoinCallback callback) {
      this.context = context;
      this.channelId = channelId;
      this.joinType = joinType;
      handleIntentWithCallback(intent, callback);
   }

   public SameChannelJoiner(Context context, String channelId, int joinType, String targetId, Intent intent) {
      this.context = context;
      this.channelId = channelId;
      this.joinType = joinType;
      this.targetId = targetId;
      handleIntent(intent);
   }

   private void handleIntentWithCallback(Intent intent, final JoinCallback callback) {
      try {
         String data = intent.getStringExtra("url_success_data");
         // A missing extra is skipped and bad JSON is caught and only logged, so no dialog appears.
         if (data == null) {
            return;
         }
         JSONObject json = new JSONObject(data);
         showConfirmWithCallback(context, json, callback);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /**
    * Same parsing as handleIntentWithCallback, but it leads to showConfirm, which reports nothing
    * back to the caller.
    */
   private void handleIntent(Intent intent) {
      try {
         String data = intent.getStringExtra("url_success_data");
         if (data == null) {
            return;
         }
         JSONObject json = new JSONObject(data);
         showConfirm(context, json);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   private void showConfirm(Context context, final JSONObject json) {
      // joinType 1 formats tp_withdraw_channel_create with channelName. Any other value formats
      // tp_withdraw_channel with willJoinChannelName and then channelName. optString returns an
      // empty string for a missing key, so absent fields show as blank text instead of throwing.
      String mes = joinType == 1 ? SApplication.getInstance().getString(R.string.tp_withdraw_channel_create, json.optString("channelName")) : SApplication.getInstance().getString(R.string.tp_withdraw_channel, json.optString("willJoinChannelName"), json.optString("channelName"));
      new PlainTwoButtonDialog(context, "提示", mes).show(new PlainTwoButtonDialog.Callback() {
         @Override
         public void onConfirm() {
            if (joinType == 1) {
               // The exit request uses the channelId from the JSON payload, not the channelId
               // field. The field is used only by the join branch.
               PindaoApi.exitSameTopic(json.optString("channelId"), joinType, new HttpCallbacks.ResponseListener() {
                  @Override
                  public void onSuccess(Object obj) {
                     String data = (String) obj;
                     System.out.println(data);
                     // Listeners get the exited channel's id so they can refresh their list before
                     // any follow-up request runs.
                     Intent intent = new Intent("tp_refresh_my_same_channel");
                     intent.putExtra("channel_id", json.optString("channelId"));
                     SApplication.getInstance().sendBroadcast(intent);

                     if (!AppUtils.isEmptyString(targetId)) {
                        fetchChannel(targetId);
                     }
                  }
                  @Override
                  public void onFailure(Object obj) {

                  }

               });
            } else {
               // Here the refresh broadcast is sent before the join request starts and does not
               // depend on whether that request succeeds.
               Intent intent = new Intent("tp_refresh_my_same_channel");
               intent.putExtra("channel_id", json.optString("channelId"));
               SApplication.getInstance().sendBroadcast(intent);
               // Joins the constructor's channelId, which can differ from the channelId key in the
               // JSON payload.
               joinChannel(channelId);
            }
         }

         @Override
         public void onCancel() {
         }
      });
   }

   private void showConfirmWithCallback(Context context, final JSONObject json, final JoinCallback callback) {
      String mes = joinType == 1 ? SApplication.getInstance().getString(R.string.tp_withdraw_channel_create, json.optString("channelName")) : SApplication.getInstance().getString(R.string.tp_withdraw_channel, json.optString("willJoinChannelName"), json.optString("channelName"));
      new PlainTwoButtonDialog(context, "提示", mes).show(new PlainTwoButtonDialog.Callback() {
         @Override
         public void onConfirm() {
            if (joinType == 1) {
               PindaoApi.exitSameTopic(json.optString("channelId"), joinType, new HttpCallbacks.ResponseListener() {
                  @Override
                  public void onSuccess(Object obj) {
                     String data = (String) obj;
                     System.out.println(data);
                     Intent intent = new Intent("tp_refresh_my_same_channel");
                     intent.putExtra("channel_id", json.optString("channelId"));
                     SApplication.getInstance().sendBroadcast(intent);

                     if (!AppUtils.isEmptyString(targetId)) {
                        fetchChannelWithCallback(targetId, callback);
                     }
                  }
                  @Override
                  public void onFailure(Object obj) {
                     // Code 0 is the failure code that JoinCallback documents for a failed exit
                     // request.
                     callback.onFailure(0, null);
                  }
               });
            } else {
               Intent intent = new Intent("tp_refresh_my_same_channel");
               intent.putExtra("channel_id", json.optString("channelId"));
               SApplication.getInstance().sendBroadcast(intent);
               joinChannelWithCallback(channelId, callback);
            }
         }

         @Override
         public void onCancel() {
         }
      });
   }

   /**
    * joinSameTopic is always called with the literal 1, whatever joinType is. The response object
    * is cast directly to TP_ChannelBean.
    */
   private void joinChannel(String channelId) {
      PindaoApi.joinSameTopic(1, channelId, new HttpCallbacks.ResponseListener() {
         @Override
         public void onSuccess(Object obj) {
            TP_ChannelBean data = (TP_ChannelBean) obj;
            openChannelDetail(data);
         }

         @Override
         public void onFailure(Object obj) {

         }
      });
   }

   private void joinChannelWithCallback(String channelId, final JoinCallback callback) {
      PindaoApi.joinSameTopic(1, channelId, new HttpCallbacks.ResponseListener() {
         @Override
         public void onSuccess(Object obj) {
            TP_ChannelBean data = (TP_ChannelBean) obj;
            openChannelDetail(data);
            // Action code 1 is reported only after the detail screen has been started.
            callback.onSuccess( 1, null);
         }

         @Override
         public void onFailure(Object obj) {
         }
      });
   }

   private void fetchChannel(String targetId) {
      PindaoApi.createSameTopic(targetId, new HttpCallbacks.ResponseListener() {
         @Override
         public void onSuccess(Object obj) {
            TP_ChannelBean data = (TP_ChannelBean) obj;
            openChannelDetail(data);
         }

         @Override
         public void onFailure(Object obj) {

         }
      });
   }

   private void fetchChannelWithCallback(String targetId, final JoinCallback callback) {
      PindaoApi.createSameTopic(targetId, new HttpCallbacks.ResponseListener() {
         @Override
         public void onSuccess(Object obj) {
            TP_ChannelBean data = (TP_ChannelBean) obj;
            openChannelDetail(data);
            // Action code 2 marks the create path and, as with the join path, is reported after
            // the detail screen is started.
            callback.onSuccess( 2, null);
         }

         @Override
         public void onFailure(Object obj) {
         }
      });
   }

   /**
    * Both "id" and "channel_id" carry the same channel id, and chattype is fixed at 2. is_top is
    * true only when getTopFlag() equals 2, so a flag of 1 or 0 gives false. The whole bean also
    * goes in as "tp_same_channel", so the screen can read fields beyond those copied here.
    */
   private void openChannelDetail(TP_ChannelBean data) {
      Intent button = new Intent(context, TP_ChannelDetailActivity.class);
      button.putExtra("id", data.getChannelId());
      button.putExtra("name", data.getChannelName());
      button.putExtra("num", data.getPersonNum());
      button.putExtra("chattype", 2);
      button.putExtra("channel_id", data.getChannelId());
      button.putExtra("is_top", data.getTopFlag() == 2);
      button.putExtra("tp_same_channel", data);
      context.startActivity(button);
   }

   /********************************************** Inner Class **********************************************/

   public interface JoinCallback {
      /**
       * @param actionType 1:加入频道成功   2:新建频道成功
       * @param obj
       */
      void onSuccess(int actionType, Object obj);

      /**
       * @param actionType 0:退出频道请求失败
       * @param obj
       */
      void onFailure(int actionType, Object obj);
   }
}
