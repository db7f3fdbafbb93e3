package com.selnelor.cameralib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.selnelor.dashcam.utils.LogAgent;

import java.io.File;

/**
 * Tells the phone's gallery about a file downloaded from the camera.
 */
public class AlbumPhotoNotifyHelper {
    private static final String TAG = "AlbumPhotoNotifyHelper";

    /**
     * Adds the file to the media store as a JPEG photo or an MP4 video. A store that refuses the
     * row is only logged: the file itself is already saved.
     */
    public static void insertMedial(Context context, String filePath, boolean isImage) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, filePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(filePath).getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, isImage ? "image/jpeg" : "video/mp4");
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri table = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try {
            context.getContentResolver().insert(table, values);
        } catch (RuntimeException e) {
            LogAgent.e(TAG, "insertMedial " + filePath + ": " + e);
        }
    }

    /**
     * Asks the media scanner to read the file, so the gallery shows it with its real details.
     */
    public static void insertFile(Context context, String filePath) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
    }
}
