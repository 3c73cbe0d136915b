/*
 * Runs the screen where a channel's game activity is set up: its length in hours, a free-play
 * count, an on-site switch, a description text and a prize grid of at most eight entries. On open
 * it reads the channel and game from the launching intent. A new game first asks the server for an
 * id; an existing game loads its settings and prizes. Game states 1 and 2 lock editing and show a
 * stop button instead of publish. Preview, template save and publish all first pass validateInput,
 * which copies the form into the shared gameInfo. Prize and description editors return through
 * onActivityResult with request codes 1 and 2.
 */
package com.privivia.channel.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privivia.channel.R;
import com.privivia.channel.adapter.PrizeAdapter;
import com.privivia.channel.base.BaseFragmentActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.GameInfoBean;
import com.privivia.channel.bean.PrizeBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.me.EditActiviteDescActivity;
import com.privivia.channel.ui.webview.GameWebViewActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.dialog.ConfirmDialog;
import com.privivia.channel.utils.picker.HourPicker;
import com.privivia.channel.utils.LogUtils;
import com.privivia.channel.utils.dialog.TemplateNameDialog;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.view.NoScrollGridView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Also serves as the click listener for its own rows and buttons, and is handed to PrizeAdapter,
 * which reaches it through getParam and onResult.
 */
public class GameConfigurationActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ImageView returnIcon;                          //返回
    private RelativeLayout activeRow;                      //活动时长
    private TextView activeHoursText;                      //活动时长
    private TextView activeHoursUnit;                      //活动时长 小时
    private EditText freeNumInput;                         //免费次数
    private ToggleButton siteActivityToggle;               //现场操作活动
    private TextView activityDescView;                     //活动说明
    private NoScrollGridView prizeGrid;                    //活动奖品设置列表
    private Button previewButton;                          //预览
    private Button saveButton;                             //保存模板
    private Button sendButton;                             //发布
    private Button stopButton;                             //停止游戏活动
    private PrizeAdapter prizeAdapter;                     //奖品设置列表适配器
    private LinearLayout mainLayout;                       //主布局
    private RelativeLayout activityDescRow;

    /**
     * Derived only from gameState in setupView; while true, leaving the screen by back key or
     * return icon asks for confirmation first.
     */
    private boolean editable = true;
    private boolean isCreate;
    /**
     * Passed to the adapter as its upper limit on prizes.
     */
    private int maxPrizes = 8; //允许设置的最大奖品数
    /**
     * firstStep and secondStep each do two jobs: they are the row numbers given to highlightRow (1
     * = duration row, 2 = free-count row) and the request codes for onActivityResult (1 = prize
     * editor, 2 = description editor).
     */
    private final int firstStep = 1;
    private final int secondStep = 2;
    private RelativeLayout timeRow;
    private RelativeLayout freeNumRow;
    private RelativeLayout activityDescInputRow;
    /**
     * Shared model sent to the server by saveConfiguration and saveTemplate; validateInput and
     * loadGameInfo write into it, and loadGameInfo replaces it entirely.
     */
    private GameInfoBean gameInfo = new GameInfoBean();
    private String channelId = "";
    private String channelName = "";
    private String gameId = "";
    /**
     * 1 and 2 both block editing; 0, the default when the extra is absent, and any other value
     * leave the screen editable.
     */
    private int gameState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acrivity_game_configuration_layout);
        // bindViews must run before setupView, because setupView reads both the views and the
        // intent values that bindViews stores.
        bindViews();
        setupView();
        bindClickListeners();
    }

    /**
     * 加载View
     */
    private void bindViews() {
        mainLayout = (LinearLayout) findViewById(R.id.agc_main);
        returnIcon = (ImageView) findViewById(R.id.agc_return);
        activeRow = (RelativeLayout) findViewById(R.id.agc_active_rr);
        activeHoursText = (TextView) findViewById(R.id.agc_active_long);
        activeHoursUnit = (TextView) findViewById(R.id.agc_active_long_text);
        freeNumInput = (EditText) findViewById(R.id.agc_number_of_free);
        siteActivityToggle = (ToggleButton) findViewById(R.id.agc_site_activity_select);
        activityDescView = (TextView) findViewById(R.id.agc_activity_description);
        prizeGrid = (NoScrollGridView) findViewById(R.id.agc_activity_prize_list);
        previewButton = (Button) findViewById(R.id.agc_preview);
        saveButton = (Button) findViewById(R.id.agc_psave);
        sendButton = (Button) findViewById(R.id.agc_send_game);
        stopButton = (Button) findViewById(R.id.agc_stop_game);
        activityDescRow = (RelativeLayout) findViewById(R.id.agc_activity_description_rr);
        timeRow = (RelativeLayout) findViewById(R.id.mast_write1);
        freeNumRow = (RelativeLayout) findViewById(R.id.mast_write2);
        activityDescInputRow = (RelativeLayout) findViewById(R.id.mast_write3);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);

        // String extras that are absent come back as null, replacing the empty-string defaults of
        // the fields; game_state defaults to 0, which means editable.
        isCreate = getIntent().getBooleanExtra("is_create", false);
        gameId = getIntent().getStringExtra("geme_id");
        channelId = getIntent().getStringExtra("channel_id");
        channelName = getIntent().getStringExtra("channelId_name");
        gameState = getIntent().getIntExtra("game_state", 0);
    }

    /**
     * 初始化
     */
    private void setupView() {
        prizeAdapter = new PrizeAdapter(this, this);
        prizeAdapter.setMaxCount(maxPrizes);
        prizeGrid.setAdapter(prizeAdapter);

        // Chooses which of the stop and publish buttons is shown. In state 2 the stop button is
        // also greyed and disabled, so it cannot be pressed again.
        if (gameState == 1) {
            stopButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            stopButton.setText("\u505c\u6b62\u6e38\u620f");
            editable = false;
        } else if (gameState == 2) {
            stopButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            stopButton.setText("\u5df2\u505c\u6b62");
            stopButton.setBackgroundResource(R.drawable.bg_recd_c5c5c5_fill);
            stopButton.setEnabled(false);
            editable = false;
        } else {
            stopButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            editable = true;
        }

        // Seeds the model with the intent values so a new game already carries its channel before
        // any server data arrives.
        gameInfo.setChannelId(channelId);
        gameInfo.setChannelName(channelName);
        gameInfo.setGame_id(gameId);

        // A new game has no server id yet, so it only requests one; the info and prize requests
        // need an existing game id.
        if (isCreate) {
            fetchGameId();
        } else {
            loadGameInfo();
            loadPrizeList();
        }
    }

    //获取游戏详细信息
    private void loadGameInfo() {
        showLoading();
        // Each request shows the loading indicator and hides it in both callbacks, so a failure
        // also clears it but leaves the fields unchanged.
        PindaoApi.getGameInfo(channelId, gameId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                hideLoading();
                // The server object replaces gameInfo, so the values set in setupView are kept
                // only if the server returns them. The on-site switch is checked for any non-zero
                // flag.
                gameInfo = (GameInfoBean) object;
                activeHoursText.setText(gameInfo.getTime_length() + "");
                activeHoursUnit.setText(" \u5c0f\u65f6");
                activeHoursText.setVisibility(View.VISIBLE);
                activeHoursUnit.setVisibility(View.VISIBLE);
                freeNumInput.setText(gameInfo.getFree_num());
                // Moves the cursor to the end of the loaded count, e.g. after "12" it sits at
                // position 2.
                freeNumInput.setSelection(gameInfo.getFree_num().length());
                //0：关闭，1：开启
                siteActivityToggle.setChecked(gameInfo.getIs_scene_game() != 0);
                activityDescView.setText(gameInfo.getGame_activity_desc());
            }

            @Override
            public void onFailure(Object msg) {
                hideLoading();
            }
        });
    }

    //获取游戏奖品列表
    private void loadPrizeList() {
        showLoading();
        PindaoApi.getPrizeList(channelId, gameId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                hideLoading();
                // The response is cast unchecked to a prize list and replaces the adapter's data;
                // onActivityResult calls this again after the prize editor returns.
                ArrayList<PrizeBean> beens = (ArrayList<PrizeBean>) object;
                prizeAdapter.setData(beens);
            }

            @Override
            public void onFailure(Object msg) {
                hideLoading();
            }
        });
    }

    /**
     * Asks the server to create a game and reads "game_id" from its JSON reply. It is also called
     * from onResult when a prize is added before any id exists.
     */
    private void fetchGameId() {
        showLoading();
        PindaoApi.createGame(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                hideLoading();
                String result = (String) object;
                try {
                    JSONObject json = new JSONObject(result);
                    // If the reply isn't valid JSON or lacks the key, the exception is only
                    // printed and gameId keeps its earlier value.
                    gameId = json.getString("game_id");
                    gameInfo.setGame_id(gameId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object msg) {
                hideLoading();
            }
        });
    }

    //发布游戏
    private void publishGame() {
        showLoading();
        // Reached only after saveConfiguration succeeds with conf true, so the server always holds
        // the latest settings before publishing.
        PindaoApi.publishGame(channelId, gameId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                hideLoading();
                String result = (String) object;
                LogUtils.logDebug(result);
                ToastUtils.show("\u53d1\u5e03\u6210\u529f");
                // The broadcast tells listeners of this action that the game changed, and the
                // screen closes.
                finishWithBroadcast();
            }

            @Override
            public void onFailure(Object msg) {
                hideLoading();
            }
        });
    }


    /**
     * 保存设置好的信息到服务器
     */
    private void saveConfiguration(final boolean closeAfter, final boolean conf) {
        // Sends gameInfo as filled by validateInput. With conf true the save chains into
        // publishGame; otherwise it shows a toast. closeAfter finishes the screen after either
        // path. The only caller, confirmSend, passes (false, true). No loading indicator is shown
        // here, and a failure does nothing.
        PindaoApi.saveGameConfig(gameInfo, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                String result = (String) object;
                LogUtils.logDebug(result);
                if (conf) {
                    publishGame();
                } else {
                    ToastUtils.show("\u4fdd\u5b58\u6210\u529f");
                }
                if (closeAfter) finish();
            }

            @Override
            public void onFailure(Object msg) {
            }
        });
    }

    /**
     * 停止游戏
     */
    private void stopGame() {
        showLoading();
        // On success only the button changes to the disabled stopped look; the gameState field
        // keeps its old value.
        PindaoApi.stopGame(gameId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                hideLoading();
                stopButton.setText("\u5df2\u505c\u6b62");
                stopButton.setBackgroundResource(R.drawable.bg_recd_c5c5c5_fill);
                stopButton.setEnabled(false);
            }

            @Override
            public void onFailure(Object msg) {
                hideLoading();
            }
        });
    }

    private void finishWithBroadcast() {
        // Sends the same update broadcast after each successful publish before closing.
        sendBroadcast(new Intent("action_zhuawawa_inSetting"));
        finish();
    }

    //编辑游戏说明
    private void editActivityDesc() {
        String act_desc = activityDescView.getText().toString().trim();
        // An empty description is replaced by the default explanation text, so the editor never
        // opens blank.
        if (act_desc.equals("")) act_desc = getString(R.string.discount_game_explain);

        Intent intent = new Intent(this, EditActiviteDescActivity.class);
        intent.putExtra("data", act_desc);
        intent.putExtra("type", 1);
        // Type 1 is passed to the description editor; its result comes back under secondStep and
        // fills activityDescView.
        startActivityForResult(intent, secondStep);
    }

    private void bindClickListeners() {
        returnIcon.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        activeRow.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        activityDescRow.setOnClickListener(this);

        // Tapping the count field clears its red highlight, which validateInput set on failure.
        freeNumInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightRow(secondStep, false);
            }
        });
    }

    //校验输入
    private boolean validateInput() {
        // Checks fields in a fixed order (duration, free count, description, prize count) and
        // stops at the first failure, which gets a toast and a red row. Each field that passes is
        // written into gameInfo before the next check, so a failed run can leave earlier fields
        // already updated. Returns true only when all four pass.
        boolean bRet = false;
        String time = activeHoursText.getText().toString();
        String freeNum = freeNumInput.getText().toString();
        String gameDesc = activityDescView.getText().toString();

        // Removes focus from the count field, so its typed value is final before it is read.
        freeNumInput.clearFocus();
        if (AppUtils.isEmptyString(time)) {
            ToastUtils.show("\u6d3b\u52a8\u65f6\u957f\u4e0d\u80fd\u4e3a\u7a7a");
            highlightRow(firstStep, true);
        }else {
            gameInfo.setTime_length(time);

            if (AppUtils.isEmptyString(freeNum)) {
                ToastUtils.show("\u514d\u8d39\u6b21\u6570\u4e0d\u80fd\u4e3a\u7a7a");
                highlightRow(secondStep, true);
            } else if(parseCount(freeNum)<0 || parseCount(freeNum)>999 ) {
                ToastUtils.show("\u514d\u8d39\u6b21\u6570\u6700\u5927\u4e3a999\u6b21");
                highlightRow(secondStep, true);
            } else {
                gameInfo.setFree_num(freeNum);
                // The on-site flag is stored as 1 when checked and 0 otherwise.
                gameInfo.setIs_scene_game(siteActivityToggle.isChecked() ? 1 : 0);

                if (AppUtils.isEmptyString(gameDesc)) {
                    ToastUtils.show("\u8bf7\u8f93\u5165\u6e38\u620f\u8bf4\u660e");
                    highlightRow(3, true);
                } else {
                    // The prize check has no row to highlight, so it shows only a toast.
                    gameInfo.setGame_activity_desc(gameDesc);
                    //首先要有一个奖品才能发布游戏
                    if (prizeAdapter.getPrizeCount() <= 0) {
                        ToastUtils.show("\u8bf7\u81f3\u5c11\u914d\u7f6e\u4e00\u4e2a\u5956\u54c1");
                    } else {
                        bRet = true;
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * Turns a number-format failure into -1, which the range check in validateInput always
     * rejects.
     */
    private static int parseCount(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns true only outside states 1 and 2; otherwise a state-specific toast is shown and the
     * caller skips its action.
     */
    private boolean checkEditable() {
        boolean ret = false;
        if (gameState == 1) {
            ToastUtils.show("\u6e38\u620f\u8fdb\u884c\u4e2d\u4e0d\u5141\u8bb8\u4fee\u6539");
        } else if (gameState == 2) {
            ToastUtils.show("\u6e38\u620f\u5df2\u7ed3\u675f\u4e0d\u5141\u8bb8\u4fee\u6539");
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Light sets the pale red error colour, and not light sets white. Rows 1 to 3 are the
     * duration, free-count and description rows. Any other number changes nothing.
     */
    private void highlightRow(int whichRow, boolean isLight) {
        if (whichRow == 1 && isLight) {
            timeRow.setBackgroundColor(AppUtils.getColorById(R.color.color_ffd8d6));
        } else if (whichRow == 1 && !isLight) {
            timeRow.setBackgroundColor(AppUtils.getColorById(R.color.white));
        } else if (whichRow == 2 && isLight) {
            freeNumRow.setBackgroundColor(AppUtils.getColorById(R.color.color_ffd8d6));
        } else if (whichRow == 2 && !isLight) {
            freeNumRow.setBackgroundColor(AppUtils.getColorById(R.color.white));
        } else if (whichRow == 3 && isLight) {
            activityDescInputRow.setBackgroundColor(AppUtils.getColorById(R.color.color_ffd8d6));
        } else if (whichRow == 3 && !isLight) {
            activityDescInputRow.setBackgroundColor(AppUtils.getColorById(R.color.white));
        }
    }

    @Override
    public void onClick(View view) {
        // Preview and publish check checkEditable before validating, but template save only
        // validates, so a template can be saved in any game state.
        switch (view.getId()) {
            case R.id.agc_return:
                // A locked game has nothing to lose, so it closes without the exit prompt.
                if (editable) confirmExit();
                else finish();
                break;

            case R.id.agc_active_rr:  //取消活动时长高亮并选择时长
                highlightRow(firstStep, false);
                pickActivityHours();
                break;

            case R.id.agc_activity_description_rr:  //游戏说明输入框
                highlightRow(3, false);
                editActivityDesc();
                break;

            case R.id.agc_preview: //预览
                if (!checkEditable()) break;

                if (validateInput()) {
                    // The preview URL carries the channel id, the logged-in account's access token
                    // and id, and the game id. The page opens in an in-app web view.
                    String url = "https://game.example/pd/zhuawawa/html/index.html?isYulan=ture" + "&channelId=" + channelId +
                            "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken() + "&gameId=" + gameId + "&userId=" + SApplication.getInstance().getAccountId() + "&ver=" + 1 + "&isAd=" + 1;
                    openPreviewUrl(url);
                }
                break;

            case R.id.agc_psave:  //保存模板
                if (validateInput()) {
                    submitTemplate();
                }
                break;

            case R.id.agc_stop_game: //停止游戏
                // Returns from onClick right away for a game already stopped in state 2; otherwise
                // a confirmation dialog comes before the stop request.
                if (gameState == 2) {
                    ToastUtils.show("\u6e38\u620f\u5df2\u7ed3\u675f");
                    return;
                }
                confirmStop();
                break;

            case R.id.agc_send_game: //发布游戏
                if (!checkEditable()) break;

                if (validateInput()) {
                    confirmSend();
                }
                break;
        }
    }

    //保存模版：先调用校验接口，再弹框输入模版名称
    private void submitTemplate() {
        // Only when the server accepts the template check does the name dialog open. The entered
        // name is stored on gameInfo, and then the template is saved. A failed check does nothing.
        PindaoApi.checkTemplate(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                TemplateNameDialog dialog = new TemplateNameDialog(GameConfigurationActivity.this);
                dialog.show(new TemplateNameDialog.TemplateNameListener() {
                    @Override
                    public void onResult(Object data) {
                        String game_name = (String) data;
                        gameInfo.setGame_name(game_name);
                        saveTemplate();
                    }
                });
            }

            @Override
            public void onFailure(Object msg) {

            }
        });
    }

    private void saveTemplate() {
        PindaoApi.saveTemplate(gameInfo, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                // Broadcasts so listeners can refresh their template list, then hides the keyboard
                // left by the name dialog.
                ToastUtils.show("\u6a21\u677f\u5df2\u4fdd\u5b58");
                //刷新列表
                sendBroadcast(new Intent("action_zhuawawa_configuration_record_update"));
                SystemUtils.hideKeyboard(GameConfigurationActivity.this, mainLayout);
            }

            @Override
            public void onFailure(Object msg) {

            }
        });
    }

    /**
     * 预览
     */
    private void openPreviewUrl(String url) {
        Intent intent = new Intent(this, GameWebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 游戏发布confirmDialog
     */
    private void confirmSend() {
        // The right button confirms. It saves the settings, and the save's callback then
        // publishes.
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.tv_tip),
                getString(R.string.type_affirm_send_game), getString(R.string.type_examine), getString(R.string.type_affirm_send));
        dialog.show(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(Object data) {
            }

            @Override
            public void onRightClick(Object data) {
                saveConfiguration(false, true);
            }
        });
    }

    /**
     * 停止游戏confirmDialog
     */
    private void confirmStop() {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.tv_tip),
                getString(R.string.type_stop_game), getString(R.string.btn_text_cancel), getString(R.string.type_affirm_stop));
        dialog.show(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(Object data) {
            }

            @Override
            public void onRightClick(Object data) {
                // The stop request is sent only from the dialog's right button; the left button
                // only closes the dialog.
                stopGame();
            }
        });
    }

    /**
     * 选择活动时长PickerDialog
     */
    private void pickActivityHours() {
        // The picked hour is only shown in the view; validateInput later reads it from there into
        // gameInfo.
        HourPicker picker = HourPicker.getInstance();
        picker.show(this, mainLayout, new HourPicker.HourPickListener() {
            @Override
            public void onClick(int hour) {
                activeHoursText.setText(hour + "");
                activeHoursUnit.setText(" \u5c0f\u65f6");
                activeHoursText.setVisibility(View.VISIBLE);
                activeHoursUnit.setVisibility(View.VISIBLE);
            }
        });
    }

    //提示退出编辑
    private void confirmExit() {
        // Here the buttons are reversed from the other dialogs: the left button leaves the screen
        // and the right one stays.
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.tv_tip),
                getString(R.string.type_exit_editor_tip_game));
        dialog.show(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(Object data) {
                finish();
            }

            @Override
            public void onRightClick(Object data) {
            }
        });
    }

    @Override
    public Object getParam(int data) {
        // Always returns null, whatever number is passed.
        return null;
    }

    @Override
    public void onResult(Object obj, int type) {
        // Handles code 101 (add a prize) and 102 (edit the prize at the given index). Other codes
        // are ignored. Both editors return under firstStep, which reloads the prize list.
        switch (type) {
            case 101: //添加奖品
                // Without a game id the tap only requests one; the user has to tap add again once
                // the id has arrived.
                if (AppUtils.isEmptyString(gameInfo.getGame_id())) {
                    fetchGameId();
                    break;
                }

                if (!checkEditable()) break;
                Intent intent = new Intent(this, GamePrizeSetActivity.class);
                intent.putExtra("is_create", true);
                intent.putExtra("geme_id", gameInfo.getGame_id());
                intent.putExtra("channel_id", channelId);
                intent.putExtra("channelId_name", channelName);
                startActivityForResult(intent, firstStep);
                break;

            case 102: //修改奖品
                // obj must be a boxed int, or the cast throws; a negative index is ignored.
                int which = (int) obj;
                if (!checkEditable() || which < 0) break;

                PrizeBean bean = prizeAdapter.getPrize(which);
                Intent in = new Intent(this, GamePrizeSetActivity.class);
                in.putExtra("extra_bean", bean);
                in.putExtra("geme_id", gameInfo.getGame_id());
                in.putExtra("channel_id", channelId);
                in.putExtra("channelId_name", channelName);
                startActivityForResult(in, firstStep);
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        // Always returns null; this screen calls its own requests directly.
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // When editable, the back key opens the exit prompt and returns true so the default close
        // doesn't run; all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editable) {
                confirmExit();
                ret = true;
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any editor that returns data triggers the update, and a
        // return without data changes nothing.
        if (data != null) {
            switch (requestCode) {
                // A prize was added or edited on the server, so the list is fetched again instead
                // of being changed here.
                case firstStep:
                    loadPrizeList();
                    break;

                case secondStep: //游戏说明
                    activityDescView.setText(data.getStringExtra("data"));
                    break;
            }
        }
    }

}
