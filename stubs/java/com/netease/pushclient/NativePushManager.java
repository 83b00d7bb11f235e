/*
 * Stand-in for the push client library's local alarms (com.netease.pushclient), outside code that is not part
 * of this project. Alarms are kept by id and scheduled with AlarmManager; a fired alarm is a
 * PushClientReceiver.ACTION_MESSAGE broadcast to the app. Only the members the project's code calls.
 */
package com.netease.pushclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NativePushManager {
    private static final class Alarm {
        final String title, msg, ext;
        int hour = -1, minute;
        String timeZone;
        int dayMask;
        int onceLaterSec = -1;

        Alarm(String title, String msg, String ext) {
            this.title = title;
            this.msg = msg;
            this.ext = ext;
        }
    }

    private static final Map<String, Alarm> ALARMS = new HashMap<String, Alarm>();

    private static Context context() {
        return Cocos2dxActivity.getContext().getApplicationContext();
    }

    private static PendingIntent pending(String id, Alarm alarm) {
        Context ctx = context();
        Intent intent = new Intent(PushClientReceiver.ACTION_MESSAGE).setPackage(ctx.getPackageName());
        if (alarm != null) {
            intent.putExtra("title", alarm.title).putExtra("msg", alarm.msg).putExtra("ext", alarm.ext);
            if (alarm.dayMask != 0) {
                intent.putExtra("dayMask", alarm.dayMask);
            }
        }
        return PendingIntent.getBroadcast(ctx, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean newAlarm(String id, String title, String msg, String ext) {
        ALARMS.put(id, new Alarm(title, msg, ext));
        return true;
    }

    /** The time of day it fires, in timeZone. */
    public static boolean setAlarmTime(String id, int hour, int minute, String timeZone) {
        Alarm alarm = ALARMS.get(id);
        if (alarm == null || hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return false;
        }
        alarm.hour = hour;
        alarm.minute = minute;
        alarm.timeZone = timeZone;
        return true;
    }

    /** Repeats on the weekdays of dayMask (bit 0 = Sunday; 0x7F every day). */
    public static boolean setWeekRepeat(String id, int dayMask) {
        Alarm alarm = ALARMS.get(id);
        if (alarm == null || (dayMask & 0x7F) == 0) {
            return false;
        }
        alarm.dayMask = dayMask & 0x7F;
        return true;
    }

    /** Fires once, sec seconds after startAlarm. */
    public static boolean setOnceLater(String id, int sec) {
        Alarm alarm = ALARMS.get(id);
        if (alarm == null || sec < 0) {
            return false;
        }
        alarm.onceLaterSec = sec;
        return true;
    }

    public static boolean startAlarm(String id) {
        Alarm alarm = ALARMS.get(id);
        if (alarm == null || (alarm.onceLaterSec < 0 && alarm.hour < 0)) {
            return false;
        }
        AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        if (alarm.onceLaterSec >= 0) {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarm.onceLaterSec * 1000L, pending(id, alarm));
            return true;
        }
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone(alarm.timeZone));
        at.set(Calendar.HOUR_OF_DAY, alarm.hour);
        at.set(Calendar.MINUTE, alarm.minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        if (alarm.dayMask != 0) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending(id, alarm));
        } else {
            am.set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pending(id, alarm));
        }
        return true;
    }

    /** Cancels the alarm's schedule. */
    public static void stopPush(String id) {
        AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending(id, null));
    }

    /** Forgets the alarm. */
    public static void removeAlarm(String id) {
        ALARMS.remove(id);
    }
}
