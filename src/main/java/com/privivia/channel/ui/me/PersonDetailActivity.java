/*
 * Shows another user's profile: it fetches the user's detail, fills the header, the description
 * and the icon banner, and then loads that user's channels and dynamics if the detail marks them
 * open. personDetail is null until getUserDetail succeeds, and most later actions read it: the
 * bottom popup menu, the screens it opens, and the values getParam hands the presenter. The
 * presenter asks for values through getParam request ids and reports back through onResult codes.
 * Dynamics are paged by pulling the footer, while channels are fetched in one large page. The
 * popup menu offers follow or unfollow, shield settings and report, and it animates in and out
 * over a dimmed mask.
 */
package com.privivia.channel.ui.me;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberProfilePresenter;
import com.privivia.channel.adapter.ChannelListAdapter2;
import com.privivia.channel.adapter.DynamicListAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.PersonDetailBean;
import com.privivia.channel.callback.AnimationEndListener;
import com.privivia.channel.imgselect.personheadimageview.PersonHeadImgPopup;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.record.AudioPlayer;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.ChannelReportActivity;
import com.privivia.channel.ui.channel.DynamicDetailInfoActivity_new;
import com.privivia.channel.ui.channel.PrivateChatActivity;
import com.privivia.channel.ui.channel.ShieldSettingActivity;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.HorizontalListView;
import com.privivia.channel.view.NoScrollGridView;
import com.privivia.channel.view.PullToRefreshView;
import com.privivia.channel.view.convenient_banner.BannerHolder;
import com.privivia.channel.view.convenient_banner.BannerItemClickListener;
import com.privivia.channel.view.convenient_banner.ConvenientBanner;
import com.privivia.channel.view.convenient_banner.HolderCreator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 个人信息界面
 *
 */
public class PersonDetailActivity extends SwipeBackActivity implements View.OnClickListener,AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener{
	private TextView userIdText;
	private TextView userNameText;
	private TextView userDescText;
	private TextView userSignText;
	private TextView chatHerButton;
	private TextView sesameLetterText;
	private TextView likedText;
	private TextView thumbsUpText;
	
	private LinearLayout myVideoLayout;
	private LinearLayout myVoiceLayout;
	private LinearLayout zhimaLayout;
	
	private RelativeLayout hisChannelLayout,hisDynamicLayout;
	private RelativeLayout containerLayout;
	
	private TextView countPageText,allPageText;
	private ImageView userIconView;
	private ImageView likedIcon;
	private ImageView sexIcon;
	
	private HorizontalListView hisChannelList;
	private NoScrollGridView hisDynamicGrid;

	private String userId;
	private PersonDetailBean personDetail;
	private ChannelListAdapter2 channelAdapter;
	private DynamicListAdapter dynamicAdapter;
	private View bottomLayout;
	private ArrayList<ChannelBean> channelList;
	private ArrayList<DynamicCircleBean> dynamicList;
	private ScrollView scrollView;
	private PullToRefreshView pullToRefreshView;
	private PersonHeadImgPopup headImagePopup;
	
	private HandlerThread realtimeThread;
	private String voicePath;
	private String videoPath;
	private MemberProfilePresenter presenter;
	
	private View dialogMaskView;
	private View dialogBottomView;
	private PopupWindow popupWindow;
	
	private ConvenientBanner banner;
	
	private TextView myVideoText;
	private TextView myVoiceText;
	
	private List<String> bannerUrls = new ArrayList<>();//缩略图url
	private List<String> reservedUrls = new ArrayList<>();
	private List<String> spareUrls = new ArrayList<>();
	private boolean isAttention=false;
	private DynamicBean dynamicBean = new DynamicBean();
	
	/**
	 * Indexed by qinMi - 1 in bindPersonDetail, so only qinMi values 1 to 10 map to an icon; qinMi
	 * 3 picks index 2, ic_intimacy3_3x.
	 */
	private int[] intimacyIcons = new int[]{
			R.drawable.ic_intimacy1_3x,
			R.drawable.ic_intimacy2_3x,
			R.drawable.ic_intimacy3_3x,
			R.drawable.ic_intimacy4_3x,
			R.drawable.ic_intimacy5_3x,
			R.drawable.ic_intimacy6_3x,
			R.drawable.ic_intimacy7_3x,
			R.drawable.ic_intimacy8_3x,
			R.drawable.ic_intimacy9_3x,
			R.drawable.ic_intimacy10_3x
	};
	
	/**
	 * channelPage is only read in the shown code and stays 1, so each channel request asks for
	 * page 1 of up to 100 items; dynamics advance dynamicPage by one page of 9 per successful
	 * load.
	 */
	private int channelPage = 1;
	private int channelPageSize = 100;
	private int dynamicPage = 1;
	private int dynamicPageSize = 9;
	
	/**
	 * Set from the server's "lastPage" flag; once true, the matching loader returns without
	 * sending a request.
	 */
	private boolean channelLastPage = false;
	private boolean dynamicLastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before loadPersonDetail, because the detail callback writes into the
        // views and adapters that initViews creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_detail);
        initViews();
        loadPersonDetail();
        startRealtimeThread();
    }
    
    private void initViews() {	
    	showLoadingFlag(true);
    	setRightViewBackground(R.drawable.btn_more_selector);
    	bottomLayout=findViewById(R.id.ll_bottom);
    	myVideoLayout=(LinearLayout) findViewById(R.id.ll_my_video);
    	myVideoLayout.setOnClickListener(this);
    	zhimaLayout=(LinearLayout) findViewById(R.id.ll_zhima);
    	myVoiceLayout=(LinearLayout) findViewById(R.id.ll_my_voice);
		myVoiceLayout.setOnClickListener(this);
		
		myVideoText=(TextView) findViewById(R.id.tv_my_video);
    	myVoiceText=(TextView) findViewById(R.id.tv_my_voice);
    	
		userIconView=(ImageView) findViewById(R.id.user_icon);
		likedIcon=(ImageView) findViewById(R.id.iv_liked);
		sexIcon=(ImageView) findViewById(R.id.iv_sex);
		userIdText=(TextView) findViewById(R.id.user_id);
		userNameText=(TextView) findViewById(R.id.user_name);
		userDescText=(TextView) findViewById(R.id.user_desc);
		userSignText=(TextView) findViewById(R.id.user_sign);
		
		chatHerButton=(TextView) findViewById(R.id.chat_her);
		chatHerButton.setOnClickListener(this);
		
		sesameLetterText=(TextView) findViewById(R.id.sesame_letter);
		
		scrollView=(ScrollView) findViewById(R.id.scroll_view);
		
		likedText=(TextView) findViewById(R.id.liked);
		thumbsUpText=(TextView) findViewById(R.id.thumbsup);
		
		banner=(ConvenientBanner) findViewById(R.id.pager);
		countPageText=(TextView) findViewById(R.id.tv_count_page);
		allPageText=(TextView) findViewById(R.id.tv_all_page);
		hisDynamicLayout=(RelativeLayout) findViewById(R.id.re_his_dynamic);
		hisChannelLayout=(RelativeLayout) findViewById(R.id.re_his_channel);
		
		containerLayout=(RelativeLayout) findViewById(R.id.r_container);
		
		hisChannelList=(HorizontalListView) findViewById(R.id.his_channel);
		hisChannelList.setFocusable(false);
		hisChannelList.setOnItemClickListener(this);
		
    	hisDynamicGrid=(NoScrollGridView) findViewById(R.id.his_dynamic);
		hisDynamicGrid.setFocusable(false);
		hisDynamicGrid.setOnItemClickListener(this);
		
		// Each adapter keeps a reference to its list, and the loaders append to these same
		// instances and then notify, so the lists must be filled in place, never replaced.
		channelList = new ArrayList<ChannelBean>();
		channelAdapter=new ChannelListAdapter2(this, channelList);
		hisChannelList.setAdapter(channelAdapter);
		
		dynamicList = new ArrayList<DynamicCircleBean>();
		dynamicAdapter=new DynamicListAdapter(this,dynamicList);
		hisDynamicGrid.setAdapter(dynamicAdapter);
		
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.pulltorefreshview);
		pullToRefreshView.setOnFooterRefreshListener(this);
		pullToRefreshView.setLastUpdated(new Date().toLocaleString());
		pullToRefreshView.setHeadView(false);
	}
	
	/**
	 * Called only after bannerUrls has been filled from the user's icons, so the banner pages and
	 * the "/N" total agree.
	 */
	private void initBanner() {
		banner.setPages(new HolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerHolder();
            }
        }, bannerUrls);
        
        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float offsetPositionOffset, int offsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				// Positions are zero-based, so the first page shows "1", next to allPageText "/3"
				// when there are three icons.
				countPageText.setText(""+ (position+1));
			}
		});
		banner.setOnItemClickListener((new BannerItemClickListener() {
			@Override
			public void onItemClick(int i) {
				// A new popup is built on each tap and shows every banner URL, starting at the
				// tapped index; onResult case 102 calls headImagePopup, so a praise result is
				// expected only after a banner tap has set it.
				headImagePopup=new PersonHeadImgPopup(PersonDetailActivity.this,PersonDetailActivity.this,personDetail);
				 
				headImagePopup.show(containerLayout, bannerUrls);
				headImagePopup.setCurrentIndex(i);
				
			}
		}));
	}

    @Override
	public boolean handleTouch(MotionEvent arg0) {
		return false;
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    }
	
	/**
	 * Sends the profile's id from the "id" extra together with the viewer's account id as
	 * matchUserId.
	 */
	private void loadPersonDetail() {
		presenter=new MemberProfilePresenter(this);
		userId=getIntent().getStringExtra("id");
		HashMap<String, Object> params=new HashMap<>();
		params.put("userId", userId);
		params.put("matchUserId", SApplication.getInstance().getAccountId());
		
		showLoadingDefault();
        PindaoApi.getUserDetail(params, new ResponseListener() {
			@Override
			public void onSuccess(Object response) {
				hideLoading();
				
				personDetail = (PersonDetailBean) response;
				
				// A flag of 1 loads the section and 0 hides it; any other value leaves the section
				// visible but empty.
				if(personDetail.getChannelOpen()==1){
					loadChannels();
				}else if(personDetail.getChannelOpen()==0){
					hisChannelLayout.setVisibility(View.GONE);
				}
				
				if(personDetail.getDynamicOpen()==1){
					loadDynamics();
				}else if(personDetail.getDynamicOpen()==0){
					hisDynamicLayout.setVisibility(View.GONE);
				}
				
				bindPersonDetail(personDetail);
				
			}
			@Override
			public void onFailure(Object response) {
				hideLoading();
			}
		});
	}
	
	/**
	 * 加载频道
	 */
	private void loadChannels() {
		if(channelLastPage){
			return;
		}
		PindaoApi.getUserChannelList(channelPage, channelPageSize, userId, new ResponseListener() {
			@Override
			public void onSuccess(Object response) {
				JSONObject resultJson;
				try {
					// The response is expected to be JSON with a "list" string and a "lastPage"
					// boolean. A missing "list" gives an empty string, Gson turns that into null,
					// and the addAll that follows throws; the catch below then leaves the list
					// unchanged.
					resultJson = new JSONObject(response.toString());
					String list = resultJson.optString("list");
					channelLastPage = resultJson.optBoolean("lastPage");
					ArrayList<ChannelBean> datas = new Gson().fromJson(list, new TypeToken<ArrayList<ChannelBean>>() {}.getType());
					channelList.addAll(datas);
					channelAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Object response) {}
		});		
	}
	
	/**
	 * 加载动态
	 */
	private void loadDynamics() {
		// Even with nothing left to load, the footer refresh is completed so that its loading
		// indicator stops.
		if(dynamicLastPage){
			pullToRefreshView.onFooterRefreshComplete();
			return;
		}
		PindaoApi.getUserDynamicList(dynamicPage, dynamicPageSize, userId, new ResponseListener() {
			@Override
			public void onSuccess(Object response) {
			
				JSONObject resultJson;
				try {
					resultJson = new JSONObject(response.toString());
					String list = resultJson.optString("list");
					dynamicLastPage = resultJson.optBoolean("lastPage");
					ArrayList<DynamicCircleBean> datas = new Gson().fromJson(list, new TypeToken<ArrayList<DynamicCircleBean>>() {}.getType());
					dynamicList.addAll(datas);
					dynamicAdapter.notifyDataSetChanged();
					// The page only advances after a successful parse, so a failed page is asked
					// for again on the next pull; for example, page 1 gives items 1 to 9 and the
					// next pull asks for page 2.
					dynamicPage++;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Completing the refresh in both onSuccess and onFailure ends the footer's loading
				// state on every path.
				pullToRefreshView.onFooterRefreshComplete();
			}
			@Override
			public void onFailure(Object response) {
				pullToRefreshView.onFooterRefreshComplete();
			}
		});		
	}

	private void bindPersonDetail(PersonDetailBean personDetail) {
		videoPath=personDetail.getVcr();
		voicePath=personDetail.getVoice();
		
		if(!AppUtils.isEmptyString(voicePath)){
			// A stored duration of 0 means none is known, so AppUtils.loadVoiceDuration works it
			// out from the path and reports through the activity handler (1 here, 2 for video);
			// otherwise the stored value is formatted directly.
			if(personDetail.getVoiceDuration()==0){
				AppUtils.loadVoiceDuration(myVoiceText, voicePath, this.handler, false, 1, false);//加载语音的时长
			}else{
				AppUtils.setDurationText(myVoiceText, false, personDetail.getVoiceDuration());//加载语音的时长
			}
			
		}else{
			myVoiceLayout.setVisibility(View.GONE);
		}
		
		if(!AppUtils.isEmptyString(videoPath)){
			if(personDetail.getVcrDuration()==0){
				AppUtils.loadVoiceDuration(myVideoText, videoPath, this.handler, false, 2, false);//加载视频的时长
			}else{
				AppUtils.setDurationText(myVideoText, false, personDetail.getVcrDuration());//加载视频的时长
			}
			
		}else{
			myVideoLayout.setVisibility(View.GONE);
		}
		
		// The first icon at 100x100 becomes the avatar, and every icon is added to the banner at
		// 300x300. bannerUrls is only appended to, and the shown code binds it once, from the
		// single detail load.
		int size = personDetail.getUserIcon() == null ? 0 : personDetail.getUserIcon().size();
		if(personDetail.getUserIcon()!=null&&size>0){
			//头像
			ImageLoader.displayImage(this,personDetail.getUserIcon().get(0).getIconPath()+ImageLoader.sizeSuffix(100, 100),userIconView,2);
			for (int i = 0; i < size; i++) {
				bannerUrls.add(personDetail.getUserIcon().get(i).getIconPath()+ImageLoader.sizeSuffix(300, 300));
			}
			allPageText.setText("/"+bannerUrls.size());
			initBanner();
		}
		
		userIdText.setText(personDetail.getUserCode());
		userNameText.setText(personDetail.getNickName());
		setTitleTextWithBack(personDetail.getNickName(), true);
		
		// With sex 1, birthday "1995-03-02", a constellation and a province/city, the text is the
		// age from AppUtils.getAge("1995"), then "，" and the constellation, then "，" and the
		// province followed by the city. An unknown sex hides the icon and puts "未知 " first.
		StringBuffer buffer = new StringBuffer();
		if(personDetail.getSex()==1){
			sexIcon.setImageResource(R.drawable.man);
		}else if(personDetail.getSex()==2){
			sexIcon.setImageResource(R.drawable.woman);
		}else{
			sexIcon.setVisibility(View.GONE);
			buffer.append("未知 ");
		}
		String birth = "";
		if(!"".equals(personDetail.getBirthday())){
			String[] split = personDetail.getBirthday().split("-");
			if(split!=null&&split.length>0){
				birth+=AppUtils.getAge(split[0]);
			}
		}
		buffer.append(birth);
		if(!AppUtils.isEmptyString(personDetail.getConstellation())){
			buffer.append("，"+personDetail.getConstellation());
		}
		if(!AppUtils.isEmptyString(personDetail.getProvinceName())){
			buffer.append("，"+personDetail.getProvinceName()+personDetail.getCityName());
		}
		
		userDescText.setText(buffer.toString());
		userSignText.setText(personDetail.getSignature());
		
		// Integer arithmetic turns the 0 to 10 intimacy value into a percentage: qinMi 7 gives
		// 700/10 = 70, shown as "70%".
		int friendRate = personDetail.getQinMi()*100/10;
		String percentStr = friendRate+"%";
		
		// The intimacy badge appears only when viewing someone other than the signed-in account
		// and qinMi is non-zero; the icon lookup below assumes qinMi is at most 10.
		if(!personDetail.getUserId().equals(SApplication.getInstance().getAccount().getId())&&personDetail.getQinMi()!=0){
			likedIcon.setVisibility(View.VISIBLE);
			likedText.setVisibility(View.VISIBLE);
			likedText.setText(percentStr);
			likedIcon.setImageResource(intimacyIcons[personDetail.getQinMi()-1]);
		}else{
			likedIcon.setVisibility(View.GONE);
			likedText.setVisibility(View.GONE);
		}
	
		thumbsUpText.setText(personDetail.getPraiseNum()+"");
		
		// The score is shown only above 350: 351 is shown, while 350 hides the whole layout.
		if(personDetail.getZhimaScore()>350){
			sesameLetterText.setText(personDetail.getZhimaScore()+"");
		}else{
			zhimaLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Registers the same video and voice listeners that initViews already set, and starts the
	 * "realtimeUpdate" HandlerThread, which onDestroy quits.
	 */
	private void startRealtimeThread() {
		myVideoLayout.setOnClickListener(this);
		myVoiceLayout.setOnClickListener(this);
		
		realtimeThread = new HandlerThread("realtimeUpdate");
		realtimeThread.start();
	}
	
	private void bindDialogViews(View layout) {
		dialogMaskView = layout.findViewById(R.id.rl_dialog);
		dialogBottomView = layout.findViewById(R.id.rl_bottom);
		// The full-screen mask consumes every touch, so taps on the dimmed area neither reach the
		// views below nor do anything by themselves.
		dialogMaskView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	/**
	 * Reverses the show animation. Over 300 ms the mask alpha falls from 200 to 0 (200 * (1 - per
	 * / 50): per 25 gives 100). The popup is dismissed only when the bottom sheet's slide-out
	 * ends, so the sheet stays visible while it leaves.
	 */
	private void hideDialog() {
		ValueAnimator va = ValueAnimator.ofFloat(0, 50f);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float per = (Float) animation.getAnimatedValue();
				dialogMaskView.setBackgroundColor(Color.argb((int) (200 * (1 - per / 50f)), 0, 0, 0));
			}
		});
		va.setTarget(dialogMaskView);
		va.setDuration(300);
		va.start();
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
		anim.setAnimationListener(new AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				dialogMaskView.setVisibility(View.INVISIBLE);
				popupWindow.dismiss();
			}
		});
		dialogBottomView.startAnimation(anim);
	}
	private void showPopup(View parent) {
		View layout = View.inflate(parent.getContext(), R.layout.layout_member_details_view, null);
		// The dialog views must be bound before showPopupAnimation and hideDialog, because both
		// use dialogMaskView and dialogBottomView.
		bindDialogViews(layout);
		// A full-screen, focusable popup with a background drawable, shown at the bottom of the
		// window that holds the tapped title view.
		popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		showPopupAnimation(layout);
	}
	
	
	private void showPopupAnimation(final View layout) {
		dialogBottomView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_center_in5));
		final Button attentionButton=(Button) layout.findViewById(R.id.btn_attention);
		// The follow state comes from the local database rather than the server, and is kept in
		// isAttention so that getParam(-11) and the follow button agree.
		isAttention = ChannelDatabase.getInstance().isContact(personDetail.getUserId());
		if(isAttention){
			attentionButton.setText(R.string.btn_attention_cancel);
		}else{
			attentionButton.setText(R.string.btn_attention);
		}
		
		ValueAnimator va = ValueAnimator.ofFloat(0, 50f);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float per = (Float) animation.getAnimatedValue();
				// Fades the mask in over 500 ms: per 25 gives alpha 100, and per 50 reaches 200,
				// matching where hideDialog starts.
				dialogMaskView.setBackgroundColor(Color.argb((int) (per * 200 / 50f), 0, 0, 0));
			}
		});
		va.setDuration(500);
		
		
		// These 1 ms scaleX 0→0 animators collapse the three buttons at once, so they stay hidden
		// during the second set's 100 ms start delay instead of showing at full size.
		AnimatorSet firstAnimatorSet = new AnimatorSet();
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(layout.findViewById(R.id.btn_attention), "scaleX", 0,0);
		anim1.setDuration(1);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(layout.findViewById(R.id.ll_set), "scaleX", 0,0);
		anim2.setDuration(1);
		ObjectAnimator anim3 = ObjectAnimator.ofFloat(layout.findViewById(R.id.btn_cancel), "scaleX", 0,0);
		anim3.setDuration(1);
	
		
		firstAnimatorSet.playTogether(va,anim1,anim2,anim3);
		firstAnimatorSet.start();
		
		ObjectAnimator attentionTransY = ObjectAnimator.ofFloat(layout.findViewById(R.id.btn_attention), "translationY", 260f,0f);
		ObjectAnimator attentionScaleX = ObjectAnimator.ofFloat(layout.findViewById(R.id.btn_attention), "scaleX", 0f,1f);
		attentionScaleX.setStartDelay(10);
		
		
		ObjectAnimator setTransY=ObjectAnimator.ofFloat(layout.findViewById(R.id.ll_set), "translationY", 260f,0f);
		ObjectAnimator setScaleX =ObjectAnimator.ofFloat(layout.findViewById(R.id.ll_set), "scaleX", 0f,1f);
		setScaleX.setStartDelay(10);
		
		ObjectAnimator cancelTransY =ObjectAnimator.ofFloat(layout.findViewById(R.id.btn_cancel), "scaleX", 0.2f,1f);
		cancelTransY.setStartDelay(200);
		
		setTransY.setStartDelay(50);
		// setDuration(450) applies to every child. The attention button and the settings row rise
		// 260 px while widening; the cancel button only widens from 0.2, despite its variable
		// name. Child delays of 10, 50 and 200 ms are added to the set's 100 ms delay, which
		// staggers the entrances.
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(attentionTransY,setTransY,setScaleX,attentionScaleX,cancelTransY);
		animatorSet.setDuration(450);
		animatorSet.setStartDelay(100);
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorSet.start();
		final View cancelButton=layout.findViewById(R.id.btn_cancel);
		final View shieldButton=layout.findViewById(R.id.btn_shield);
		final View reportButton=layout.findViewById(R.id.btn_report);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each popup button ignores a tap that AppUtils.isRapidRepeat(400) reports as a
				// repeat within its 400 ms window.
				if(!AppUtils.isRapidRepeat(400)){
					hideDialog();
				}
			}
		});
		
		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AppUtils.isRapidRepeat(400)){
					// The report screen opens at once and the popup is hidden 600 ms later, so it
					// closes behind the new screen; the shield button does the same in the other
					// order.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							hideDialog();
						}
					}, 600);
					openReport();
				}
			}
		});
		//屏蔽设置
		shieldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AppUtils.isRapidRepeat(400)){
					openShieldSettings();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							hideDialog();
						}
					}, 600);
				}
				
			}
		});
		attentionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AppUtils.isRapidRepeat(400)){
					hideDialog();
					// Unfollowing first asks for confirmation, while following toggles at once;
					// the presenter reads its inputs through getParam and reports the new state as
					// onResult 106.
					if(isAttention){
						confirmDeleteFriend();
					}else{
						presenter.toggleAttention();
					}
				}
			}
		});
	
	}

	private void openReport() {
		if (personDetail != null) {
			Intent ivIntent = new Intent(this, ChannelReportActivity.class);
			// The user id is sent as a string, with type 3 and the picture flag, to the report
			// screen.
			ivIntent.putExtra("id", "" + personDetail.getUserId());
			ivIntent.putExtra("type", 3);
			ivIntent.putExtra("is_picture", true);
			startActivity(ivIntent);
		}
	}

	@Override
	public Object getParam(int requestId) {
		switch (requestId) {
		case -3:
			return personDetail.getUserId();
		case -2:
			return getIntent().getStringExtra("channel_id");
		case -11:
			return isAttention;
		case -12:
		case -5:
			return personDetail.getAttentionStatus();
		}
		return null;
	}

	@Override
	public void onResult(Object result, int what) {
		switch (what) {
		case -100:
			hideLoading();
			findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
			break;
		case 1:
			showLoadingDefault();
			break;
		case 3:
			hideLoading();
			break;
		case 102:
			headImagePopup.onPraised();
			// The viewer is appended to the praise list locally, so the list includes them without
			// reloading the profile.
			ArrayList<PersonDetailBean.UserHeadBean> temp = personDetail.getPraiseUserList();
			PersonDetailBean.UserHeadBean headBean = new PersonDetailBean.UserHeadBean();
			headBean.setUserId(SApplication.getInstance().getAccount().getId());
			headBean.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());
			temp.add(headBean);
			personDetail.setPraiseUserList(temp);
			hideLoading();
			break;
		case 103:
			hideLoading();
			break;
		case 104:
			hideLoading();
			voicePath = result.toString();
			break;
		case 105:
			voicePath = result.toString();
			break;
		case 106:
			hideLoading();
			int state = (Integer) result;
			// The new state is written to the bean, to both local attention tables, and announced
			// by the "message_center_unread_message" broadcast with type 1, so other screens can
			// refresh.
			personDetail.setAttentionStatus(state);
			ChannelDatabase.getInstance().updateFansFocus(state, personDetail.getUserId());
			ChannelDatabase.getInstance().updateMemberAttention(state, personDetail.getUserId());
			sendBroadcast(new Intent("message_center_unread_message").putExtra("type", 1));
			break;
		case -16:
			openUserDetail((DynamicBean)result);
			break;
		case -6:
			presenter.praise();
			break;
		}
	}
	 
	/**
	 * Opens a new instance of this screen for the dynamic's author, passing the dynamic's channel
	 * id as "channel_id" for getParam(-2).
	 */
	private void openUserDetail(DynamicBean bean) {
		 Intent intent =new Intent(this,PersonDetailActivity.class);
		 intent.putExtra("channel_id", bean.getChannelId());
		 intent.putExtra("id", bean.getUserInfo().getUserId());
		 startActivity(intent);
		 
		 overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
	 }
	
	@Override
	protected void onPause() {
		// Pauses the shared audio player before the activity leaves the foreground; onDestroy
		// releases it fully.
		AudioPlayer.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		AudioPlayer.release();
		if (realtimeThread != null) {
			realtimeThread.quit();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Every click is dropped when AppUtils.isRapidRepeat(400) reports a repeat, which keeps a
		// double tap from opening a screen or popup twice.
		if(!AppUtils.isRapidRepeat(400)){
			switch (v.getId()) {
			case R.id.tv_name:
				openEditName();
				break;
			case R.id.tv_signture:
				openEditSignature();
				break;
			case R.id.chat_her:
				openPrivateChat();
				break;
			case R.id.app_title_left_tv:
				finish();
				break;
			case R.id.app_title_right_tv:
				showPopup(v);
				break;
			case R.id.ll_my_video:
				if(AppUtils.isEmptyString(videoPath)){
					SApplication.showToast((Object) R.string.toast_no_video);
				}else{
					// The tapped view's window position is passed to VideoActivity as "location".
					int[] location = new int[2];
					v.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
					openVideo(location);
				}
				
				break;
			case R.id.ll_my_voice:
				if(AppUtils.isEmptyString(voicePath)){
					SApplication.showToast((Object) R.string.toast_no_voice);
				}else{
					// false opens the voice screen to play voicePath rather than to record.
					openVoiceRecorder(false);
				}
				break;
			}
		}
	}
	
	private void confirmDeleteFriend() {
		AppUtils.showConfirmDialog(this, R.string.dialog_msg_delete_friend, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Only a which value of 1 goes on to toggle the follow; any other button leaves
				// the state unchanged.
				case 1:
					presenter.toggleAttention();
					break;
				default:
					break;
				}
			}
		});
	}
	
	private void openShieldSettings() {
		Intent intent =new Intent(this, ShieldSettingActivity.class);
		intent.putExtra("id", personDetail.getUserId());
		startActivity(intent);
		 overridePendingTransition(R.anim.push_bottom_in, 0);
	}

	private void openPrivateChat() {
		if (personDetail != null) {
			Intent intent = new Intent(this, PrivateChatActivity.class);
			// All of this screen's extras, including any "channel_id", are copied first, and then
			// "name" and "id" are overwritten with the profile's own values.
			intent.putExtras(getIntent());
			intent.putExtra("name", personDetail.getNickName());
			intent.putExtra("id", personDetail.getUserId());
			// The first profile icon is used as the chat avatar; a user may have none.
			if (personDetail.getUserIcon() != null && !personDetail.getUserIcon().isEmpty()) {
				intent.putExtra("userIcon", personDetail.getUserIcon().get(0).getIconPath());
			}
			intent.putExtra("isHi", true);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
		}
	}
	
	private void openVideo(int[] location) {
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtra("location", location);
		intent.putExtra("url", videoPath);
		intent.putExtra("isPublic", true);
		// "name" carries the string resource id as an int, not the resolved text.
		intent.putExtra("name", R.string.title_vcr_friend);
		startActivity(intent);
	}
	
	private void openEditName() {
		Intent intent = new Intent(this, UpdateMyInfoActivity.class);
		// The whole detail bean is passed as "data"; it is null if the profile has not loaded.
		intent.putExtra("data", personDetail);
		startActivity(intent);
	}
	
	private void openEditSignature() {
		Intent intent = new Intent(this, UpdateMyInfoActivity.class);
		// type 1, with the current signature as "oldContent" when the profile has loaded.
		intent.putExtra("type", 1);
		if (personDetail != null) {
			intent.putExtra("oldContent", personDetail.getSignature());
		}
		startActivity(intent);
	}
	
	private void openVoiceRecorder(boolean isRecord) {
		Intent intent = new Intent(this, VoiceActivity.class);
		intent.putExtra("is_record", isRecord);
		intent.putExtra("path", voicePath);
		// Started for a result with request code 3.
		startActivityForResult(intent, 3);
	}
	
	public boolean isSwipeBackBlocked() {
		return false;
	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The next dynamics page loads 2 seconds after the pull; loadDynamics completes the footer
		// refresh on every path.
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadDynamics();
			}
		}, 2000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Both lists share this listener, so it dispatches on the parent view's id.
		switch (parent.getId()) {
		case R.id.his_channel:
			String channelId = channelList.get(position).getChannelId();
			// A channel already joined in the local database opens directly as a member; otherwise
			// the viewer joins as a tourist first, and the screen opens only if that join
			// succeeds. position is still valid in the callback because channelList is only ever
			// appended to.
			boolean isExist = ChannelDatabase.getInstance().isChannelJoined(channelId);
			if(isExist){
				openChannelDetail(channelList.get(position), false);
			}else{
				PindaoApi.joinTouristChannel(channelId, new ResponseListener() {
					@Override
					public void onSuccess(Object response) {
						openChannelDetail(channelList.get(position), true);
					}
					@Override
					public void onFailure(Object response) {}
				});
			}
			
			
			break;
		case R.id.his_dynamic:
			openDynamicDetail(dynamicList.get(position));
			break;
		}
	}
	
	private void openChannelDetail(ChannelBean bean,boolean isTourist) {
		if (bean != null) {
			Intent intent = new Intent(this, ChannelDetailActivity.class);
			// The channel id is sent both as "id" and as "channel_id".
			intent.putExtra("id", bean.getChannelId());
			intent.putExtra("name", bean.getChannelName());
			intent.putExtra("num", bean.getPersonNum());
			intent.putExtra("chattype", 2);
			intent.putExtra("channel_id", bean.getChannelId());
			intent.putExtra("isTourist", isTourist);
			intent.putExtra("is_attention_channel", true);
			startActivity(intent);
		}
	}
	
	private void openDynamicDetail(DynamicCircleBean bean) {
		// The full dynamic is fetched before the detail screen opens; on failure nothing happens.
		PindaoApi.getDynamicDetail(bean.getDynamicId(), bean.getChannelId(), new ResponseListener() {
			@Override
			public void onSuccess(Object obj) {
				Intent intent = new Intent(PersonDetailActivity.this, DynamicDetailInfoActivity_new.class);
				intent.putExtra("dynamicBean", (DynamicCircleBean)obj);
				startActivity(intent);
				
				overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
			}
			@Override
			public void onFailure(Object obj) {}
		});
	}

}
