/*
 * Schedules and cancels local notifications through NativePushManager, each keyed by an alarm id.
 * Both scheduling methods first stop and remove any alarm with the same id, so calling them again
 * replaces a schedule rather than adding one. An empty title becomes the app's label. Setup then
 * runs as create, set timing, start, stopping at the first step that returns false.
 */
package com.netease.stzb;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.netease.pushclient.NativePushManager;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PushMsgMgr {

    public static void nativePushSample(Calendar time, String alarmID, String title, String msg)
    {

        // Only the hour and minute fields are used, read in the Calendar's own time zone; they are
        // passed on with "GMT+0". For example, a Calendar at 20:30 in any zone sends 20 and 30.
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int min = time.get(Calendar.MINUTE);

        NativePushManager.stopPush(alarmID);
        NativePushManager.removeAlarm(alarmID);

        String shownTitle = title;
        // An empty title becomes the app's label; if the lookup fails, the empty title is kept.
        if(title.length() == 0) {
            String apkname = Cocos2dxActivity.getContext().getPackageName();
            PackageManager pm = Cocos2dxActivity.getContext().getPackageManager();
            try {
                PackageInfo pkg = pm.getPackageInfo(apkname, 0);
                String appName = pkg.applicationInfo.loadLabel(pm).toString();
                shownTitle = appName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Each setup call reports failure by returning false, and the remaining steps are then
        // skipped.
        if(!NativePushManager.newAlarm(alarmID, shownTitle, msg, "")) {
            return;
        }
        if(!NativePushManager.setAlarmTime(alarmID, hour, min, "GMT+0")) {
            return;
        };
        // 0x7F has the low seven bits set (binary 1111111).
        if(!NativePushManager.setWeekRepeat(alarmID, 0x7F)) {
            return;
        };
        if(!NativePushManager.startAlarm(alarmID)) {
            return;
        };
    }

    /**
     * The delay in sec goes straight to setOnceLater, and no weekly repeat is set.
     */
    public static void nativePushSampleOnce(int sec, String alarmID, String title, String msg)
    {
        NativePushManager.stopPush(alarmID);
        NativePushManager.removeAlarm(alarmID);

        String shownTitle = title;
        if(title.length() == 0) {
            String apkname = Cocos2dxActivity.getContext().getPackageName();
            PackageManager pm = Cocos2dxActivity.getContext().getPackageManager();
            try {
                PackageInfo pkg = pm.getPackageInfo(apkname, 0);
                String appName = pkg.applicationInfo.loadLabel(pm).toString();
                shownTitle = appName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(!NativePushManager.newAlarm(alarmID, shownTitle, msg, "")) {
            return;
        }
        if(!NativePushManager.setOnceLater(alarmID, sec)) {
            return;
        };

        if(!NativePushManager.startAlarm(alarmID)) {
            return;
        };
    }

    /**
     * The same stop-then-remove pair the scheduling methods run before building a new alarm.
     */
    public static void removeLocalPush(String alarmID) {
        NativePushManager.stopPush(alarmID);
        NativePushManager.removeAlarm(alarmID);
    }
}
