/*
 * Two image helpers: one stores a bitmap in the system gallery through MediaStore, starts a media
 * scan and shows a toast; the other maps a progress value to one of twelve clock drawables.
 */
package com.privivia.channel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;

import java.io.File;

public class ImageUtils {

    public static Bitmap[] bitmaps = null;

    public static void saveToGallery(final Context context, final Bitmap bm) {
        try {
            // Any exception, including the one new File throws if insertImage returns null, ends
            // in a printed stack trace and the failure toast.
            String path = MediaStore.Images.Media.insertImage(SApplication.getInstance().getContentResolver(), bm, "title",
                    "description");
            // 通知读卡器扫描图片
            String pathName = path;
            new MediaScanHelper(context, new File(pathName), new MediaScanHelper.ScanCallback() {

                @Override
                public void onFinished() {
                    System.out.println("扫描成功");
                }
            });
            SApplication.showToastText("图片已保存至相册");
        } catch (Exception e) {
            e.printStackTrace();
            SApplication.showToastText("图片保存失败");
        }

    }

    public static int getClockDrawable(int progress) {
        int drawable = 0;
        int[] items = { R.drawable.tp_my_same_channelimg_clock1, R.drawable.tp_my_same_channelimg_clock2,
                R.drawable.tp_my_same_channelimg_clock3, R.drawable.tp_my_same_channelimg_clock4,
                R.drawable.tp_my_same_channelimg_clock5, R.drawable.tp_my_same_channelimg_clock6,
                R.drawable.tp_my_same_channelimg_clock7, R.drawable.tp_my_same_channelimg_clock8,
                R.drawable.tp_my_same_channelimg_clock9, R.drawable.tp_my_same_channelimg_clock10,
                R.drawable.tp_my_same_channelimg_clock11, R.drawable.tp_my_same_channelimg_clock12 };
        // progress must be 1 to 12: 1 selects the first drawable and 12 the last. Any other value
        // throws ArrayIndexOutOfBoundsException.
        drawable = items[progress - 1];
        return drawable;
    }

}
