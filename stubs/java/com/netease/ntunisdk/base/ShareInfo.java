/*
 * Stand-in for the UniSDK framework (com.netease.ntunisdk.base), outside code that is not part of this project.
 * What to share and where; the game fills it, a share plug-in reads it.
 */
package com.netease.ntunisdk.base;

import android.graphics.Bitmap;

public class ShareInfo {
    private int shareChannel;
    private String type, link, image, title, text, desc, videoUrl, scope;
    private Bitmap shareBitmap;

    public int getShareChannel() { return shareChannel; }
    public void setShareChannel(int shareChannel) { this.shareChannel = shareChannel; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    /** The audience a share plug-in was given; the game sets none. */
    public String getScope() { return scope; }
    public Bitmap getShareBitmap() { return shareBitmap; }
    public void setShareBitmap(Bitmap shareBitmap) { this.shareBitmap = shareBitmap; }

    @Override
    public String toString() {
        return "ShareInfo{channel=" + shareChannel + ", type=" + type + ", title=" + title + ", text=" + text
                + ", link=" + link + ", image=" + image + ", desc=" + desc + ", video=" + videoUrl
                + ", bitmap=" + (shareBitmap != null) + "}";
    }
}
