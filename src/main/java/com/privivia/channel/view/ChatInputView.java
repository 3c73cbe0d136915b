/*
 * A chat input bar that lets the user type text with inline emoji and @-mention images, record
 * voice, or open an emoji panel or an extension panel, and passes each action to a
 * ChatMessageSender given through setUpdateUI. The constructor inflates the layout, finds the
 * views, builds the emoji pager and the extension grid, and then binds listeners. onClick sends
 * every button through shared guards for repeat taps, a channel not joined, and silent mode.
 * Fields carry state between methods: inputEditText points at whichever edit box is active,
 * messageType records the kind of the last action, and tags on two toggle buttons mark voice mode
 * and an open emoji panel. setUpdateUI must run before the user acts, because many handlers call
 * chatListener without a null check.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privivia.channel.R;
import com.privivia.channel.adapter.ViewPagerAdapter;
import com.privivia.channel.adapter.EmotionAdapter;
import com.privivia.channel.adapter.ExpandFunctionAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ExpandFunctionBean;
import com.privivia.channel.bean.ImageSpanPosition;
import com.privivia.channel.bean.MyImageSpan;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.record.AudioRecordButton;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义聊天输入框
 */
public class ChatInputView extends LinearLayout implements View.OnClickListener {
    private View rootView;//自定义根视图
    private View senderView;                   //发送消息布局
    private LinearLayout inputBar;             //非判重输入框布局
    /**
     * Points at the edit box that is active now; updateInputType switches it between the normal
     * box and the judge-only box.
     */
    private ChatEmotionEditText inputEditText;                //文本输入框
    /**
     * Passed to AppUtils.insertEmoticon as the length limit; it stays 0 until setMaxLength is
     * called.
     */
    private int maxLength;                     //加表情后最大长度
    private ImageView addExpressionButton;     //添加表情按钮
    private View otherFunctionView;            //其他功能
    private FrameLayout footerLayout;
    private ImageView changeInputTypeButton;   //切换输入类型按钮
    private AudioRecordButton audioButton;     //录音按钮
    private View msgSenderView;                //发送按钮
    private Context context;
    /**
     * Selects the emoji set passed to EmojiUtils.getEmojiPages: 0 default, 1 and 2 for the two
     * gendered tabs.
     */
    private int emojiCategory = 0;             //默认表情类型

    private ADAutoScrollViewPager emojiPager;  //表情
    private LinePageIndicator pageIndicator;   //页码
    private GridView expandGrid;              //拓展
    private ExpandFunctionAdapter expandAdapter;            //拓展gridview的adapter
    private ArrayList<ExpandFunctionBean> expandFunctions;         //拓展功能列表，包括图片、视频、红包

    private LinearLayout emoticonContent;
    private LinearLayout expandContent;
    private ViewGroup emojiSelectLayout;       //选择表情分类父容器

    private ChatMessageSender chatListener;            //chat room UI
    /**
     * One of "text", "voice", "img", "video" or "file", set just before each action reaches
     * chatListener and read back through getInputValue(-7).
     */
    private String messageType = "text";

    private ViewStub judgeViewStub;            //仅判重输入布局
    private LinearLayout judgeInputLayout;     //仅判重输入框布局
    private ChatEmotionEditText judgeEditText; //仅判重的编辑框
    private View judgeExpressionView;          //表情符

    private int inputType = 0;                 //0普通，1是判重输入
    /**
     * Rebuilt on every text change by the text watcher and returned by reference from getPosList,
     * so a caller holding the list sees later rebuilds.
     */
    private ArrayList<ImageSpanPosition> imageSpanPositions = new ArrayList<ImageSpanPosition>();

    /**
     * 1 means normal and 2 means silenced; onClick ignores every button while this is 2.
     */
    private int silentMode = 1;				   //是否禁言
    /**
     * While this is 2, taps and touches on the input are blocked and reported through
     * notifyRecordingCancelled.
     */
    private int joinChannel = 1;			   //2表示未加入频道

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    @SuppressWarnings("unchecked")
    public <T> T findView(int id) {
        // Unchecked cast; a wrong type parameter fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) findViewById(id);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public ArrayList<ImageSpanPosition> getPosList() {
        return imageSpanPositions;
    }

    public void setUpdateUI(ChatMessageSender chatListener) {
        this.chatListener = chatListener;
    }

    public void clearDrawables() {
        // Removes all compound drawables, which also turns off the right-icon tap check in the
        // touch listener, since that check returns early when the right drawable is null.
        inputEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public void setInputType(int type) {
        inputType = type;
        // The view is rebuilt at once, so calling this twice with the same type rebinds another
        // text watcher.
        updateInputType();
    }

    private void updateInputType() {
        // The judge-only layout lives in a ViewStub. The stub can inflate only once, so later calls
        // with inputType 1 show the already inflated layout.
        if (inputType == 1) {
            if (judgeInputLayout == null) {
                judgeViewStub = findView(R.id.vb_input_judge);
                judgeViewStub.inflate();
            } else {
                judgeInputLayout.setVisibility(View.VISIBLE);
            }
            // Hides the normal input bar so only the judge-only layout is visible.
            inputBar.setVisibility(View.GONE);
            judgeInputLayout = findView(R.id.ll_judge_input);
            judgeEditText = findView(R.id.ed_judge_emotion);
            judgeEditText.setOnClickListener(this);
            //表情添加或删除
            judgeExpressionView = findView(R.id.add_judge_expression);
            judgeExpressionView.setOnClickListener(this);
            // From here on, all input methods act on the judge box. Only a text watcher is
            // attached here; the touch listener from bindListeners stays on the edit text it was
            // first given.
            inputEditText = judgeEditText;
            bindTextWatcher();
        } else {
            inputBar.setVisibility(View.VISIBLE);
            if (judgeInputLayout != null) {
                judgeInputLayout.setVisibility(View.GONE);
            }
            // Switches inputEditText back to the normal box so sending, emoji insertion and
            // mentions target it again.
            inputEditText = findView(R.id.ed_emotion);
            bindTextWatcher();
        }
    }

    private void initView(Context context) {
        // Inflating with this as the parent attaches the layout directly, so findViewById on this
        // view finds the inner views.
        rootView = View.inflate(context, R.layout.chat_input_bar, this);
        emojiSelectLayout = (ViewGroup) rootView.findViewById(R.id.rl_emoji_select);
        View emojiManView = findViewById(R.id.iv_emoji_man);
        View emojiWomanView = findViewById(R.id.iv_emoji_woman);

        // Shows only one gendered emoji tab: 2 shows the woman tab, and 1 or any other value shows
        // the man tab.
        switch (SApplication.getInstance().getAccount().getSex()) {
            case 1://男
                emojiManView.setVisibility(View.VISIBLE);
                emojiWomanView.setVisibility(View.GONE);
                break;
            case 2://女
                emojiManView.setVisibility(View.GONE);
                emojiWomanView.setVisibility(View.VISIBLE);
                break;
            default:
                emojiManView.setVisibility(View.VISIBLE);
                emojiWomanView.setVisibility(View.GONE);
                break;
        }
        senderView = findView(R.id.sender);
        inputBar = findView(R.id.ll_chat_input);
        msgSenderView = findView(R.id.msg_sender);
        //表情
        emojiPager = findView(R.id.view_pager);
        pageIndicator = findView(R.id.page_indicator);
        inputEditText = findView(R.id.ed_emotion);
        // Builds expandFunctions, which the adapter created a few lines below needs.
        initExpandItems();
        //拓展
        expandGrid = findView(R.id.gv_expand);
        expandAdapter = new ExpandFunctionAdapter(getContext(), expandFunctions, R.layout.chat_footer_expand_item);
        expandGrid.setAdapter(expandAdapter);

        //切换输入类型
        changeInputTypeButton = findView(R.id.cb_change_input_type);
        //表情添加与删除
        addExpressionButton = findView(R.id.msg_add_expression);
        //其它拓展功能
        otherFunctionView = findView(R.id.msg_other_function);
        //录音
        audioButton = findView(R.id.btn_inputSound);
        emoticonContent = findView(R.id.ll_content_emoticon);
        expandContent = findView(R.id.ll_content_expand);

        footerLayout = findView(R.id.fl_im_footer);
        // The footer holding both panels starts hidden, and the panel buttons open it later.
        footerLayout.setVisibility(View.GONE);
        audioButton.setIsNeedShowText(true);
        // Runs last because it needs every view found above and the expand adapter.
        bindListeners();
    }

    private void initExpandItems() {
        initEmojiPager();

        // List order sets grid positions: 0 picture, 1 video, 2 red packet, matching the cases in
        // the grid click handler.
        expandFunctions = new ArrayList<ExpandFunctionBean>();

        ExpandFunctionBean expandPicture = new ExpandFunctionBean();
        expandPicture.setmExpendFunctionIcon(R.drawable.chat_send_img);
        expandPicture.setmExpendFunctionNameString(getResources().getString(R.string.btn_fun_picture));
        expandFunctions.add(expandPicture);

        ExpandFunctionBean expandVideo = new ExpandFunctionBean();
        expandVideo.setmExpendFunctionIcon(R.drawable.chat_send_video);
        expandVideo.setmExpendFunctionNameString(getResources().getString(R.string.btn_fun_video));
        expandFunctions.add(expandVideo);

        ExpandFunctionBean expandredPackage = new ExpandFunctionBean();
        expandredPackage.setmExpendFunctionIcon(R.drawable.chat_send_red);
        expandredPackage.setmExpendFunctionNameString(getResources().getString(R.string.btn_fun_ar_redpackage));
        expandFunctions.add(expandredPackage);
    }

    public void removeRedPacket() {
        // Removes only the first entry whose name contains "红包". The loop breaks right after the
        // removal, so iteration never continues over the changed list. Once it is removed,
        // position 2 no longer exists in the grid.
        for (ExpandFunctionBean redPackage : expandFunctions) {
            if (redPackage.getmExpendFunctionNameString().contains("红包")) {
                expandFunctions.remove(redPackage);
                expandAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 设置禁言模式
     *
     * @param silent 1正常，2禁言
     */
    public void setSilent(int silent) {
        // Any value other than 1 or 2 leaves every setting unchanged.
        if (silent == 1) {
            silentMode = 1;
            // Acts on the edit box that is active now; switching input type later does not copy
            // the enabled state to the other box.
            inputEditText.setHint("");
            inputEditText.setEnabled(true);
            changeInputTypeButton.setEnabled(true);
            addExpressionButton.setEnabled(true);
            otherFunctionView.setEnabled(true);
        } else if (silent == 2) {
            silentMode = 2;
            inputEditText.setHint("禁言中...");
            inputEditText.setEnabled(false);
            changeInputTypeButton.setEnabled(false);
            addExpressionButton.setEnabled(false);
            otherFunctionView.setEnabled(false);
        }
    }

    /**
     * 设置是否已加入频道
     *
     * @param joinChannel 2表示未加入
     */
    public void setJoinChannel(int joinChannel) {
        this.joinChannel = joinChannel;
    }

    /**
     * 键盘显示或隐藏
     *
     * @param isShow
     */
    private void setKeyboardVisible(boolean isShow) {
        if (isShow) {
            // SystemUtils receives inputEditText, so the keyboard targets whichever box is active.
            SystemUtils.showKeyboard(getContext(), inputEditText);
        } else {
            SystemUtils.hideKeyboard(getContext(), inputEditText);
        }
    }

    private void setTextMode(boolean isTextMode) {
        if (isTextMode) {
            inputEditText.setVisibility(View.VISIBLE);
            audioButton.setVisibility(View.GONE);
        } else {
            inputEditText.setVisibility(View.GONE);
            audioButton.setVisibility(View.VISIBLE);
        }
        // Every change of mode also closes the emoji and extension footer.
        footerLayout.setVisibility(View.GONE);
    }

    private void bindListeners() {
        bindTextWatcher();

        msgSenderView.setOnClickListener(this);    //发送按钮1
        senderView.setOnClickListener(this);       //发送按钮2
        //表情切换
        findViewById(R.id.iv_emoji_defalut).setOnClickListener(this);
        findViewById(R.id.iv_emoji_man).setOnClickListener(this);
        findViewById(R.id.iv_emoji_woman).setOnClickListener(this);

        findViewById(R.id.btn_msg_sender).setOnClickListener(this);
        //录音回调
        audioButton.setAudioFinishRecorderListener(new AudioRecordButton.AudioFinishListener() {
            @Override
            public void onFinished(float seconds, final String filePath) {
                messageType = "voice";
                chatListener.sendRecording(seconds, filePath);
            }
        });

        changeInputTypeButton.setOnClickListener(this);
        addExpressionButton.setOnClickListener(this);
        otherFunctionView.setOnClickListener(this);

        expandAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Drops rapid repeated taps before any action or state change.
                if (AppUtils.isRapidClick()) {
                    return;
                }
                // Positions follow the order built in initExpandItems; a position with no case
                // only closes the footer.
                switch (i) {
                    case 0:// 图片
                        messageType = "img";
                        chatListener.notifyChatOpened();
                        break;
                    case 1:// 短视频
                        messageType = "video";
                        chatListener.notifyLoginChanged();
                        break;
                    case 2:// 红包
                        messageType = "file";
                        chatListener.notifyRoomChanged();
                        break;
                }
                // Any item tap closes the footer, including a position that matched no case.
                footerLayout.setVisibility(View.GONE);
            }
        });

        inputEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the edit box marks the pending message as text.
                messageType = "text";
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // When the channel is not joined, the touch is consumed and reported, and
                        // the keyboard does not open.
                        if (joinChannel == 2) {
                            chatListener.notifyRecordingCancelled();
                            return true;
                        }
                        addExpressionButton.setImageResource(R.drawable.add_expression);
                        addExpressionButton.setTag(null);

                        // Tapping the box while a panel is open swaps the panel for the keyboard.
                        if (footerLayout.getVisibility() != View.GONE) {
                            setKeyboardVisible(true);
                            setTextMode(true);
                            footerLayout.setVisibility(View.GONE);
                        }
                        // 当前光标尽量不显示在图片前面
                        inputEditText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 当前光标尽量不显示在图片前面
                                int selectionPosition = inputEditText.getSelectionStart();
                                int adjustPosition = EmojiUtils.adjustSelection(
                                        inputEditText.getText().toString(), selectionPosition);
                                inputEditText.setSelection(adjustPosition);
                            }
                        }, 50);
                    // ACTION_DOWN has no break and falls through here, so for a down event this
                    // block returns false unless the channel is not joined.
                    default:
                        if (joinChannel == 2) {
                            setKeyboardVisible(false);
                            return true;
                        }
                        // Index 2 of getCompoundDrawables is the right-hand drawable; with none
                        // set, the event goes on to normal EditText handling.
                        Drawable drawable = inputEditText.getCompoundDrawables()[2];
                        if (drawable == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        // A hit is an UP event to the right of width minus right padding minus
                        // icon width; for example width 600, padding 20 and icon 48 give x above
                        // 532. Returning false afterwards still lets the edit text handle the
                        // event.
                        if (event.getX() > inputEditText.getWidth() - inputEditText.getPaddingRight() - drawable.getIntrinsicWidth()) {
                            chatListener.notifyListUpdate(); //点击了右侧图标
                        }
                        return false;
                }
            }
        });
    }

    /**
     * 发送消息
     */
    private void sendMessage() {
        messageType = "text";
        // Blank or whitespace-only text is not sent. The text is cleared only after sendPlainText
        // returns, so the listener can still read it through getInputValue(-3). Clearing fires the
        // watcher, which hides the send button.
        if (!TextUtils.isEmpty(inputEditText.getText().toString().trim())) {
            chatListener.sendPlainText();
            inputEditText.getText().clear();
        }
    }

    /**
     * 切换表情面板与拓展功能面板
     *
     * @param item 1表情 其它为拓展功能
     */
    private void switchPanel(int item) {
        // Any value other than 1 shows the extension panel.
        if (item == 1) {
            emoticonContent.setVisibility(VISIBLE);
            expandContent.setVisibility(GONE);
        } else {
            expandContent.setVisibility(VISIBLE);
            emoticonContent.setVisibility(GONE);
        }
    }

    /**
     * 初始化表情视图
     */
    private void initEmojiPager() {
        // Builds one grid page per emoji group of the current category and resets the indicator to
        // page 0; it runs at startup and again on each category change.
        List<List<String>> emojiGroups = EmojiUtils.getEmojiPages(emojiCategory);
        List<View> emojiViews = new ArrayList<View>();
        for (int i = 0; i < emojiGroups.size(); ++i) {
            View view = createEmojiPage(i);
            emojiViews.add(view);
        }
        ViewPagerAdapter emotionPagerAdapter = new ViewPagerAdapter(emojiViews);
        emojiPager.setCount(emojiGroups.size());
        // Keeps up to three pages on each side of the current page alive so swiping does not
        // rebuild the grids.
        emojiPager.setOffscreenPageLimit(3);
        emojiPager.setAdapter(emotionPagerAdapter);
        pageIndicator.setViewPager(emojiPager);
        pageIndicator.setCurrentItem(0);
        pageIndicator.refresh();
    }

    private View createEmojiPage(int pageNum) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.chat_emotion_gridview, null, false);
        GridView emotionGridView = (GridView) view.findViewById(R.id.gridview);
        final EmotionAdapter adapter = new EmotionAdapter(getContext());
        // Fetches the page list again for this page number; each page copies its group so padding
        // does not change the list that EmojiUtils returns.
        List<String> emojiPage = EmojiUtils.getEmojiPages(emojiCategory).get(pageNum);
        List<String> emotions = new ArrayList<String>();
        emotions.addAll(emojiPage);
        // Pads with empty strings up to 26 cells, then adds "-1" as a 27th delete cell. For
        // example, a 20-emoji page becomes 20 emoji, 6 blanks and the delete cell. A page of 27 or
        // more gets neither padding nor "-1".
        for (int i = emotions.size(); i < 26; ++i) {
            emotions.add("");
        }
        //不足27个时在末尾追加删除按钮
        if (emotions.size() < 27) {
            emotions.add("-1");
        }
        adapter.setEmotions(emotions);
        emotionGridView.setAdapter(adapter);
        emotionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int emotionCount = adapter.getCount();
                // The last cell deletes before the cursor, whatever it holds. Empty padding cells
                // do nothing, and any other cell inserts its emoji string up to maxLength.
                if (position == emotionCount - 1) {
                    EmojiUtils.deleteEmojiBeforeCursor(inputEditText);
                } else {
                    String emoji = (String) parent.getAdapter().getItem(position);
                    if (!AppUtils.isEmptyString(emoji)) {
                        AppUtils.insertEmoticon(inputEditText, emoji, maxLength);
                    }
                }
            }
        });
        // The GridView itself is returned as the page, not the inflated root that holds it.
        return emotionGridView;
    }

    private void bindTextWatcher() {

        //关闭输入框自动替换模式
        inputEditText.setReplace(false);

        inputEditText.addTextChangedListener(new TextWatcher() {
            private String lastText = "";
            private ArrayList<MyImageSpan> spanList = new ArrayList<MyImageSpan>();
            private CharSequence lastSequence = "";
            private boolean dirty = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Takes a snapshot of the old text and of every MyImageSpan in it, so
                // afterTextChanged can tell which mentions an edit removed.
                lastText = s.toString();
                ImageSpan[] spans = inputEditText.getEditableText().getSpans(0, lastText.length(), ImageSpan.class);
                spanList.clear();
                if (spans != null && spans.length > 0) {
                    for (ImageSpan span : spans) {
                        if (span instanceof MyImageSpan) {
                            spanList.add((MyImageSpan) span);
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text shows the send button in place of the extension button; empty
                // text switches them back.
                if (s.length() > 0) {//有输入就显示发送按钮
                    if (msgSenderView.getVisibility() != View.VISIBLE) {
                        msgSenderView.setVisibility(View.VISIBLE);
                        otherFunctionView.setVisibility(View.GONE);
                    }
                } else {
                    msgSenderView.setVisibility(View.GONE);
                    otherFunctionView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The span query covers the old text's length. Each MyImageSpan found is recorded
                // with its current start, end, user id and name in imageSpanPositions, which is
                // rebuilt from scratch.
                ImageSpan[] spans = s.getSpans(0, lastText.length(), ImageSpan.class);
                ArrayList<MyImageSpan> currentSpans = new ArrayList<MyImageSpan>();
                imageSpanPositions.clear();
                if (spans != null && spans.length > 0) {
                    for (ImageSpan span : spans) {
                        if (span instanceof MyImageSpan) {
                            currentSpans.add((MyImageSpan) span);
                            ImageSpanPosition imageSpanPosition = new ImageSpanPosition();
                            imageSpanPosition.setStart(s.getSpanStart(span));
                            imageSpanPosition.setEnd(s.getSpanEnd(span));
                            imageSpanPosition.setUserId(((MyImageSpan) span).getUserId());
                            imageSpanPosition.setUserName(((MyImageSpan) span).getUserName());
                            imageSpanPositions.add(imageSpanPosition);
                        }
                    }
                }

                // Fewer mention spans than before means the edit deleted some. The spans still
                // present are removed from the snapshot, and the user ids left over are passed to
                // handlePaths. For example, with two mentions and one deleted, deleteIds holds
                // that one id.
                if (currentSpans.size() < spanList.size()) {
                    spanList.removeAll(currentSpans);
                    List<String> deleteIds = new ArrayList<String>();
                    for (MyImageSpan span : spanList) {
                        deleteIds.add(span.getUserId());
                    }
                    chatListener.handlePaths(deleteIds);
                }

            }
        });
    }

    /**
     * 在输入框中插入 @,实际上插入的是一个图片
     */
    public void insertAtMention(String userId, String name) {
        // 当前光标位置
        int currentPosition = inputEditText.getSelectionStart();
        String spanString = "";
        // Names longer than 10 characters are cut to 7 plus "...". For example, "abcdefghijkl"
        // becomes "@abcdefg... " with 12 characters and "bob" becomes "@bob ". A null name throws
        // here.
        if (name.length() > 10) {
            spanString = "@" + name.substring(0, 7) + "..." + " ";
        } else {
            spanString = "@" + name + " ";
        }
        Paint btnTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        btnTextPaint.setStrokeWidth(3);
        btnTextPaint.setColor(SApplication.getInstance().getResources().getColor(R.color.color_3188ff));
        btnTextPaint.setTextSize(SApplication.getInstance().getResources().getDimensionPixelSize(
                R.dimen.text_size_14));
        // The bitmap is the measured text width wide and the text height plus the text_size_5
        // dimension tall, and the text is drawn with its baseline at the text height.
        int height = AppUtils.getTextHeight(btnTextPaint, spanString)
                + SApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.text_size_5);
        int width = (int) AppUtils.measureTextWidth(btnTextPaint, spanString);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap);
        canvasTemp.drawText(spanString, 0, AppUtils.getTextHeight(btnTextPaint, spanString), btnTextPaint);
        SpannableString spannableString = new SpannableString(spanString);
        MyImageSpan myImageSpan = new MyImageSpan(SApplication.getInstance(), bitmap);
        myImageSpan.setUserId(userId);
        myImageSpan.setUserName(name);
        // The image span covers the whole mention string, so the text watcher later sees it as one
        // MyImageSpan carrying the user id and name.
        spannableString.setSpan(myImageSpan, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Editable editable = inputEditText.getText();
        editable.insert(currentPosition, spannableString);
        // Setting the edited text back on the view runs before the cursor moves past the mention.
        inputEditText.setText(editable);
        inputEditText.setSelection(currentPosition + spannableString.length());
        // A plain space goes after the span. For example, with the cursor at 3, "@bob " fills 3 to
        // 8, the space sits at 8, and the cursor ends at 9.
        inputEditText.getText().insert(currentPosition + spannableString.length(), " ");
        inputEditText.setSelection(currentPosition + spannableString.length() + 1);

    }

    public Object getInputValue(int what) {
        Object inputValue = null;
        // -3 returns the current text and -7 returns messageType; any other code returns null.
        switch (what) {
            case -3://获取输入框内容
                inputValue = inputEditText.getText().toString();
                break;
            case -7://获取发送内容类型
                inputValue = messageType;
                break;
        }
        return inputValue;
    }

    /**
     * 隐藏拓展面板
     */
    public boolean hideExpandPanel() {
        addExpressionButton.setImageResource(R.drawable.add_expression);
        addExpressionButton.setTag(null);
        // Returns true only when the footer was visible, so the caller can tell whether this call
        // closed something. The emoji toggle is reset in either case.
        boolean update = footerLayout.getVisibility() == View.VISIBLE;
        footerLayout.setVisibility(View.GONE);
        return update;
    }

    private void selectEmojiTab(View view) {
        int childCounts = emojiSelectLayout.getChildCount();
        // Clears the highlight on every tab, then highlights the tapped tab even when the category
        // does not change.
        for (int i = 0; i < childCounts; i++) {
            emojiSelectLayout.getChildAt(i).setBackgroundColor(
                    SApplication.getInstance().getResources().getColor(R.color.transparent));
        }
        view.setBackgroundColor(SApplication.getInstance().getResources().getColor(R.color.color_ccc));
        switch (view.getId()) {
            case R.id.iv_emoji_defalut:
                // Tapping the tab already selected returns early so the pager is not rebuilt; any
                // other tab changes emojiCategory and then rebuilds the pages.
                if (emojiCategory != 0) {
                    emojiCategory = 0;
                } else {
                    return;
                }
                break;
            case R.id.iv_emoji_man:
                if (emojiCategory != 1) {
                    emojiCategory = 1;
                } else {
                    return;
                }
                break;
            case R.id.iv_emoji_woman:
                if (emojiCategory != 2) {
                    emojiCategory = 2;
                } else {
                    return;
                }
                break;
        }
        // Also reached for an id the switch does not list, which rebuilds the pager with the same
        // category.
        initEmojiPager();
    }

    @Override
    public void onClick(View view) {
        // Guard order matters: repeat taps within 800 ms are dropped first, then a channel not
        // joined is reported, then silent mode blocks every button, including the emoji category
        // tabs.
        if (AppUtils.isRapidRepeat(800)) {
            return;
        }
        if (joinChannel == 2) {
            chatListener.notifyRecordingCancelled();
            return;
        }
        if (silentMode == 2) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_msg_sender:
                sendMessage();
                break;
            case R.id.sender://发送
                sendMessage();
                break;
            case R.id.add_judge_expression://表情符
                // The cursor position is read before the keyboard is hidden and used 30 ms later
                // to set a cursor that does not sit inside emoji text.
                final int position = inputEditText.getSelectionStart();

                setKeyboardVisible(false);
                setTextMode(true);
                footerLayout.setVisibility(View.VISIBLE);
                switchPanel(1);
                inputEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 当前光标尽量不显示在图片前面
                        int adjustPosition = EmojiUtils.adjustSelection(
                                inputEditText.getText().toString(), position);
                        inputEditText.setSelection(adjustPosition);
                    }
                }, 30);
                break;
            case R.id.ed_emotion://点击输入框
                footerLayout.setVisibility(View.GONE);
                break;
            case R.id.cb_change_input_type:
                addExpressionButton.setImageResource(R.drawable.add_expression);
                addExpressionButton.setTag(null);
                // A null tag on this button means text mode and an empty-string tag means voice
                // mode; the emoji toggle is reset first so the two modes never look active
                // together.
                if (changeInputTypeButton.getTag() == null) {
                    changeInputTypeButton.setImageResource(R.drawable.msg_input_keyboard);
                    changeInputTypeButton.setTag("");

                    setTextMode(false);
                    setKeyboardVisible(false);
                } else {
                    changeInputTypeButton.setImageResource(R.drawable.msg_input_sound);
                    changeInputTypeButton.setTag(null);

                    setTextMode(true);
                    setKeyboardVisible(true);
                }
                break;
            case R.id.msg_sender:
                sendMessage();
                break;
            case R.id.msg_add_expression:
                // Opening emoji leaves voice mode first, because emoji need the edit box visible.
                if (changeInputTypeButton.getTag() != null) {
                    changeInputTypeButton.setImageResource(R.drawable.msg_input_sound);
                    changeInputTypeButton.setTag(null);
                    setTextMode(true);
                }
                // A null tag means the emoji panel is closed. Opening it shows the keyboard icon,
                // hides the keyboard and shows the emoji panel; tapping again closes it and brings
                // the keyboard back.
                if (addExpressionButton.getTag() == null) {
                    addExpressionButton.setImageResource(R.drawable.msg_input_keyboard);
                    addExpressionButton.setTag("");

                    final int positions = inputEditText.getSelectionStart();

                    setKeyboardVisible(false);
                    setTextMode(true);
                    footerLayout.setVisibility(View.VISIBLE);
                    switchPanel(1);
                    inputEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 当前光标尽量不显示在图片前面
                            int adjustPosition = EmojiUtils.adjustSelection(
                                    inputEditText.getText().toString(), positions);
                            inputEditText.setSelection(adjustPosition);
                        }
                    }, 30);
                } else {
                    addExpressionButton.setImageResource(R.drawable.add_expression);
                    addExpressionButton.setTag(null);
                    setTextMode(true);
                    setKeyboardVisible(true);
                }
                break;
            case R.id.msg_other_function://拓展功能面板
                // Opening the extension panel leaves voice mode and resets the emoji toggle, then
                // shows the footer with the extension grid in place of the keyboard.
                if (changeInputTypeButton.getTag() != null) {
                    changeInputTypeButton.setImageResource(R.drawable.msg_input_sound);
                    changeInputTypeButton.setTag(null);
                    setTextMode(true);
                }
                addExpressionButton.setImageResource(R.drawable.add_expression);
                addExpressionButton.setTag(null);

                setKeyboardVisible(false);
                footerLayout.setVisibility(View.VISIBLE);
                switchPanel(2);
                break;
            case R.id.iv_emoji_defalut://无分类
            case R.id.iv_emoji_man://男
            case R.id.iv_emoji_woman://女
                selectEmojiTab(view);
                break;
        }
    }

}
