// Stand-in for the buihha audio recorder, which the code calls by its shrunk names (com.buihha.audiorecorder.b,
// not served by Maven Central): records the microphone to an AMR file in a folder through
// android.media.MediaRecorder. a(dir) gives the one recorder; a() starts a new file; b() tells whether a
// recording is under way; c() stops and keeps the file; d() stops and deletes it; e() is the file's path.
package com.buihha.audiorecorder;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class b {

    /**
     * Told by the recorder: a() recording has started, b() the recording dialog can show, c() the recording
     * stopped by itself (a recorder error).
     */
    public interface a_2 {
        void a();

        void b();

        void c();
    }

    private static b instance;

    private final String dir;
    private MediaRecorder recorder;
    private String currentFilePath;
    private a_2 listener;
    private boolean prepared;

    private b(String dir) {
        this.dir = dir;
    }

    public static synchronized b a(String dir) {
        if (instance == null) {
            instance = new b(dir);
        }
        return instance;
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a() throws IOException {
        prepared = false;
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, UUID.randomUUID().toString() + ".amr");
        currentFilePath = file.getAbsolutePath();
        recorder = new MediaRecorder();
        recorder.setOutputFile(currentFilePath);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                c();
                if (listener != null) {
                    listener.c();
                }
            }
        });
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        prepared = true;
        if (listener != null) {
            listener.a();
            listener.b();
        }
    }

    public boolean b() {
        return prepared;
    }

    public void c() {
        prepared = false;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop() right after start() has no data yet; the file is left empty
            }
            recorder.release();
            recorder = null;
        }
    }

    public void d() {
        c();
        if (currentFilePath != null) {
            new File(currentFilePath).delete();
            currentFilePath = null;
        }
    }

    public String e() {
        return currentFilePath;
    }
}
