/*
 * Grid adapter for emoji cells built from string codes. "-1" draws the delete button scaled to the
 * medium emoji size, an empty string draws a blank placeholder that absorbs taps, and any other
 * code has its first and last characters stripped to name the emoji drawable.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class EmotionAdapter extends BaseAdapter {
    private List<String> emotions = new ArrayList<String>();

    private Context context;

    public EmotionAdapter(Context context) {
        this.context = context;
    }

    public void setEmotions(List<String> emotions) {
        // Keeps the list by reference and does not notify, so the caller must refresh a grid that
        // is already shown; a null list makes getCount throw.
        this.emotions = emotions;
    }

    @Override
    public int getCount() {
        return emotions.size();
    }

    @Override
    public Object getItem(int i) {
        return emotions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.chat_emotion_item, null);
        }
        ImageView emotionImageView = ViewHolder.getChildView(convertView,
                R.id.emotionImageView);
        String emotion = (String) getItem(position);
        // Resets clickability on recycled cells so only placeholder cells below take taps for
        // themselves.
        emotionImageView.setClickable(false);
        // 判断是否是删除按钮
        if ("-1".equals(emotion)) {
            // The delete icon is looked up by resource name in the application's package each time
            // the cell is bound.
            int resId = context.getResources().getIdentifier("btn_expression_delete",
                    "drawable",
                    SApplication.getInstance().getPackageName());
            BitmapDrawable drawable = ((BitmapDrawable) (context.getResources().getDrawable(resId)));
            int emojiMiddleSize = context.getResources().getDimensionPixelSize(R.dimen.emoji_middle);
            // Scales the delete bitmap to a square emoji_middle pixels wide, so it matches the
            // emoji cells.
            emotionImageView.setImageDrawable(new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(drawable.getBitmap(),
                            emojiMiddleSize,
                            emojiMiddleSize,
                            true)));
        } else {
            if (AppUtils.isEmptyString(emotion)) {// 代表占位用的，此处不显示
                emotionImageView.setImageDrawable(null);
                // A clickable child with an empty listener takes the touch, so tapping a
                // placeholder does not trigger the grid's item click.
                emotionImageView.setClickable(true);
                emotionImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            } else {
                // Keeps characters 1 to length-2, so "xaby" becomes "ab"; a code shorter than two
                // characters throws StringIndexOutOfBoundsException.
                String emotionName = emotion.substring(1, emotion.length() - 1);
                emotionImageView.setImageDrawable(EmojiUtils.loadMediumEmojiDrawable(context.getResources(),
                        context.getPackageName(),
                        emotionName));
            }
        }


        return convertView;
    }
}
