/*
 * Displays one sign-in prize passed in as a serialized SignTicketInfoBean. The image, name and
 * description are always set. The exchange code and its expiry appear only when the bean carries a
 * code. There is no presenter, no parameter and no result to handle; only the title bar's back
 * view is handled in onClick.
 */
package com.privivia.channel.ui.channel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.SignTicketInfoBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;

/**
 * 签到礼品：签到奖品的图片、名称和说明（extra "extra_bean"）。已中奖的奖品还显示兑换码和有效期。
 */
public class SignInGiftActivity extends SwipeBackFragmentActivity implements View.OnClickListener {

    private ImageView prizeImage;
    private TextView prizeNameText;
    private TextView prizeDescText;
    private TextView ticketCodeText;
    private TextView endTimeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_gift);
        setTitleText("签到礼品");
        prizeImage = (ImageView) findViewById(R.id.sign_gift_image);
        prizeNameText = (TextView) findViewById(R.id.sign_gift_name);
        prizeDescText = (TextView) findViewById(R.id.sign_gift_desc);
        ticketCodeText = (TextView) findViewById(R.id.sign_gift_ticket_code);
        endTimeText = (TextView) findViewById(R.id.sign_gift_end_time);

        // The cast expects a SignTicketInfoBean; when the extra is absent, the views keep their
        // layout defaults.
        SignTicketInfoBean bean = (SignTicketInfoBean) getIntent().getSerializableExtra("extra_bean");
        if (bean != null) {
            showGift(bean);
        }
    }

    /**
     * bean is never null here because onCreate checks it first.
     */
    private void showGift(SignTicketInfoBean bean) {
        ImageLoader.displayImage(this, bean.getPrizeImg(), prizeImage);
        prizeNameText.setText(bean.getPrizeName());
        prizeDescText.setText(bean.getPrizeDesc());
        // Only a prize already won has a ticket; the prize preview leaves both rows hidden.
        if (AppUtils.isEmptyString(bean.getTicketCode())) {
            // An empty or null code hides both rows together, so an expiry is never shown without
            // its code.
            ticketCodeText.setVisibility(View.GONE);
            endTimeText.setVisibility(View.GONE);
        } else {
            ticketCodeText.setText("兑换码：" + bean.getTicketCode());
            // The end time is shown exactly as the bean returns it, without formatting.
            endTimeText.setText("有效期至：" + bean.getEndTime());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        // No presenter is needed, since the screen only displays what it was given.
        return null;
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int requestType) {

    }
}
