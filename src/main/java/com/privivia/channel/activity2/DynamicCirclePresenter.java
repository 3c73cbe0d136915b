/*
 * Drives the dynamic-post feed screen: opening the picture picker and report screens, deleting
 * posts, praising, adding and removing comments, showing comment menus and publishing new posts
 * with file uploads. Results go to the ResultHandler given at construction as negative codes, and
 * the same handler supplies inputs through getParam (-9 the current post, -8 and -11 the reply
 * target). Blocking HTTP calls run on new threads and post their results back through handler,
 * while PindaoApi calls take listeners instead. Publishing broadcasts the post's state at each
 * stage: 1 while uploading, 0 once created, 2 on any failure.
 */
package com.privivia.channel.activity2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.DynamicCircleBean.CommentListBean;
import com.privivia.channel.bean.DynamicCircleBean.FilesBean;
import com.privivia.channel.bean.DynamicCircleBean.UserInfo;
import com.privivia.channel.bean.DynamicCircleListBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.network.upload.QiniuUploader.UploadCallback;
import com.privivia.channel.ui.channel.ChannelPublicPictureActivity;
import com.privivia.channel.ui.channel.ChannelReportActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.qiniu.android.http.ResponseInfo;
import com.umeng.soexample.activity.ShareThree;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicCirclePresenter extends ChannelPresenter {

    private int pageNum = 1; 
    private int pageSize = 10;
    
    /**
     * Both the source of inputs through getParam and the receiver of every result code;
     * praiseDynamic also takes a separate listener1 beside this one.
     */
    private ResultHandler listener;

    private Activity activity; 
    private ShareThree shareHelper;

    
    /**
     * Constructor for a new {@link DynamicCirclePresenter}
     * @param activity the activity to manage.
     */
    public DynamicCirclePresenter(Activity activity, ResultHandler listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        shareHelper = new ShareThree(activity);
    }
    
    /**
     * Each argument lands in a differently named extra: requestCode as "type", fileMax as
     * "dynamicType" and type as "extra_sourceFlag"; is_live_circle is always true here.
     */
    public void openPublicPicture(int requestCode, int fileMax, int type){
        Intent intent = new Intent(activity, ChannelPublicPictureActivity.class);
        intent.putExtra("type", requestCode);
        intent.putExtra("dynamicType", fileMax);
        intent.putExtra("extra_sourceFlag", type);
        intent.putExtra("is_live_circle", true);
        activity.startActivity(intent);
    }
    
    /**
     * Success reports -22 with the deleted bean and broadcasts it under action_delete_dynamic;
     * failure reports -23 with an empty string.
     */
    public void deleteDynamic(final DynamicCircleBean bean){
        PindaoApi.removeDynamic(bean.getDynamicId(), new ResponseListener() {
            
            @Override
            public void onSuccess(Object obj) {
                listener.onResult(bean, -22);
                Intent intent = new Intent("action_delete_dynamic");
                intent.putExtra("extra_bean", bean);
                SApplication.getInstance().sendBroadcast(intent);
            }
            
            @Override
            public void onFailure(Object obj) {
                listener.onResult("", -23);
            }
        });
    }
    
    /**
     * Removes the post through the channel-dissolving call, which also takes the channel id;
     * success reports -33 and sends the same delete broadcast as deleteDynamic, and failure shares
     * code -23.
     */
    public void deleteChannelDynamic(final DynamicCircleBean bean){
        PindaoApi.dissolveChannelByDeletingDynamic(bean.getChannelId(), bean.getDynamicId(), new ResponseListener() {
            
            @Override
            public void onSuccess(Object obj) {
                listener.onResult(bean, -33);
                Intent intent = new Intent("action_delete_dynamic");
                intent.putExtra("extra_bean", bean);
                SApplication.getInstance().sendBroadcast(intent);
            }
            
            @Override
            public void onFailure(Object obj) {
                listener.onResult("", -23);
            }
        });
    }
    
    /**
     * Returns false for empty content without touching the network; otherwise it returns true as
     * soon as the request is started, and the outcome arrives later through listener.
     */
    public boolean createComment(String content) {

        if (AppUtils.isEmptyString(content)) {
            return false;
        }

        // -9 holds the dynamic being commented on
        final DynamicCircleBean bean = (DynamicCircleBean) listener.getParam(-9);
        postComment(bean, content);

        return true;
    }
    
    private boolean postComment(final DynamicCircleBean bean, final String content) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The reply target is read on the worker thread, so it reflects the handler's
                // values when the thread runs, not when createComment was called.
                final String ToUserId = (String) listener.getParam(-8);
                String ToNickName = (String) listener.getParam(-11);
                
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("dynamicId", "" + bean.getDynamicId());
                params.put("channelId", bean.getChannelId());
                params.put("content", content);
                // targetUserId is sent only for a non-empty id that differs from the current
                // account, so answering one's own comment posts a plain comment; the local copy
                // below still records both target fields.
                if (!AppUtils.isEmptyString(ToUserId) && !SApplication.getInstance().getAccount().getId().equals(ToUserId)) {
                    params.put("targetUserId", ToUserId);
                }
                String response = JsonHttpClient.postStringMap(params, "https://api.channelapp.example/createComment");
                // Once destroyed is set, the response is dropped and no result is reported.
                if (!destroyed) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        final boolean success = jsonObject.optBoolean("success", false);
                        if (success) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            bean.setCommentNum(bean.getCommentNum() + 1);
                            List<CommentListBean> list = bean.getCommentList();
                            // The new comment is built locally rather than reloaded: its id and
                            // nickname come from the response data and its time from the device
                            // clock.
                            CommentListBean comment = new CommentListBean(); 
                            comment.setDynamicCommentId(data.optString("dynamicCommentId"));
                            comment.setUserId(SApplication.getInstance().getAccount().getId());
                            comment.setNickName(data.optString("nickName"));
                            comment.setCreateTime(System.currentTimeMillis());
                            // The nickname falls back from the server value to the account
                            // nickname, and then to tv_usernickname formatted with the account id.
                            if (AppUtils.isEmptyString(data.optString("nickName"))) {
                                if (AppUtils.isEmptyString(SApplication.getInstance().getAccount().getNickName())) {
                                    comment.setNickName(SApplication.getInstance().getResources().getString(R.string.tv_usernickname, SApplication.getInstance().getAccount()
                                            .getId()));
                                } else {
                                    comment.setNickName(SApplication.getInstance().getAccount().getNickName());
                                }
                            }
                            comment.setCommentContent(content);
                            comment.setTargetNickName(ToNickName);
                            comment.setTargetUserId(ToUserId);
                            // The appended comment and the incremented count both live on the
                            // shared bean, which is passed back with code -26.
                            list.add(comment);
                            bean.setCommentList(list);
                            handler.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    listener.onResult(bean, -26);
                                }
                            });
                            return;
                        } else {
                            handleServerError(jsonObject, R.string.toast_create_comment_failure);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SApplication.showToast(R.string.toast_server_exception);
                    }
                    // Server errors and unparsable responses both end here, after their toast,
                    // with code -56.
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            listener.onResult("", -56);
                        }
                    });
                }
            }
        }).start();
        return true;

    }
    
    /**
     * Shows a small menu beside a comment; the delete button is hidden unless the comment belongs
     * to the current account, while copy is always offered.
     */
    public void showCommentPopup(View v, final CommentListBean comment){
        View view = View.inflate(activity, R.layout.view_comment_popup, null);
        final PopupWindow popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that, with outside touch enabled, tapping outside the
        // popup dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        if (!SApplication.getInstance().getAccount().getId().equals(comment.getUserId())) {
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }
        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                confirmDeleteComment(comment);
            }
        });
        view.findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                SystemUtils.copyToClipboard(comment.getCommentContent());
            }
        });
        // x is shifted right by the width of the comment's name prefix from measureCommentWidth,
        // and y is lifted above the anchor by space_40 plus space_5.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, (int)(location[0]+measureCommentWidth(comment)), location[1] - SApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.space_40)-SApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.space_5));
        
    }
    
    /**
     * Measures the width the name prefix of a comment takes at text_size_14; used only to place
     * the popup.
     */
    private float measureCommentWidth(CommentListBean comment) {
        String commentStr;
        // The reply form is used when a target nickname exists and the author is not replying to
        // themselves: author "A" replying to "B" gives "A <tv_target_reply> B", while a target id
        // equal to the author id gives just "A".
        if (!AppUtils.isEmptyString(comment.getTargetNickName()) && !(!AppUtils.isEmptyString(comment.getTargetUserId()) && comment.getUserId().equals(comment.getTargetUserId()))) {
            commentStr = comment.getNickName() + " " + SApplication.getInstance().getResources().getString(R.string.tv_target_reply) + " " + comment.getTargetNickName()
                    + "" ;
        } else {
            commentStr = comment.getNickName() + "";
        }
        Paint tvCommentPaint = new Paint(); 
        tvCommentPaint.setTextSize(SApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.text_size_14));
        return AppUtils.measureTextWidth(tvCommentPaint, commentStr);
    }

    
/**
 * Only the dialog button reported as 1 starts removeComment; any other choice closes without
 * action.
 */
public void confirmDeleteComment(final CommentListBean comment){
    
    AppUtils.showConfirmDialog(activity, R.string.dialog_msg_delete_comment, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 1:
                    removeComment(comment.getDynamicCommentId());
                    break;
                default:
                    break;
            }
        }
    }, new int[0]);
}

/**
 * The post is read at -9 on the calling thread before the worker starts. Returns true at once; on
 * failure only a toast is shown and listener receives no result.
 */
private boolean removeComment(final String commentId) {
    
    final DynamicCircleBean bean = (DynamicCircleBean) listener.getParam(-9);
    new Thread(new Runnable() {
        
        @Override
        public void run() {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("dynamicCommentId", commentId);
            String response = JsonHttpClient.postStringMap(params, "https://api.channelapp.example/removeComment");
           if (!destroyed) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    final boolean success = jsonObject.optBoolean("success", false);
                    if (success) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        bean.setCommentNum(bean.getCommentNum()-1);
                        List<CommentListBean> list = bean.getCommentList();
                        // Removes only the first comment with a matching id; the loop breaks right
                        // after remove, because continuing a for-each over a list changed this way
                        // can throw ConcurrentModificationException.
                        for (CommentListBean commentListBean : list) {
                            if (commentId.equals(commentListBean.getDynamicCommentId())) {
                                list.remove(commentListBean);
                                break;
                            }
                        }
                        bean.setCommentList(list);
                        // Success reuses code -26, the same code a new comment reports.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(bean, -26);
                            }
                        });
                        return;
                    } else {
                        handleServerError(jsonObject, R.string.toast_delete_comment_failure);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                }
           }
        }
    }).start();

    return true;
}

    /**
     * The bean is updated before either listener hears of success: praise count up by one,
     * isPraise set to 1 and the current user appended to the praise list; listener gets -24, then
     * listener1 the raw result. Failure goes only to listener1.
     */
    public void praiseDynamic(final DynamicCircleBean bean, final  ResponseListener listener1){
        PindaoApi.praiseDynamic(bean.getDynamicId(), bean.getChannelId(), new ResponseListener() {
            
            @Override
            public void onSuccess(Object obj) {
                bean.setPraiseNum(bean.getPraiseNum() + 1);
                bean.setIsPraise(1);
                List<UserInfo> list = bean.getPraiseList();
                UserInfo user = new UserInfo(); 
                user.setUserId(SApplication.getInstance().getAccount().getId());
                user.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());
                list.add(user);
                bean.setPraiseList(list);
                listener.onResult(bean, -24);
                listener1.onSuccess(obj);
            }
            
            @Override
            public void onFailure(Object obj) {
                listener1.onFailure(obj);
            }
        });
    }
    
    /**
     * Opens the report screen with the given id and report type 3.
     */
    public void reportDynamic(String channelId) {
        Intent intent = new Intent(activity, ChannelReportActivity.class);
        intent.putExtra("id", channelId);
        intent.putExtra("type", 3);
        activity.startActivity(intent);
    }

    /**
     * Returns false only when validation fails; otherwise true once every upload has been started,
     * before any has finished, with the outcome delivered later through callback.
     */
    public boolean publishDynamic(final DynamicCircleBean bean, final int liveState, final ResultCallback callback) {

        // With no files, types 0, 1 and 2 each fail with code 1 and a matching toast; any other
        // type continues.
        if (bean.getFiles() == null || bean.getFiles().isEmpty()) {
            switch (bean.getDynamicType()) {
            case 0:
                callback.onFailure(1);
                SApplication.showToast(R.string.toast_dyna_content_empty);
                return false;
            case 1:
                SApplication.showToast(R.string.toast_picture_empty);
                callback.onFailure(1);
                return false;
            case 2:
                SApplication.showToast(R.string.toast_video_empty);
                callback.onFailure(1);
                return false;
            }
        }

        UserInfo userInfo = new UserInfo();
        // A liveState of 1 shows the per-channel nickname; any other value uses the account
        // nickname.
        if (liveState == 1) {
            userInfo.setNickName(SApplication.getInstance().getChannelNickName(bean.getChannelId()));
        } else {
            userInfo.setNickName(SApplication.getInstance().getAccount().getNickName());
        }

        userInfo.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());
        userInfo.setSex(SApplication.getInstance().getAccount().getSex());
        userInfo.setUserId(SApplication.getInstance().getAccount().getId());
        bean.setUserInfo(userInfo);
        // State 1 is broadcast before any upload starts; later broadcasts carry 0 or 2.
        bean.setState(1);

        broadcastDynamicChange(bean);

        final JSONArray filesJson = new JSONArray();
        final List<FilesBean> files = bean.getFiles();
        
    	// list collects uploaded files and filesJson their JSON form; both grow only in upload
    	// success callbacks and are shared by all uploads of this call.
    	final List<FilesBean> list = new ArrayList<FilesBean>();
        for(int i=0;i< files.size();i++){
        	// The thumbnail path of each file is what gets uploaded.
        	String filePath = files.get(i).getThumbnailPath();
        	switch (bean.getDynamicType()) {
                case 1:
                	// images that are missing or 100 KB and larger are scaled down before upload
                	File oFile = new File(filePath);
                	if (!oFile.exists() || oFile.length() >= (100 * 1024) ) {
                	    // Decodes within 800 by 800 and writes a PNG with a random UUID name into
                	    // the outgoing folder; a failed save skips this file with continue, while
                	    // a null bitmap keeps the original path.
                	    Bitmap bitmap	 = AppUtils.decodeBitmapScaled(filePath, 800, 800);
                	    if(bitmap != null){
                	    	String localpath = AppConstants.PATH_OUTGOING + "temp_channel_public_" + UUID.randomUUID().toString() + ".png";
                    	    boolean result = AppUtils.saveBitmap(bitmap, localpath);
                    	    if(result){
                    	    	filePath =localpath;
                    	    }else{
                    	    	continue;
                    	    }
                	    }
                	    
                	
                	}
                    
            }      
	        String key = "";
	            // The upload key and token are read from preferences again for every file.
	            key = SApplication.prefs.getString("dynamic_bucket", "");
	        
	        String token = "";
	            token = SApplication.prefs.getString("dynamic_token", "");
	        // A fresh JSON object per file, filled only when its upload succeeds.
	        final JSONObject fileJson = new JSONObject();
    	    QiniuUploader.getInstance().upload(token, key, filePath, new QiniuUploader.UploadCallback() {
                  @Override
                  public void onSuccess(String url) {
                      try {
                          fileJson.put("thumbnailPath", url);
                          fileJson.put("filePath", url);
                          filesJson.put(fileJson);
                          FilesBean filesBean = new FilesBean();
                          filesBean.setThumbnailPath(url);
                          filesBean.setFilePath(url);
                          list.add(filesBean);
                          // setFiles replaces the bean's local files with the uploaded list, so
                          // the bean carries remote urls from here on; each url serves as both
                          // thumbnail and file path.
                          bean.setFiles(list);
                          // Called after each upload; submitDynamic proceeds only on the last one.
                          // With 3 files, the first two calls see lengths 1 and 2 and do nothing,
                          // and the third sees 3 and submits. Entries follow the order in which
                          // success callbacks arrive.
                          submitDynamic(bean, files.size(), filesJson, list, callback);
                      } catch (Exception e) {
                          e.printStackTrace();
                      }
                  }

                  @Override
                  public void onError(ResponseInfo info) {
                      SApplication.showToastText("");
                      // A refused file fails the post as a refused submit does.
                      bean.setState(2);
                      broadcastDynamicChange(bean);
                      // Each failed upload reports onFailure(null) on its own.
                      callback.onFailure(null);
                  }
              });
        }
       return true;
    }
    
    private void submitDynamic(final DynamicCircleBean bean, int filesSize, JSONArray filesJson, final List<FilesBean> files, final ResultCallback callback){
		// only submits once every file has been uploaded
		if (filesJson.length() == filesSize) {
        	// On success the first item of the returned list becomes the published post: its state
        	// goes to 0, creation time to now and delFlag to 1, and it takes the local bean's
        	// message id before being broadcast; callback.onSuccess then gets null.
        	PindaoApi.createDynamicMessage(bean, filesJson, new ResponseListener() {

                  @Override
                  public void onSuccess(Object obj) {
                      DynamicCircleListBean listBean = (DynamicCircleListBean) obj;
                      DynamicCircleBean resultBean = listBean.getList().get(0);
                      resultBean.setState(0);
                      resultBean.setCreateTime(System.currentTimeMillis());
                      resultBean.setMessageId(bean.getMessageId());
                      resultBean.setDelFlag(1);
                      broadcastDynamicChange(resultBean);
                      callback.onSuccess(null);
                  }

                  @Override
                  public void onFailure(Object obj) {
                      // A refused submit marks the local bean 2, broadcasts it and reports
                      // onFailure(null), as an upload error does.
                      bean.setState(2);
                      broadcastDynamicChange(bean);
                      callback.onFailure(null);
                  }

              });
        }
	}

    /**
     * Sends the bean under action_dynamic_or_lifecircle; a null bean is ignored.
     */
    public void broadcastDynamicChange(DynamicCircleBean bean) {
        if (bean!=null) {
            Intent intent = new Intent("action_dynamic_or_lifecircle");
            intent.putExtra("extra_bean", bean);
            SApplication.getInstance().sendBroadcast(intent);
        }
    }
    
    /**
     * Full-screen variant of the comment menu, shown at the bottom with an animation over a
     * translucent background; delete goes through the same confirmation as showCommentPopup, and
     * cancel only closes it.
     */
    public void showCommentDialog(View v, final CommentListBean comment){
        View view = View.inflate(activity, R.layout.view_comment_dialog, null);
        final PopupWindow popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(AppUtils.getColorById(R.color.color_80000000)));
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                confirmDeleteComment(comment);
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        
    }
    
    /**
     * Outcome of publishDynamic: onFailure gets 1 when validation fails and null after an upload
     * or submit failure; onSuccess gets null.
     */
    public interface ResultCallback {

        public void onSuccess(Object obj);

        public void onFailure(Object obj);

    }

}
