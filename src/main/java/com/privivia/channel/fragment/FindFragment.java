/*
 * Shows the discovery screen and keeps locally stored dynamics in step with broadcasts. Two
 * buttons open the circle screen or ask ChannelHeadPresenter to show the channel head. Results
 * come back through onResult: action -1 opens a channel page, while 1 and -2 show or hide loading.
 * A receiver registered in initListener and removed in onDestroy turns JSON result broadcasts into
 * DynamicBean objects in handleDynamicResult; each bean is saved to ChannelDatabase, cached in
 * SApplication and announced with a reload broadcast, while delete, exit and state broadcasts
 * update the database directly. The CirclePresenter serves as the controller and also holds the
 * set of deleted channel ids that parsing refreshes.
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicBean.UserInfo;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.presenter.ChannelHeadPresenter;
import com.privivia.channel.presenter.CirclePresenter;
import com.privivia.channel.ui.channel.ChannelCircleActivity;
import com.privivia.channel.ui.channel.ChannelSelectHeadActivity;
import com.privivia.channel.ui.channel.together.ChannelHotTogetherActivity;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现界面
 */
@SuppressLint("ValidFragment")
public class FindFragment extends BaseHomeFragment implements View.OnClickListener{
	/**
	 * Used only for the channel button; never returned as the controller.
	 */
	private ChannelHeadPresenter channelPresenter;
	private CirclePresenter dynamicPresenter;

	public FindFragment(){}

	/**
	 * The context argument is ignored, so the instance matches one from the no-arg constructor.
	 */
	public FindFragment(Context activity){
	}
	
	public static FindFragment newInstance(Context activity) {
		FindFragment fragment = new FindFragment(activity);
		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_home_find;
	}
	
	/**
	 * 打开频道控制页面
	 * @param obj    传递参数
	 * @param action 传递消息类型
	 */
	private void openChannelPage(Object obj, int action) {
		// Requires a non-null obj, since toString is called on it. An empty url opens
		// ChannelSelectHeadActivity with the action as "type" and the url as "url"; any non-empty
		// url opens ChannelHotTogetherActivity with no extras. Example: onResult with action -1
		// and "" opens the select page with type -1.
		Intent intent = null;
		String url = obj.toString();
		
			if(AppUtils.isEmptyString(url)){
				intent = new Intent(getActivity(), ChannelSelectHeadActivity.class);
				intent.putExtra("type", action);
				intent.putExtra("url", url);
			}else{
				intent = new Intent(getActivity(), ChannelHotTogetherActivity.class);
			}
		
    	startActivity(intent);
	}
	
	@Override
	public Object getParam(int id) {
		Object data = null;
		// No parameters are exposed; every id yields null.
		return data;
	}

	@Override
	public void onResult(Object data, int action) {
		switch (action) {
            case -1:
                hideLoading();
                // Action -1 is passed on and becomes the "type" extra when the select page opens.
                openChannelPage(data, action);
                break;
            case 1:
                showLoading();
                break;
            case -2://关闭频道头
                hideLoading();
                break;
            default:
                break;
        }
	}
	
	@Override
	protected ChannelPresenter getController() {
		return dynamicPresenter;
	}

	@Override
	protected void initData() {
        // prepareLoading is called before the presenters are created; getController returns only the
        // dynamic presenter.
        prepareLoading(true);
        channelPresenter = new ChannelHeadPresenter(this);
        dynamicPresenter = new CirclePresenter(this);
	}
	
	@Override
	protected void initListener() {
		
		((View) findView(R.id.btn_circle)).setOnClickListener(this);
		((View) findView(R.id.btn_channel)).setOnClickListener(this);
		
		// This registration pairs with unregisterReceiver in onDestroy; on API 33 and above only
		// this app's broadcasts are delivered.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_REFRESH");
		filter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_NOTIFY");
		filter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_DELETE");
		filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITE_DELETE");
		filter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_DELETE");
		filter.addAction("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
		filter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_RESULT");
		filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(dynamicReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(dynamicReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(dynamicReceiver);
		super.onDestroy();
	}

	public void onClick(View v) {
        // Clicks within 400 ms of the previous one are dropped.
        if(AppUtils.isRapidRepeat(400)) return;

		switch (v.getId()) {
			case R.id.btn_circle:
				openCircle();
				break;
			case R.id.btn_channel:
                channelPresenter.showChannelHead();
                break;
		}
	}
	
	/** 打开圈子 */
	private void openCircle() {
		startActivity(new Intent(getActivity(), ChannelCircleActivity.class));
	}

    @Override
    public void startActivity(Intent intent) {
        // Every start from this fragment, including openCircle and openChannelPage, uses the
        // push-left-in and scale-out transition.
        super.startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
    }

    /**
     * Parses the JSON string in the "data" extra and stores each entry of data.list as a dynamic.
     * Malformed JSON, or a "success" that is false or absent, stores nothing. A non-empty targetId
     * overrides data.messageId as the message id of every bean stored by this call.
     */
    private void handleDynamicResult(Intent intent, String targetId) {
        JSONObject jo;
        try {
            jo = new JSONObject(intent.getStringExtra("data"))
            ;
        } catch (JSONException e) {
            return;
        }
        boolean success = jo.optBoolean("success", false);
        if (!success) {
        } else {
            JSONObject dataObject = jo.optJSONObject("data");
            if (dataObject == null) {
                return;
            }

            // Defaults: state 0, dtype 2, and a top-level sourceFlag of -1, which means each entry
            // supplies its own.
            int state = dataObject.optInt("state", 0);
            int dtype = dataObject.optInt("dtype", 2);
            int flag = jo.optInt("sourceFlag", -1);

            String messageId = AppUtils.isEmptyString(targetId) ? dataObject.optString("messageId") : targetId;

            // When present, the array replaces the presenter's deleted-id set in place: the set is
            // cleared, then filled. An absent array leaves the set unchanged.
            JSONArray deletes = dataObject.optJSONArray("deleteChannelIdS");
            if(deletes != null){
                Set<String> deleteIds = dynamicPresenter.getDeletedChannelIds();
                deleteIds.clear();
                if(deletes != null){
                    for (int i = 0; i < deletes.length(); i++) {
                        String cid = deletes.optString(i);
                        deleteIds.add(cid);
                    }
                }
            }

            if (dataObject != null) {
                // When "data" or "list" is absent, no entries are stored.
                JSONArray ja = dataObject.optJSONArray("list");
                for (int i = 0; ja != null && i < ja.length(); i++) {
                    JSONObject object = ja.optJSONObject(i);

                    DynamicBean dynamicBean = new DynamicBean();
                    dynamicBean.setType(dtype);
                    dynamicBean.setChannelId(object.optString("channelId"));
                    dynamicBean.setDynamicId(object.optString("id"));
                    // With sourceFlag 2, the id comes from "dynamicId" instead of "id"; likewise,
                    // the time below comes from "createTime" instead of "publishTime".
                    if (flag == 2) {
                        dynamicBean.setDynamicId(object.optString("dynamicId"));
                    }
                    dynamicBean.setLocation(object.optString("location"));
                    // Normally taken from "dynamicType" with default 1; for sourceFlag 1 with
                    // state 0 it is overwritten by "type", which defaults to 0.
                    dynamicBean.setDynamicType(object.optInt("dynamicType", 1));
                    if((flag == 1) && (state == 0)){
                        dynamicBean.setDynamicType(object.optInt("type"));
                    }

                    dynamicBean.setContent(object.optString("content").trim());
                    dynamicBean.setActName(object.optString("actName"));
                    dynamicBean.setVisibility(object.optInt("visibility", 1));
                    dynamicBean.setPraiseNum(object.optInt("praiseNum", 0));
                    dynamicBean.setCommentNum(object.optInt("commentNum", 0));
                    dynamicBean.setReadNum(object.optInt("readNum", 0));
                    // Example: a top-level sourceFlag of 2 gives every bean 2; when it is absent
                    // (-1), each entry's own sourceFlag is used, defaulting to 1.
                    dynamicBean.setSourceFlag(flag == -1 ? object.optInt("sourceFlag", 1) : flag);
                    // Any non-zero value counts as true, and absence counts as false.
                    dynamicBean.setPraise(object.optInt("isPraise", 0) != 0);
                    dynamicBean.setRead(object.optInt("isRead", 0) != 0);
                    dynamicBean.setCreateTime(object.optLong("publishTime", 0l));
                    if (flag == 2) {
                        dynamicBean.setCreateTime(object.optLong("createTime", 0l));
                    }

                    // files and imgs stay index-aligned, one filePath and one thumbnailPath per
                    // element, and the raw array is stored alongside them.
                    List<String> files = new ArrayList<String>();
                    List<String> imgs = new ArrayList<>();
                    JSONArray fileArray = object.optJSONArray("files");
                    if (fileArray != null) {
                        for (int j = 0; j < fileArray.length(); j++) {
                            JSONObject fileJSONObject = fileArray.optJSONObject(j);
                            files.add(fileJSONObject.optString("filePath"));
                            imgs.add(fileJSONObject.optString("thumbnailPath"));
                        }
                    }
                    dynamicBean.setFileArray(fileArray);
                    dynamicBean.setFiles(files);
                    dynamicBean.setThumbnailPaths(imgs);

                    /** 评论列表 */
                    JSONArray commentArray = object.optJSONArray("commentList");
                    List<UserInfo> commentList = new ArrayList<UserInfo>();
                    if (commentArray != null) {
                        for (int j = 0; j < commentArray.length(); j++) {
                            JSONObject commentObject = commentArray.optJSONObject(j);
                            UserInfo comment = new UserInfo();
                            comment.setUserId(commentObject.optString("id"));
                            comment.setNickName(commentObject.optString("nickName"));
                            comment.setContent(commentObject.optString("content").trim());
                            comment.setTargetUserId(commentObject.optString("targetUserId"));
                            comment.setTargetUserName(commentObject.optString("targetUserName"));
                            commentList.add(comment);
                        }
                    }
                    dynamicBean.setCommentArray(commentArray);
                    dynamicBean.setCommentList(commentList);

                    /** 赞时列表 */
                    JSONArray praiseArray = object.optJSONArray("praiseList");
                    List<UserInfo> praiseList = new ArrayList<UserInfo>();
                    if (praiseArray != null) {
                        for (int n = 0; n < praiseArray.length(); n++) {
                            JSONObject praiseObject = praiseArray.optJSONObject(n);

                            UserInfo praise = new UserInfo();
                            praise.setUserId(praiseObject.optString("id"));
                            praise.setUserIcon(praiseObject.optString("userIcon"));

                            praiseList.add(praise);
                        }
                    }
                    dynamicBean.setPraiseArray(praiseArray);
                    dynamicBean.setPraiseList(praiseList);

                    /** 用户信息 */
                    JSONObject jsonUserInfo = object.optJSONObject("userInfo");
                    // Without a "userInfo" object the bean still gets an empty UserInfo, while the
                    // stored JSON is null. A missing sex defaults to 3.
                    UserInfo userInfo = new UserInfo();
                    if (jsonUserInfo != null) {
                        userInfo.setUserId(jsonUserInfo.optString("userId"));
                        userInfo.setBirthday(jsonUserInfo.optString("birthday"));
                        userInfo.setNickName(jsonUserInfo.optString("nickName"));
                        userInfo.setUserIcon(jsonUserInfo.optString("userIcon"));
                        userInfo.setSex(jsonUserInfo.optInt("sex", 3));
                    }
                    dynamicBean.setMessageId(messageId);
                    dynamicBean.setState(state);
                    dynamicBean.setUserInfoJson(jsonUserInfo);
                    dynamicBean.setUserInfo(userInfo);

                    // Each entry is saved as its own one-element list and followed by its own
                    // reload broadcast, so a list of three entries sends three broadcasts carrying
                    // the same message id.
                    ArrayList<DynamicBean> list = new ArrayList<>();
                    list.add(dynamicBean);
                    ChannelDatabase.getInstance().saveDynamics(list, false, 1);
                    SApplication.getInstance().cacheDynamic(dynamicBean);
                    SApplication.getInstance().sendBroadcast(
                            (new Intent("com.privivia.channel.constant.ACTION_DYNAMIC_RELOAD")).putExtra("id", messageId));
                }
            }
        }

    }

    BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Parses with no target id, so the message id comes from the JSON, then opens the
            // circle screen if "is_main" is true.
            if ("com.privivia.channel.constant.ACTION_CIRCLE_REFRESH".equals(action)) {
                handleDynamicResult(intent, null);
                boolean isOpen = intent.getBooleanExtra("is_main", false);
                if(isOpen){
                    openCircle();
                }
            }else if("com.privivia.channel.constant.ACTION_DYNAMIC_NOTIFY".equals(action)){
            }else if ("com.privivia.channel.constant.ACTION_DYNAMIC_DELETE".equals(action)
                    || "com.privivia.channel.constant.ACTION_CIRCLE_DELETE".equals(action)
                    || "com.privivia.channel.constant.ACTION_ACTIVITE_DELETE".equals(action)) {
                // The three delete actions are handled alike, deleting by the "msgid" and "id"
                // extras.
                String messageId = intent.getStringExtra("msgid");
                String id = intent.getStringExtra("id");
                ChannelDatabase.getInstance().deleteDynamic(messageId, id);
            }else if("com.privivia.channel.constant.ACTION_EXIT_CHANNEL".equals(action)){
                final String channelId = intent.getStringExtra("channel_id");
                ChannelDatabase.getInstance().deleteChannelDynamics(channelId);
            }else if("com.privivia.channel.constant.ACTION_CIRCLE_RESULT".equals(action)){
                // A missing state defaults to 2, which takes the update branch. State 0 with
                // non-empty data is parsed with the "id" extra as the message id, and state 0 with
                // empty data does nothing; any other state is written to the dynamic with that id.
                int state = intent.getIntExtra("state", 2);
                String uuid = intent.getStringExtra("id");
                switch (state) {
				case 0:
					if(!AppUtils.isEmptyString(intent.getStringExtra("data"))){
	                	handleDynamicResult(intent, uuid);
	                }
					break;
				default:
					ChannelDatabase.getInstance().updateDynamicState(uuid, state);
					break;
				}
            }else if("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS".equals(action)){
                String uuid = intent.getStringExtra("id");
                // Only non-empty data is passed to the presenter, together with the channel id and
                // the "id" extra.
                if(!AppUtils.isEmptyString(intent.getStringExtra("data"))){
                	String channelId = intent.getStringExtra("channel_id");
            		dynamicPresenter.parseActivityResult(intent, channelId, uuid);
                }
            }
        }
    };
}
