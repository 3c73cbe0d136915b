/*
 * Shows a person's photos in a full-screen pager with a position indicator and a horizontal strip
 * of users who praised them. show builds the window and the pager and copies the profile's praise
 * users into UserInfo entries. It marks the DynamicBean as praised when the signed-in account is
 * among those users, then hands both to a praise adapter that reports taps back through onResult.
 * Tag -16 opens the tapped user's profile and tag -6 sends a praise through
 * MemberProfilePresenter. setCurrentIndex reads positionText and images, so it must follow show.
 */
package com.privivia.channel.imgselect.personheadimageview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.MemberProfilePresenter;
import com.privivia.channel.adapter.PraiseGalleryAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicBean.UserInfo;
import com.privivia.channel.bean.PersonDetailBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.view.HackyViewPager;
import com.privivia.channel.ui.me.MyPersonDetailActivity;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.view.HorizontalListView;
import com.shizhefei.view.largeimage.LargeImageView;

import java.util.ArrayList;
import java.util.List;

public class PersonHeadImgPopup implements ResultHandler {

    private Context context;
    private PopupWindow popupWindow;
    private HackyViewPager viewPager;
    private PersonImgScamperAdapter adapter;
    private int currentIndex = 0;
    private TextView positionText;
    private String prefix = "";
    private List<String> images;
    public PraiseGalleryAdapter praiseAdapter;
    private LinearLayout bottomLayout;
    /**
     * Shared with the praise adapter. Its praised flag is set in show when the account is already
     * a praiser, and in onPraised.
     */
    private DynamicBean dynamicBean = new DynamicBean();
    private Activity activity;
    private PersonDetailBean detailBean;
    /**
     * Created in show and used by onResult to send a praise.
     */
    private MemberProfilePresenter imageLoader;
    private HorizontalListView praiseList;

    public PersonHeadImgPopup(Context context, Activity activity, PersonDetailBean detailBean) {
        this.activity = activity;
        this.context = context;
        this.detailBean = detailBean;
    }

    @SuppressLint("InflateParams")
    public void show(View contentView, List<String> imagePaths) {
        images = imagePaths;
        View view = LayoutInflater.from(context).inflate(R.layout.img_select_img_scamper, null);
        imageLoader = new MemberProfilePresenter(context);
        viewPager = (HackyViewPager) view.findViewById(R.id.img_scamper);
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.ChatpopWindowAnim);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // With clipping disabled, the window may extend beyond the screen edges.
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        adapter = new PersonImgScamperAdapter(context, imagePaths);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The indicator text is the vp_indicator string resource filled with the one-based
                // page and the image count.
                positionText.setText(context.getString(R.string.vp_indicator, position + 1, images.size()));
                // Same walk as in the folder preview: every LargeImageView child except the one at
                // the selected index gets a(1.0f, 0, 0). Exceptions are printed and skipped.
                int count = viewPager.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (i == position) {
                        continue;
                    }

                    View v = viewPager.getChildAt(i);
                    if (v != null) {
                        try {
                            if (v instanceof LargeImageView) {
                                ((LargeImageView) v).a(1.0f, 0, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
        bottomLayout = (LinearLayout) view.findViewById(R.id.ll_bottom);
        // Looked up after the page listener is attached. The listener reads it only when a page
        // changes, which happens after show has returned.
        positionText = (TextView) view.findViewById(R.id.tv_position);

        praiseList = (HorizontalListView) view.findViewById(R.id.parise_gallery);

        List<UserInfo> users = new ArrayList<UserInfo>();
        for (int i = 0; i < detailBean.getPraiseUserList().size(); i++) {
            // Compares the signed-in account's id with each praise user's id. A match marks
            // dynamicBean as praised so the strip reflects it.
            if (SApplication.getInstance().getAccount().getId().equals(detailBean.getPraiseUserList().get(i).getUserId())) {
                dynamicBean.setPraises(true);
            }

            // Each praise user becomes a UserInfo that carries only an id and an icon, kept in
            // list order.
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(detailBean.getPraiseUserList().get(i).getUserId());
            userInfo.setUserIcon(detailBean.getPraiseUserList().get(i).getUserIcon());
            users.add(userInfo);
        }

        // 点赞
        if (praiseAdapter == null) {
            // Built only on the first show, so calling show again on this popup keeps the users
            // and praise count from that first call.
            praiseAdapter = new PraiseGalleryAdapter(context);
            praiseAdapter.setListener(this);
            praiseAdapter.setDynamic(dynamicBean);
            praiseAdapter.setUsers(users, detailBean.getPraiseNum());
        }
        praiseList.setAdapter(praiseAdapter);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
        if (viewPager != null && adapter != null) {
            viewPager.setCurrentItem(currentIndex);
            adapter.notifyDataSetChanged();
        }
        // Sets the indicator directly from index, so index 2 gives page 3 of images.size().
        // positionText and images are set in show, so this must run after it.
        positionText.setText(context.getString(R.string.vp_indicator, (index + 1), images.size()));
    }

    /**
     * Marks the shared bean as praised and has the praise adapter add the current user.
     * praiseAdapter must already exist from show.
     */
    public void onPraised() {
        dynamicBean.setPraises(true);
        praiseAdapter.addCurrentUser();
    }

    public void openPersonDetail(String id) {
        Intent intent = null;
        // The signed-in user opens their own profile screen with no extra. Anyone else opens the
        // general detail screen with the id passed as the "id" extra.
        if (SApplication.getInstance().getAccount().getId().equals(id)) {
            intent = new Intent(context, MyPersonDetailActivity.class);
        } else {
            intent = new Intent(context, PersonDetailActivity.class);
            intent.putExtra("id", id);
        }
        context.startActivity(intent);
    }

    @Override
    public Object getParam(int index) {
        // No parameters are supplied to the handler.
        return null;
    }

    @Override
    public void onResult(Object result, int tagId) {
        // Only tags -16 and -6 are handled, and any other tag is ignored.
        switch (tagId) {
            case -16:
                // For -16 the result is cast to DynamicBean, and its user's id opens that user's
                // profile.
                DynamicBean dynamic = (DynamicBean) result;
                if (dynamic.getUserInfo().getUserId() != null) {
                }
                openPersonDetail(dynamic.getUserInfo().getUserId());
                break;
            case -6:
                // For -6 the result is not read, and the presenter created in show sends the
                // praise.
                imageLoader.praise();
                break;
        }
    }
}
