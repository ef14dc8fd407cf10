/*
 * Forwards the backup and restore ringtone broadcasts to RingtoneBRService. The action is matched
 * case-insensitively, and the service intent carries every extra of the broadcast plus the same
 * action; other actions are ignored.
 */
package com.sec.android.app.ringtoneBR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RingtoneBRReceiver extends BroadcastReceiver {
    static RingtoneBRThread mKiesThread = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equalsIgnoreCase("com.sec.android.intent.action.REQUEST_BACKUP_RINGTONE")
                || action.equalsIgnoreCase("com.sec.android.intent.action.REQUEST_RESTORE_RINGTONE")) {
            Intent serviceIntent = new Intent(context, RingtoneBRService.class);
            serviceIntent.replaceExtras(intent);
            serviceIntent.setAction(action);
            context.startService(serviceIntent);
        }
    }
}
