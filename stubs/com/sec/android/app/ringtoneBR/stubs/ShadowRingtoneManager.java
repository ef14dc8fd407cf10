package com.sec.android.app.ringtoneBR.stubs;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the default ringtone settings of the phones this app is written for, for
 * Robolectric (named in robolectric.properties). Besides types 1, 2 and 4, which are kept under
 * Android's setting names as Robolectric keeps them, those phones have a second default ringtone,
 * type 128, which is kept here under a setting name of its own.
 */
@Implements(RingtoneManager.class)
public class ShadowRingtoneManager {

    static final int TYPE_RINGTONE_2 = 128;

    @Implementation
    protected static Uri getActualDefaultRingtoneUri(Context context, int type) {
        String uri = Settings.System.getString(context.getContentResolver(), settingForType(type));
        return uri == null ? null : Uri.parse(uri);
    }

    @Implementation
    protected static void setActualDefaultRingtoneUri(Context context, int type, Uri ringtoneUri) {
        Settings.System.putString(context.getContentResolver(), settingForType(type),
                ringtoneUri == null ? null : ringtoneUri.toString());
    }

    private static String settingForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Settings.System.RINGTONE;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Settings.System.NOTIFICATION_SOUND;
            case RingtoneManager.TYPE_ALARM:
                return Settings.System.ALARM_ALERT;
            case TYPE_RINGTONE_2:
                return "ringtone_2";
            // Android returns early on a type with no setting; these methods pass the null name to
            // Settings.
            default:
                return null;
        }
    }
}
