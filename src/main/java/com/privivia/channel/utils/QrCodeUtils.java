/*
 * createQrCode encodes text with zxing into a module matrix and paints it as an opaque
 * black-on-white bitmap. addLogo draws a copy of such a bitmap with a square picture centred on
 * it, sized from the code's width. Encoding uses high error correction, so a code with a logo over
 * its middle can still be read.
 */
package com.privivia.channel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成：zxing编码成黑白位图，中间可加logo
 */
public class QrCodeUtils {

    /**
     * 生成边长为size像素的二维码
     */
    public static Bitmap createQrCode(String content, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // UTF-8 lets non-ASCII content be encoded as such instead of in a default charset.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // High error correction, so the code still reads with the logo covering its middle.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A quiet zone of one module instead of zxing's default of four leaves more of the size to
        // the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        // zxing scales the code to size × size, but a size smaller than the code needs yields a
        // larger matrix, so width and height are read back rather than assumed.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout: pixel (x, y) goes to index y × width + x, e.g. (2, 1) in a
                // 100-wide matrix lands at 102.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 在二维码中间加logo，logo宽度为二维码的1/5
     */
    public static Bitmap addLogo(Bitmap qrBitmap, Bitmap logo) {
        if (qrBitmap == null) {
            return null;
        }
        if (logo == null) {
            // Without a logo the same bitmap object comes back, not a copy.
            return qrBitmap;
        }
        int width = qrBitmap.getWidth();
        int height = qrBitmap.getHeight();
        // Example: a 500 × 500 code gets a 100-pixel logo placed from (200, 200) to (300, 300).
        int logoSize = width / 5;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(qrBitmap, 0, 0, null);
        int left = (width - logoSize) / 2;
        int top = (height - logoSize) / 2;
        // The whole logo is stretched into this square, so a logo that is not square gets
        // distorted.
        canvas.drawBitmap(logo, null, new Rect(left, top, left + logoSize, top + logoSize), null);
        return bitmap;
    }
}
