/*
 * Stand-in for the push client library's message (com.netease.push.utils), outside code that is not part of
 * this project. One notification to show: what the alarm or push carried, with the channel and group it goes in.
 */
package com.netease.push.utils;

import android.content.Intent;

public class NotifyMessage {
    private String title;
    private final String msg;
    private final String ext;
    private int icon;
    private final String channelId;
    private final String channelName;
    private final String groupId;
    private final String groupName;

    public NotifyMessage(String title, String msg, String ext, String channelId, String channelName,
            String groupId, String groupName) {
        this.title = title;
        this.msg = msg;
        this.ext = ext;
        this.channelId = channelId;
        this.channelName = channelName;
        this.groupId = groupId;
        this.groupName = groupName;
    }

    /** The message a push or alarm broadcast carries; channel and group default to the library's own. */
    public static NotifyMessage fromIntent(Intent intent) {
        return new NotifyMessage(intent.getStringExtra("title"), intent.getStringExtra("msg"),
                intent.getStringExtra("ext"), or(intent.getStringExtra("channelId"), "ngpush"),
                or(intent.getStringExtra("channelName"), "Notifications"),
                or(intent.getStringExtra("groupId"), "ngpush_group"), or(intent.getStringExtra("groupName"), "Game"));
    }

    private static String or(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getMsg() { return msg; }
    public String getExt() { return ext; }
    public int getIcon() { return icon; }
    public void setIcon(int icon) { this.icon = icon; }
    public String getChannelId() { return channelId; }
    public String getChannelName() { return channelName; }
    public String getGroupId() { return groupId; }
    public String getGroupName() { return groupName; }
}
