/*
 * Comment input bar that pairs a ChatEmotionEditText with a paged emoji picker in a footer panel,
 * and hands the send tap to one of three receivers. initView inflates the layout and picks which
 * gendered emoji tab to show from the account's sex. It then builds the emoji pager, hides the
 * footer and wires the listeners, so every view field is set before any public method runs.
 * Tapping the emoji key hides the keyboard and shows the footer, and touching the text field opens
 * the keyboard and hides the footer again. Emoji cells insert into or delete from the field. A
 * send tap hands the text off, then clears the field and closes the keyboard.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ActivityPresenter;
import com.privivia.channel.activity2.DynamicPraisePresenter;
import com.privivia.channel.adapter.ViewPagerAdapter;
import com.privivia.channel.adapter.EmotionAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatSimpleInputView extends LinearLayout implements View.OnClickListener {
    private ChatEmotionEditText editText; // 聊天文本输入框
    private View senderView;
    private View msgSenderView;
    private LinearLayout emoticonContainer;
    private LinearLayout expandContainer;
    private ImageView addExpressionIcon;
    private FrameLayout footerLayout;
    private ViewGroup emojiSelectContainer;
    private ADAutoScrollViewPager viewPager;
    private LinePageIndicator pageIndicator;
    /**
     * Emoji set shown in the pager: 0 default, 1 man, 2 woman, as set by selectEmojiTab. Every
     * EmojiUtils.getEmojiPages call reads it.
     */
    private int emotionType = 0;

    /**
     * When set, this takes priority over uiUpdater and listener for the send tap.
     */
    private ActivityPresenter inputHandler;
    private DynamicPraisePresenter uiUpdater;
    private ResultHandler listener;
    /**
     * Zero or less turns off the over-length toast. The value is also passed to
     * AppUtils.insertEmoticon when an emoji is inserted.
     */
    private int maxLength;// 最大长度

    /**
     * Only the XML-inflation constructor exists, so the view is always built from a layout, and
     * every child lookup happens inside initView.
     */
    public ChatSimpleInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Casts to whatever type the caller assigns the result to, so a wrong target type fails with
     * ClassCastException at the call site rather than here.
     */
    @SuppressWarnings("unchecked")
    public <T> T findView(int id) {
        return (T) findViewById(id);
    }

    /**
     * 设置最大长度
     *
     * @param maxLength
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setUpdateUI(DynamicPraisePresenter updateUI) {
        this.uiUpdater = updateUI;
    }

    /**
     * Overload picked by argument type. This one sets inputHandler, which the send tap checks
     * before the other receivers.
     */
    public void setUpdateUI(ActivityPresenter tyoe) {
        this.inputHandler = tyoe;
    }

    /**
     * 设置事件监听器
     *
     * @param listener
     */
    public void setListener(ResultHandler listener) {
        this.listener = listener;
    }

    /**
     * 获取焦点
     */
    public void focusInput() {
        // Focus is requested first so the keyboard opens attached to this field.
        editText.requestFocus();
        SystemUtils
                .showKeyboard(editText.getContext(), editText);
    }

    public EditText getContentEditText() {
        return editText;
    }

    public void setReplace(boolean isReplace) {
        editText.setReplace(isReplace);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    private void initTouchListeners() {
        if (emoticonContainer != null)
            setTouchEvent(emoticonContainer);
        if (editText != null)
            setTouchEvent(editText);
        if (addExpressionIcon != null)
            setTouchEvent(addExpressionIcon);
    }

    private void setTouchEvent(View view) {

    }

    /**
     * 初始化布局
     *
     * @param context
     */
    private void initView(Context context) {
        inflate(context, R.layout.chat_input_bar_simple, this);// 载入布局
        senderView = (View) findView(R.id.sender);
        msgSenderView = (View) findView(R.id.msg_sender);
        viewPager = (ADAutoScrollViewPager) findView(R.id.view_pager);
        pageIndicator = (LinePageIndicator) findView(R.id.page_indicator);
        editText = (ChatEmotionEditText) findView(R.id.ed_emotion);

        View iv_emoji_man = findViewById(R.id.iv_emoji_man);// 默认
        View iv_emoji_woman = findViewById(R.id.iv_emoji_woman);
        // Sex 1 shows the man tab and 2 the woman tab. Any other value falls back to the man tab,
        // the same as 1.
        switch (SApplication.getInstance().getAccount().getSex()) {
            case 1:// 男
                iv_emoji_man.setVisibility(VISIBLE);
                iv_emoji_woman.setVisibility(GONE);
                break;
            case 2:// 女
                iv_emoji_man.setVisibility(GONE);
                iv_emoji_woman.setVisibility(VISIBLE);
                break;
            default:
                iv_emoji_man.setVisibility(VISIBLE);
                iv_emoji_woman.setVisibility(GONE);
                break;

        }

        emojiSelectContainer = (ViewGroup) findView(R.id.rl_emoji_select);
        View sendButton = findView(R.id.btn_msg_sender);// 发送按钮
        // The layout's own send button stays hidden, so sending goes through the sender and
        // msg_sender views.
        sendButton.setVisibility(GONE);
        // This needs viewPager and pageIndicator, which are looked up above, so it must stay after
        // those lines.
        initEmotionPanel();
        addExpressionIcon = (ImageView) findView(R.id.msg_add_expression);// 隐藏布局按钮
        emoticonContainer = (LinearLayout) findView(R.id.ll_content_emoticon);
        expandContainer = (LinearLayout) findView(R.id.ll_content_expand);
        footerLayout = (FrameLayout) findView(R.id.fl_im_footer);
        footerLayout.setVisibility(GONE);
        // Binding uses msgSenderView, senderView and addExpressionIcon, so it must run after all
        // the lookups.
        bindClickListeners();
        initTouchListeners();
    }

    private void initEmotionPanel() {
        setupEmotionPager();
    }

    /**
     * 显示键盘
     *
     * @param show
     */
    private void toggleKeyboard(boolean show) {
        if (show) {
            SystemUtils
                    .showKeyboard(getContext(), editText);// 显示键盘
        } else {
            SystemUtils
                    .hideKeyboard(getContext(), editText);// 关闭键盘
        }
    }

    /**
     * 绑定点击事件
     */
    private void bindClickListeners() {

        msgSenderView.setOnClickListener(this);
        senderView.setOnClickListener(this);
        addExpressionIcon.setOnClickListener(this);
        findViewById(R.id.iv_emoji_defalut).setOnClickListener(this);
        findViewById(R.id.iv_emoji_man).setOnClickListener(this);
        findViewById(R.id.iv_emoji_woman).setOnClickListener(this);

        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger down, the emoji key icon is reset, the keyboard opens and the footer
                // hides. Other actions pass through untouched.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        addExpressionIcon.setImageResource(R.drawable.add_expression);
                        setFlfooterVisible(true);
                        editText.setHint("评论：");
                        // The 150 ms delay lets the EditText's own touch handling place the cursor
                        // first. The cursor is then moved to the position
                        // EmojiUtils.adjustSelection returns for that text and cursor.
                        editText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int selectionStart = editText.getSelectionStart();
                                String str = editText.getText().toString();
                                int nearEmojiStart = EmojiUtils.adjustSelection(str, selectionStart);
                                editText.setSelection(nearEmojiStart);
                            }
                        }, 150);
                        break;
                }

                // Returning false leaves the event to the EditText, so normal cursor placement and
                // focus still happen.
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This watcher only shows a toast with maxLength formatted into it; it does not
                // shorten the text. A maxLength of 0 skips the check.
                if (maxLength > 0) {
                    if (s.length() > maxLength) {
                        SApplication.showToastText(
                                SApplication.getInstance().getResources()
                                        .getString(R.string.toast_edittext_maxlength, maxLength));
                    }
                }

            }

        });
    }


    public void setFlfooterVisible(boolean isShow) {
        // Opens or closes the keyboard according to isShow, but the footer is set GONE either way.
        toggleKeyboard(isShow);
        footerLayout.setVisibility(View.GONE);
    }

    private void sendMessage() {
        // Blank or whitespace-only input stops here. Otherwise inputHandler submits, and it has to
        // read the field during that call, because onClick clears the field right after.
        if (AppUtils.isEmptyString(editText.getText().toString().trim())) {
            return;
        }
        inputHandler.submitComment();
    }

    public void clearInput() {
        editText.getText().clear();
    }

    private void switchFooterPanel(int type) {
        // 1 shows the emoticon panel; any other value shows the expand panel.
        if (type == 1) {
            emoticonContainer.setVisibility(VISIBLE);
            expandContainer.setVisibility(GONE);
        } else {
            expandContainer.setVisibility(VISIBLE);
            emoticonContainer.setVisibility(GONE);
        }
    }

    private void setupEmotionPager() {
        // Builds one grid view per page of the current emotionType and resets the pager and
        // indicator to page 0. This runs at init and whenever the tab changes the type.
        List<List<String>> pages = EmojiUtils.getEmojiPages(emotionType);
        List<View> emotionPages = new ArrayList<View>();
        for (int i = 0; i < pages.size(); i++) {
            emotionPages.add(createEmotionGrid(i));
        }
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(emotionPages);
        viewPager.setCount(0);
        // Keeps up to 3 pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);// 预加载
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setCurrentItem(0);
        pageIndicator.refresh();
    }

    /**
     * 创建表情View
     *
     * @param index
     * @return
     */
    private View createEmotionGrid(int index) {
        @SuppressWarnings("deprecation")
        View gridParent = LayoutInflater.from(getContext()).inflate(
                R.layout.chat_emotion_gridview, null, false);
        final GridView gridView = (GridView) gridParent.findViewById(R.id.gridview);
        final EmotionAdapter adapter = new EmotionAdapter(getContext());
        List<List<String>> emojiPages = EmojiUtils.getEmojiPages(emotionType);
        List<String> emojis = emojiPages.get(index);
        List<String> itemList = new ArrayList<String>();
        itemList.addAll(emojis);
        // 补齐空位置
        for (int i = itemList.size(); i < 26; i++) {
            itemList.add("");
        }
        // 添加删除表情
        if (itemList.size() < 27) {
            itemList.add("-1");
        }
        adapter.setEmotions(itemList);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long id) {
                // Delete is chosen by position, so the last cell deletes before the cursor
                // whatever it holds. Blank padding cells insert nothing.
                if (position == adapter.getCount() - 1) {// 删除
                    EmojiUtils.deleteEmojiBeforeCursor(editText);
                } else {// 插入
                    String emoji = (String) arg0.getAdapter().getItem(position);
                    if (AppUtils.isEmptyString(emoji))
                        return;
                    AppUtils.insertEmoticon(editText, emoji, maxLength);
                }
            }
        });
        // The GridView itself, not the inflated parent, becomes the pager page.
        return gridView;
    }

    /**
     * 获取输入文本
     *
     * @param id
     * @return
     */
    public Object getInputText(int id) {
        String str = null;
        // Ids -7, -5 and -4 all return the trimmed text; any other id returns null.
        switch (id) {
            case -7:
                str = editText.getText().toString().trim();
                break;
            case -5:
                str = editText.getText().toString().trim();
                break;
            case -4:
                str = editText.getText().toString().trim();
                break;

        }
        return str;
    }

    /**
     * 隐藏表情面板和附加面板
     *
     * @return true表示有隐藏，false表示没有进行隐藏操作
     */
    public boolean hideFooter() {
        addExpressionIcon.setImageResource(R.drawable.add_expression);
        // Visibility is read before hiding, so the result says whether the footer was open.
        boolean result = footerLayout.getVisibility() == View.VISIBLE;
        footerLayout.setVisibility(View.GONE);
        return result;
    }

    /**
     * 选择表情类型
     */
    private void selectEmojiTab(View view) {
        // Clears the highlight from every tab, then highlights the tapped one.
        for (int i = 0, len = emojiSelectContainer.getChildCount(); i < len; i++) {
            emojiSelectContainer.getChildAt(i).setBackgroundColor(SApplication
                    .getInstance().getResources().getColor(R.color.transparent));
        }
        view.setBackgroundColor(SApplication.getInstance().getResources().getColor(R.color.color_ccc));
        // flag marks that the pager must be rebuilt. That happens only when the type actually
        // changes, or for a view id not listed here.
        boolean flag = false;
        switch (view.getId()) {
            case R.id.iv_emoji_defalut:
                if (emotionType != 0) {
                    flag = true;
                    emotionType = 0;
                }
                break;
            case R.id.iv_emoji_man:
                if (emotionType != 1) {
                    flag = true;
                    emotionType = 1;
                }
                break;
            case R.id.iv_emoji_woman:
                if (emotionType != 2) {
                    flag = true;
                    emotionType = 2;
                }
                break;
            default:
                flag = true;
                break;
        }
        if (flag)
            setupEmotionPager();
    }

    @Override
    public void onClick(View view) {
        // A click that AppUtils.isRapidRepeat(500) reports as a repeat is dropped.
        if (AppUtils.isRapidRepeat(500))
            return;
        String str = null;
        switch (view.getId()) {
            case R.id.iv_emoji_defalut:
            case R.id.iv_emoji_man:
            case R.id.iv_emoji_woman:
                selectEmojiTab(view);
                break;

            case R.id.msg_sender:
            case R.id.sender: // 点击发送按钮
                // Receivers are tried in order: inputHandler first, then uiUpdater when no
                // listener is set, and otherwise listener, which gets the trimmed text and code
                // -27.
                if (inputHandler != null) {
                    sendMessage();
                } else if (listener == null && uiUpdater != null) {
                    // A post's detail screen: its presenter sends the text as a comment.
                    if (!AppUtils.isEmptyString(editText.getText().toString().trim())) {
                        uiUpdater.submitComment();
                    }
                } else {
                    str = editText.getText().toString().trim();
                    listener.onResult(str, -27);
                }
                // Runs after every send branch, including the ones that sent nothing because the
                // text was blank.
                editText.getText().clear();
                toggleKeyboard(false);
                break;
            case R.id.msg_add_expression: // 表情按钮
                // The cursor is saved before the keyboard closes and restored 30 ms later, at the
                // position adjustSelection gives for it.
                final int start = editText.getSelectionStart();
                addExpressionIcon.setImageResource(R.drawable.msg_input_keyboard);// 切换图标
                toggleKeyboard(false);
                footerLayout.setVisibility(View.VISIBLE);
                switchFooterPanel(1);
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String str = editText.getText().toString();
                        int nearEmojiStart = EmojiUtils.adjustSelection(str, start);
                        editText.setSelection(nearEmojiStart);
                    }
                }, 30);
                break;
            case R.id.msg_other_function: // 点击了快捷菜单
                toggleKeyboard(false);
                footerLayout.setVisibility(View.VISIBLE);
                switchFooterPanel(2);
                break;
            case R.id.ed_emotion:
                footerLayout.setVisibility(View.GONE);
                break;
        }
    }

}
