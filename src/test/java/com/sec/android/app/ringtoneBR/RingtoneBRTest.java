/*
 * Drives the ringtone backup and restore service through Device, checking every outcome from the
 * outside. Each test builds a fresh Device, writes ringtone files under external storage or a
 * temporary folder, registers them, and sends backup or restore broadcasts. It then checks the
 * RESPONSE intent's extras, the files and ringtone.xml in the save folder, the media store rows
 * and the default ringtone settings. The round-trip tests wipe the ringtones and defaults between
 * the backup and the restore, so only the backup can bring them back.
 */
package com.sec.android.app.ringtoneBR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sec.android.app.ringtoneBR.util.RingtoneBRCursorUtill;
import com.sec.android.app.ringtoneBR.util.RingtoneBRDefineUtill;
import com.sec.android.app.ringtoneBR.util.RingtoneBRFileUtill;
import com.sec.android.app.ringtoneBR.xml.RingtonePOJO;
import com.sec.android.app.ringtoneBR.xml.RingtoneXmlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RingtoneBRTest {
    /**
     * The two payloads differ in content and length, so a swapped or encrypted copy fails a byte
     * comparison.
     */
    static final byte[] ALPHA = "alpha ringtone bytes".getBytes(StandardCharsets.UTF_8);
    static final byte[] BETA = "beta ringtone bytes, a little longer".getBytes(StandardCharsets.UTF_8);

    static final String BACKED_UP = "android.intent.action.RESPONSE_BACKUP_RINGTONE";
    static final String RESTORED = "android.intent.action.RESPONSE_RESTORE_RINGTONE";
    static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * A default of -1 makes a missing RESULT or ERR_CODE fail rather than pass as 0; SOURCE must
     * echo the request's "client".
     */
    static void assertResponse(Intent response, String action, int result, int errCode) {
        assertEquals(action, response.getAction());
        assertEquals(result, response.getIntExtra("RESULT", -1));
        assertEquals(errCode, response.getIntExtra("ERR_CODE", -1));
        assertEquals("client", response.getStringExtra("SOURCE"));
    }

    @Test
    public void backupCopiesRingtonesAndListsThem() throws Exception {
        Device device = new Device();
        File ringtones = new File(Environment.getExternalStorageDirectory(), "Ringtones");
        File alpha = write(new File(ringtones, "alpha.ogg"), ALPHA);
        File beta = write(new File(ringtones, "beta.ogg"), BETA);
        // The default URI carries highlight_offset=30, and the recommendation time is 30, so
        // ringtone.xml must record 30 and default_type 1 for alpha while beta gets 0 and 0.
        device.setDefault(1, device.addRingtone(alpha).buildUpon()
                .appendQueryParameter("highlight_offset", "30").build(), 30);
        device.addRingtone(beta);
        File dir = temp.newFolder();

        Intent response = device.send(Device.request(Device.BACKUP, dir, 0, null));

        assertResponse(response, BACKED_UP, 0, 0);
        assertEquals("20261212", response.getStringExtra("EXPORT_SESSION_TIME"));
        assertArrayEquals(ALPHA, Files.readAllBytes(new File(dir, "alpha.ogg").toPath()));
        assertArrayEquals(BETA, Files.readAllBytes(new File(dir, "beta.ogg").toPath()));
        String xml = new String(Files.readAllBytes(new File(dir, "ringtone.xml").toPath()), StandardCharsets.UTF_8);
        // The path element holds the source file's absolute path, not the copy's.
        assertTrue(xml, xml.contains("<path>" + alpha + "</path><recommend_time>30</recommend_time><default_type>1</default_type>"));
        assertTrue(xml, xml.contains("<path>" + beta + "</path><recommend_time>0</recommend_time><default_type>0</default_type>"));
        // Reading ringtone.xml back, each item's filename must equal the last segment of its path.
        for (RingtonePOJO item : new RingtoneXmlParser(device.app, dir + "/ringtone.xml").getItemsList()) {
            assertEquals(new File(item.getPath()).getName(), item.getFilename());
        }
    }

    @Test
    public void restorePutsBackRingtonesAndBothDefaults() throws Exception {
        backupAndRestore(0);
    }

    @Test
    public void restorePutsBackEncryptedRingtones() throws Exception {
        backupAndRestore(1);
    }

    /** Alpha is the default ringtone, beta the second default and kept outside external storage. */
    private void backupAndRestore(int securityLevel) throws Exception {
        // Beta sits in the temporary folder, but assertRestored expects it back under external
        // storage's Ringtones folder.
        Device device = new Device();
        File ringtones = new File(Environment.getExternalStorageDirectory(), "Ringtones");
        File alpha = write(new File(ringtones, "alpha.ogg"), ALPHA);
        File beta = write(temp.newFile("beta.ogg"), BETA);
        Uri alphaUri = device.addRingtone(alpha);
        Uri betaUri = device.addRingtone(beta);
        device.setDefault(1, alphaUri, 30);
        device.setDefault(128, betaUri, 45);
        File dir = temp.newFolder();
        assertResponse(device.send(Device.request(Device.BACKUP, dir, securityLevel, "key")), BACKED_UP, 0, 0);
        if (securityLevel == 1) {
            // With security level 1 the saved copy must not equal the plain bytes.
            assertFalse(Arrays.equals(ALPHA, Files.readAllBytes(new File(dir, "alpha.ogg").toPath())));
        }
        // the device the backup goes back to holds no ringtone and no default
        device.app.getContentResolver().delete(alphaUri, null, null);
        device.app.getContentResolver().delete(betaUri, null, null);
        // Only alpha's file is deleted; beta's original stays in the temporary folder, so the
        // restore must still write Ringtones/beta.ogg.
        alpha.delete();
        device.setDefault(1, null, 0);
        device.setDefault(128, null, 0);

        assertResponse(device.send(Device.request(Device.RESTORE, dir, securityLevel, "key")), RESTORED, 0, 0);
        assertRestored(device, alpha, ALPHA, 1, 30);
        // Each check also requires the media row to be marked a ringtone and the default URI to
        // end in ?highlight_offset equal to the saved time.
        assertRestored(device, new File(ringtones, "beta.ogg"), BETA, 128, 45);
    }

    @Test
    public void restoreMarksRingtonesTheMediaStoreHolds() throws Exception {
        Device device = new Device();
        File alpha = write(new File(Environment.getExternalStorageDirectory(), "Ringtones/alpha.ogg"), ALPHA);
        Uri uri = device.addRingtone(alpha);
        device.setDefault(1, uri, 30);
        // One file serves as both defaults; ringtone.xml records the type-128 default as
        // default_type 2.
        device.setDefault(128, uri, 45);
        File dir = temp.newFolder();
        assertResponse(device.send(Device.request(Device.BACKUP, dir, 0, null)), BACKED_UP, 0, 0);
        String xml = new String(Files.readAllBytes(new File(dir, "ringtone.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<recommend_time>30</recommend_time><default_type>1</default_type>"));
        assertTrue(xml, xml.contains("<recommend_time>45</recommend_time><default_type>2</default_type>"));
        // the device still holds the file, changed since, but not as a ringtone or default
        write(alpha, BETA);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
        // Clearing IS_RINGTONE forces the restore to mark the existing row again.
        device.app.getContentResolver().update(uri, values, null, null);
        device.setDefault(1, null, 0);
        device.setDefault(128, null, 0);

        assertResponse(device.send(Device.request(Device.RESTORE, dir, 0, null)), RESTORED, 0, 0);
        assertRestored(device, alpha, BETA, 1, 30);
        assertRestored(device, alpha, BETA, 128, 45);
    }

    /**
     * The media URI is looked up by path, so a restored file without a media row fails on the
     * query.
     */
    static void assertRestored(Device device, File file, byte[] bytes, int type, int time) throws Exception {
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        Uri uri = new RingtoneBRCursorUtill(device.app).getUriByPath(file.getPath(), MEDIA);
        try (Cursor cursor = device.app.getContentResolver().query(uri,
                new String[] {MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
        }
        // For example, a time of 30 expects the row URI followed by ?highlight_offset=30.
        assertEquals(uri + "?highlight_offset=" + time,
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(device.app, type)));
        // A default of -1 makes a missing setting fail even when the expected time is 0.
        assertEquals(time, Settings.System.getInt(device.app.getContentResolver(),
                type == 128 ? "recommendation_time_2" : "recommendation_time", -1));
    }

    @Test
    public void cancelStopsTheCopyLoop() throws Exception {
        Device device = new Device();
        File ringtones = new File(Environment.getExternalStorageDirectory(), "Ringtones");
        device.addRingtone(write(new File(ringtones, "alpha.ogg"), ALPHA));
        device.addRingtone(write(new File(ringtones, "beta.ogg"), BETA));
        File first;
        // Column 2 of the app's ringtone cursor holds the file path; the first row's file is
        // turned into a pipe.
        try (Cursor cursor = new RingtoneBRCursorUtill(device.app).getCursor()) {
            cursor.moveToFirst();
            first = new File(cursor.getString(2));
        }
        // the first ringtone's file becomes a pipe: its copy runs until the test closes the pipe
        first.delete();
        // This test needs the system's mkfifo command; a nonzero exit fails it here.
        assertEquals(0, new ProcessBuilder("mkfifo", first.getPath()).start().waitFor());
        File dir = temp.newFolder();

        device.deliver(Device.request(Device.BACKUP, dir, 1, "key"));
        // Opening a pipe for writing blocks until a reader opens it, so this line returns only
        // once the first job's copy is reading the pipe, and the cancel request is delivered
        // mid-copy.
        try (OutputStream copying = new FileOutputStream(first)) {
            device.deliver(Device.request(Device.BACKUP, dir, 1, "key").putExtra("ACTION", 2));
        }
        // Closing the writer gives the copy end of file, letting the worker thread finish so join
        // returns.
        RingtoneBRService.mKiesThread.join();

        // Only the file being copied when the cancel arrived is in the save folder; the second
        // ringtone is never copied.
        assertEquals(Arrays.asList(first.getName()), Arrays.asList(dir.list()));
        // A cancelled job sends no RESPONSE broadcast, but it does stop the service.
        assertNull(device.response());
        assertNotNull(shadowOf(device.app).getNextStoppedService());
    }

    @Test
    public void backupErrorReplies() throws Exception {
        Device device = new Device();
        File dir = temp.newFolder();
        Intent backup = Device.request(Device.BACKUP, dir, 0, null);
        assertResponse(device.send(backup), BACKED_UP, 1, 3); // no ringtone
        device.addRingtone(write(new File(Environment.getExternalStorageDirectory(), "Ringtones/alpha.ogg"), ALPHA));

        // ACTION 1 gets the same reply, RESULT 1 with ERR_CODE 3, even with a ringtone present.
        assertResponse(device.send(new Intent(backup).putExtra("ACTION", 1)), BACKED_UP, 1, 3);
        // Zero free and available blocks give RESULT 1, ERR_CODE 2.
        ShadowStatFs.registerStats("/", 1, 0, 0);
        assertResponse(device.send(backup), BACKED_UP, 1, 2);
        // The shadow storage and space settings are static, and Device's permission grant targets
        // the same application, so a new Device resets them for the shared app.
        new Device(); // mounted, with free space and both permissions, again
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertResponse(device.send(backup), BACKED_UP, 1, 3);
        new Device(); // mounted, with free space and both permissions, again
        // With the second permission denied the reply is RESULT 0 with ERR_CODE 4, not a failure
        // result.
        shadowOf(device.app).denyPermissions(RingtoneBRDefineUtill.PERMISSIONS[1]);
        assertResponse(device.send(backup), BACKED_UP, 0, 4);
        // None of the failed requests wrote anything into the save folder.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void restoreErrorReplies() throws Exception {
        Device device = new Device();
        String[] names = {"alpha.ogg", "beta.ogg", "gamma.ogg"};
        for (String name : names) {
            device.addRingtone(write(temp.newFile(name), ALPHA));
        }
        File dir = temp.newFolder();
        // A level-1 backup with key "key" is the starting point for every failed restore below.
        assertResponse(device.send(Device.request(Device.BACKUP, dir, 1, "key")), BACKED_UP, 0, 0);
        Intent restore = Device.request(Device.RESTORE, dir, 1, "key");

        assertResponse(device.send(new Intent(restore).putExtra("ACTION", 1)), RESTORED, 1, 3);
        // A session key other than the backup's gives RESULT 1, ERR_CODE 1.
        assertResponse(device.send(new Intent(restore).putExtra("SESSION_KEY", "other")), RESTORED, 1, 1);
        // The Ringtones folder is emptied before free space is set to zero; the restore then
        // answers RESULT 1, ERR_CODE 2.
        new RingtoneBRFileUtill().deleteAllFiles(Environment.getExternalStorageDirectory() + "/Ringtones");
        ShadowStatFs.registerStats("/", 1, 0, 0);
        assertResponse(device.send(restore), RESTORED, 1, 2);
        new Device(); // mounted, with free space and both permissions, again
        // The backed-up files are removed while ringtone.xml stays, and the restore answers RESULT
        // 1, ERR_CODE 1.
        for (String name : names) {
            new File(dir, name).delete();
        }
        assertResponse(device.send(restore), RESTORED, 1, 1);
        // Restoring the encrypted backup with security level 0 gives RESULT 1, ERR_CODE 3.
        assertResponse(device.send(new Intent(restore).putExtra("SECURITY_LEVEL", 0)), RESTORED, 1, 3);
        // A truncated ringtone.xml and then a missing one each give RESULT 1, ERR_CODE 1.
        write(new File(dir, "ringtone.xml"), "<ringtones><file><path>".getBytes(StandardCharsets.UTF_8));
        assertResponse(device.send(restore), RESTORED, 1, 1);
        new File(dir, "ringtone.xml").delete();
        assertResponse(device.send(restore), RESTORED, 1, 1);
    }
}
