/*
 * Shows the chat of one channel as a page inside ChannelDetailActivity, and casts getActivity() to
 * that class for silence state, role, member lookup, location distance and channel details.
 * History loads in pages of 20, newest first, and each page is prepended to a ChatMessageAdapter.
 * The fragment passes itself to a RedPacketChatPresenter and returns that presenter as its
 * controller; getParam answers flag-keyed value requests and onResult takes flag-keyed results. A
 * broadcast receiver, registered in initListener and unregistered in onDestroy, feeds live
 * messages, state changes, silence, red-packet and history-clearing events into the same adapter.
 * It also handles the member moderation popup, red packets and games that depend on distance, and
 * a merchant management menu that opens web pages.
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.RedPacketChatPresenter;
import com.privivia.channel.adapter.ChatMessageAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.bean.RedpackageBean;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.ui.channel.ChannelCreateActivities;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.ChannelMoreSettingActivity;
import com.privivia.channel.ui.channel.ChannelVideoActivity;
import com.privivia.channel.ui.PinnedSectionListActivity;
import com.privivia.channel.ui.red.FindARRedPackageActivity;
import com.privivia.channel.ui.red.RedEditActivity;
import com.privivia.channel.ui.webview.GameWebViewActivity;
import com.privivia.channel.ui.webview.MerchantsWebViewActivity;
import com.privivia.channel.ui.webview.WebviewActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.share.CommercialPopup;
import com.privivia.channel.view.BounceHeadListView;
import com.privivia.channel.view.ChatInputView;
import com.privivia.channel.view.HackyViewPagerView;
import com.code.scan.CaptureActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the constructor that takes a Context; when the system recreates the
 * fragment it uses the no-arg constructor, which leaves context null.
 */
@SuppressLint("ValidFragment")
public class ChatFragment extends BaseHomeFragment implements View.OnClickListener, ImageLoader.ImageLoadCallback {
    /**
     * Static, so each newInstance call replaces it for every instance, and a fragment recreated
     * through the no-arg constructor still gets the last callback set when initData builds the
     * adapter.
     */
    private static HackyViewPagerView.PagerCallback adapterListener;
    private View mainView;
    private ChatMessageAdapter adapter;
    private RedPacketChatPresenter presenter;
    private BounceHeadListView chatListView;
    private ImageView arButton;
    private ChatInputView inputView;
    private ImageView manageButton;
    /**
     * User ids already inserted as mentions; a member picked again in onActivityResult is skipped,
     * and flag -102 removes the listed ids so they can be mentioned again.
     */
    private Set<String> memberIds = new HashSet<String>();//@群成员
    /**
     * Replaced wholesale by the third element of the array that arrives with flag 143, and handed
     * out for flag 138.
     */
    private ArrayList<String> imageIds = new ArrayList<String>();
    /**
     * Becomes true once a page shorter than 20 arrives; after that a pull-to-refresh only plays
     * the closing animation and does not query again.
     */
    private boolean allLoaded; //是否已经加载完所有的聊天记录
    /**
     * Guards the unregister call in onDestroy, which would throw if the receiver had never been
     * registered.
     */
    private boolean receiverRegistered; //广播接收器是否已注册
    /**
     * Set by flag -15, cleared by flag -12 and returned for flag -14; openRedPackage copies its
     * sender icon and name into a packet whose status is not 2.
     */
    private MessageBean lastMessage;
    /**
     * Kept in a field so the visibility chosen by flag -14 or the hide broadcast stays the current
     * value.
     */
    private int arVisibility = View.GONE; //AR按钮的显示状态
   private Button aiteButton;//@消息
    private String defaultAddress = "频道地址未设置"; //默认地址
   /**
    * Stays -1 until it is read from the host activity; only values 1, 2 and 3 let
    * updateQuickManage show the manage button.
    */
   private int role = -1; //角色     
   /**
    * Holds the last member popup so that its buttons can close it through dismissPopup.
    */
   private PopupWindow popupWindow;     
   /**
    * The member looked up by nickname in showMemberPopup; the delete button acts on whatever this
    * holds when it is clicked.
    */
   private MemberInfoBean selectedMember; //选择的群成员
     /**
      * Handed out for flag -6. It is replaced by the list from the image picker, or cleared and
      * filled with one path by the video broadcast, right before the matching send call.
      */
     private ArrayList<String> selectedPaths = new ArrayList<String>();//需要发送的文件路径

     /**
      * Set back to true by each incoming message and set to false when the list is tapped;
      * scrollToBottom only moves the list while it is true.
      */
     private boolean autoScroll = true; //是否自动滚动到底部

    /**
     * Dispatches on the action string alone; each branch that reads a channel_id extra compares it
     * with this fragment's channelId itself.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privivia.channel.constant.ACTION_ADD_MESSAGE".equals(action)) {
                handleAddMessage(intent);
            } else if ("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE".equals(action)) {
                handleUpdateMessage(intent);
            } else if ("com.privivia.channel.constant.ACTION_SILENT".equals(action)){
            	((ChannelDetailActivity)getActivity()).silentState = 2 ;
        		inputView.setSilent(((ChannelDetailActivity)getActivity()).silentState);
            }else if ("com.privivia.channel.constant.ACTION_CANEL_SILENT".equals(action)){
            	((ChannelDetailActivity)getActivity()).silentState = 1 ;
            	inputView.setSilent(((ChannelDetailActivity)getActivity()).silentState);
        	}else if ("com.privivia.channel.constant.ACTION_VIDEO_PATH".equals(action)){
        		boolean isVideChat = intent.getBooleanExtra("isChat", false);
        		// Only videos recorded for chat are sent from here. The single path replaces
        		// selectedPaths before sendVideos reads it, and the list then jumps to its last
        		// row.
        		if(isVideChat){
        				selectedPaths.clear();
        				selectedPaths.add(intent.getStringExtra("path"));
        				presenter.sendVideos();
        				chatListView.setSelection(adapter.getCount()-1);
        		}
        	}else if("com.privivia.channel.constant.ACTION_EXIT_CHANNEL".equals(action)) {
        		String exitUserId = intent.getStringExtra("userId");
        		// Only the current account leaving closes the host; other members leaving the
        		// channel are ignored here.
        		if(SApplication.getInstance().getAccountId().equals(exitUserId)) {
        			getActivity().finish();
        		}
        	}else if("com.privivia.channel.constant.ACTION_MODIFY_VCARD".equals(action)) {
        		adapter.updateSenderName(intent.getStringExtra("name"));
        	}else if("com.privivia.channel.constant.ACTION_HAS_REDPACKET".equals(action)) {
        		String channelId = intent.getStringExtra("channel_id");
        		boolean isHide = intent.getBooleanExtra("isHide", false);
        		// A hide request only applies when its channel matches; any other HAS_REDPACKET
        		// broadcast reruns the red-packet check for this fragment's own channel, whatever
        		// channel it names.
        		if(isHide) {
        			if(!AppUtils.isEmptyString(channelId) && channelId.equals(ChatFragment.this.channelId)) {
        				arVisibility = View.GONE;
        				arButton.setVisibility(arVisibility);
        			}
        		}else {
        			presenter.createTextMessage(ChatFragment.this.channelId);
        		}
        	}else if("com.privivia.channel.constant.ACTION_CLEAR_HISTORY".equals(action)) {
        		String channelId = intent.getStringExtra("channel_id");
				if(!AppUtils.isEmptyString(channelId) && channelId.equals(ChatFragment.this.channelId)) {
					// The time extra defaults to 0 when missing. The mention button is hidden as
					// well, since the message it points to may have been removed.
					adapter.removeMessagesBefore(intent.getLongExtra("time", 0l));
					aiteButton.setVisibility(View.GONE);
				}
        	}else if("action_quick_manage".equals(action)) {
        		// The host has the role once its query answers.
        		role = ((ChannelDetailActivity)getActivity()).role;
        		updateQuickManage(true);
        	}else if("action_mes_state_failure".equals(action)) {
        		MessageBean localMes = (MessageBean)(intent.getSerializableExtra("messagebean"));
        		// The message is read again from the database by id, so refreshFailedMessage sees
        		// the stored state and not the copy inside the broadcast.
        		MessageBean messageBean = ChannelDatabase.getInstance().queryMessageById(localMes.getMessageId());
        		refreshFailedMessage(messageBean);
        	}
        }
    };

    /**
     * Messages for other channels are dropped. A matching one is appended and the channel is
     * marked read at once, because the user is looking at it.
     */
    private void handleAddMessage(Intent intent) {
        MessageBean mBean = (MessageBean) intent.getSerializableExtra("messagebean");
        if (channelId.equals(mBean.getChannelId())) {
        	autoScroll = true;
            adapter.appendMessage(mBean);
            ChannelDatabase.getInstance().markChatMessagesRead(mBean.getChannelId());
        }
    }

    /**
     * Updates only rows of this channel; the adapter finds the row from the bean it is given.
     */
    private void handleUpdateMessage(Intent intent) {
        MessageBean mBean = (MessageBean) intent.getSerializableExtra("messagebean");
        if (channelId.equals(mBean.getChannelId())) {
            adapter.updateMessageState(mBean);
        }
    }
    
    /**
     * Limits failure refreshes to messages of type "chat" in this channel that the current account
     * sent.
     */
    private void refreshFailedMessage(MessageBean mBean) {
    	if (channelId.equals(mBean.getChannelId()) && mBean.getSenderid().equals(SApplication.getInstance().getAccountId())
    			&& "chat".equals(mBean.getMsgType())) {
            adapter.updateMessageState(mBean);
        }
    }
    /**
     * Only the one-argument constructor sets this; the no-arg path leaves it null.
     */
    private Context context;

    public ChatFragment(Context context) {
		super();
		this.context = context;
	}
    
    public ChatFragment() {
		super();
	}

    /**
     * Stores the pager callback statically before it constructs the fragment, so the adapter built
     * later in initData picks it up.
     */
    public static ChatFragment newInstance(Context contex,HackyViewPagerView.PagerCallback pagerCallback) {
        adapterListener = pagerCallback;
        return new ChatFragment(contex);
    }

    /**
     * Returns an empty ChannelDetailBean when the host has no detail yet, so callers get a bean
     * whose fields may be empty but never null.
     */
    private ChannelDetailBean getChannelDetail() {
        ChannelDetailBean detail = ((ChannelDetailActivity) getActivity()).getChannelDetail();
        return detail == null ? new ChannelDetailBean() : detail;
    }

    /**
     * Playback state is reset before the base pause runs, so media in the list does not keep its
     * playing state while the page is hidden.
     */
    @Override
    public void onPause() {
        adapter.resetPlayingState();
    	super.onPause();
    }

    @Override
    protected int getLayoutId() {
		return R.layout.fragment_chat_detail;
	}

	@Override
    protected void onBeforeInit() {
        // Falls back to the host intent's channel_id only when no id is set yet.
        if (AppUtils.isEmptyString(channelId)) {
            channelId = getActivity().getIntent().getStringExtra("channel_id");
        }
    }

    @Override
    protected void initData() {
        arButton = (ImageView) this.findView(R.id.iv_ar);
        aiteButton = (Button) this.findView(R.id.btn_aite);
        inputView = (ChatInputView) this.findView(R.id.ll_input);
        manageButton=(ImageView) findView(R.id.iv_channel_commercial_manage);
        mainView=(View) findView(R.id.main_view);
        // Replaces whatever onBeforeInit set with the bundle's "id" value; every later step uses
        // this id.
        this.channelId = savedBundle.getString("id");
        //红包白名单检测
        if(SApplication.getInstance().getRedEnable() == 2 && !ChannelDatabase.getInstance().isInWhitelist(channelId)) {
        	inputView.removeRedPacket();
        }
        inputView.setSilent(((ChannelDetailActivity)getActivity()).silentState);
        chatListView = (BounceHeadListView) this.findView(R.id.chatListView);
        chatListView.setHeaderDividersEnabled(false);
        chatListView.setPadding(0, 0, 0, 0);
        chatListView.setFooterDividersEnabled(false);
        chatListView.setShowTime(false);
        chatListView.setShowAnim(false);
        chatListView.setFootVisiable(View.INVISIBLE);
        // The presenter is created before the input view and the adapter, and both of them are
        // handed this same instance or fragment.
        presenter = new RedPacketChatPresenter(this);
        inputView.setUpdateUI(presenter);
    	adapter = new ChatMessageAdapter(getActivity(), this,adapterListener);
    	chatListView.setAdapter(adapter);
    	adapter.setListView(chatListView);
    	adapter.setActionListener(this);
        prepareLoading(true);
        addNoticeBoard();
        //加载聊天记录
        presenter.loadChannelMessages(channelId, adapter.getCount(), 20);
        //加载红包，更新出现条件
        presenter.createTextMessage(channelId);
        //更新已读状态
        ChannelDatabase.getInstance().markChatMessagesRead(channelId);
        // Tells other listeners that this channel's messages are now read.
        Intent intent = new Intent("tb_message_isread");
		intent.putExtra("channel_id", channelId);
		SApplication.getInstance().sendBroadcast(intent);
		// The role may still be -1 here; the action_quick_manage broadcast reads it again once the
		// host has it.
		role = ((ChannelDetailActivity)this.getActivity()).role; // 从详情页中获取角色信息
		updateQuickManage(true);
		//不是游客且未关注频道时加入群聊，否则禁止输入
        if(!getActivity().getIntent().getBooleanExtra("isTourist", false) && !getActivity().getIntent().getBooleanExtra("is_attention_channel",false)){
        	 ChatMessageSender.joinRoom(getActivity().getIntent().getStringExtra("channel_id"));
        } else {
        	inputView.setJoinChannel(2);
        }
    }

    /**
     * Returns the value named by a flag code. Any code not listed falls through to
     * inputView.getInputValue, so new codes must not clash with the ones that input view answers.
     */
    @Override
    public Object getParam(int flag) {
        switch (flag) {
            case 131:
                return chatListView;
            case 138:
                return imageIds;
            case -6:
            	return selectedPaths;
            case -1:
                return channelId;
            case -5:
                return savedBundle.getString("name");
            case -4:
                return 1;
            case -2:
                return 2;
            case -103:
            	return SApplication.getInstance().getAccount().getUserIcon();
            case 202:
                return getChannelDetail().getLocaltionLat();
            case 203:
                return getChannelDetail().getLocationLon();
            case 169:
            	return ((ChannelDetailActivity)(this.getActivity())).validDistance;
			case -9:
				return savedBundle.getInt("num",0);
            case 174:
				return getChannelDetail().getChannelImg();
            case -14:
            	return lastMessage;
            case -12:
            	return inputView.getPosList();
            case 175:

                // Any exception from the channel type lookup is printed and answered with 0
                // instead of being thrown to the caller.
                try {
                    return getChannelDetail().getMyChannelType();
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            default:
                return inputView.getInputValue(flag);
        }
    }

    @Override
    public void onResult(Object obj, int flag) {
        switch (flag) {
            case 2:
                this.showMessages((List<MessageBean>) obj);
                break;
            case 201:
                MessageBean bean = (MessageBean) obj;
                adapter.appendMessage(bean);
                break;
            case 1001:
				openVideoRecorder();
				break;
			case 1000:
				openImageSelector();
				break;
			case 1002:
				openRedEditor();
				break;
            case 113:
            	showMemberPopup((View)((Object[])obj)[0], (String)((Object[])obj)[1]);
                break;
            case -100:
				resendMessage((MessageBean)obj);
				break;
            case -13: {
            	openRedPackage((RedpackageBean) obj);
            	// The loading indicator is hidden 300 ms after the red-packet screen is started,
            	// on the fragment's handler.
            	handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideLoading();
					}
				}, 300);
            	break;
            }
            case 102: {
            	adapter.updateMessageState((MessageBean)obj);
            	break;
            }
			case -14:
				// A true value shows the AR button and false hides it; the value is kept in
				// arVisibility.
				arVisibility = ((boolean) obj) ? View.VISIBLE : View.GONE;
				this.arButton.setVisibility(arVisibility);
                break;
			case -15:
				// Remembers the message first, because loadRedPacketFromMessage can read it back
				// through getParam flag -14.
				lastMessage = (MessageBean) obj;
				presenter.loadRedPacketFromMessage();
				break;
			case -12:
				// Clears the remembered message, so openRedPackage does not fill in sender details
				// from an older message for a packet fetched by channel.
				lastMessage = null;
				presenter.fetchRedPacket(channelId);
				break;
			case 143:
			{
				Object[] objs = (Object[])obj;
				// The array's third element replaces imageIds, and the whole result is then passed
				// on to the host activity with the same flag.
				imageIds = (ArrayList<String>)objs[2];
				((ChannelDetailActivity)getActivity()).onResult(obj, flag);
				break;
			}
			case -102: {
				List<String> userIds = (List<String>) obj;
				if (userIds != null) {
					for (String userId : userIds) {
						memberIds.remove(userId);
					}
				}
				break;
			}
			case -101: {
				openPinnedList();
				break;
			}
			case 122: {
				 // Joins area name and street address, and falls back to the default text only
				 // when the joined string is empty.
				 String defaultAddr = defaultAddress;
				 if(getChannelDetail() != null){
						 defaultAddr = getChannelDetail().getAreaName() + getChannelDetail().getChannelAddress();
						if("".equals(defaultAddr)){
							defaultAddr = defaultAddress;
						}
				 }

				String content = "详细地址:" + defaultAddr;
				AppUtils.showDialogWithCustomText(getActivity(), R.string.dialog_title_join, R.string.dialog_btn_scan, R.string.dialog_btn_know,
						content,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										openScanner();
									}
								}).start();
							}
						}, R.string.dialog_msg_join);
				break;
			}
			case 38: {
				// The JSON object carries the game address, its id and the needInSite flag that
				// checkGameState reads.
				checkGameState((JSONObject) obj);
				break;
			}
			case 118: {
				getActivity().overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
				hideKeyboard();
				break;
			}
			case 123: {
				showLoading();
				break;
			}
			case 124: {
				hideLoading();
				break;
			}
			case -16:{
				hideLoading();
				((ChannelDetailActivity)getActivity()).closeHeadProgress();
				break;
			}
            default:
                break;
        }
    }

    /**
     * Status 1 means the game is running. With nearBy 0 it opens at once; otherwise it opens only
     * when the channel has coordinates and isNearby passes with the host's validDistance. Missing
     * coordinates do nothing, and any other status shows the ended toast.
     */
    private void handleGameStatus(int gameStatus, String gameAddress, String gameId, int nearBy) {
		if (gameStatus == 1) {
			if (nearBy == 0) {
				openGameWebView(gameAddress, gameId);
			} else {
				if (getChannelDetail() != null && !AppUtils.isEmptyString(getChannelDetail().getLocaltionLat())&& !AppUtils.isEmptyString(getChannelDetail().getLocationLon())) {
					if (AppUtils.isNearby(Double.parseDouble(getChannelDetail().getLocaltionLat()),
							Double.parseDouble(getChannelDetail().getLocationLon()),
							((ChannelDetailActivity)this.getActivity()).validDistance)) {
						openGameWebView(gameAddress, gameId);
					} else {
						ToastUtils.show("请到现场参与游戏");
					}
				}
			}
		} else {
			ToastUtils.show("游戏已结束，下次请早到");
		}
	}
    
    
	/**
	 * optString and optInt return "" and 0 for missing keys, so a game object without needInSite
	 * is treated as not needing presence on site. The server's status is then checked before
	 * handleGameStatus decides.
	 */
	private void checkGameState(JSONObject object) {
		final String gameAddress = object.optString("gameAddress");
		final String gameId = object.optString("gameId");
		final int nearBy = object.optInt("needInSite");
		PindaoApi.queryGameStatus(gameId, new HttpCallbacks.ResponseListener() {
			
			@Override
			public void onSuccess(Object obj) {
				try {
					// The success payload is parsed as a JSON string; any parse or cast error is
					// printed and nothing is shown.
					JSONObject object = new JSONObject((String)obj);
					int gameStatus = object.optInt("gameStatus");
					handleGameStatus(gameStatus, gameAddress, gameId, nearBy);
				} catch (Exception e) {
					e.printStackTrace();
				};
			}
			
			@Override
			public void onFailure(Object obj) {
				
			}
		});
	}



    private void openRedPackage(RedpackageBean redpackage) {
    	// Status 1 means grabbing has not begun, and the method stops with a toast.
    	if (redpackage.getRpStatus() == 1) {
			SApplication.showToast(R.string.toast_not_begin);  //还没有开始抢红包
			return;
		} else if(redpackage.getRpStatus() == 2 && redpackage.getGrabFlag() != 1){
			//已经开始，但未抢到，判断是否可以继续抢
			if(AppUtils.isEmptyString(getChannelDetail().getLocaltionLat()) || AppUtils.isEmptyString(getChannelDetail().getLocationLon())
					|| !AppUtils.isNearby(Double.parseDouble(getChannelDetail().getLocaltionLat()),Double.parseDouble(getChannelDetail().getLocationLon()),((ChannelDetailActivity)(this.getActivity())).validDistance )){
				ToastUtils.show(R.string.toast_getred_site_channel);
				return;
			}
		}
    	Intent intent = new Intent(getActivity(), FindARRedPackageActivity.class);
		if (redpackage.getRpStatus() == 2) {
			intent.putExtra("name", redpackage.getSendPeople());
			long timeSpan = AppUtils.parseDateTime(redpackage.getStartTime())-redpackage.getServerTime();
			timeSpan = timeSpan > 30000L ? 30000L : timeSpan;
			redpackage.setCountdown((int)(timeSpan / 1000));
		} else if(lastMessage != null){
			// For packets not in status 2 the sender details come from the last message when one
			// is remembered; otherwise the packet keeps its own.
			redpackage.setFromUserIcon(lastMessage.getSender_icon());
			redpackage.setSendPeople(lastMessage.getSender_name());
			intent.putExtra("name", lastMessage.getSender_name());
		}
		if (redpackage.getCountdown() < 1) redpackage.setCountdown(0);
		intent.putExtra("channel_id", channelId);
		intent.putExtra("redpacket", redpackage);
		// The flag starts the red-packet screen with no window transition animation.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
    }
    
    /**
	 * 打开红包编辑窗口
	 */
	public void openRedEditor(){
		// Passes the channel's name, id and coordinates along with the valid distance; the id here
		// comes from the bundle's channel_id, not from the channelId field.
		Intent intent=new Intent(getActivity(),RedEditActivity.class);
		intent.putExtra("channelName", savedBundle.getString("name"));
		intent.putExtra("channelId", savedBundle.getString("channel_id"));
		intent.putExtra("lat", getChannelDetail().getLocaltionLat());
		intent.putExtra("lon", getChannelDetail().getLocationLon());
		intent.putExtra("valueDistance", ((ChannelDetailActivity)(this.getActivity())).validDistance);
		startActivityForResult(intent, 4);
		getActivity().overridePendingTransition(R.anim.push_bottom_in, 0);
	}

	private void openPinnedList() {
		// The picked member comes back through request code 5 in onActivityResult, where it
		// becomes a mention in the input.
		Intent intent = new Intent(getActivity(), PinnedSectionListActivity.class);
		intent.putExtra("channel_id", channelId);
		startActivityForResult(intent, 5);
		getActivity().overridePendingTransition(R.anim.push_bottom_in_400, 0);
	}

	/**
	 * Nothing is shown for an unknown nickname or for a member whose role type is 1. Otherwise the
	 * popup appears when that member's role type is 4 or the viewer's own role is 1.
	 */
	private void showMemberPopup(View anchorView, String selectedNickname){
		final ChannelDetailActivity activity = (ChannelDetailActivity)getActivity();
		selectedMember = activity.getMember(selectedNickname);

		if(selectedMember == null || selectedMember.getRoleType() == 1) {
			return;
		}
		if(selectedMember.getRoleType() == 4 || activity.role == 1) {
			View popupView = View.inflate(getActivity(), R.layout.view_channel_longpopup, null);
			bindSilentButton(activity, selectedMember, popupView, R.id.btn_slient_10m, R.id.v_slient_10m);
			bindSilentButton(activity, selectedMember, popupView, R.id.btn_slient1, R.id.v_slient1);

			View deleteButton = popupView.findViewById(R.id.btn_delete);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismissPopup();
					activity.manageMember(selectedMember, -10);
				}
			});

			// A silenced member shows a single cancel button, so the popup gets the narrower 140
			// dimension instead of 245.
			popupWindow = new PopupWindow(popupView,
					selectedMember.getSilentFlag() == 2 ? getResources().getDimensionPixelSize(R.dimen.space_140) :
							getResources().getDimensionPixelSize(R.dimen.space_245), ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			int [] location = new int[2];
			anchorView.getLocationOnScreen(location);
			// Places the popup's top-left corner at the anchor's right edge, space_10 above the
			// anchor's top on screen.
			popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0] + anchorView.getWidth(),
					location[1] - getResources().getDimensionPixelSize(R.dimen.space_10));
		}
	}

	/**
	 * For a silenced member the 10-minute button becomes a cancel button and the other button and
	 * its separator are hidden; in every case the click handler is still attached.
	 */
	private void bindSilentButton(final ChannelDetailActivity activity, final MemberInfoBean member,
								  View popupView, final int buttonId, int separatorId) {
		Button button = (Button)popupView.findViewById(buttonId);
		if(member.getSilentFlag() == 2) {
			if(buttonId == R.id.btn_slient_10m) {
				button.setText(R.string.btn_cancel_silent2);
				button.setVisibility(View.VISIBLE);
				popupView.findViewById(separatorId).setVisibility(View.VISIBLE);
			}
			else {
				popupView.findViewById(separatorId).setVisibility(View.GONE);
				button.setVisibility(View.GONE);
			}
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismissPopup();
				// The 10-minute button sends -9 to cancel when the member is silenced at click
				// time and -7 otherwise; the second button always sends -8.
				switch(buttonId) {
					case R.id.btn_slient_10m:
						activity.manageMember(member,
								member.getSilentFlag() == 2 ? -9 : -7);
						break;
					case R.id.btn_slient1:
						activity.manageMember(member, -8);
						break;
				}
			}
		});
	}

	private void dismissPopup() {
		// Checks for null and for a showing popup, so it does nothing when no popup was opened or
		// it was already closed.
		if(popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
    
    private void openScanner() {
    	SApplication.showToast(R.string.toast_attention_channel);
		Intent intent = new Intent(getActivity(), CaptureActivity.class);
		startActivity(intent);
    }

	private void addNoticeBoard() {
		// Adds the notice board entry at most once for each channel, whenever the fragment
		// initializes.
		if(!ChannelDatabase.getInstance().hasNoticeBoardMessage(channelId)) {
			ChannelDatabase.getInstance().insertNotifyMessage(channelId,
					"公告牌", "noticeBoard", 0l, true);
		}
	}
	
	/**
	 * The button shows only when the flag is true, the role is 1, 2 or 3, and the quick_manage
	 * preference is on, which it is by default; a false flag always hides it.
	 */
	private void updateQuickManage(boolean isVersionChecked) {
		if(isVersionChecked && (role == 2 || role == 1 || role == 3) &&
				SApplication.prefs.getBoolean("quick_manage", true)) {
			manageButton.setVisibility(View.VISIBLE);
		}
		else {
			manageButton.setVisibility(View.GONE);
		}
	}

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }


    @Override
    protected void initListener() {
        // Uses views found in initData, so initData must have run before this.
        manageButton.setOnClickListener(this);
    	chatListView.setonRefreshListener(new BounceHeadListView.RefreshListener() {
    		@Override
    		public void onRefresh() {
    			// In normal transcript mode the list follows new rows only when its last row is
    			// already visible, so prepending older pages does not pull it to the bottom.
    			chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    			if(allLoaded) {
    				//延迟500毫秒，防止刷新动画消失太快
    				new Thread(new Runnable() {
		    			@Override
		    			public void run() {
		    				try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		    				handler.post(new Runnable() {
		    					@Override
		    					public void run() {
		    						chatListView.onRefreshComplete();
		    					}
		    				});
		    			}
		    		}).start();
    			}
    			else{
    				// The current row count is the offset, so each refresh asks for the 20
    				// messages older than those already shown.
    				presenter.loadChannelMessages(channelId, adapter.getCount(), 20);
    			}
    		}
    	});
    	chatListView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// Tapping the list stops the automatic scroll to the bottom until the next
            	// incoming message turns it back on.
            	autoScroll = false;
            	hideKeyboard();
            }
        });
    	aiteButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			// Clicks repeated within 1000 ms are ignored.
    			if(AppUtils.isRapidRepeat(1000)) return;
    			Object tag = aiteButton.getTag();
    			if(tag != null) {
    				// Jumps to the tagged message only if the adapter still holds it; the tag is
    				// cleared and the button hidden either way.
    				int position = adapter.indexOfUuid(tag.toString());
    				if(position >= 0) chatListView.setSelection(position);
    			}
    			aiteButton.setTag(null);
    			aiteButton.setVisibility(View.GONE);
    		}
    	});
    	arButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	if(AppUtils.isRapidRepeat(1000)) return;
            	//如果是游客
            	if(savedBundle.getBoolean("isTourist", false)){
            		String defaultAddr = "频道地址未设置";
            		if(getChannelDetail() != null){
   					 defaultAddr = getChannelDetail().getAreaName() + getChannelDetail().getChannelAddress();
   						if("".equals(defaultAddr)){
   							defaultAddr = "频道地址未设置";
   						}
   					}
					String content = "详细地址:" + defaultAddr;
					AppUtils.showDialogWithCustomText(getActivity(), R.string.dialog_title_join, R.string.dialog_btn_scan, R.string.dialog_btn_know,
							content,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									new Thread(new Runnable() {
										@Override
										public void run() {
											openScanner();
										}
									}).start();
								}
							}, R.string.dialog_msg_join);
            	}else{
            		// Goes through flag -12, which clears lastMessage and fetches the channel's
            		// red packet.
            		onResult(null,-12);
            	}
            }
        });
    	
    	//监听软键盘弹出和关闭，控制按钮的显示和隐藏
		inputView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				inputView.getWindowVisibleDisplayFrame(rect);
				int rootViewHeight = inputView.getRootView().getHeight();
				// The gap is the root height minus the bottom of the visible frame. For example, a
				// root of 1920 px with a visible bottom at 1100 gives 820, which counts as an open
				// keyboard and hides the manage button.
				int heightDiff = rootViewHeight - (rect.bottom);
				if (heightDiff > 200) { //若高度差大于200，则认为是键盘弹出
					updateQuickManage(false);
				} else {
					updateQuickManage(true);
				}
			}
		});

        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_VIDEO_PATH");
        filter.addAction("com.privivia.channel.constant.ACTION_SILENT");
        filter.addAction("com.privivia.channel.constant.ACTION_CANEL_SILENT");
        filter.addAction("com.privivia.channel.constant.ACTION_CLEAR_HISTORY");
        filter.addAction("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
        filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_VCARD");
        filter.addAction("com.privivia.channel.constant.ACTION_HAS_REDPACKET");
        filter.addAction("action_quick_manage"); 
        filter.addAction("action_mes_state_failure");
        // On API 33 and later the receiver is registered as not exported; older versions require
        // the app's internal broadcast permission from senders instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(messageReceiver, filter, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
        receiverRegistered = true;
    }
    


    public boolean hideKeyboard() {
		// Returns whether hideExpandPanel closed an expanded panel, so a caller can use the result
		// to decide if a back press was handled.
		SystemUtils.hideKeyboard(getActivity(), inputView);
		return inputView.hideExpandPanel();
	}


	private void resendMessage(MessageBean mBean){
		// Resending hands the same bean back to the presenter's dispatch path.
		presenter.dispatchMessage(mBean);
	}
	
	private void openImageSelector(){
		Intent intent = new Intent(getActivity(), ImgSelectActivity.class);
		 // The picker allows up to 9 images; its result arrives through request code 10.
		 intent.putExtra("is_select_num", 9);
		 startActivityForResult(intent, 10);
	}
	
	private void openVideoRecorder(){
		Intent intent = new Intent(getActivity(), ChannelVideoActivity.class);
		intent.putExtra("isChat", true);
		startActivityForResult(intent, 1001);
		getActivity().overridePendingTransition(R.anim.push_bottom_in, 0);
	}

	private void showMessages(List<MessageBean> data){
		// The refresh animation is ended first, so it also stops when the page is null.
		chatListView.onRefreshComplete();
		if(data != null) {
			//@用户
			String nickname = SApplication.getInstance().getChannelNickName(channelId);
			String userId = SApplication.getInstance().getAccount().getId();
			// Finds the first message in the page that mentions the current user and is not marked
			// read, then points the mention button at it.
			for(MessageBean mBean : data) {
				if(mBean.isImageSpanRead()) continue;
				String imageSpanJsonArray = mBean.getImageSpan();
				if(AppUtils.isEmptyString(imageSpanJsonArray)) continue;
				try {
					JSONArray imageSpan = new JSONArray(imageSpanJsonArray);
					int length = imageSpan.length();
					for(int index = 0; index < length; index++) {
						JSONObject imageSpanObject = imageSpan.optJSONObject(index);
						String aiteNickname = imageSpanObject.optString("userName");
						String userNameId = imageSpanObject.optString("userId");
						// An entry matches when the channel nickname equals its userName or its
						// userId, or when its non-empty userId equals the account id.
						if(nickname.equals(aiteNickname) || nickname.equals(userNameId)) {
							aiteButton.setTag(mBean.getUuid());
							aiteButton.setText(SApplication.getInstance().getResources().getString(R.string.tv_aite_me, mBean.getSender_name()));
							aiteButton.setVisibility(View.VISIBLE);
							break;
						}
						else if(!AppUtils.isEmptyString(userNameId) && userId.equals(userNameId)) {
							aiteButton.setTag(mBean.getUuid());
							aiteButton.setText(SApplication.getInstance().getResources().getString(R.string.tv_aite_me, mBean.getSender_name()));
							aiteButton.setVisibility(View.VISIBLE);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The scan ends as soon as the button carries a tag, whether this call set it or
				// an earlier page left it.
				if(aiteButton.getTag() != null) break;
			}
			adapter.prependMessages(data);
			// A page of fewer than 20 rows means history is exhausted, and the refresh listener is
			// removed. With fewer than 20 rows in total the list goes to the bottom; otherwise it
			// goes to data.size(). For example, a final page of 7 rows with 47 rows in total
			// selects row 7, the row that was on top before.
			if (data.size() < 20) {
				allLoaded = true;
				chatListView.setonRefreshListener(null);
				if (adapter.getCount() < 20) {
					chatListView.setSelection(adapter.getCount());
				}else{
					chatListView.setSelection(data.size());
				}
			}else{
				// After a full page, selecting row 20 keeps the row that was on top before in
				// view.
				chatListView.setSelection(20);
			}
		}
	}
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	// Result code 100 is accepted as well as RESULT_OK.
	    	if (resultCode == Activity.RESULT_OK || resultCode == 100) {
	            switch (requestCode) {
	            	case 10: {
	            		// The picked paths replace selectedPaths before sendImages runs.
	            		selectedPaths = data.getStringArrayListExtra("select_Img_List");
	            		presenter.sendImages();
	            		break;
	            	}
	                case 5: {
	                    if(data != null){
		                	MemberInfoBean member = (MemberInfoBean) data.getSerializableExtra("data");
		                    // A member who is already mentioned is not inserted a second time.
		                    if(!memberIds.contains(member.getUserId())) {
		                        memberIds.add(member.getUserId());
		                        inputView.insertAtMention(member.getUserId(), member.getUserNickName());
		                    }
		                }
	                	break;
	                }
	                
	                
	            }
	        }
	    }
	 
	    @Override
	    public void onDestroy() {
	    	// The receiver is unregistered before the player is released, so no broadcast can
	    	// reach the adapter after release.
	    	if(receiverRegistered) {
	    		getActivity().unregisterReceiver(messageReceiver);
	    	}
	    	adapter.releasePlayer();
	    	super.onDestroy();
	    }
	    
	    private void openGameWebView(String url, String gameId) {
			Intent intent = new Intent(getActivity(), GameWebViewActivity.class);
			// The game page gets the channel id, the game URL and id, and the channel name taken
			// from the host intent.
			intent.putExtra("type", "game");
			intent.putExtra("channel_id", channelId);
			intent.putExtra("url", url);
			intent.putExtra("ACTIVITE_game_id", gameId);
			intent.putExtra("name", getActivity().getIntent().getStringExtra("name"));
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.iv_channel_commercial_manage:{
					//打开商家管理菜单
					showCommercialMenu();
					break;
				}
			}
		}
		//显示商家管理选项
		private void showCommercialMenu(){
			// Menu types 1 to 8 open management pages in the web view, the vote page, channel
			// maintenance, the delete-all confirmation, or more settings.
			CommercialPopup.getInstance().show(getContext(), mainView, new CommercialPopup.CommercialClickListener() {
				@Override
				public void onClick(int type) {
					switch (type){
						case 1:{
							//抓娃娃
							StringBuilder sb=new StringBuilder();
							// The management page address carries the channel id, the account id
							// and its access token as query parameters.
							sb.append("https://api.channelapp.example/pd/zhuawawa/html/manage.html?isPeizhi=true");
							sb.append("&fromApp=1");
							sb.append("&channelId="+channelId);
							sb.append("&userId="+ SApplication.getInstance().getAccount().getId());
							sb.append("&CHANNEL_TOKEN="+ SApplication.getInstance().getAccount().getAccessToken());
							openMerchantWeb(sb.toString());
							break;
						}
						case 2:{
							//抽奖
							StringBuilder sb = new StringBuilder();
							sb.append("https://api.channelapp.example/pd/pindao/page/award_list/manageList.html?isPeizhi=true&channelId=");
							sb.append(channelId);
							sb.append("&userId=");
							sb.append(SApplication.getInstance().getAccount().getId());
							sb.append("&CHANNEL_TOKEN=");
							sb.append(SApplication.getInstance().getAccount().getAccessToken());
							openMerchantWeb(sb.toString());
							break;
						}
						case 3:{
							//打卡
							StringBuilder sb=new StringBuilder();
							sb.append("https://api.channelapp.example/pd/pindao/page/sign/sign_set.html?isPeizhi=true");
							sb.append("&channelId="+channelId);
							sb.append("&userId="+ SApplication.getInstance().getAccount().getId());
							sb.append("&CHANNEL_TOKEN="+ SApplication.getInstance().getAccount().getAccessToken());
							openMerchantWeb(sb.toString());
							break;
						}
						case 4:{
							//商家服务指南
							openMerchantWeb("https://api.channelapp.example/pd/pindao/page/merchant_services/sellerManual.html?hashead=1");
							break;
						}
						case 5: {
							//打开发起投票
							openAddVote();
							break;
						}
						case 6:
						{
							//打开商家维护
							openChannelCreate();
							break;
						}
						case 7: {
							//打开删除所有信息
							confirmDeleteAll();
							break;
						}
						case 8: {
							Intent intent = new Intent(getActivity(), ChannelMoreSettingActivity.class);
							intent.putExtra("channel_id",channelId);
							intent.putExtra("is_top", getActivity().getIntent().getStringExtra("is_top"));
							startActivity(intent);
							break;
						}
					}
				}
			});
		}

		//打开商家管理网址
		private void openMerchantWeb(String url){
			Intent intent = new Intent(getActivity(), MerchantsWebViewActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}

		//删除频道历史消息
		private void confirmDeleteAll() {
			// Only a button value of 1 sends the delete request; the callbacks shown take no
			// action on either outcome.
			AppUtils.showConfirmDialog(getActivity(), R.string.dialog_msg_all_delete_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int which) {
							switch (which) {
								case 1:{
									PindaoApi.deleteLocalMsg(channelId, new HttpCallbacks.ResponseListener() {
										@Override
										public void onSuccess(Object obj) {

										}

										@Override
										public void onFailure(Object obj) {

										}
									});
								}
							}
						}
					});
		}

		private void openChannelCreate(){
			Intent intent=new Intent(getActivity(), ChannelCreateActivities.class);
			intent.putExtra("channel_id", channelId);
			intent.putExtra("role", role);

			//设置频道位置
			ChannelBean bean = ChannelDatabase.getInstance().queryChannel(channelId);
			// Coordinates are passed only when a stored channel exists and its latitude is above
			// zero.
			if(bean != null && bean.getLocaltionLat() > 0 ){
				intent.putExtra("latitude", bean.getLocaltionLat());
				intent.putExtra("longitude", bean.getLocationLon());
			}
			startActivity(intent);
		}

	private void openAddVote() {
		Intent intent = new Intent(getActivity(), WebviewActivity.class);
		// The access token is URL-encoded before it is appended as a query parameter.
		intent.putExtra("url","https://h5.channelapp.example/addvote?channelId=" +channelId +"&channel_token=" +
				URLEncoder.encode(SApplication.getInstance().getAccount().getAccessToken()));
		intent.putExtra("name", getString(R.string.title_addvote_activity));
		String url = "https://h5.channelapp.example/addvote?channelId=" +channelId +"&channel_token="
				+ URLEncoder.encode(SApplication.getInstance().getAccount().getAccessToken());
		intent.putExtra("isVote",true);
		startActivity(intent);
	}

	@Override
	public void scrollToBottom(Object data) {
		// Jumps to the row count, past the last message, only while autoScroll is still true.
		if (autoScroll) {
			chatListView.setSelection(adapter.getCount());
		}
	}
}
