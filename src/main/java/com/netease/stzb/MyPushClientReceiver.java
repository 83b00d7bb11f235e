/*
 * Handles push-service callbacks: a new device token is only logged, and each incoming message may
 * become a system notification. onReceiveNotifyMessage replaces an empty title with the app's
 * label and sets an icon looked up by name. It shows the message only if the base class's
 * getForceShowMsgOnFront or canMsgShow allows it. It then builds a launch intent carrying the
 * message fields and posts the notification. On Android O and up it first creates the message's
 * channel group and channel and uses a channel-based builder; older versions use
 * NotificationCompat with a fixed group key and the default sound.
 */
package com.netease.stzb;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

import java.util.Random;

@TargetApi(Build.VERSION_CODES.O)
public class MyPushClientReceiver extends PushClientReceiver {
    public static final String TAG = "NGPush_" + MyPushClientReceiver.class.getSimpleName();
    /**
     * Group key given to pre-O notifications from API 20 (KITKAT_WATCH) up, so the system can
     * bundle them together.
     */
    static final String GROUP_KEY_IC = "group_key_ic";

    @Override
    public void onGetNewDevId(Context context, String newToken) {
        // A null or empty token is logged as null and nothing else happens; a valid token is only
        // logged.
        if(TextUtils.isEmpty(newToken)) {
            Log.d("AndroidPush",  context.getPackageName() + "onGetToken is Null");
        } else {
            Log.d("AndroidPush",  context.getPackageName() + "onGetToken:" + newToken);
        }
    }

    /**
     * Runs for every shown message on O and up; re-creating an existing group or channel id
     * updates it rather than adding a duplicate.
     */
    private void createChannelId(NotificationManager notificationManager, String channelId, NotifyMessage notifyMessage ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("AndroidPush",  "createChannelId:" + channelId + ", groupId:" + notifyMessage.getGroupId());

            // The id of the group.
            String groupId = notifyMessage.getGroupId();
            // The user-visible name of the group.
            CharSequence groupName = notifyMessage.getGroupName();
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));

            // The channel's name comes from the message, and its importance is IMPORTANCE_DEFAULT.
            NotificationChannel chan = new NotificationChannel(channelId,
                    notifyMessage.getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
            chan.setGroup(notifyMessage.getGroupId());

            notificationManager.createNotificationChannel(chan);
        }
    }

    @Override
    public void onReceiveNotifyMessage(Context context, NotifyMessage msg) {
        Log.d("AndroidPush", "1-----------------");
        String apkname = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            // A null or empty title is replaced with the app's label, read from this package's own
            // PackageInfo.
            if( msg.getTitle() == null || msg.getTitle().length() == 0) {
                PackageInfo pkg = pm.getPackageInfo(apkname, 0);
                String appName = pkg.applicationInfo.loadLabel(pm).toString();
                msg.setTitle(appName);
            }

            // getIdentifier returns 0 when no drawable has that name; the getIcon() > 0 checks
            // below then fall back to the app icon.
            int resID = context.getResources().getIdentifier("ic_alarm_on_black_24dp"
                        , "drawable"
                        , context.getPackageName());
            msg.setIcon(resID);

            // 处理消息的显示逻辑
            if (getForceShowMsgOnFront() || canMsgShow(context)) {
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                Random rand = new Random();
                // A random id per message keeps notifications from replacing each other. It is
                // also the PendingIntent request code.
                int msgId = rand.nextInt();

                Intent intent = context.getPackageManager().getLaunchIntentForPackage(apkname);

                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity to
                // the front instead of stacking a new one.
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("title", msg.getTitle());
                intent.putExtra("msg", msg.getMsg());
                intent.putExtra("ext", msg.getExt());

                // The notification's id as request code gives each message its own PendingIntent,
                // so a tapped notification carries its own title, text and extras.
                PendingIntent contentIntent = PendingIntent.getActivity(context, msgId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // From Android O on, the channel id is required.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d("AndroidPush",  "2----------------- =8");
                    String channelId = msg.getChannelId();
                    createChannelId(notificationManager, channelId, msg);

                    // The builder must get the same channel id that createChannelId just
                    // registered.
                    Notification.Builder builder = new Notification.Builder(context, channelId);
                    if (msg.getIcon() > 0) {
                        builder.setSmallIcon(msg.getIcon());
                    } else {
                        builder.setSmallIcon(context.getApplicationInfo().icon);
                    }
                    builder.setContentTitle(msg.getTitle());
                    builder.setContentText(msg.getMsg());
                    builder.setAutoCancel(true);
                    builder.setTicker(msg.getMsg());
                    builder.setContentIntent(contentIntent);
                    notificationManager.notify(msgId, builder.build());
                    Log.d("AndroidPush", "3----------------- =8");
                } else {
                    Log.d("AndroidPush", "2----------------- <8");
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                    if (msg.getIcon() > 0) {
                        mBuilder.setSmallIcon(msg.getIcon());
                    } else {
                        mBuilder.setSmallIcon(context.getApplicationInfo().icon);
                    }
                    mBuilder.setContentTitle(msg.getTitle());
                    mBuilder.setContentText(msg.getMsg());
                    // setGroup is called only from API 20 up.
                    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT_WATCH) {
                        mBuilder.setGroup(GROUP_KEY_IC);
                    }
                    // Only the default sound is requested, with no default vibration or lights.
                    int defaults = 0;
                    defaults |= Notification.DEFAULT_SOUND;// 添加声音
                    mBuilder.setDefaults(defaults);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setTicker(msg.getMsg());
                    // BigTextStyle shows the full message text when the notification is expanded.
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg.getMsg()));
                    mBuilder.setContentIntent(contentIntent);
                    notificationManager.notify(msgId, mBuilder.build());
                    Log.d("AndroidPush", "2----------------- <8");
                }
            } else
            {
                Log.i(TAG, "abandon msg coz background:" + isBackground(context) + " canshow:" + canMsgShow(context));
            }
        }  catch (PackageManager.NameNotFoundException e) {
            Log.d("AndroidPush", "4-----------------");
            e.printStackTrace();
        }


    }
}
