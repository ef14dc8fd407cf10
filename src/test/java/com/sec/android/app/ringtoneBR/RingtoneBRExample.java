/*
 * Runs one backup or restore request in Robolectric from system properties and prints what came of
 * it. Device registers the listed files in the media store and sets the first two as defaults,
 * then the request intent is built from the properties and sent through Device.send. That call
 * returns only after the service's worker thread has ended, so the printout below reflects the
 * finished job. A backup run lists the save folder; a restore run lists media rows, both default
 * ringtone URIs and both recommendation times.
 */
package com.sec.android.app.ringtoneBR;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the phone's and the backup client's part once, in Robolectric, and prints what
 * the app did. The request and its extras come from the command line (see README.md); it is not
 * part of the test run and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneBRExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Device device = new Device();
        // An unset property splits to one empty entry, so no ringtone is added; the loop also
        // stops at the first empty entry, e.g. "a.ogg,,b.ogg" adds only a.ogg.
        String[] ringtones = System.getProperty("ringtones", "").split(",");
        for (int i = 0; i < ringtones.length && !ringtones[i].isEmpty(); i++) {
            // The absolute path is what the scanner stores as the row's data path.
            Uri uri = device.addRingtone(new File(ringtones[i]).getAbsoluteFile());
            if (i < 2) {
                // The first file becomes the default ringtone (type 1), the second the type-128
                // default, both with recommendation time 0; any later files are only added.
                device.setDefault(i == 0 ? RingtoneManager.TYPE_RINGTONE : 128, uri, 0);
            }
        }
        // For example, -Drequest=REQUEST_BACKUP_RINGTONE yields the same action as Device.BACKUP.
        Intent request = new Intent("com.sec.android.intent.action." + System.getProperty("request"))
                .putExtra("ACTION", Integer.getInteger("ACTION", 0))
                .putExtra("SECURITY_LEVEL", Integer.getInteger("SECURITY_LEVEL", 0));
        // An unset property is put as a null string extra.
        for (String extra : new String[] {"SAVE_PATH", "SESSION_KEY", "SOURCE", "EXPORT_SESSION_TIME"}) {
            request.putExtra(extra, System.getProperty(extra));
        }

        Intent response = device.send(request);
        System.out.println(response == null ? "no response" : response.getAction());
        if (response != null) {
            for (String key : response.getExtras().keySet()) {
                System.out.println("  " + key + " = " + response.getExtras().get(key));
            }
        }
        if (request.getAction().endsWith("BACKUP_RINGTONE")) {
            // listFiles returns null when SAVE_PATH is not a directory; the next line prints
            // nothing then.
            File[] saved = new File(System.getProperty("SAVE_PATH")).listFiles();
            for (File file : saved == null ? new File[0] : saved) {
                System.out.println(file + " (" + file.length() + " bytes)");
            }
            return;
        }
        // Each row's stored size is printed next to the file's length on disk, so a stale size
        // after restore shows up.
        try (Cursor rows = device.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "_size", "is_ringtone"}, null, null, null)) {
            while (rows.moveToNext()) {
                System.out.println("media row " + rows.getLong(0) + ": " + rows.getString(1) + " (" + rows.getLong(2)
                        + " bytes, file " + new File(rows.getString(1)).length() + " bytes), is_ringtone "
                        + rows.getInt(3));
            }
        }
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, 128}) {
            System.out.println("default ringtone type " + type + ": "
                    + RingtoneManager.getActualDefaultRingtoneUri(device.app, type));
        }
        for (String setting : new String[] {"recommendation_time", "recommendation_time_2"}) {
            System.out.println(setting + " = " + Settings.System.getInt(device.app.getContentResolver(), setting, 0));
        }
    }
}
