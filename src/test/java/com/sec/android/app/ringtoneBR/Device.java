package com.sec.android.app.ringtoneBR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sec.android.app.ringtoneBR.util.RingtoneBRDefineUtill;

import java.io.File;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The phone and its backup client around the app, for the tests and the example. */
class Device {
    static final String BACKUP = "com.sec.android.intent.action.REQUEST_BACKUP_RINGTONE";
    static final String RESTORE = "com.sec.android.intent.action.REQUEST_RESTORE_RINGTONE";

    final Application app = RuntimeEnvironment.getApplication();

    /** Storage mounted, 4 GiB free, both permissions granted. */
    Device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 << 20 blocks at Robolectric's 4096-byte block size give the 4 GiB; all three counts
        // are equal, so the disk shows as empty.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        shadowOf(app).grantPermissions(RingtoneBRDefineUtill.PERMISSIONS);
    }

    /** Adds the file to the media store, as the phone's scanner does, and marks it a ringtone. */
    Uri addRingtone(File file) {
        // A lambda cannot assign a local, so the URI goes through this array. It is set only if
        // the scan calls back before scanFile returns; otherwise this returns null.
        Uri[] added = new Uri[1];
        MediaScannerConnection.scanFile(app, new String[] {file.getPath()}, null, (path, uri) -> {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            app.getContentResolver().update(uri, values, null, null);
            added[0] = uri;
        });
        return added[0];
    }

    /** Type 1 sets the default ringtone, 128 the second one. */
    void setDefault(int type, Uri uri, int recommendationTime) {
        RingtoneManager.setActualDefaultRingtoneUri(app, type, uri);
        // Only type 128 uses recommendation_time_2; every other type writes recommendation_time.
        Settings.System.putInt(app.getContentResolver(),
                type == 128 ? "recommendation_time_2" : "recommendation_time", recommendationTime);
    }

    static Intent request(String action, File savePath, int securityLevel, String sessionKey) {
        // Tests check that the response echoes SOURCE and EXPORT_SESSION_TIME.
        return new Intent(action).putExtra("ACTION", 0).putExtra("SAVE_PATH", savePath.getPath())
                .putExtra("SECURITY_LEVEL", securityLevel).putExtra("SESSION_KEY", sessionKey)
                .putExtra("SOURCE", "client").putExtra("EXPORT_SESSION_TIME", "20261212");
    }

    /** Broadcasts the request as the backup client does; Android starts the service it asks for. */
    void deliver(Intent request) {
        // Cleared so that response() cannot return an earlier request's answer when this one sends
        // none.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(request);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without running them, so each one is built and
        // started here with flags 0 and startId 1.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(RingtoneBRService.class, start).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the request, waits for the job to end and returns its response. */
    Intent send(Intent request) throws InterruptedException {
        deliver(request);
        // mKiesThread is null when no job thread was started. The idle afterwards sends what the
        // job posted to the main looper.
        if (RingtoneBRService.mKiesThread != null) {
            RingtoneBRService.mKiesThread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return response();
    }

    /** The app's last RESPONSE broadcast, or null. */
    Intent response() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searched from the newest broadcast back.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith("android.intent.action.RESPONSE_")) {
                return sent.get(i);
            }
        }
        return null;
    }
}
