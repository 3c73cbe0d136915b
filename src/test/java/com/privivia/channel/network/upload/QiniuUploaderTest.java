/*
 * Uploads a small cache file through QiniuUploader, using the token and bucket that
 * UploadTokenLoader stores in SApplication.prefs, and checks the URL handed to the callback. The
 * token fetch is asynchronous, so the test waits for chat_token before reading either value. Both
 * callbacks fill a one-element array that the test polls, so an error also ends the wait and then
 * fails the URL assertion with the response in its text. The key the server stored the bytes under
 * must be forty lowercase hex digits, and the URL must be the bucket, a slash and that key.
 */
package com.privivia.channel.network.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privivia.channel.TestApp;
import com.privivia.channel.activity2.UploadTokenLoader;
import com.privivia.channel.base.SApplication;
import com.qiniu.android.http.ResponseInfo;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class QiniuUploaderTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    @Test
    public void anUploadedFileIsStoredUnderItsHashAndServedFromTheBucketUrl() throws Exception {
        File file = new File(SApplication.getInstance().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("picture bytes".getBytes(StandardCharsets.UTF_8));
        }
        UploadTokenLoader.fetchUploadTokens();
        TestApp.waitFor(() -> SApplication.prefs.contains("chat_token"));
        String bucket = SApplication.prefs.getString("chat_bucket", "");
        // The array lets the anonymous callback set a value that the lambda below can read.
        final String[] result = new String[1];
        QiniuUploader.getInstance().upload(SApplication.prefs.getString("chat_token", ""), bucket, file.getPath(),
                new QiniuUploader.UploadCallback() {
                    @Override
                    public void onSuccess(String url) {
                        result[0] = url;
                    }

                    @Override
                    public void onError(ResponseInfo info) {
                        result[0] = "error " + info;
                    }
                });
        TestApp.waitFor(() -> result[0] != null);
        // Only one upload has happened, so the media store's first key belongs to this file.
        String hash = server.store("media").keySet().iterator().next();
        assertEquals(bucket + "/" + hash, result[0]);
        assertTrue(hash.matches("[0-9a-f]{40}"));
    }
}
