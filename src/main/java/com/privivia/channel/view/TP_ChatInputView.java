/*
 * Composite chat input bar that inflates the chat_input_bar layout into itself and wires a
 * text/voice toggle, an emoticon panel (a pager of emoticon grids) and a grid of extra send
 * functions. Sends, finished recordings, extra-function choices, removed @-mentions and taps on
 * the edit box's right drawable are all forwarded to the ChatMessageSender given to setUpdateUI.
 * Shared state ties the handlers together. inputEdit is the edit box everything acts on, and
 * applyInputType can retarget it. inputMode records the kind of the last action and is read back
 * through getInputValue(-7). The tags on inputTypeButton and addExpressionButton act as toggle
 * flags, and silentState gates every click. setUpdateUI must be called before the user can
 * interact, because the callbacks dereference chatListener without a null check.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.record.AudioRecordButton;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The view acts as its own click and touch listener; onClick dispatches on the clicked view's id,
 * and onTouch is attached to the edit box.
 */
public class TP_ChatInputView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    private View rootView;

    // 聊天主页面的监听
    private ChatMessageSender chatListener;
    /**
     * One of three send controls (sender, msg_sender, btn_msg_sender); onClick routes all three to
     * sendMessage.
     */
    private View senderView;

    private Context context;
    // 聊天输入框
    private ChatEmotionEditText inputEdit;
    private ExpandFunctionAdapter expandAdapter;
    private ArrayList<ExpandFunctionBean> expandFunctions;

    // 倒计时的view
    private ImageView countDownView;

    /**
     * Stays 0 until setMaxLength is called; it is read only when an emoticon is inserted, where it
     * is passed on to AppUtils.insertEmoticon.
     */
    private int maxLength;
    /**
     * Emoticon tab in use: 0 default, 1 man, 2 woman; EmojiUtils.getEmojiPages uses it to pick the
     * page set, and selectEmojiTab changes it.
     */
    private int emojiTab = 0;
    // 输入类型：0表示普通输入；1表示评判输入
    private int inputType = 0;
    // 图片和用户的对应关系
    private ArrayList<ImageSpanPosition> imageSpanPositions = new ArrayList<ImageSpanPosition>();

    private LinearLayout inputBar, expandContent;
    private LinearLayout emoticonContent;
    private View addJudgeExpressionView;
    private GridView expandGrid;
    private View msgSenderView;
    private ViewGroup emojiSelectLayout;
    private View otherFunctionButton;
    /**
     * Its tag is the voice-mode flag: null while the text edit box is shown, an empty string while
     * the record button is shown.
     */
    private ImageView inputTypeButton;
    /**
     * Its tag is non-null only while the emoticon panel was opened from this button; a second
     * click then closes the panel and brings back the keyboard.
     */
    private ImageView addExpressionButton;

    private ADAutoScrollViewPager emotionPager;
    private LinePageIndicator pageIndicator;

    private AudioRecordButton audioButton;
    /**
     * Holds both the emoticon panel and the extra-function panel; switchExpandPanel decides which
     * one of them is visible inside it.
     */
    private FrameLayout footerLayout;
    /**
     * Null until judge mode is first applied, which is how applyInputType knows whether the
     * ViewStub still has to be inflated.
     */
    private LinearLayout judgeInputLayout;
    private ViewStub judgeStub;
    private ChatEmotionEditText judgeInputEdit;

    // 背景颜色
    @ColorInt
    private int inputBarColor = com.privivia.channel.utils.AppUtils.getColorById(R.color.white);
    @ColorInt
    private int editBgColor = com.privivia.channel.utils.AppUtils.getColorById(R.color.color_999999);
    @ColorInt
    private int expandBgColor = com.privivia.channel.utils.AppUtils.getColorById(R.color.white);
    // 文字颜色
    @ColorInt
    private int textColor = com.privivia.channel.utils.AppUtils.getColorById(R.color.color_333333);
    // 输入类型
    private String inputMode = "text";
    // 禁言状态，1-否，2-是，默认否
    private int silentState = 1;

    /**
     * initAttribute must run before initView, because initView paints the views with the colour
     * fields that initAttribute fills.
     */
    public TP_ChatInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initAttribute(context, attrs);
        initView(context);
    }

    /**
     * Same sequence as the three-argument constructor; this is the constructor the layout inflater
     * calls when the view is declared in XML.
     */
    public TP_ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttribute(context, attrs);
        initView(context);
    }

    /**
     * 初始化基本属性
     */
    private void initAttribute(Context context, AttributeSet attrs) {
        // Index-based reads depend on the attribute order in R.styleable.chatInput: 0 is expand
        // background, 1 is input bar, 2 is edit background, 3 is text color. The backgrounds fall
        // back to white when not set; the text color keeps its dark default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.chatInput);

        if (typedArray != null) {
            expandBgColor = typedArray.getColor(0, com.privivia.channel.utils.AppUtils.getColorById(R.color.white));
            inputBarColor = typedArray.getColor(1, com.privivia.channel.utils.AppUtils.getColorById(R.color.white));
            editBgColor = typedArray.getColor(2, com.privivia.channel.utils.AppUtils.getColorById(R.color.white));
            textColor = typedArray.getColor(3, textColor);
            typedArray.recycle();
        }
    }

    /**
     * 设置监听
     *
     * @param updateUI ChatMessageSender
     */
    public void setUpdateUI(ChatMessageSender updateUI) {
        // Every send, recording, extra-function, mention and drawable callback calls this listener
        // directly, so it has to be set before the user touches the bar.
        this.chatListener = updateUI;
    }

    /**
     * 代替 Activity.findViewById，避免类型转换
     *
     * @param id 控件ID
     * @param <T> 控件类型
     * @return 根据ID获取的控件
     */
    @SuppressWarnings("unchecked")
    public <T> T findView(int id) {
        // The cast is unchecked, so asking for the wrong type T fails with a ClassCastException
        // where the result is assigned, not here.
        return (T) findViewById(id);
    }

    /**
     * 设置聊天编辑框的输入长度限制
     *
     * @param length 限制的最大长度
     */
    public void setMaxLength(int length) {
        // Only stored here; the limit is applied when an emoticon is inserted, not to typed text.
        this.maxLength = length;
    }

    /**
     * 获取输入字符串里图片对应的用户位置集合
     *
     * @return ArrayList<ImageSpanPosition>
     */
    public ArrayList<ImageSpanPosition> getPosList() {
        // Returns the field itself, not a copy, so a caller holding it sees the list cleared and
        // rebuilt after every text change.
        return imageSpanPositions;
    }

    /**
     * Takes effect at once; any value other than 1 selects the normal input bar.
     */
    public void setInputType(int inputType) {
        this.inputType = inputType;
        applyInputType();
    }

    /**
     * 根据inputType的不同，显示不同的布局
     */
    private void applyInputType() {
        // Judge mode inflates the ViewStub. The stub can inflate only once, so later calls with
        // inputType 1 show the already inflated layout. Later code then uses the judge edit box.
        if (inputType == 1) {
            if (judgeInputLayout == null) {
                judgeStub = findView(R.id.vb_input_judge);
                judgeStub.inflate();
            } else {
                judgeInputLayout.setVisibility(VISIBLE);
            }

            inputBar.setVisibility(GONE);
            // These lookups run after the stub has been replaced by its inflated layout, so the
            // ids resolve in both the first-time branch and the already-inflated branch.
            judgeInputLayout = findView(R.id.ll_judge_input);
            judgeInputEdit = findView(R.id.ed_judge_emotion);
            judgeInputEdit.setOnClickListener(this);
            addJudgeExpressionView = findView(R.id.add_judge_expression);
            addJudgeExpressionView.setOnClickListener(this);

            // From here on, sending, emoticon insertion, keyboard toggling and getInputValue all
            // act on the judge edit box instead of ed_emotion.
            inputEdit = judgeInputEdit;
            addInputWatcher();
        } else {
            inputBar.setVisibility(VISIBLE);
            if (judgeInputLayout != null) {
                judgeInputLayout.setVisibility(GONE);
            }

            // Returning to normal mode points inputEdit back at the original edit box.
            inputEdit = findView(R.id.ed_emotion);
            addInputWatcher();
        }
    }


    private void initView(Context context) {
        // Passing this as the root attaches the layout to this LinearLayout, so the returned view
        // is this view itself.
        rootView = View.inflate(context, R.layout.chat_input_bar, this);
        emojiSelectLayout = (ViewGroup) rootView.findViewById(R.id.rl_emoji_select);

        View emoji_man = this.findViewById(R.id.iv_emoji_man);
        View emoji_woman = this.findViewById(R.id.iv_emoji_woman);
        // Account sex 1 shows the man tab and 2 shows the woman tab; any other value falls back to
        // the man tab.
        switch (SApplication.getInstance().getAccount().getSex()) {
            case 1:
                emoji_man.setVisibility(VISIBLE);
                emoji_woman.setVisibility(GONE);
                break;
            case 2:
                emoji_man.setVisibility(GONE);
                emoji_woman.setVisibility(VISIBLE);
                break;
            default: // 默认为男性页卡
                emoji_man.setVisibility(VISIBLE);
                emoji_woman.setVisibility(GONE);
                break;
        }

        senderView = findView(R.id.sender);

        inputBar = findView(R.id.ll_chat_input);
        msgSenderView = findView(R.id.msg_sender);
        emotionPager = findView(R.id.view_pager);
        pageIndicator = findView(R.id.page_indicator);
        inputEdit = findView(R.id.ed_emotion);
        countDownView = findView(R.id.tp_send_chat_daojishi);

        // initExpandFunctions also builds the emoticon pages, so emotionPager and pageIndicator
        // must already be looked up above this call.
        initExpandFunctions();

        // 扩展功能
        expandGrid = findView(R.id.gv_expand);
        // The adapter shares the expandFunctions list, which is why removeRedPackageFunction only
        // has to mutate the list and notify the adapter.
        expandAdapter = new ExpandFunctionAdapter(getContext(), expandFunctions, R.layout.chat_footer_expand_item);
        expandGrid.setAdapter(expandAdapter);

        inputTypeButton = findView(R.id.cb_change_input_type);
        addExpressionButton = findView(R.id.msg_add_expression);
        otherFunctionButton = findView(R.id.msg_other_function);
        audioButton = findView(R.id.btn_inputSound);
        emoticonContent = findView(R.id.ll_content_emoticon);
        expandContent = findView(R.id.ll_content_expand);
        footerLayout = findView(R.id.fl_im_footer);

        // The panel area starts hidden and opens only from the emoticon or extra-function buttons.
        footerLayout.setVisibility(View.GONE);
        audioButton.setIsNeedShowText(true);

        //初始化相关view颜色
        inputBar.setBackgroundColor(inputBarColor);
        inputEdit.setBackgroundColor(editBgColor);
        expandContent.setBackgroundColor(expandBgColor);
        audioButton.setBackgroundColor(editBgColor);
        inputEdit.setTextColor(textColor);
        audioButton.setTextColor(textColor);

        //设置表情栏的背景颜色
        emojiSelectLayout.setBackgroundColor(editBgColor);
        emoticonContent.setBackgroundColor(expandBgColor);

        // Runs last because it needs msgSenderView, audioButton, expandAdapter and the buttons
        // looked up above.
        bindListeners();
    }

    /**
     * 执行倒计时效果
     */
    public void startCountDown(Handler handler) {
        // Shows the countdown GIF, blocks text entry and detaches this view from the three buttons
        // and the edit box, so they do nothing until stopCountDown reattaches them.
        ImageLoader.loadGif(getContext(), R.drawable.tp_chat_count_down, countDownView, 1, handler);
        countDownView.setVisibility(VISIBLE);
        // TYPE_NULL stops the soft keyboard from entering text into the box.
        inputEdit.setInputType(InputType.TYPE_NULL);
        inputTypeButton.setOnClickListener(null);
        addExpressionButton.setOnClickListener(null);
        otherFunctionButton.setOnClickListener(null);
        // 屏蔽EditText获得焦点
        inputEdit.setOnTouchListener(null);
    }

    /**
     * Reverses startCountDown: hides the countdown, sets plain text input and puts this view back
     * as the click and touch listener.
     */
    public void stopCountDown(){
        countDownView.setVisibility(GONE);
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        inputTypeButton.setOnClickListener(this);
        addExpressionButton.setOnClickListener(this);
        otherFunctionButton.setOnClickListener(this);
        inputEdit.setOnTouchListener(this);
    }


    // 扩展区域发送功能数据初始化
    private void initExpandFunctions() {
        // The emoticon pages are built here during construction, before the extra-function list is
        // set up.
        loadEmotionPages();
        expandFunctions = new ArrayList<ExpandFunctionBean>();
        // The order of the three entries matters, because the item click handler in bindListeners
        // dispatches on positions 0, 1 and 2.
        ExpandFunctionBean expandFunction = new ExpandFunctionBean();
        expandFunction.setmExpendFunctionIcon(R.drawable.chat_send_img);
        expandFunction.setmExpendFunctionNameString(getResources().getString(R.string.btn_fun_picture));
        expandFunction.setmExpendFunctionNameColoor(R.color.color_fafafa);
        expandFunctions.add(expandFunction);

        expandFunction = new ExpandFunctionBean();
        expandFunction.setmExpendFunctionIcon(R.drawable.chat_send_video);
        expandFunction.setmExpendFunctionNameString(getResources().getString(R.string.btn_fun_video));
        expandFunction.setmExpendFunctionNameColoor(R.color.color_fafafa);
        expandFunctions.add(expandFunction);

        expandFunction = new ExpandFunctionBean();
        expandFunction.setmExpendFunctionIcon(R.drawable.chat_send_red);
        expandFunction.setmExpendFunctionNameString(getResources().getString(R.string.btn_fun_ar_redpackage));
        expandFunction.setmExpendFunctionNameColoor(R.color.color_fafafa);
        expandFunctions.add(expandFunction);
    }

    /**
     * 移除红包功能
     */
    public void removeRedPackageFunction() {
        // Removes only the first entry whose name contains 红包. Breaking right after the removal
        // stops the loop from going on over the list it just changed. With the red-packet entry
        // last, the other two keep positions 0 and 1.
        for (ExpandFunctionBean functionBean : expandFunctions) {
            if (functionBean.getmExpendFunctionNameString().contains("红包")) {
                expandFunctions.remove(functionBean);
                expandAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 设置键盘切换
     *
     * @param isShown 是否显示键盘
     */
    private void toggleKeyboard(boolean isShown) {
        if (isShown) {
            SystemUtils.showKeyboard(getContext(), inputEdit);
        } else {
            SystemUtils.hideKeyboard(getContext(), inputEdit);
        }
    }

    /**
     * 设置输入模式
     *
     * @param isVoiceMode true-表示切换为文字输入模式/false-表示切换为语音模式
     */
    private void setVoiceMode(boolean isVoiceMode) {
        // True shows the text edit box and false shows the record button; in both cases the footer
        // is hidden.
        if (isVoiceMode) {
            inputEdit.setVisibility(VISIBLE);
            audioButton.setVisibility(GONE);
        } else {
            inputEdit.setVisibility(GONE);
            audioButton.setVisibility(VISIBLE);
        }
        // Because of this line, callers that want the footer open must make it visible after
        // calling this method.
        footerLayout.setVisibility(View.GONE);
    }

    /**
     * 设置禁言状态
     *
     * @param state 禁言状态
     */
    public void setSilent(int state) {
        // 当前不处于禁言状态
        if (state == 1) {
            silentState = 1;
            inputEdit.setHint("");
            inputEdit.setEnabled(true);
            inputTypeButton.setEnabled(true);
            addExpressionButton.setEnabled(true);
            otherFunctionButton.setEnabled(true);
        } else if (state == 2) {
            // State 2 disables the input controls, and onClick also ignores every click while
            // silentState is 2; values other than 1 and 2 change nothing.
            silentState = 2;
            inputEdit.setHint("禁言中...");
            inputEdit.setEnabled(false);
            inputTypeButton.setEnabled(false);
            addExpressionButton.setEnabled(false);
            otherFunctionButton.setEnabled(false);
        }
    }

    /**
     * 重置 EditText 的 Listeners
     */
    private void bindListeners() {
        // At construction time inputEdit is still ed_emotion, so the watcher attaches to the
        // normal edit box.
        addInputWatcher();

        msgSenderView.setOnClickListener(this);
        senderView.setOnClickListener(this);
        findViewById(R.id.iv_emoji_defalut).setOnClickListener(this);
        findViewById(R.id.iv_emoji_man).setOnClickListener(this);
        findViewById(R.id.iv_emoji_woman).setOnClickListener(this);
        findViewById(R.id.btn_msg_sender).setOnClickListener(this);

        // The mode is set to voice before the listener is called, so the listener can read it
        // through getInputValue(-7).
        audioButton.setAudioFinishRecorderListener(new AudioRecordButton.AudioFinishListener() {

            @Override
            public void onFinished(float seconds, String filePath) {
                inputMode = "voice";
                chatListener.sendRecording(seconds, filePath);
            }
        });

        inputTypeButton.setOnClickListener(this);
        addExpressionButton.setOnClickListener(this);
        otherFunctionButton.setOnClickListener(this);
        // The touch listener goes on ed_emotion; it handles closing the panel, fixing the cursor
        // and taps on the right drawable.
        inputEdit.setOnTouchListener(this);

        //扩展功能的回调
        expandAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps that come in too quickly are dropped before any mode changes.
                if (AppUtils.isRapidClick())
                    return;
                // Positions follow the order in initExpandFunctions; each case sets inputMode
                // first, so the listener can read it through getInputValue(-7) during the call.
                switch (position) {
                    case 0: // 图片
                        inputMode = "img";
                        chatListener.notifyChatOpened();
                        break;
                    case 1: // 小视频
                        inputMode = "video";
                        chatListener.notifyLoginChanged();
                        break;
                    case 2: // 发红包
                        inputMode = "file";
                        chatListener.notifyRoomChanged();
                        break;
                }
            }
        });
    }

    /**
     * 发送信息
     */
    private void sendMessage() {
        // The mode becomes text even when nothing is sent. Text that is empty or only whitespace
        // is not sent and is left in the box.
        inputMode = "text";
        if (!TextUtils.isEmpty(inputEdit.getText().toString().trim())) {
            // The box is cleared only after sendPlainText returns, so the listener must read the
            // text, for example through getInputValue(-3), during this call.
            chatListener.sendPlainText();
            inputEdit.getText().clear();
        }
    }

    /**
     * 切换输入区域的面板
     *
     * @param tag tag==1-切换为情感面板/tag==2-切换为输入扩展面板
     */
    private void switchExpandPanel(int tag) {
        // Any tag other than 1 shows the extra-function panel.
        if (tag == 1) {
            emoticonContent.setVisibility(VISIBLE);
            expandContent.setVisibility(GONE);
        } else {
            expandContent.setVisibility(VISIBLE);
            emoticonContent.setVisibility(GONE);
        }
    }

    //加载显示表情类别视图
    private void loadEmotionPages() {
        // One grid view is built for each page that EmojiUtils returns for the current tab.
        List<List<String>> pageList = EmojiUtils.getEmojiPages(emojiTab);
        List<View> viewList = new ArrayList<>();
        for (int i = 0; i < pageList.size(); i++) {
            View view = createEmotionPage(i);
            viewList.add(view);
        }
        ViewPagerAdapter madapter = new ViewPagerAdapter(viewList);
        emotionPager.setCount(pageList.size());
        // Keeps up to three pages on each side of the current page alive.
        emotionPager.setOffscreenPageLimit(3);
        emotionPager.setAdapter(madapter);
        // The indicator is rebound on every reload and reset to the first page, so switching tabs
        // always starts at page 0.
        pageIndicator.setViewPager(emotionPager);
        pageIndicator.setCurrentItem(0);
        pageIndicator.refresh();
    }

    //创建显示表情视图
    private View createEmotionPage(int position) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.tp_chat_emotion_gridview, null, false);
        GridView gridView = (GridView) view.findViewById(R.id.gridview);
        final EmotionAdapter emotionAdapter = new EmotionAdapter(getContext());
        List<String> emotionNames = EmojiUtils.getEmojiPages(emojiTab).get(position);

        // The page is padded with blank cells up to 26, then a "-1" marker is added as the delete
        // cell. For example, a page of 20 names gets 6 blanks and the marker, 27 cells in all.
        List<String> phantoms = new ArrayList<>();
        phantoms.addAll(emotionNames);
        for (int i = phantoms.size(); i < 26; i++) {
            phantoms.add("");
        }
        if (phantoms.size() < 27) {
            phantoms.add("-1");
        }
        emotionAdapter.setEmotions(phantoms);
        gridView.setAdapter(emotionAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The last cell deletes the emoticon before the cursor. The blank padding cells
                // are skipped by the empty-string check below.
                if (position == emotionAdapter.getCount() - 1) {
                    EmojiUtils.deleteEmojiBeforeCursor(inputEdit);
                } else {
                    String emotionName = (String) adapterView.getAdapter().getItem(position);
                    if (!AppUtils.isEmptyString(emotionName)) {
                        // 将表情添加至 EditText
                        AppUtils.insertEmoticon(inputEdit, emotionName, maxLength);
                    }
                }
            }
        });
        return gridView;
    }

    /**
     * 聊天编辑框的文本变化监听
     */
    private void addInputWatcher() {
        inputEdit.setReplace(false);
        inputEdit.addTextChangedListener(new TextWatcher() {

            // Per-watcher state; beforeTextChanged takes a snapshot of the mention spans that
            // afterTextChanged compares against.
            private String oldText = "";
            private CharSequence temp = "";
            private boolean resetText = false;
            private ArrayList<MyImageSpan> imageSpanContrasts = new ArrayList<MyImageSpan>();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                // Records the text and every MyImageSpan present before the edit.
                oldText = s.toString();
                ImageSpan[] mSpans = inputEdit.getEditableText().getSpans(0, oldText.length(), ImageSpan.class);
                imageSpanContrasts.clear();
                if (mSpans != null && mSpans.length > 0) {
                    for (ImageSpan obj : mSpans) {
                        if (obj instanceof MyImageSpan) {
                            imageSpanContrasts.add((MyImageSpan) obj);
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text shows the send button instead of the extra-function button; empty
                // text swaps them back.
                boolean isCheckNull = s.length() > 0;
                if (isCheckNull) {
                    if (msgSenderView.getVisibility() != View.VISIBLE) {
                        msgSenderView.setVisibility(View.VISIBLE);
                        otherFunctionButton.setVisibility(View.GONE);
                    }
                } else {
                    msgSenderView.setVisibility(View.GONE);
                    otherFunctionButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // imageSpanPositions is rebuilt from scratch, with the start, end, user id and
                // user name of each MyImageSpan still in the text.
                ImageSpan[] mSpans = s.getSpans(0, oldText.length(), ImageSpan.class);
                ArrayList<MyImageSpan> imageSpanList = new ArrayList<MyImageSpan>();
                imageSpanPositions.clear();
                if (mSpans != null && mSpans.length > 0) {
                    for (ImageSpan obj : mSpans) {
                        if (obj instanceof MyImageSpan) {
                            imageSpanList.add((MyImageSpan) obj);
                            ImageSpanPosition position = new ImageSpanPosition();
                            position.setStart(s.getSpanStart(obj));
                            position.setEnd(s.getSpanEnd(obj));
                            position.setUserId(((MyImageSpan) obj).getUserId());
                            position.setUserName(((MyImageSpan) obj).getUserName());
                            imageSpanPositions.add(position);
                        }
                    }
                }
                // Fewer MyImageSpans after the edit than before means at least one @-mention was
                // removed. The removed spans' user ids are passed to handlePaths.
                if (imageSpanList.size() < imageSpanContrasts.size()) {
                    // After removeAll, only the spans that disappeared in this edit are left in
                    // the snapshot.
                    imageSpanContrasts.removeAll(imageSpanList);
                    List<String> fileNames = new ArrayList<String>();
                    for (MyImageSpan myImageSpan : imageSpanContrasts) {
                        fileNames.add(myImageSpan.getUserId());
                    }
                    chatListener.handlePaths(fileNames);
                }
            }
        });

    }

    public void insertAtUser(String userName, String usernickName) {
        int index = inputEdit.getSelectionStart();
        String atString = "";
        if (usernickName.length() > 10) {
            atString = "@" + usernickName.substring(0, 7) + "..." + " ";
        } else {
            atString = "@" + usernickName + " ";
        }
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStrokeWidth(3.0f);
        textPaint.setColor(SApplication.getInstance().getResources().getColor(R.color.color_3188ff));
        textPaint.setTextSize(SApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.text_size_14));

        float lengtha = AppUtils.measureTextWidth(textPaint, atString);
        // Height is the measured text height plus the text_size_5 dimension as extra room.
        int heighta = AppUtils.getTextHeight(textPaint, atString) + SApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.text_size_5);
        // The width is cut down to whole pixels by the int cast.
        Bitmap bitmapa = Bitmap.createBitmap((int) lengtha, heighta, Bitmap.Config.ARGB_8888);
        Canvas canvasText = new Canvas(bitmapa);
        // The text is drawn with its baseline at the measured text height from the top of the
        // bitmap.
        canvasText.drawText(atString, 0, AppUtils.getTextHeight(textPaint, atString), textPaint);
        SpannableString span = new SpannableString(atString);

        MyImageSpan mSpan = new MyImageSpan(SApplication.getInstance(), bitmapa);
        mSpan.setUserId(userName);
        mSpan.setUserName(usernickName);
        // The span covers the whole atString, so afterTextChanged can record its full range;
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside it.
        span.setSpan(mSpan, 0, atString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Editable mEditable = inputEdit.getText();
        mEditable.insert(index, span);
        // Setting the text again re-renders the span; the cursor is then placed right after the
        // inserted mention.
        inputEdit.setText(mEditable);
        int selectPosition = index + span.length();
        inputEdit.setSelection(selectPosition);

        Editable ed = inputEdit.getText();
        // Adds a second space after the span's own trailing space and moves the cursor past it, so
        // further typing starts outside the span.
        ed.insert(selectPosition, " ");
        inputEdit.setSelection(selectPosition + 1);
    }

    /**
     * Type -3 returns the current text and -7 returns inputMode; any other type returns null.
     */
    public Object getInputValue(int type) {
        Object result = null;
        switch (type) {
            // 已输入的文字
            case -3:
                result = inputEdit.getText().toString();
                break;
            // 输入类型
            case -7:
                result = inputMode;
                break;
        }
        return result;
    }

    /**
     * Returns whether the footer was visible before being hidden, so a caller can tell whether
     * anything was closed; the emoticon button is reset either way.
     */
    public boolean hideFooter() {
        addExpressionButton.setImageResource(R.drawable.add_expression);
        addExpressionButton.setTag(null);

        boolean visible = footerLayout.getVisibility() == View.VISIBLE;
        footerLayout.setVisibility(View.GONE);
        return visible;
    }

    // 选择表情分类
    private void selectEmojiTab(View v){
        // Every tab is cleared and the clicked one highlighted, even when it is already the
        // current tab; in that case the early return skips reloading the pages.
        int childCount = emojiSelectLayout.getChildCount();
        for (int index = 0; index < childCount; index ++){
            View view = emojiSelectLayout.getChildAt(index);
            view.setBackgroundColor(SApplication.getInstance().getResources().getColor(R.color.transparent));
        }
        v.setBackgroundColor(SApplication.getInstance().getResources().getColor(R.color.color_ccc));
        switch (v.getId()) {
            case R.id.iv_emoji_defalut:
                if (emojiTab == 0) {
                    return;
                } else {
                    emojiTab = 0;
                    break;
                }
            case R.id.iv_emoji_man:
                if (emojiTab == 1) {
                    return;
                } else {
                    emojiTab = 1;
                    break;
                }
            case R.id.iv_emoji_woman:
                if (emojiTab == 2) {
                    return;
                } else {
                    emojiTab = 2;
                    break;
                }
        }

        // Rebuilds the pager for the newly chosen tab.
        loadEmotionPages();
    }

    @Override
    public void onClick(View view) {
        // While silenced, every click is ignored before the rapid-repeat guard runs.
        if (silentState == 2){
            return;
        }
        // Clicks that come less than 500 ms after the previous one are dropped.
        if (AppUtils.isRapidRepeat(500L)) {
            return;
        }

        switch (view.getId()) {

            case R.id.iv_emoji_defalut:
            case R.id.iv_emoji_man:
            case R.id.iv_emoji_woman:
                selectEmojiTab(view);
                break;
            case R.id.btn_msg_sender:
                sendMessage();
                break;
            case R.id.sender:
                sendMessage();
                break;
            case R.id.msg_sender:
                sendMessage();
                break;
            case R.id.cb_change_input_type:
                // Switching input kind always resets the emoticon button to its closed state.
                addExpressionButton.setImageResource(R.drawable.add_expression);
                addExpressionButton.setTag(null);

                // A null tag means text mode, so this branch switches to voice and hides the
                // keyboard; the else branch switches back and shows it.
                if (inputTypeButton.getTag() == null) {
                    inputTypeButton.setImageResource(R.drawable.msg_input_keyboard);
                    inputTypeButton.setTag("");
                    setVoiceMode(false);
                    toggleKeyboard(false);
                } else {
                    inputTypeButton.setImageResource(R.drawable.msg_input_sound);
                    inputTypeButton.setTag(null);
                    setVoiceMode(true);
                    toggleKeyboard(true);
                }
                break;
            case R.id.msg_add_expression:
                // Leaves voice mode first if it is active, so the emoticons go into the visible
                // edit box.
                if (inputTypeButton.getTag() != null) {
                    inputTypeButton.setImageResource(R.drawable.msg_input_sound);
                    inputTypeButton.setTag(null);
                    setVoiceMode(true);
                }

                if (addExpressionButton.getTag() == null) {
                    addExpressionButton.setImageResource(R.drawable.msg_input_keyboard);
                    addExpressionButton.setTag("");

                    // The cursor position is taken before the keyboard hides, then put back 30 ms
                    // later through EmojiUtils.adjustSelection.
                    final int index = inputEdit.getSelectionStart();
                    toggleKeyboard(false);
                    // Must come before the footer is made visible, because setVoiceMode hides the
                    // footer.
                    setVoiceMode(true);
                    footerLayout.setVisibility(View.VISIBLE);
                    switchExpandPanel(1);

                    inputEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inputEdit.setSelection(EmojiUtils.adjustSelection(inputEdit.getText().toString(), index));
                        }
                    }, 30);
                } else {
                    addExpressionButton.setImageResource(R.drawable.add_expression);
                    addExpressionButton.setTag(null);

                    setVoiceMode(true);
                    toggleKeyboard(true);
                }
                break;
            case R.id.msg_other_function:
                // Same return to text mode as for the emoticon button, then the extra-function
                // panel opens with the keyboard hidden.
                if (inputTypeButton.getTag() != null) {
                    inputTypeButton.setImageResource(R.drawable.msg_input_sound);
                    inputTypeButton.setTag(null);
                    setVoiceMode(true);
                }

                addExpressionButton.setImageResource(R.drawable.add_expression);
                addExpressionButton.setTag(null);

                toggleKeyboard(false);
                footerLayout.setVisibility(View.VISIBLE);
                switchExpandPanel(2);
                break;
            // Opens the emoticon panel for the judge edit box the same way, but without toggling a
            // tag.
            case R.id.add_judge_expression:
                final int index = inputEdit.getSelectionStart();
                toggleKeyboard(false);
                setVoiceMode(true);
                footerLayout.setVisibility(View.VISIBLE);
                switchExpandPanel(1);

                inputEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputEdit.setSelection(EmojiUtils.adjustSelection(inputEdit.getText().toString(), index));
                    }
                }, 30);
                break;
            case R.id.ed_emotion:
                footerLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any touch on the edit box marks the input mode as text.
        inputMode = "text";
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                addExpressionButton.setImageResource(R.drawable.add_expression);
                addExpressionButton.setTag(null);
                // If a panel is open, touching the edit box closes it and brings up the keyboard
                // instead.
                if (footerLayout.getVisibility() != View.GONE) {
                    toggleKeyboard(true);
                    setVoiceMode(true);
                    footerLayout.setVisibility(View.GONE);
                }

                // After 50 ms the cursor is passed through EmojiUtils.adjustSelection.
                inputEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int index = inputEdit.getSelectionStart();
                        inputEdit.setSelection(EmojiUtils.adjustSelection(inputEdit.getText().toString(), index));
                    }
                }, 50);
                break;
        }

        // Index 2 of the compound drawables is the right-hand one. On ACTION_UP, a touch past the
        // width minus the right padding minus the drawable width calls notifyListUpdate. For
        // example, with width 600, padding 20 and a 48-pixel drawable, any x above 532 counts.
        Drawable drawableRight = inputEdit.getCompoundDrawables()[2];
        if (drawableRight != null && event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getX() > (inputEdit.getWidth() - inputEdit.getPaddingRight() - drawableRight
                    .getIntrinsicWidth())) {
                chatListener.notifyListUpdate();
            }
        }
        // Returning false lets the edit box still handle the touch itself, for focus and cursor
        // placement.
        return false;
    }
}
