/*
 * Runs ringtone backup and restore requests on a background RingtoneBRThread. Each start intent
 * either cancels the running thread through its Handler or, after a permission check, starts a new
 * thread for the request, which then sends its own result. While the service exists, its process
 * is marked important through the activity manager with one Binder token, set in onCreate and
 * cleared in onDestroy.
 */
package com.sec.android.app.ringtoneBR;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.sec.android.app.ringtoneBR.util.RingtoneBRDefineUtill;

public class RingtoneBRService extends Service {
    /**
     * Static, so a later cancel intent can still reach the thread started earlier, even from a new
     * onStartCommand call or a new service instance.
     */
    static RingtoneBRThread mKiesThread = null;
    LocalBinder mLocalBinder = new LocalBinder();
    IActivityManager mAm = ActivityManagerNative.getDefault();
    final IBinder mForegroundToken = new Binder();
    int mOption = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("RingtoneBRService", "onCreate");
        try {
            // Registers this pid as important under mForegroundToken; a RemoteException is ignored
            // and only skips the log line.
            mAm.setProcessImportant(mForegroundToken, Process.myPid(), true, "RingtoneBRService");
            Log.d("RingtoneBRService", "setProcessForeground : true");
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onDestroy() {
        Log.d("RingtoneBRService", "onDestroy");
        try {
            mAm.setProcessImportant(mForegroundToken, Process.myPid(), false, "RingtoneBRService");
            Log.d("RingtoneBRService", "setProcessForeground : false");
        } catch (RemoteException e) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mLocalBinder;
    }

    public class LocalBinder extends Binder {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("RingtoneBRService", "onStartCommand");
        if(intent != null) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase("com.sec.android.intent.action.REQUEST_BACKUP_RINGTONE")
                    || action.equalsIgnoreCase("com.sec.android.intent.action.REQUEST_RESTORE_RINGTONE")) {
                // ACTION extra: 0 = request, 2 = cancel
                int extAction = intent.getIntExtra("ACTION", 0);
                if(extAction == 2){
                    // Cancel acts only on a thread that is still running; otherwise the cancel
                    // request is dropped without any response.
                    if (mKiesThread != null && mKiesThread.isAlive()) {
                        Log.e("RingtoneBRService", "Cancel request");
                        // Message 2 makes the thread's Handler clear mLoopEnable, which the copy
                        // loops check between items.
                        mKiesThread.mHandler.sendEmptyMessage(2);
                        stopService(new Intent(this, RingtoneBRService.class));
                    }
                } else {
                    if (intent.getAction().equals("com.sec.android.intent.action.REQUEST_BACKUP_RINGTONE")) {
                        mOption = 1;
                    } else if (intent.getAction().equals("com.sec.android.intent.action.REQUEST_RESTORE_RINGTONE")) {
                        mOption = 2;
                    }
                    // When any required permission is missing, a response with mOption as the
                    // operation is sent at once and no thread is started.
                    if(!permissionCheck()){
                        RingtoneBRDefineUtill.sendResponse(getBaseContext(), intent.getStringExtra("EXPORT_SESSION_TIME"),
                                0, 4, 0, mOption, intent.getStringExtra("SOURCE"));
                        return START_NOT_STICKY;
                    }
                    // The new thread replaces the static reference, so a cancel reaches only the
                    // most recently started thread.
                    mKiesThread = new RingtoneBRThread(this, intent);
                    mKiesThread.start();
                }
            }
        }
        return START_NOT_STICKY;
    }
    public boolean permissionCheck(){
        boolean checkFlag = true;
        // Stops at the first permission not granted; an empty PERMISSIONS list yields true.
        for (String permission : RingtoneBRDefineUtill.PERMISSIONS) {
            int permissionCheck = checkSelfPermission(permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                checkFlag = false;
                break;
            }
        }
        return checkFlag;
    }
}
