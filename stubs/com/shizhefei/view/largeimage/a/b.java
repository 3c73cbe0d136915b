// Stand-in for shizhefei LargeImageView's InputStreamBitmapDecoderFactory, under the shrunk name the code uses
// (com.shizhefei.view.largeimage.a.b): the image in an input stream, decoded when the view shows it.
package com.shizhefei.view.largeimage.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class b {

    private final InputStream inputStream;

    public b(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Reads and closes the stream; null when it holds no image.
     */
    public Bitmap decode() {
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
