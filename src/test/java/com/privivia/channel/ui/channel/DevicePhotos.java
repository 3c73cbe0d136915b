/*
 * The static take method writes a small JPEG into a folder of Robolectric's external storage,
 * after marking that storage mounted. It then registers this class as the provider for the media
 * store authority. Every query answers with one DATA column listing all files in the camera folder
 * and then the screenshot folder, whatever projection, selection or order is asked for. Insert
 * returns null, delete and update return 0, so nothing a screen writes to the media store is kept.
 */
package com.privivia.channel.ui.channel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's pictures: photos in the camera and screenshot folders of Robolectric's external
 * storage, listed by a media store that reads those folders.
 */
public class DevicePhotos extends ContentProvider {

    static final String CAMERA = "DCIM/Camera";
    static final String SCREENSHOTS = "Pictures/Screenshots";

    /** A photo taken with the camera, on the mounted storage, and the media store that lists it. */
    public static File take(String name) {
        return take(CAMERA, name);
    }

    /** A picture in that folder of the storage. */
    static File take(String folder, String name) {
        // The storage is marked mounted before its directory is used, as a device would report it
        // when photos are stored.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        // Missing folders are created first, so the stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A failed write becomes an AssertionError, so the calling test fails at this point
            // instead of running on with no photo.
            throw new AssertionError(e);
        }
        // The provider is registered again on every call; query reads the folders each time, so
        // all photos taken so far show up.
        Robolectric.setupContentProvider(DevicePhotos.class, MediaStore.AUTHORITY);
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        for (String folder : new String[]{CAMERA, SCREENSHOTS}) {
            File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
            // listFiles returns null for a folder that does not exist, which is treated as an
            // empty folder.
            for (File file : files == null ? new File[0] : files) {
                cursor.addRow(new Object[]{file.getAbsolutePath()});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
