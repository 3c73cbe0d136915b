/*
 * Screen for creating or editing one game prize: its image, name, count, description and winning
 * odds. The intent supplies the mode flags and ids, and the prize is either a new PrizeBean or the
 * serialized bean passed in. The odds field holds a per-mille value from 0 to 1000, and three
 * controls keep it and each other in step through their listeners: the seek bar, the percent text
 * box and the star rating. Submitting copies the validated form into the prize and uploads a newly
 * cropped image first, if there is one. The prize then goes back to the caller directly when
 * prizeType is 1, or is saved on the server first; delete follows the same split, and both paths
 * return result code 100.
 */
package com.privivia.channel.ui.channel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.base.BaseFragmentActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.PrizeBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.me.EditActiviteDescActivity;
import com.privivia.channel.utils.dialog.ConfirmDialog;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.FileUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.WithdrawCalcUtils;
import com.qiniu.android.http.ResponseInfo;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

public class GamePrizeSetActivity extends BaseFragmentActivity implements View.OnClickListener {


    private ImageView prizeImage;
    private EditText nameEdit;
    private EditText numEdit;
    private RatingBar probabilityStars;
    private SeekBar probabilitySeekBar;
    private EditText probabilityEdit;

    private Button submitButton;
    private Button cancelButton;
    private Button deleteButton;

    private PrizeBean prize;
    private String imagePath;
    private LinearLayout explainLayout;
    private ScrollView scrollView;

    /**
     * Stored in per-mille: 500 is shown as "50.0" percent and saved as 0.5.
     */
    private int odds = 500;   // 获奖概率
    private boolean enabled = true;
    /**
     * Offset used by afterTextChanged to find the second digit after the decimal point, which
     * limits the odds text to one decimal.
     */
    private final int fixedValue = 2;

   private RelativeLayout highlightLayout1, highlightLayout2;
    private RelativeLayout descLayout;
    private TextView descText;
    private ImageView backImage;
    private TextView explainText;
    private ImageView mustStarImage;
    /**
     * A value of 1 makes submit and delete return the prize to the caller without any server call;
     * any other value goes through PindaoApi.
     */
    private int prizeType=0;
    /**
     * Never changed here; it is only passed back to the caller under "num" in local-mode results.
     */
    private int prizeCount=0;
    private boolean isCreate;
   private String gameId;
    private String channelId;
    private String channelName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acrivity_game_prize_set_layout);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        setTitleText(getString(R.string.type_probability_of_prize));
        // Intent extras are read before initData, which depends on isCreate, gameId, channelId and
        // channelName being set.
        prizeType=getIntent().getIntExtra("type",0);
         prizeCount=getIntent().getIntExtra("num",0);
        backImage = (ImageView) findViewById(R.id.agc_return);
        prizeImage = (ImageView) findViewById(R.id.agpsl_add_img);
        nameEdit = (EditText) findViewById(R.id.agcl_prize_name);
        numEdit = (EditText) findViewById(R.id.agcl_prize_num);
        probabilityStars = (RatingBar) findViewById(R.id.agcl_prize_probability_star);
        mustStarImage = (ImageView) findViewById(R.id.agcl_prize_probability_star_must);
        probabilitySeekBar = (SeekBar) findViewById(R.id.agcl_prize_probability_schedule);
        probabilityEdit = (EditText) findViewById(R.id.agcl_prize_probability_tv);
        submitButton = (Button) findViewById(R.id.agcl_prize_set_submit);
        cancelButton = (Button) findViewById(R.id.agcl_prize_set_cancel);
        deleteButton = (Button) findViewById(R.id.agcl_prize_set_delete);
        explainLayout = (LinearLayout) findViewById(R.id.agcl_prize_probability_explain);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        explainText = (TextView) findViewById(R.id.game_probability_explain_tv);
        highlightLayout1 = (RelativeLayout) findViewById(R.id.mast_write1);
        highlightLayout2 = (RelativeLayout) findViewById(R.id.mast_write2);
        descLayout = (RelativeLayout) findViewById(R.id.prize_desc_rr);
        descText = (TextView) findViewById(R.id.agcl_prize_desc);
        isCreate = getIntent().getBooleanExtra("is_create", false);
        gameId=getIntent().getStringExtra("geme_id");
        channelId=getIntent().getStringExtra("channel_id");
         channelName=getIntent().getStringExtra("channelId_name");


    }



    private void initData() {
        // Draws the default odds first; in edit mode fillData then replaces them with the bean's
        // odds.
        showOdds(odds);
        if (isCreate) {
            prize = new PrizeBean();
            deleteButton.setVisibility(View.GONE);

        } else {
            deleteButton.setVisibility(View.VISIBLE);
            // The prize is read straight from the intent, so an edit launch without "extra_bean"
            // leaves prize null and the setters below would fail.
            prize = (PrizeBean) getIntent().getSerializableExtra("extra_bean");
            fillData();
        }
        // Both modes overwrite the bean's game and channel ids with the values from the intent.
        prize.setGame_id(gameId);
        prize.setChannelId(channelId);
        prize.setChannelName(channelName);
    }

    private void fillData() {
        ImageLoader.displayImage(this, prize.getProduct_image_url(), prizeImage);
        nameEdit.setText(prize.getPrize_name());
        numEdit.setText(prize.getPrize_num());
        descText.setText(prize.getPrize_desc());
        // Converts the stored fraction back to per-mille by truncating to int, for example 0.125
        // becomes 125.
        odds = (int) (prize.getOdds() * 1000);
        showOdds(odds);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListeners() {
        prizeImage.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        descLayout.setOnClickListener(this);

        explainLayout.setOnClickListener(this);

        probabilitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change updates odds and the stars, whether it comes from a drag
                // or from setProgress calls in showOdds and the text watcher.
                odds = progress;
                updateStars(odds);
                // Only a drag of the bar writes the text: a progress set from the typed text
                // leaves the text as typed.
                if (fromUser) {
                    probabilityEdit.setText(WithdrawCalcUtils.divideToScale(odds, 10.0, 1));
                    probabilityEdit.setSelection(probabilityEdit.getText().length());
                }
                String product;
                if (odds > 0) {
                    // The explanation shows 1000 divided by odds to one decimal, for example odds
                    // 250 gives "4.0"; zero odds skip the division and use "1000".
                    product = WithdrawCalcUtils.divideToScale(1000.0, odds,  1);
                } else {
                    product = "1000";
                }
                explainText.setText(getString(R.string.game_probability_explain, product));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }
        });

        /**
         * 获奖概率
         */
        probabilityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    // Text is a percent and is scaled to per-mille: "12.5" gives 125. Empty or
                    // non-numeric text throws and is caught, so the progress keeps its last value.
                    int num = (int) (Float.parseFloat(charSequence.toString()) * 10);
                    // Anything over 100% is replaced by "100.0" and clamped to 1000. Negative input
                    // is not clamped here and goes straight to setProgress.
                    if (num > 1000) {
                        String str = String.valueOf(100.0);
                        // Setting the text here runs this watcher again with "100.0", which sets
                        // progress 1000 before the outer call does the same.
                        probabilityEdit.setText(str);
                        probabilityEdit.setSelection(probabilityEdit.getText().length());
                        num = 1000;
                    }

                    probabilitySeekBar.setProgress(num);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // keep at most one digit after the decimal point
                String message = editable.toString();
                // size is the index of the dot, or -1 if none; size2 is how many characters follow
                // it. With "12.34", size 2 and size2 2 delete the character at index 4 to give
                // "12.3".
                int size = message.indexOf(".");
                int size2 = message.length() - size - 1;
                if (size > 0 && size2 > fixedValue - 1) {
                    // Editing the Editable here fires the watcher again, so longer tails are
                    // trimmed one character per pass. Text that starts with the dot is skipped
                    // because size must be above 0.
                    editable.delete(size + fixedValue, size + fixedValue + 1);
                }

            }


        });

        probabilityEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Scrolls the form to y 400 after a 250 ms delay. Returning false lets the touch
                // still reach the EditText for focus and cursor placement.
                scrollView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, 400);
                    }
                }, 250);
                return false;
            }
        });

        nameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Touching a field clears the red highlight that validation put on it.
                highlightField(1, false);
            }
        });
        numEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightField(2, false);
            }
        });

    }

    /**
     * num 1 is the name row and num 2 the count row; true paints it light red, false white, and
     * any other num does nothing.
     */
    private void highlightField(int num, boolean isHighLight) {
        if (num == 1 && isHighLight) {
            highlightLayout1.setBackgroundColor(AppUtils.getColorById(R.color.color_ffd8d6));
        } else if (num == 1 && !isHighLight) {
            highlightLayout1.setBackgroundColor(AppUtils.getColorById(R.color.white));
        } else if (num == 2 && isHighLight) {
            highlightLayout2.setBackgroundColor(AppUtils.getColorById(R.color.color_ffd8d6));
        } else if (num == 2 && !isHighLight) {
            highlightLayout2.setBackgroundColor(AppUtils.getColorById(R.color.white));
        }

    }

    /**
     * Checks run in order, and the first failure shows a toast and returns false. Fields that
     * passed are already copied into the prize, so the name can be stored even when the count
     * check fails.
     */
    private boolean validateAndCollect() {
        String prizeName = nameEdit.getText().toString();
        String prizeNum = numEdit.getText().toString();
        String prizeDesc = descText.getText().toString();

        // A new prize needs a freshly cropped local image; an existing one only needs a stored
        // URL, because a new pick is optional when editing.
        if (isCreate && AppUtils.isEmptyString(imagePath)) {
            ToastUtils.show("奖品图片不能为空");
        } else if (!isCreate && AppUtils.isEmptyString(prize.getProduct_image_url())) {
            ToastUtils.show("奖品图片不能为空");
        } else if (AppUtils.isEmptyString(prizeName)) {
            ToastUtils.show("请输入奖品名称");
            highlightField(1, true);
        } else if (!prizeName.matches("^[\\u4e00-\\u9fa5a-zA-Z0-9]+$")) {
            ToastUtils.show("奖品名称只能包含数字、字母、汉字");
        } else {
            prize.setPrize_name(prizeName);
            if (AppUtils.isEmptyString(prizeNum)) {
                ToastUtils.show("奖品数量不能为空");
                highlightField(2, true);
            } else {
                // The count must parse as an integer from 0 to 999 inclusive; it is stored as the
                // original string.
                if (Integer.parseInt(prizeNum) < 0 || Integer.parseInt(prizeNum) > 999) {
                    ToastUtils.show("奖品数量最大为999");
                } else {
                    prize.setPrize_num(prizeNum);
                    if (odds > 1000) {
                        ToastUtils.show("奖品概率不能大于100%");
                    } else {
                        // Converts per-mille back to a fraction with three decimals, for example
                        // odds 125 gives 0.125.
                        double prd = Double.parseDouble(WithdrawCalcUtils.divideToScale(odds, 1000.0, 3));
                        prize.setOdds(prd);
                        prize.setPrize_desc(prizeDesc);
                        return true;
                    }

                }
            }

        }
        return false;

    }

    /**
     * Pushes one per-mille value into all odds displays. Setting the text fires the text watcher,
     * and setting the progress fires the seek bar listener, which refreshes the stars and
     * explanation again.
     */
    private void showOdds(int value) {
        updateStars(value);
        probabilityEdit.setText(WithdrawCalcUtils.divideToScale(value, 10.0, 1));
        probabilitySeekBar.setProgress(value);
        String product = WithdrawCalcUtils.divideToScale(1000.0, value,  1);
        explainText.setText(getString(R.string.game_probability_explain, product));
    }

    /**
     * Maps per-mille to a star count and rating, for example 550 gives 4 stars rated 3.5. Values
     * of 1000 and above, and negative values, hide the bar and show the single mustStarImage
     * instead.
     */
    private void updateStars(int value) {

        probabilityStars.setVisibility(View.VISIBLE);
        mustStarImage.setVisibility(View.GONE);

        if (value >= 0 && value < 100) {
            probabilityStars.setNumStars(1);
            probabilityStars.setRating(1f);

        } else if (value >= 100 && value < 200) {
            probabilityStars.setNumStars(2);
            probabilityStars.setRating(1.5f);

        } else if (value >= 200 && value < 300) {
            probabilityStars.setNumStars(2);
            probabilityStars.setRating(2f);

        } else if (value >= 300 && value < 400) {
            probabilityStars.setNumStars(3);
            probabilityStars.setRating(2.5f);

        } else if (value >= 400 && value < 500) {
            probabilityStars.setNumStars(3);
            probabilityStars.setRating(3f);
        } else if (value >= 500 && value < 600) {
            probabilityStars.setNumStars(4);
            probabilityStars.setRating(3.5f);

        } else if (value >= 600 && value < 750) {
            probabilityStars.setNumStars(4);
            probabilityStars.setRating(4f);

        } else if (value >= 750 && value < 900) {
            probabilityStars.setNumStars(5);
            probabilityStars.setRating(4.5f);
        } else if (value >= 900 && value < 1000) {
            probabilityStars.setNumStars(5);
            probabilityStars.setRating(5f);
        } else {
            probabilityStars.setVisibility(View.GONE);
            mustStarImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {

        // A single listener serves every button and clickable row and dispatches on view id.
        switch (view.getId()) {
            case R.id.agpsl_add_img:
                pickImage();
                break;
            case R.id.prize_desc_rr:
                openDescEditor();
                break;
            case R.id.agcl_prize_probability_explain:
                Intent intent = new Intent(GamePrizeSetActivity.this, ProbabilityOfWinningExplainActivity.class);
                startActivity(intent);
                break;
            case R.id.agcl_prize_set_submit:


                // Submission starts only after validateAndCollect has copied every field into the
                // prize.
                if (validateAndCollect()) {

                    submitPrize();
                }
                break;
            case R.id.agcl_prize_set_cancel:

                finish();
                break;
            case R.id.agcl_prize_set_delete:
                confirmDelete();
                break;
            case R.id.app_title_left_tv:
                finish();
                break;

        }
    }

    /**
     * Sends the current description, trimmed, to the editor with type 2; the reply comes back in
     * onActivityResult under request code 2 and key "data".
     */
    private void openDescEditor() {
        String content=descText.getText().toString().trim();
        Intent intent=new Intent(this,EditActiviteDescActivity.class);
        intent.putExtra("data",content);
        intent.putExtra("type",2);
        intent.putExtra("title","请输入奖品说明");
        startActivityForResult(intent,2);
    }

    /**
     * Server delete for non-local prizes. On success the deleted bean is returned with code 100
     * but without the "is_add" flag that the local path sets.
     */
    private void deletePrize() {
        PindaoApi.deletePrize(channelId, prize.getPrize_id(), new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object o) {
                Intent intent=new Intent();
                intent.putExtra("extra_bean",prize);
                setResult(100,intent);
                finish();
            }

            @Override
            public void onFailure(Object o) {

            }
        });

    }

    /**
     * The Qiniu bucket and upload token come from shared preferences. A loading indicator is shown
     * before either branch and is hidden on upload failure and in saveRemote's callbacks.
     */
    private void submitPrize() {
        String bucket = SApplication.prefs.getString("activity_bucket", "");
        String uploadToken = SApplication.prefs.getString("activity_token", "");
        showLoading();
        // imagePath is set only by a successful crop, so when editing without a new image, upload
        // is skipped and the existing URL is kept.
        if (!AppUtils.isEmptyString(imagePath)) {
            QiniuUploader.getInstance().upload(uploadToken, bucket, imagePath, new QiniuUploader.UploadListener() {
                @Override
                public void onSuccess(String url) {

                    // The uploaded URL replaces the image URL in the prize before it is returned
                    // or saved, so the caller and server never see the local path.
                    prize.setProduct_image_url(url);
                    if (prizeType==1){
                        finishWithAdd();
                    }else {
                        saveRemote();
                    }

                }

                @Override
                public void onFailure(ResponseInfo info) {
                    hideLoading();
                    ToastUtils.show("图片提交失败");
                }
            });

        } else {
            if (prizeType==1){
                finishWithAdd();
            }else {
                saveRemote();
            }


        }

    }

    /**
     * 删除奖品
     */
    private void confirmDelete() {
        // Only the right-hand confirm button acts; the left button just closes the dialog.
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.tv_tip), getString(R.string.type_delete_game_prize), getString(R.string.btn_text_cancel), getString(R.string.type_confirm));
        dialog.show(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(Object TAG) {

            }

            @Override
            public void onRightClick(Object TAG) {
                   // Local prizes are returned to the caller for removal; others are deleted on
                   // the server first.
                   if (prizeType==1){
                       finishWithDelete();
                   }else {
                       deletePrize();
                   }

            }
        });
    }

    /**
     * Local-mode result: the caller gets the bean, is_add true and the original count.
     */
    private void finishWithAdd() {
        Intent intent = new Intent();
        intent.putExtra("extra_bean", prize);
        intent.putExtra("is_add",true);
        intent.putExtra("num",prizeCount);
        setResult(100, intent);
        GamePrizeSetActivity.this.finish();
    }

    /**
     * Same as finishWithAdd but with is_add false, which marks the bean as removed.
     */
    private void finishWithDelete() {
        Intent intent = new Intent();
        intent.putExtra("extra_bean", prize);
        intent.putExtra("is_add",false);
        intent.putExtra("num",prizeCount);
        setResult(100, intent);
        GamePrizeSetActivity.this.finish();
    }

    /**
     * Server save for non-local prizes. On success the server's message is shown as a toast and
     * the updated bean is returned with code 100; on failure only the loading indicator is hidden
     * and the screen stays open.
     */
    private void saveRemote() {

        PindaoApi.savePrize(prize, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object o) {
                hideLoading();
                ToastUtils.show((String)o);
                Intent intent = new Intent();
                intent.putExtra("extra_bean", prize);
                setResult(100, intent);
                GamePrizeSetActivity.this.finish();

            }

            @Override
            public void onFailure(Object o) {
                hideLoading();
            }


        });
    }


    /**
     * Asks the picker for one image under request code 10; the chosen path goes through cropImage
     * before it is used.
     */
    private void pickImage() {
        Intent intent = new Intent(this, ImgSelectActivity.class);
        intent.putExtra("is_select_num", 1);
        startActivityForResult(intent, 10);
    }

    private void cropImage(@NonNull Uri sourceUri) {
        // The crop always writes to the same cache file, so the old file is deleted first and each
        // new crop replaces the previous one.
        new File(AppConstants.FILE_CACHE_DIR + "prizeName.png").delete();
        Uri destinationUri = Uri.fromFile(new File(new File(AppConstants.FILE_CACHE_DIR), "prizeName.png"));
        UCrop uCrop = UCrop.of(sourceUri, destinationUri);
        // Crops to a 5:4 frame, capped at 580 by 430 pixels and saved as PNG; the result arrives
        // at onActivityResult with UCrop.REQUEST_CROP.
        uCrop.withAspectRatio((float) 5, (float) 4);
        uCrop.withMaxResultSize(580, 430);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        uCrop.withOptions(options);
        uCrop.start(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are ignored, so a cancelled picker or editor leaves the screen
        // unchanged.
        if (data != null) {
            // The picker branch checks only the request code and uses the first returned path.
            if (requestCode == 10) {

                ArrayList<String> files = data.getStringArrayListExtra("select_Img_List");
                if (files.size() > 0) {
                    Uri uri = Uri.fromFile(new File(files.get(0)));
                    cropImage(uri);
                }

            } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                Uri uri = UCrop.getOutput(data);
                // A successful crop sets imagePath, which both the create-mode check and
                // submitPrize use to decide on an upload.
                imagePath = uri.getPath();
                ImageLoader.displayLocalImage(this, imagePath, prizeImage);

                ToastUtils.show(imagePath);

            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                ToastUtils.show(cropError.getMessage());


            }else if (requestCode==2){
                 descText.setText(data.getStringExtra("data"));
            }
        }


    }


    /**
     * The base activity requires these callbacks and the controller; they do nothing here, and no
     * presenter is provided.
     */
    @Override
    public void onResult(Object item, int position) {
    }

    @Override
    public Object getParam(int position) {
        return null;
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }
}
