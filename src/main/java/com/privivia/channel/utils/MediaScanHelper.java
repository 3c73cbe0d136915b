/*
 * Asks the media scanner to scan one file: the constructor connects, the connected callback starts
 * the scan, and completion disconnects and then calls the caller's ScanCallback.
 */
package com.privivia.channel.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;
    private File file;
    private ScanCallback callback;
    
    public MediaScanHelper(Context ctx, File file, ScanCallback callback){
    	this.callback=callback;
    	this.file = file;
    	connection = new MediaScannerConnection(ctx, this);
    	connection.connect();
    }
    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects before notifying, so the callback runs once the connection is closed.
        connection.disconnect();
        callback.onFinished();
    }
    public interface ScanCallback{
    	void onFinished();
    }
}
