/*
 * Turns a picked picture into a smaller JPEG for upload. On any failure it falls back to the
 * untouched path, so the upload can still go ahead.
 */
package com.privivia.channel.network.upload;

import android.graphics.Bitmap;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a picture before upload.
 */
public class ImageCompressor {

    /**
     * Passed to the decoder as both the width bound and the height bound.
     */
    private static final int MAX_SIDE = 1280;

    /**
     * Decodes the picture scaled down and turned upright, and writes it as a JPEG into the cache
     * dir. Returns that file's path, or the given path when the picture can't be read or written.
     */
    public static String compressImagePath(String path) {
        Bitmap bitmap = AppUtils.decodeScaledBitmap(path, MAX_SIDE, MAX_SIDE, false);
        if (bitmap == null) {
            return path;
        }
        try {
            // createTempFile adds a unique part to each name, so two calls never overwrite each
            // other's output.
            File out = File.createTempFile("upload", ".jpg", SApplication.getInstance().getCacheDir());
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // Uses quality 70 out of 100, and the try-with-resources closes the stream even
                // when compress throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            }
            return out.getPath();
        } catch (IOException e) {
            return path;
        }
    }
}
