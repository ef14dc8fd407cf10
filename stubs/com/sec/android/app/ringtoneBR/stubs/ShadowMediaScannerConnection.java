package com.sec.android.app.ringtoneBR.stubs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's media scanner, for Robolectric (named in robolectric.properties).
 * Robolectric's own scanner only records the paths; this one adds each scanned file to the media
 * store that Robolectric serves, with its real path and size, and calls the listener with that
 * path and the new content URI, as the phone's scanner does once a scan is done.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    /**
     * Scans at once and ignores mimeTypes; Android scans asynchronously and calls the listener
     * later.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            OnScanCompletedListener callback) {
        ContentResolver resolver = context.getContentResolver();
        for (String path : paths) {
            File file = new File(path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // the store picks a path of its own on insert; the scanned file's path is set after
            values.clear();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            resolver.update(uri, values, null, null);
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
