/*
 * Reports the outcome of a ringtone backup or restore by broadcast and then stops
 * RingtoneBRService, so calling sendResponse also ends that service.
 */
package com.sec.android.app.ringtoneBR.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sec.android.app.ringtoneBR.RingtoneBRService;

public class RingtoneBRDefineUtill {
	
	
	public static String EXTRA_RESULT 		= "RESULT";
	public static String EXTRA_ERR_CODE 	= "ERR_CODE";
	public static String EXTRA_REQ_SIZE 	= "REQ_SIZE";


	
	public static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	
	public static void sendResponse(Context context,String session, int result, int errorcode ,int ReqSize, int ActionType, String backupmode){
		Intent sendIntent= new Intent();

		// ActionType 1 sends the backup response with the session time and 2 sends the restore
		// response; any other value leaves the intent with no action.
		if (ActionType == 1){ //backup
		sendIntent.setAction("android.intent.action.RESPONSE_BACKUP_RINGTONE");
			sendIntent.putExtra("EXPORT_SESSION_TIME", session);
		}else if (ActionType == 2){ //restore
		sendIntent.setAction("android.intent.action.RESPONSE_RESTORE_RINGTONE");
		}

			sendIntent.putExtra(EXTRA_RESULT, result);
			sendIntent.putExtra(EXTRA_ERR_CODE, errorcode);
			sendIntent.putExtra(EXTRA_REQ_SIZE, ReqSize);
			sendIntent.putExtra("SOURCE", backupmode);

			// Only receivers holding the named permission get this broadcast.
			context.sendBroadcast(sendIntent, "com.wssnps.permission.COM_WSSNPS");
			Log.i("RingtoneBRDefineUtil", "sendBroadcast - result : "+ result + " / errorcode : " + errorcode);
			context.stopService(new Intent(context,RingtoneBRService.class));
	}

	
}
