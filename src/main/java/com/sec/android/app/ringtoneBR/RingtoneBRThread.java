/*
 * Performs one ringtone backup or restore on its own thread, chosen by the intent action, and
 * reports the outcome through RingtoneBRDefineUtill.sendResponse. Backup walks the audio cursor
 * and keeps entries outside the internal media store. After a space check it copies or encrypts
 * each file into the save folder and writes an XML list of the items with their default type and
 * recommendation time. Restore parses that XML from the save folder, copies missing files back,
 * and re-applies the ringtone flag and the default ringtone settings, either at once or after a
 * media scan. mHandler and the volatile mLoopEnable flag let the service cancel the work between
 * items.
 */
package com.sec.android.app.ringtoneBR;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.sec.android.app.ringtoneBR.util.RingtoneBRCursorUtill;
import com.sec.android.app.ringtoneBR.util.RingtoneBRDefineUtill;
import com.sec.android.app.ringtoneBR.util.RingtoneBREncryptionUtil;
import com.sec.android.app.ringtoneBR.util.RingtoneBRFileUtill;
import com.sec.android.app.ringtoneBR.xml.GenerateXML;
import com.sec.android.app.ringtoneBR.xml.RingtonePOJO;
import com.sec.android.app.ringtoneBR.xml.RingtoneXmlParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RingtoneBRThread extends Thread {
    private Context mContext = null;
    private Intent mIntent = null;
    /**
     * 1 for backup and 2 for restore; set in run and passed to every response.
     */
    int mOption = -1;
    String mBasePath = null;
    String mSessionKey = null;
    private String mSource = null;
    String mSessionTime = null;
    /**
     * Value 1 routes each file through RingtoneBREncryptionUtil in both directions; any other
     * value uses plain copies.
     */
    int mSecurityLevel = -1;
    RingtoneBRFileUtill mRingtoneBRFileUtill = null;
    RingtoneBRCursorUtill mRingtoneBRCursorUtill = null;

    /**
     * Written through mHandler on the thread that created this object and read by the worker
     * loops, hence volatile. run sets it true before work starts, and a cancel message sets it
     * false.
     */
    volatile boolean mLoopEnable = false;

    public RingtoneBRThread(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        mRingtoneBRFileUtill = new RingtoneBRFileUtill();
        mRingtoneBRCursorUtill = new RingtoneBRCursorUtill(context);
    }

    /**
     * Created during construction, so it is bound to the Looper of the constructing thread, the
     * service's onStartCommand caller, not to this worker, which never prepares a Looper.
     */
    public Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2:
                    Log.i("RingtoneBRThread", "Delete files : cancel case");
                    // Only message 2 has an effect; it stops both copy loops at their next check.
                    mLoopEnable = false;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void run() {

        if (mIntent == null) {
            Log.e("RingtoneBRThread", "intent is null");
            return;
        }

        // SAVE_PATH is the folder that holds the backup files and XML. The separator appended
        // below lets file names be added directly: /x/backup becomes /x/backup/, and a file then
        // becomes /x/backup/a.ogg.
        mBasePath = mIntent.getStringExtra("SAVE_PATH");
        int action = mIntent.getIntExtra("ACTION", 0);
        mSessionKey = mIntent.getStringExtra("SESSION_KEY");
        mSource = mIntent.getStringExtra("SOURCE");
        mSessionTime = mIntent.getStringExtra("EXPORT_SESSION_TIME");
        mSecurityLevel = mIntent.getIntExtra("SECURITY_LEVEL", 0);
        mBasePath += "/";

        if (mIntent.getAction().equals("com.sec.android.intent.action.REQUEST_BACKUP_RINGTONE")) {
            mOption = 1;
            // Only ACTION 0 starts work; any other value is answered at once with the response (1,
            // 3) and touches no files.
            if (action == 0) {
                mLoopEnable = true;
                // deleteAllFiles is applied to the save folder before any file is copied into it.
                mRingtoneBRFileUtill.deleteAllFiles(mBasePath);
                backupRingtoneFiles(mBasePath, mOption);
            } else {
                RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                        1, 3,
                        0, mOption, mSource);
            }
        } else if (mIntent.getAction().equals("com.sec.android.intent.action.REQUEST_RESTORE_RINGTONE")) {
            mOption = 2;
            if (action == 0) {
                mLoopEnable = true;
                // Restore leaves the save folder as it is, because its files are the source of the
                // copies.
                restoreRingtoneFiles(mBasePath, mOption);
            } else {
                // Same answer as for a backup request with a nonzero ACTION.
                RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                        1, 3,
                        0, mOption, mSource);
            }
        }
    }

    /**
     * Collects backup items from the ringtone cursor, then, only if the space check passes, copies
     * each one into basePath and writes the XML list. Every exit except a cancel sends exactly one
     * response.
     */
    private void backupRingtoneFiles(String basePath, int option) {
        Log.i("RingtoneBRThread", "backupRingtone");

        // The rows of this cursor supply the URI as well as the DATA and SIZE columns read below.
        Cursor ringtoneCursor = mRingtoneBRCursorUtill.getCursor();
        String defaultRingtone = null;
        String defaultRingtone2 = null;
        Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
        // Type 128 is read the same way as the main ringtone and is later tagged as default_type
        // 2.
        Uri defaultRingtoneUri2 = RingtoneManager.getActualDefaultRingtoneUri(mContext, 128);

        if(defaultRingtoneUri != null){
            defaultRingtone = defaultRingtoneUri.toString();
            defaultRingtone = new StringTokenizer(defaultRingtone, "?").nextToken();
        }
        if(defaultRingtoneUri2 != null){
            defaultRingtone2 = defaultRingtoneUri2.toString();
            defaultRingtone2 = new StringTokenizer(defaultRingtone2, "?").nextToken();
        }

        // Kept per default slot, so restore can write them back into the same settings keys and
        // into the highlight_offset of each default URI.
        int recommendationTime = android.provider.Settings.System.getInt(mContext.getContentResolver(), "recommendation_time", 0);
        int recommendationTime2 = android.provider.Settings.System.getInt(mContext.getContentResolver(), "recommendation_time_2", 0);
        boolean isSamedefaultRingtone = false;
        long nBaseFolderTotalSize = 0;

        // When both defaults point to the same file, that file is listed twice below, once for
        // each slot.
        if (defaultRingtone != null && defaultRingtone2 != null && defaultRingtone.equals(defaultRingtone2)) {
            isSamedefaultRingtone = true;
        }

        ArrayList<RingtonePOJO> backupItemList = new ArrayList<RingtonePOJO>();

        // A missing cursor or one with no rows ends the backup with the response (1, 3) before
        // anything is copied.
        if (ringtoneCursor == null || !ringtoneCursor.moveToFirst()) {
            RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                    1, 3, 0,
                    mOption, mSource);
            if (ringtoneCursor != null) {
                ringtoneCursor.close();
            }
            return;
        }

        try {
            do {
                // A cancel leaves without a response; the canceller has already asked the service
                // to stop.
                if(!mLoopEnable) {
                    ringtoneCursor.close();
                    return;
                }

                String strUri = mRingtoneBRCursorUtill.getUriFromCursor(ringtoneCursor).toString();
                String strPath = null;
                int default_type = 0;
                int recommendation_time = 0;

                if (strUri != null){
                    // Items in the internal media store are skipped, so they are neither copied
                    // nor counted in the size total.
                    if (!strUri.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString())) {

                        strPath = ringtoneCursor.getString(ringtoneCursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        // The sum of the sizes of all kept files is passed with basePath to
                        // CheckSpaceAvilable after the loop.
                        nBaseFolderTotalSize += ringtoneCursor.getLong(ringtoneCursor
                                .getColumnIndex(MediaStore.Audio.Media.SIZE));

                        // Matching is case-insensitive against the stripped default URIs, and slot
                        // 1 is tested first. A file that is both defaults therefore gets type 1
                        // here, and its type 2 entry is added below.
                        if (defaultRingtone != null && strUri.equalsIgnoreCase(defaultRingtone)) {
                            default_type = 1;// defaultRingtone
                            recommendation_time = recommendationTime;
                        } else if (defaultRingtone2 != null && strUri.equalsIgnoreCase(defaultRingtone2)) {
                            default_type = 2;// defaultRingtone2
                            recommendation_time = recommendationTime2;
                        }
                        // The bare file name, e.g. a.ogg from /storage/emulated/0/Ringtones/a.ogg.
                        String fileName = strPath.substring(strPath.lastIndexOf(File.separator) + 1);
                        RingtonePOJO item = new RingtonePOJO(strPath, fileName,
                                recommendation_time, default_type);
                        backupItemList.add(item);
                        // A second entry with the same path but slot 2 and recommendationTime2, so
                        // that restore sets both defaults.
                        if (default_type == 1 && isSamedefaultRingtone) {
                            default_type = 2;
                            recommendation_time = recommendationTime2;
                            RingtonePOJO item2 = new RingtonePOJO(strPath, fileName,
                                    recommendation_time, default_type);
                            backupItemList.add(item2);
                        }
                    }
                } else {
                    Log.e("RingtoneBRThread", "ringtone uri = null");
                    RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                            1,
                            1, 0, mOption,
                            mSource);
                    return;
                }

            } while (ringtoneCursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
            RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                    1,
                    1, 0, mOption,
                    mSource);
            if (ringtoneCursor != null) {
                ringtoneCursor.close();
            }
            return;
        }

        if (ringtoneCursor != null) {
            ringtoneCursor.close();
        }

        // A nonzero result is sent unchanged as the second response value; zero lets the copies
        // proceed.
        int checkMemory = mRingtoneBRFileUtill.CheckSpaceAvilable(basePath, nBaseFolderTotalSize);

        if (checkMemory != 0) {
            RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                    1, checkMemory, 0, mOption, mSource);
        } else {
            for (RingtonePOJO backupItem : backupItemList) {
                if(!mLoopEnable) {
                    return;
                }

                String srcPath = backupItem.getPath();
                // Copies are flattened into basePath by file name, and restore relies on this when
                // it builds its source path from basePath plus the name.
                String destPath = basePath + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);

                // Level 1 stores each file through the encryption util with the session key, and a
                // failure there answers (1, 1). A failed plain copy answers (1, 3) instead.
                if(mSecurityLevel == 1){
                    if(RingtoneBREncryptionUtil.encrypt(srcPath, destPath, mSecurityLevel,
                        mSessionKey, option) == false){
                        Log.e("RingtoneBRThread", "Failed to encrypt");
                        RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                                1,
                                1, 0, mOption, mSource);
                        return;
                    }
                } else {

                    if (mRingtoneBRFileUtill.copyBackupFile(srcPath, destPath) == false) {
                        Log.e("RingtoneBRThread", "Failed to write ringtonefiles");
                        RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                                                     1,
                                                     3, 0,
                                                     mOption,mSource);
                        return;
                    }
                 }
             }
            try{
                // The XML is written only after every file is stored, so a cancelled or failed run
                // writes no XML.
                new GenerateXML(backupItemList, basePath);
            } catch(IOException e){
                e.printStackTrace();
                RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                        1,
                        3, 0,
                        mOption,mSource);
                return;
            }
            // The response (0, 0) is reached only when every copy and the XML write succeeded.
            RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                    0,
                    0, 0, mOption,
                    mSource);
        }
    }


    /**
     * Reads the item list from ringtone.xml in basePath and puts each ringtone back. An entry the
     * external media store already knows is only flagged and, for default types 1 and 2, set as
     * default. Otherwise the file is copied back if it is missing and then scanned, and the scan
     * callback does the same flagging.
     */
    private void restoreRingtoneFiles(String basePath, int option) {
        Log.i("RingtoneBRThread", "restoreRingtone");

        String xmlPath = basePath + "ringtone.xml";
        // Fallback destination for entries whose saved path lies outside external storage or whose
        // folder cannot be created.
        String strDefaultRingtonePath = Environment.getExternalStorageDirectory() + "/" + "Ringtones";
        ArrayList<RingtonePOJO> restoreItemList = null;
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values_is_ringtone = new ContentValues();
        long nBaseFolderTotalSize=0;
        // The size of the save folder is the space demand, and it is checked against the Ringtones
        // folder, which is created first.
        nBaseFolderTotalSize = mRingtoneBRFileUtill.folderMemoryCheck(basePath);
        try {
            // One ContentValues object with IS_RINGTONE set is shared by every direct update in
            // the loop.
            values_is_ringtone.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
        } catch (IllegalArgumentException e) {
            Log.d("RingtoneBRThread",
                    "IllegalArgumentException occured :" + e.toString());
        } catch (UnsupportedOperationException e) {
            Log.d("RingtoneBRThread",
                    "UnsupportedOperationException occured :" + e.toString());
        }
        mRingtoneBRFileUtill.makeDir(strDefaultRingtonePath);
        int checkMemory = mRingtoneBRFileUtill.CheckSpaceAvilable(strDefaultRingtonePath, nBaseFolderTotalSize);

		if (checkMemory != 0) {
            RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                    1, checkMemory, 0, mOption, mSource);
        } else {
            try {
                RingtoneXmlParser parser = new RingtoneXmlParser(mContext, xmlPath);
                restoreItemList = parser.getItemsList();

                // Unlike backup, a cancel here also stops the service itself, and it sends no
                // response.
                for (RingtonePOJO restoreItem : restoreItemList) {
                    if(!mLoopEnable) {
                        mContext.stopService(new Intent(mContext, RingtoneBRService.class));
                        return;
                    }
                    int default_ringtone_type = -1;
                    String strFileName = null;
                    String strDestPath = null;
                    String strSrcPath = null;
                    String strFolderPath = null;
                    String desPath = restoreItem.getPath();
                    // Paths that are not under external storage after canonical resolution are
                    // redirected; for example, /system/media/audio/ringtones/a.ogg becomes
                    // <external>/Ringtones/a.ogg.
                    if (!isInsideFolder(desPath, Environment.getExternalStorageDirectory())) {
                        desPath = strDefaultRingtonePath + File.separator
                                + desPath.substring(desPath.lastIndexOf(File.separator) + 1);
                    }
                    strFileName = desPath.substring(desPath.lastIndexOf(File.separator) + 1);
                    strFolderPath = desPath.substring(0, desPath.lastIndexOf(File.separator));
                    // The source is always the bare file name inside basePath, matching how backup
                    // flattened the copies.
                    strSrcPath = basePath + strFileName;
                    strDestPath = desPath;
                    default_ringtone_type = restoreItem.getDefaultType();
                    int recommendation_time = restoreItem.getRecommendationTime();
                    // A non-null URI means the media store already has this path, so nothing is
                    // copied or scanned for it.
                    Uri uri = mRingtoneBRCursorUtill.getUriByPath(desPath, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    if (uri != null) {
                        // The existing entry is flagged as a ringtone before any default is set.
                        resolver.update(uri, values_is_ringtone, null, null);
                        if (default_ringtone_type == 1) {
                            // The recommendation time goes into the highlight_offset of the
                            // default URI and into its own settings key; backup strips this query
                            // again when it compares URIs.
                            Uri actualUri = uri.buildUpon()
                                    .appendQueryParameter("highlight_offset", String.valueOf(recommendation_time))
                                    .build();
                            RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, actualUri);
                            android.provider.Settings.System.putInt(mContext.getContentResolver(),
                                    "recommendation_time", recommendation_time);
                            Log.d("RingtoneBRThread", "actualUri=" + actualUri);
                        } else if (default_ringtone_type == 2) {
                            Uri actualUri = uri.buildUpon()
                                    .appendQueryParameter("highlight_offset",String.valueOf(recommendation_time))
                                    .build();
                            // Slot 2 uses type 128 and the recommendation_time_2 key, mirroring
                            // backup.
                            RingtoneManager.setActualDefaultRingtoneUri(mContext, 128, actualUri);
                            android.provider.Settings.System.putInt(mContext.getContentResolver(),
                                    "recommendation_time_2", recommendation_time);
                            Log.d("RingtoneBRThread", "actualUri=" + actualUri);

                        }
                    } else {
                        File f = new File(desPath);
                        // An existing file at the destination is not overwritten, but it is still
                        // scanned below.
                        if (!f.exists()) {
                            File folder = new File(strFolderPath);
                            boolean folderCreate = true;
                            boolean copyResult = false;
                            if (!folder.exists()) {
                                folderCreate = folder.mkdirs();
                            }
                            // If the saved folder cannot be created, the file goes into the
                            // Ringtones folder made earlier.
                            if (!folderCreate) {
                                Log.e("RingtoneBRThread", "Failed to make folder, use default ringtone folder");
                                strDestPath = strDefaultRingtonePath + File.separator + strFileName;
                            } else {
                                strDestPath = desPath;
                            }

                            if (mSecurityLevel == 1) {
                                // Uses the same util and session key as backup, called here with
                                // option 2; a failure answers (1, 1).
                                copyResult = RingtoneBREncryptionUtil.encrypt(strSrcPath, strDestPath,
                                        mSecurityLevel, mSessionKey, option);

                                if (!copyResult) {
                                    Log.e("RingtoneBRThread", "Failed to decrypt");
                                    RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                                            1,
                                            1, 0,
                                            mOption, mSource);
                                    return;
                                }
                            } else {
                                copyResult = mRingtoneBRFileUtill.copyBackupFile(strSrcPath, strDestPath);

                                if (!copyResult) {
                                    Log.e("RingtoneBRThread", "Failed to write ringtonefiles");
                                    RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                                            1,
                                            3, 0, mOption, mSource);
                                    return;
                                }
                            }
                        }
                        // The loop values are copied into finals so each scan callback uses the
                        // path and type of its own item, including any fallback destination chosen
                        // above.
                        final int defaultRingtoneType = default_ringtone_type;
                        final String finalDesPath = strDestPath;

                        // The scan is asynchronous, so the loop and the final response go on
                        // without waiting, and defaults for newly copied files may be set after
                        // the final response is sent.
                        MediaScannerConnection.scanFile(mContext.getApplicationContext(),
                                new String[] { finalDesPath }, null, new MediaScannerConnection.OnScanCompletedListener() {

                            String scanRingtonePath = finalDesPath;
                            int scanRingtoneType = defaultRingtoneType;
                            int scanRecommendationTime = recommendation_time;

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // A failed scan delivers a null URI, and then nothing is updated.
                                if (scanRingtonePath != null && path != null && uri != null) {
                                    // Only the scan of this callback's own path, compared
                                    // case-insensitively, applies the default and the flag.
                                    if (scanRingtonePath.equalsIgnoreCase(path) == true) {
                                        if (scanRingtoneType == 1) {
                                            Uri actualUri = uri.buildUpon()
                                                    .appendQueryParameter("highlight_offset",
                                                            String.valueOf(scanRecommendationTime)).build();
                                            RingtoneManager.setActualDefaultRingtoneUri(mContext,
                                                    RingtoneManager.TYPE_RINGTONE, actualUri);
                                            android.provider.Settings.System.putInt(
                                                    mContext.getContentResolver(), "recommendation_time",
                                                    scanRecommendationTime);
                                            Log.d("RingtoneBRThread", "actualUri=" + actualUri);
                                        } else if (scanRingtoneType == 2) {
                                            Uri actualUri = uri.buildUpon()
                                                    .appendQueryParameter("highlight_offset",
                                                            String.valueOf(scanRecommendationTime)).build();
                                            RingtoneManager.setActualDefaultRingtoneUri(mContext,
                                                    128, actualUri);
                                            android.provider.Settings.System.putInt(
                                                    mContext.getContentResolver(), "recommendation_time_2",
                                                    scanRecommendationTime);
                                            Log.d("RingtoneBRThread", "actualUri=" + actualUri);
                                        }

                                        // Builds its own IS_RINGTONE values and updates the
                                        // scanned URI, matching the direct update for files that
                                        // are already indexed.
                                        ContentValues values = new ContentValues();
                                        try {
                                            values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
                                        } catch (IllegalArgumentException e) {
                                            Log.d("RingtoneBRThread", "IllegalArgumentException occured :"+ e.toString());
                                        } catch (UnsupportedOperationException e) {
                                            Log.d("RingtoneBRThread", "UnsupportedOperationException occured :"+ e.toString());
                                        }
                                        resolver.update(uri, values, null, null);
                                    }
                                 }
                            }
                        });
                    }
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                            1, 1,
                            0, mOption,mSource);
                    return;
                } catch (SAXException e) {
                    e.printStackTrace();
                    RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                            1, 1,
                            0, mOption,mSource);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                            1, 1,
                            0, mOption,mSource);
                    return;
                }
            // Reached when the loop ends without a cancel or a copy failure; an empty item list
            // also gets here.
            RingtoneBRDefineUtill.sendResponse(mContext, mSessionTime,
                    0, 0, 0,
                    mOption, mSource);
            return;
            }

        return;
    }

    /**
     * Canonical paths resolve .. and symbolic links. The trailing separator stops a sibling such
     * as /storage/emulated/01 from matching the base /storage/emulated/0, and an IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(String path, File baseFolder) {
        try {
            String base = baseFolder.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
