/*
 * Stand-in for the push client library's receiver (com.netease.pushclient), outside code that is not part of
 * this project. The app extends it and declares it for ACTION_MESSAGE; each push or fired local alarm arrives
 * as that broadcast and reaches onReceiveNotifyMessage. Only the members the project's code calls.
 */
package com.netease.pushclient;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.push.utils.NotifyMessage;

import java.util.Calendar;
import java.util.List;

public abstract class PushClientReceiver extends BroadcastReceiver {
    /** A push or a local alarm: extras title, msg, ext, and for a repeating alarm dayMask. */
    public static final String ACTION_MESSAGE = "com.netease.pushclient.MESSAGE";

    public abstract void onGetNewDevId(Context context, String newDevId);

    public abstract void onReceiveNotifyMessage(Context context, NotifyMessage msg);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_MESSAGE.equals(intent.getAction())) {
            return;
        }
        // A repeating alarm fires daily; it shows only on the weekdays of its mask (bit 0 = Sunday).
        int dayMask = intent.getIntExtra("dayMask", 0x7F);
        if ((dayMask & (1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1))) == 0) {
            return;
        }
        onReceiveNotifyMessage(context, NotifyMessage.fromIntent(intent));
    }

    /** Whether a message shows while the game is in front; it doesn't here. */
    public boolean getForceShowMsgOnFront() {
        return false;
    }

    /** A message shows as a notification while the game is not in front. */
    public boolean canMsgShow(Context context) {
        return isBackground(context);
    }

    public boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.processName.equals(context.getPackageName())) {
                    return p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }
}
