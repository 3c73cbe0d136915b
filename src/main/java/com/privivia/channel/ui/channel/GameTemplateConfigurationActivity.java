/*
 * Edits a game template for one channel. It loads the template and its prize list from PindaoApi
 * and lets the user change the active hours, free play count, scene flag, description and prizes.
 * It then saves, publishes or deletes the template. The ids come from the launching intent in
 * initViews, and initData starts both loads. gameInfo and the prizes list are the shared state:
 * the loaders fill them, validateInput copies the form fields into gameInfo, the prize and
 * description editors report back through onActivityResult, and saveTemplate and sendGame upload
 * both. Each successful save, publish or delete ends in finishWithUpdate, which broadcasts a
 * refresh action before closing.
 */
package com.privivia.channel.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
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
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.dialog.ConfirmDialog;
import com.privivia.channel.utils.picker.HourPicker;
import com.privivia.channel.view.NoScrollGridView;

import java.util.ArrayList;

public class GameTemplateConfigurationActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ImageView backIcon;
    private RelativeLayout rowOne;
    private RelativeLayout rowTwo;
    private RelativeLayout rowThree;
    private RelativeLayout rowFour;
    private RelativeLayout activeTimeRow;
    private TextView activeLength;
    private TextView activeLengthUnit;
    private EditText freeNumberInput;
    private EditText templateNameInput;
    private ToggleButton sceneGameToggle;
    private TextView activityDescView;
    private NoScrollGridView prizeGrid;
    private Button previewButton;
    private Button saveButton;
    private Button sendButton;
    private Button deleteButton;
    private LinearLayout mainLayout;
    private ScrollView scrollView;
    private RelativeLayout descriptionRow;
    /**
     * Shows the prizes list in the grid. It is handed the list again through setData after every
     * change, and it reports add and edit taps back through onResult.
     */
    private PrizeAdapter prizeAdapter;
    private int gameState;
    private boolean ready = true;
    /**
     * Passed to the adapter's setMaxCount in initData.
     */
    private int maxPrizes = 8;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    /**
     * Starts as an empty bean that holds only the ids set in initData. A successful loadGameInfo
     * replaces the whole object with the bean returned by the server, so later writes from
     * validateInput go into that bean.
     */
    private GameInfoBean gameInfo = new GameInfoBean();
    private String channelId = "";
    private String channelName = "";
    private String gameId = "";
    private String gameName = "";
    /**
     * Working copy of the prizes. loadPrizes refills it, onActivityResult edits it by index, and
     * saveTemplate and sendGame send it as it stands.
     */
    private ArrayList<PrizeBean> prizes = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acrivity_game_template_configuration_layout);
        // initViews must run first, because it binds the views and reads the intent ids that
        // initData uses for both requests.
        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        this.mainLayout = (LinearLayout) findViewById(R.id.agc_main);
        this.backIcon = (ImageView) findViewById(R.id.agc_return);
        this.activeTimeRow = (RelativeLayout) findViewById(R.id.agc_active_rr);
        this.activeLength = (TextView) findViewById(R.id.agc_active_long);
        this.activeLengthUnit = (TextView) findViewById(R.id.agc_active_long_text);
        this.freeNumberInput = (EditText) findViewById(R.id.agc_number_of_free);
        this.templateNameInput = (EditText) findViewById(R.id.agc_template_name);
        this.sceneGameToggle = (ToggleButton) findViewById(R.id.agc_site_activity_select);
        this.activityDescView = (TextView) findViewById(R.id.agc_activity_description);
        this.prizeGrid = (NoScrollGridView) findViewById(R.id.agc_activity_prize_list);
        this.previewButton = (Button) findViewById(R.id.agc_preview);
        this.saveButton = (Button) findViewById(R.id.agc_psave);
        this.sendButton = (Button) findViewById(R.id.agc_send_game);
        this.deleteButton = (Button) findViewById(R.id.agc_delete_template);
        this.descriptionRow = (RelativeLayout) findViewById(R.id.agc_activity_description_rr);
        this.rowOne = (RelativeLayout) findViewById(R.id.mast_write1);
        this.rowTwo = (RelativeLayout) findViewById(R.id.mast_write2);
        this.rowThree = (RelativeLayout) findViewById(R.id.mast_write3);
        this.rowFour = (RelativeLayout) findViewById(R.id.mast_write4);
        this.scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // The extra keys must match what the launching screen puts in. A missing string extra
        // gives null, which replaces the empty-string default.
        this.gameId = getIntent().getStringExtra("geme_id");
        this.gameName = getIntent().getStringExtra("geme_name");
        this.channelId = getIntent().getStringExtra("channel_id");
        this.channelName = getIntent().getStringExtra("channelId_name");
        this.gameState = getIntent().getIntExtra("game_state", 0);
    }

    private void initData() {
        setTitleText(this.gameName);
        // The adapter gets this activity as its callback, so its add and edit taps arrive in
        // onResult with codes 101 and 102.
        this.prizeAdapter = new PrizeAdapter(this, this);
        this.prizeAdapter.setMaxCount(this.maxPrizes);
        this.prizeGrid.setAdapter(this.prizeAdapter);
        this.gameInfo.setChannelId(this.channelId);
        this.gameInfo.setChannelName(this.channelName);
        this.gameInfo.setGame_id(this.gameId);
        // Both requests call showLoading, and each callback calls hideLoading, so the first one
        // to finish may hide the indicator while the other is still pending.
        loadGameInfo();
        loadPrizes();
    }

    private void loadGameInfo() {
        showLoading();
        PindaoApi.getGameTemplate(this.channelId, this.gameId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                GameTemplateConfigurationActivity.this.hideLoading();
                // Replaces gameInfo wholesale, including the channel and game ids set in initData,
                // with whatever the server returned.
                GameTemplateConfigurationActivity.this.gameInfo = (GameInfoBean) object;
                GameTemplateConfigurationActivity.this.activeLength.setText("" + GameTemplateConfigurationActivity.this.gameInfo.getTime_length());
                GameTemplateConfigurationActivity.this.activeLengthUnit.setText(" 小时");
                // Both labels are also made visible by showHourPicker. validateInput reads
                // activeLength's text, so a label that was never filled stops validation.
                GameTemplateConfigurationActivity.this.activeLength.setVisibility(View.VISIBLE);
                GameTemplateConfigurationActivity.this.activeLengthUnit.setVisibility(View.VISIBLE);
                GameTemplateConfigurationActivity.this.freeNumberInput.setText(GameTemplateConfigurationActivity.this.gameInfo.getFree_num());
                // Puts the cursor at the end of the loaded count.
                GameTemplateConfigurationActivity.this.freeNumberInput.setSelection(GameTemplateConfigurationActivity.this.gameInfo.getFree_num().length());
                // Any non-zero is_scene_game value checks the toggle. validateInput writes it back
                // as 1 or 0.
                GameTemplateConfigurationActivity.this.sceneGameToggle.setChecked(GameTemplateConfigurationActivity.this.gameInfo.getIs_scene_game() != 0);
                GameTemplateConfigurationActivity.this.activityDescView.setText(GameTemplateConfigurationActivity.this.gameInfo.getGame_activity_desc());
                GameTemplateConfigurationActivity.this.templateNameInput.setText(GameTemplateConfigurationActivity.this.gameInfo.getGame_name());
            }

            @Override
            public void onFailure(Object obj) {
                GameTemplateConfigurationActivity.this.hideLoading();
            }
        });
    }

    private void loadPrizes() {
        showLoading();
        PindaoApi.getGamePrizeList(this.gameId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                GameTemplateConfigurationActivity.this.hideLoading();
                // Clearing and refilling keeps the same list object that onActivityResult edits
                // and that the save and publish calls send.
                GameTemplateConfigurationActivity.this.prizes.clear();
                GameTemplateConfigurationActivity.this.prizes.addAll((ArrayList) object);
                GameTemplateConfigurationActivity.this.prizeAdapter.setData(GameTemplateConfigurationActivity.this.prizes);
            }

            @Override
            public void onFailure(Object obj) {
                GameTemplateConfigurationActivity.this.hideLoading();
            }
        });
    }

    private void saveTemplate() {
        // No loading indicator is shown for this request. A failure leaves the screen open and the
        // form unchanged.
        PindaoApi.saveGameTemplate(this.gameInfo, this.prizes, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                ToastUtils.show("模板已保存");
                GameTemplateConfigurationActivity.this.finishWithUpdate();
            }

            @Override
            public void onFailure(Object obj) {
            }
        });
    }

    private void sendGame() {
        PindaoApi.publishGame(this.gameInfo, this.prizes, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                // Publishing sends both the record-update broadcast and the in-setting broadcast,
                // and each helper calls finish.
                GameTemplateConfigurationActivity.this.finishWithUpdate();
                GameTemplateConfigurationActivity.this.finishAfterSetting();
            }

            @Override
            public void onFailure(Object obj) {
            }
        });
    }

    private void deleteTemplate() {
        showLoading();
        // Uses channelId and gameId from the intent, not the ids held in gameInfo.
        PindaoApi.deleteGameTemplate(this.channelId, this.gameId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                GameTemplateConfigurationActivity.this.hideLoading();
                GameTemplateConfigurationActivity.this.finishWithUpdate();
            }

            @Override
            public void onFailure(Object obj) {
                GameTemplateConfigurationActivity.this.hideLoading();
            }
        });
    }

    private void finishAfterSetting() {
        // Lets receivers registered for this action react. Only sendGame reaches it.
        sendBroadcast(new Intent("action_zhuawawa_inSetting"));
        finish();
    }

    private void finishWithUpdate() {
        sendBroadcast(new Intent("action_zhuawawa_configuration_record_update"));
        // Hides the keyboard, with mainLayout as the view argument, before the activity finishes.
        SystemUtils.hideKeyboard(this, this.mainLayout);
        finish();
    }

    private void openDescEditor() {
        // The text is trimmed, so a description of only spaces counts as empty and the editor
        // opens with the discount_game_explain text instead.
        String desc = this.activityDescView.getText().toString().trim();
        if (desc.equals("")) {
            desc = getString(R.string.discount_game_explain);
        }
        Intent intent = new Intent(this, EditActiviteDescActivity.class);
        intent.putExtra("data", desc);
        intent.putExtra("type", 1);
        // Request code 2 is the case in onActivityResult that copies the edited text back into
        // activityDescView.
        startActivityForResult(intent, 2);
    }

    private void bindListeners() {
        this.backIcon.setOnClickListener(this);
        this.previewButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);
        this.activeTimeRow.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.descriptionRow.setOnClickListener(this);
        // Tapping an input resets its row to white after validateInput may have marked it. The
        // free count input resets row 2, and the name input resets row 1.
        this.freeNumberInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameTemplateConfigurationActivity.this.highlightRow(2, false);
            }
        });
        this.templateNameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameTemplateConfigurationActivity.this.highlightRow(1, false);
            }
        });
        // setFilters replaces any filters the name field had before with this single filter.
        this.templateNameInput.setFilters(new InputFilter[]{new AlphanumericInputFilter()});
    }

    // 仅允许输入中文、字母和数字
    private class AlphanumericInputFilter implements InputFilter {
        private AlphanumericInputFilter() {
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The regex tests the whole inserted chunk, so the chunk is accepted or dropped as one
            // piece. Typing "a" passes, but pasting "ab c" is dropped because of the space. A
            // deletion has an empty source, which fails the match, and the empty replacement keeps
            // the deletion working.
            if (source.toString().matches("^[\\u4e00-\\u9fa5a-zA-Z0-9]+$")) {
                return null;
            }
            return "";
        }
    }

    // 发送时不校验也不更新模板名称
    private boolean validateInput(boolean send) {
        // Checks the fields in a fixed order and stops at the first failure with a toast and a
        // marked row. Each field that passes is copied into gameInfo before the next check, so a
        // failed call can leave gameInfo partly updated. Returns true only when every field is
        // filled and the adapter holds at least one prize.
        String templateName = this.templateNameInput.getText().toString();
        String activeLength = this.activeLength.getText().toString();
        String freeNumberInput = this.freeNumberInput.getText().toString();
        String activityDescView = this.activityDescView.getText().toString();
        // Focus is cleared from the free count field on every call, whether validation passes or
        // not.
        this.freeNumberInput.clearFocus();
        if (!send) {
            if (AppUtils.isEmptyString(templateName)) {
                ToastUtils.show("模板名称不能为空");
                highlightRow(1, true);
                return false;
            }
            this.gameInfo.setGame_name(templateName);
        }
        if (AppUtils.isEmptyString(activeLength)) {
            ToastUtils.show("活动时长不能为空");
            highlightRow(2, true);
            return false;
        } else {
            // The hour count is stored as the label's text, not as a number.
            this.gameInfo.setTime_length(activeLength);
            if (AppUtils.isEmptyString(freeNumberInput)) {
                ToastUtils.show("免费次数不能为空");
                highlightRow(3, true);
                return false;
            } else if (parseCount(freeNumberInput) < 0 || parseCount(freeNumberInput) > 999) {
                ToastUtils.show("免费次数最大为999次");
                highlightRow(3, true);
                return false;
            } else {
                this.gameInfo.setFree_num(freeNumberInput);
                this.gameInfo.setIs_scene_game(this.sceneGameToggle.isChecked() ? 1 : 0);
                if (AppUtils.isEmptyString(activityDescView)) {
                    ToastUtils.show("请输入游戏说明");
                    highlightRow(4, true);
                    return false;
                }
                this.gameInfo.setGame_activity_desc(activityDescView);
                // Counts prizes through the adapter, not through the prizes field.
                if (this.prizeAdapter.getPrizeCount() > 0) {
                    return true;
                }
                ToastUtils.show("请至少配置一个奖品");
                return false;
            }
        }
    }

    /**
     * Returns -1 for anything Integer.parseInt rejects, including values that overflow int.
     */
    private static int parseCount(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Maps rows 1 to 4 to rowOne through rowFour. focused paints color_ffd8d6, and otherwise the
     * row is painted white. Any other row number changes nothing.
     */
    private void highlightRow(int row, boolean focused) {
        if (row == 1 && focused) {
            this.rowOne.setBackgroundColor(AppUtils.getColorById(R.color.color_ffd8d6));
        } else if (row == 1 && !focused) {
            this.rowOne.setBackgroundColor(AppUtils.getColorById(R.color.white));
        } else if (row == 2 && focused) {
            this.rowTwo.setBackgroundColor(AppUtils.getColorById(R.color.color_ffd8d6));
        } else if (row == 2 && !focused) {
            this.rowTwo.setBackgroundColor(AppUtils.getColorById(R.color.white));
        } else if (row == 3 && focused) {
            this.rowThree.setBackgroundColor(AppUtils.getColorById(R.color.color_ffd8d6));
        } else if (row == 3 && !focused) {
            this.rowThree.setBackgroundColor(AppUtils.getColorById(R.color.white));
        } else if (row == 4 && focused) {
            this.rowFour.setBackgroundColor(AppUtils.getColorById(R.color.color_ffd8d6));
        } else if (row == 4 && !focused) {
            this.rowFour.setBackgroundColor(AppUtils.getColorById(R.color.white));
        }
    }

    @Override
    public void onClick(View v) {
        // Preview and save require full validation, template name included. Send skips the name
        // check and asks for confirmation first. Delete asks for confirmation without validating
        // anything.
        switch (v.getId()) {
            case R.id.agc_return:
                finish();
                return;
            case R.id.agc_active_rr:
                highlightRow(1, false);
                showHourPicker();
                return;
            case R.id.agc_activity_description_rr:
                highlightRow(3, false);
                openDescEditor();
                return;
            case R.id.agc_preview:
                if (validateInput(false)) {
                    // The preview address carries the channel id, the account's access token, the
                    // game id and the account id as query parameters.
                    openWebView("https://game.appsite.example/pd/zhuawawa/temp_html/index.html?isYulan=ture&channelId=" + this.channelId + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken() + "&gameId=" + this.gameId + "&userId=" + SApplication.getInstance().getAccountId() + "&ver=1&isAd=1");
                    return;
                }
                return;
            case R.id.agc_psave:
                if (validateInput(false)) {
                    saveTemplate();
                    return;
                }
                return;
            case R.id.agc_send_game:
                if (validateInput(true)) {
                    showSendConfirm();
                    return;
                }
                return;
            case R.id.agc_delete_template:
                showDeleteConfirm();
                return;
            default:
                return;
        }
    }

    private void openWebView(String url) {
        Intent intent = new Intent(this, GameWebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void showSendConfirm() {
        // Only the right button publishes; the left callback does nothing.
        new ConfirmDialog(this, getString(R.string.tv_tip), getString(R.string.type_affirm_send_game), getString(R.string.type_examine), getString(R.string.type_affirm_send)).show(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(Object object) {
            }

            @Override
            public void onRightClick(Object object) {
                GameTemplateConfigurationActivity.this.sendGame();
            }
        });
    }

    private void showDeleteConfirm() {
        // Here the left button deletes and the right callback does nothing, which is the reverse
        // of showSendConfirm.
        new ConfirmDialog(this, "确定删除该模板？").show(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(Object object) {
                GameTemplateConfigurationActivity.this.deleteTemplate();
            }

            @Override
            public void onRightClick(Object object) {
            }
        });
    }

    private void showHourPicker() {
        // The picked hour only replaces the label text. It reaches gameInfo when validateInput
        // next runs.
        HourPicker.getInstance().show(this, this.mainLayout, new HourPicker.HourPickListener() {
            @Override
            public void onClick(int hour) {
                GameTemplateConfigurationActivity.this.activeLength.setText("" + hour);
                GameTemplateConfigurationActivity.this.activeLengthUnit.setText(" 小时");
                GameTemplateConfigurationActivity.this.activeLength.setVisibility(View.VISIBLE);
                GameTemplateConfigurationActivity.this.activeLengthUnit.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public Object getParam(int nums) {
        return null;
    }

    @Override
    public void onResult(Object obj, int pos) {
        // Handles adapter callbacks. Code 101 opens the prize editor to add a prize, and 102 opens
        // it to edit the prize at index obj. Both cast obj to Integer and use request code 1, so
        // the result comes back through case 1 of onActivityResult.
        int num;
        PrizeBean bean;
        Intent intent;
        switch (pos) {
            case 101:
                // The add request is dropped silently while gameInfo holds no game id.
                if (!AppUtils.isEmptyString(this.gameInfo.getGame_id())) {
                    Intent intent2 = new Intent(this, GamePrizeSetActivity.class);
                    intent2.putExtra("is_create", true);
                    intent2.putExtra("geme_id", this.gameInfo.getGame_id());
                    intent2.putExtra("channel_id", this.channelId);
                    intent2.putExtra("channelId_name", this.channelName);
                    intent2.putExtra("type", 1);
                    intent2.putExtra("num", ((Integer) obj).intValue());
                    startActivityForResult(intent2, 1);
                    return;
                }
                return;
            case 102:
                num = ((Integer) obj).intValue();
                // A negative index is ignored.
                if (num >= 0) {
                    bean = this.prizeAdapter.getPrize(num);
                    intent = new Intent(this, GamePrizeSetActivity.class);
                    intent.putExtra("extra_bean", bean);
                    intent.putExtra("geme_id", this.gameInfo.getGame_id());
                    intent.putExtra("channel_id", this.channelId);
                    intent.putExtra("channelId_name", this.channelName);
                    intent.putExtra("type", 1);
                    intent.putExtra("num", num);
                    startActivityForResult(intent, 1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        // No presenter is supplied; network calls go straight through PindaoApi.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is never checked. Any return that carries data is applied, and a return
        // without data changes nothing.
        if (data != null) {
            switch (requestCode) {
                case 1:
                    // Missing extras default to an add at index 0. An index at or past the end
                    // appends, and a smaller one replaces. With 3 prizes, num 3 appends a fourth
                    // prize and num 1 replaces the second. Removal expects num to be an existing
                    // index.
                    boolean isAdd = data.getBooleanExtra("is_add", true);
                    int num = data.getIntExtra("num", 0);
                    PrizeBean bean = (PrizeBean) data.getSerializableExtra("extra_bean");
                    if (isAdd) {
                        if (num >= this.prizes.size()) {
                            this.prizes.add(bean);
                        } else {
                            this.prizes.set(num, bean);
                        }
                    } else {
                        this.prizes.remove(num);
                    }
                    // Hands the edited list to the adapter so the grid shows the change.
                    this.prizeAdapter.setData(this.prizes);
                    return;
                case 2:
                    // Takes the text returned by the editor that openDescEditor opened;
                    // validateInput later reads it from this view.
                    this.activityDescView.setText(data.getStringExtra("data"));
                    return;
                default:
                    return;
            }
        }
    }
}
