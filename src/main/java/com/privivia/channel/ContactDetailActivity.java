/*
 * Shows one contact's profile screen, taking the Contact from the "Contact" intent extra and the
 * entry source from "flag". onCreate must run initState before loadAvatar, because initState
 * assigns the contact that loadAvatar reads. It must also run initViews before bindListeners,
 * because the listeners attach to button fields that initViews fills. It then starts
 * LoadContactTask, and refreshView copies the contact's fields into the views. Clicks lead to
 * chat, a follow/unfollow popup, inline video playback or a full-screen video screen. The praise
 * and follow calls post to the server and report success by sending message codes to
 * followHandler.
 */
package com.privivia.channel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privivia.channel.model.Contact;
import com.privivia.channel.adapter.PhotoGalleryAdapter;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.ui.channel.PrivateChatActivity;
import com.privivia.channel.ui.contact.player.MediaPlayerHolder;
import com.privivia.channel.view.LeftGallery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailActivity extends BaseActivity implements View.OnClickListener {
	private ImageView avatarView;
	private TextView nameView;
	private TextView timeView;
	private TextView likeCountView;
	private TextView signatureView;
	private TextView photoCountView;
	private ImageView emptyPhotoView;

	private PhotoGalleryAdapter galleryAdapter;
	private LeftGallery photoGallery;
	private Button chatButton;
	private ImageView playButton, videoButton;
	Contact contact;
	
	/**
	 * Its looper backs updateHandler, so messages sent there run on this thread rather than on the
	 * main thread; onDestroy quits it.
	 */
	private HandlerThread workerThread;
	private Handler followHandler;	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);
		// Kept as source; showPopupMenu compares it with "fans" to choose which attention state
		// still offers the follow item.
		source = getIntent().getStringExtra("flag");
		initState();
		initViews();
		bindListeners();
		loadAvatar();
		LoadContactTask loadTask = new LoadContactTask(ContactDetailActivity.this);
		loadTask.execute();
	}
	private void loadAvatar() {
		ImageLoader.loadImage(this, contact.getAvatarUrl(), avatarView);
	}
	/**
	 * Starts the worker thread before building updateHandler on its looper; getLooper needs a
	 * started thread.
	 */
	private void initState() {
		workerThread = new HandlerThread("task");
		workerThread.start();
		updateHandler = new UpdateHandler(ContactDetailActivity.this,workerThread.getLooper());
        followHandler = new FollowHandler(ContactDetailActivity.this);
        playerHolder = new MediaPlayerHolder();
        contact = (Contact) getIntent().getSerializableExtra("Contact");
	}

	/**
	 * Counts under ten get a leading zero, so 3 photos give "03" and 12 give "12". The count goes
	 * into the scope string with "01" as the first argument. A null or empty photo list hides the
	 * whole wall layout and shows the empty icon instead.
	 */
	public void refreshView() {
		nameView.setText(contact.getName());
     	likeCountView.setText(contact.getPraiseCount() + "");
     	timeView.setText(formatTime(contact.getTime() + ""));
     	signatureView.setText(contact.getSignature());
		loadingBar.setVisibility(View.GONE);
    	if(contact.getPhotos()!=null&&!contact.getPhotos().isEmpty()){
    		emptyPhotoView.setVisibility(View.GONE);
    		if(contact.getPhotos().size()<10){
    			photoCountText = "0" + contact.getPhotos().size();
    		}else{
    			photoCountText = contact.getPhotos().size()+"";
    			
    		}
    		photoCountView.setText(getResources().getString(R.string.detial_photowall_scope,"01", photoCountText));
    		// The cast passes the contact's list to the adapter as a raw ArrayList, so getPhotos
    		// must return an ArrayList at runtime.
    		galleryAdapter.setPhotos((ArrayList) contact.getPhotos());
    	}else{
    		findViewById(R.id.detial_photo_wall_lay).setVisibility(View.GONE);
    		emptyPhotoView.setVisibility(View.VISIBLE);
    	}
	}

	private void bindListeners() {
		findViewById(R.id.text_operation).setOnClickListener(this);
		findViewById(R.id.text_open_chat_or_chat_lay).setOnClickListener(this);
		findViewById(R.id.layout_video_content).setOnClickListener(this);
		playButton.setOnClickListener(this);
		videoButton.setOnClickListener(this);
		chatButton.setOnClickListener(this);
	}

	private void initViews() {
		avatarView = (ImageView) findViewById(R.id.portrait);
		emptyPhotoView = (ImageView) findViewById(R.id.empty_photo_icon);
		signatureView = (TextView) findViewById(R.id.personal_signature);
		photoCountView = (TextView) findViewById(R.id.detial_photowall_scope_text);
		likeCountView = (TextView) findViewById(R.id.like_count);
		timeView = (TextView) findViewById(R.id.discover_time);
		nameView = (TextView) findViewById(R.id.barber_shop_name);
		loadingBar = (ProgressBar) findViewById(R.id.loadingbar);
		chatButton = (Button) findViewById(R.id.text_open_chat_or_chat_lay);
	     playButton = (ImageView) findViewById(R.id.text_detial_video_play_img);
	     videoButton = (ImageView) findViewById(R.id.text_detial_video_img);
		    setTitleBar(R.string.click_to_publish, true);
			setRightViewBackground(R.drawable.personal_operation_more);
			photoGallery = (LeftGallery) findViewById(R.id.photo_gallery);
			galleryAdapter = new PhotoGalleryAdapter(this);
			photoGallery.setAdapter(galleryAdapter);
		}

	@Override
	public Object getParam(int index) {
		return null;
	}

	@Override
	public void onResult(Object object, int index) {

	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.text_open_chat_or_chat_lay:
			openChat();
			break;
		case R.id.text_btn_photo_wall_back:
			finish();
			break;
		case R.id.text_operation:
			showPopupMenu(view);
			break;
		case R.id.layout_video_content:
			// Message code 3 is handled by UpdateHandler on the worker thread.
			updateHandler.sendEmptyMessage(3);
			break;
		case R.id.text_detial_video_play_img:
			// The player is released and set to null once playback stops. A later tap creates a
			// new holder before loading again.
			if (playerHolder != null && playerHolder.player.isPlaying()) {
				if (playerHolder != null) {
					playerHolder.release();
					playerHolder = null;
				}
			} else {
				// A holder released by the branch above is null here, so a new one is made before
				// the load starts.
				if (playerHolder == null) {
					playerHolder = new MediaPlayerHolder();
				}
				// The load runs in PlayerRunnable on its own new thread, so this click handler
				// returns at once.
				startVideoLoad();			
			}
			break;
		case R.id.text_detial_video_img:
			// Passes the fixed {200, 200} array as the "location" extra for VideoActivity.
			startVideoActivity(videoSize);
			break;
		default:
			break;
		}
	}

	MediaPlayerHolder playerHolder;
	Handler updateHandler;
	private ProgressBar loadingBar;

	/**
	 * Waits for the response text that postObjectMap returns. On a successful reply whose
	 * data.isParise is true it only shows a toast. On any other successful reply it adds one to
	 * the local praise count and sends code 3 to followHandler. A reply that JSONObject cannot
	 * parse is dropped with no effect.
	 */
	final void praise() {
		HashMap params = new HashMap();
		params.put("targetUserId", contact.getUserId());
		String result = JsonHttpClient.postObjectMap(params, "http://api.app.example/user/praise");
		try {
			JSONObject json = new JSONObject(result);
			if (json.optBoolean("success", false)) {

				boolean havelike = json.optJSONObject("data").optBoolean("isParise", false);
				if (havelike) {
					SApplication.showToast(R.string.added_praise);

				} else {
					contact.setPraiseCount(contact.getPraiseCount() + 1);
					followHandler.sendEmptyMessage(3);
				}
			}
		} catch (JSONException e) {

		}
	}
	int count = 0;
	/**
	 * Passes an empty thumbnail path, the given bounds and the contact's video URL; count and
	 * bounds are not changed here.
	 */
	private void startVideoActivity(int[] bounds) {

			Intent intent = new Intent(ContactDetailActivity.this,
					VideoActivity.class);
			intent.putExtra("thumbnailpaths", "");
			intent.putExtra("location", bounds);
			intent.putExtra("url", contact.getVideoUrl());
			startActivity(intent);
	}
	/**
	 * Fixed bounds passed to startVideoActivity; nothing in this class resizes them.
	 */
	private int[] videoSize = new int[] { 200, 200 };
	private void startVideoLoad() {
		new Thread(new PlayerRunnable(this)).start();

	}
	PopupWindow popupWindow;
	private int popupXOffset;
	private TextView followTextView;
	private LinearLayout followLayout;
	private LinearLayout unfollowLayout;
	private LinearLayout chatLayout;
	private View popupView;
	private Object photoCountText;

	private void showPopupMenu(View view) {
		popupView = View.inflate(this, R.layout.popup_menu_contact,null);
		int popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_attention_width);
		popupWindow = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 需要设置一下此参数，点击外边可消失
		popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(true);
		// 设置点击窗口外边窗口消失
		popupWindow.update();
		popupView.setFocusableInTouchMode(true);
		
		followLayout = (LinearLayout) popupView.findViewById(R.id.layout_follow);
		unfollowLayout = (LinearLayout) popupView.findViewById(R.id.layout_unfollow);
		chatLayout = (LinearLayout) popupView.findViewById(R.id.layout_open_chat);
		followTextView = ((TextView) popupView.findViewById(R.id.text_follow));
		// When opened from the fans list, the follow item shows for every attention state except
		// 2. From anywhere else it shows only for state 0. When it is hidden, its divider line is
		// hidden too.
		if ("fans".equals(source)) {
			if (2 != contact.getAttentionState()) {
				followTextView.setText("关注");
			} else {
				followLayout.setVisibility(View.GONE);
				popupView.findViewById(R.id.view_line_1).setVisibility(View.GONE);
			}
		} else {
			if (contact.getAttentionState() == 0) {
				followTextView.setText("关注");
			} else {
				followLayout.setVisibility(View.GONE);
				popupView.findViewById(R.id.view_line_1).setVisibility(View.GONE);
			}
		}

		// Measured from the inflated content view before the window has been shown.
		popupXOffset = popupWindow.getContentView().getMeasuredWidth() / 2 + 75;
		followLayout.setOnClickListener(new PraiseClickListener(this));
		unfollowLayout.setOnClickListener(new AttentionClickListener(this));
		chatLayout.setOnClickListener(new ChatClickListener(this));
		// Drops the window below the anchor, shifted 200 pixels to the left; popupXOffset is not
		// used for this.
		popupWindow.showAsDropDown(view, -200, 0);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Quitting the looper drops any pending updateHandler messages. Releasing the player frees
		// it even if playback is still running.
		workerThread.quit();
		if (playerHolder != null) {
			playerHolder.release();
			playerHolder = null;
		}
	}
	
	/**
	 * An empty, null or literal "null" value gives "". Text with a dash and no space is a date
	 * alone and gets " 00:00:00" appended before sdf parses it. Text with no dash is read as epoch
	 * milliseconds by Long.parseLong, which throws on non-digits. If sdf cannot parse the text,
	 * date2 keeps the current time. A time on today's date comes back as "HH:mm", such as "09:30".
	 * A time one day earlier in the same month comes back as "昨天". Any other time, including the
	 * last day of the previous month, comes back as "yyyy-MM-dd".
	 */
	String formatTime(String timeStr) {
		if(timeStr==null||"null".equals(timeStr)||"".equals(timeStr)){
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");	
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");

		if (timeStr.contains("-") && timeStr.split(" ").length == 1) {
			timeStr += " 00:00:00";
		}
		Calendar calendat2 = Calendar.getInstance();
		Date date2 = new Date();
		if (timeStr == null || "".equals(timeStr)) {
			return "";
		} else if (timeStr.indexOf("-") < 0) {
			date2.setTime(Long.parseLong(timeStr));
		} else {
			try {
				date2 = sdf.parse(timeStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		calendat2.setTime(date2);

		int year2 = calendat2.get(Calendar.YEAR);

		int year = calendar.get(Calendar.YEAR);

		int month2 = calendat2.get(Calendar.MONTH) + 1;

		int month = calendar.get(Calendar.MONTH) + 1;

		int day2 = calendat2.get(Calendar.DAY_OF_MONTH);

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String detailTime = null;

		if (year2 == year && month2 == month && day2 == day) {

			detailTime = hourFormat.format(date2);

		} else if (year2 == year && month2 == month && day - day2 == 1) {

			detailTime = "昨天";

		} else{
			detailTime = dateformat.format(date2);
		}
		return detailTime;
	}
	String source;
	/**
	 * Posts userId to the cancel endpoint and sends code 1 to followHandler only if the reply has
	 * success true. A missing flag counts as false.
	 */
	final void cancelAttention() {
		HashMap params = new HashMap();
		params.put("userId", contact.getUserId());
		String result = JsonHttpClient.postObjectMap(params, "http://api.app.example/user/attention/cancel");
		try {
			JSONObject json = new JSONObject(result);
			if (json.optBoolean("success")) {
				followHandler.sendEmptyMessage(1);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Like cancelAttention, but it also sends sourceType "2" and reports success with code 2.
	 */
	final void attention() {
		HashMap params = new HashMap();
		params.put("userId", contact.getUserId());
		params.put("sourceType", "2");
		String result = JsonHttpClient.postObjectMap(params, "http://api.app.example/user/attention");
		try {
			JSONObject json = new JSONObject(result);
			if (json.optBoolean("success")) {
				followHandler.sendEmptyMessage(2);
			}
		} catch (JSONException e) {
		}
	}

	private void openChat() {
		Intent intent = new Intent(ContactDetailActivity.this, PrivateChatActivity.class);
		// Copies every extra of the incoming intent first, so the name and id put next replace any
		// extras with the same keys.
		intent.putExtras(getIntent());
		intent.putExtra("name", contact.getName());
		intent.putExtra("id", contact.getUserId());
		startActivity(intent);
	}
}
