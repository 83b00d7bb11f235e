/*
 * Wraps an inflated layout that shows a channel logo and a message as WindowContent. The size it
 * reports comes from the layout params of the inner layout, read once at construction.
 */
package com.netease.mpay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.widget.WindowContent;

public class WelcomeBackView implements WindowContent {
    private WelcomeBackLayout contentView;

    private class WelcomeBackLayout extends LinearLayout {
        private ImageView logoView;
        private TextView messageView;
        public int height;
        public int width;

        public WelcomeBackLayout(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.netease_mpay__login_welcome_back, this);
            View layout = findViewById(R.id.netease_mpay__login_welcome_back_layout);
            this.logoView = (ImageView) findViewById(R.id.netease_mpay__login_channel_logo);
            this.messageView = (TextView) findViewById(R.id.netease_mpay__login_message);
            // These are the declared layout-param sizes, so they can be the negative MATCH_PARENT
            // or WRAP_CONTENT constants instead of pixel counts.
            this.width = layout.getLayoutParams().width;
            this.height = layout.getLayoutParams().height;
        }

        public void setContent(Drawable channelLogo, String message) {
            this.logoView.setImageDrawable(channelLogo);
            this.messageView.setText(message);
        }
    }

    public WelcomeBackView(Context context, Drawable channelLogo, String message) {
        // The logo and message are set once here; nothing updates them later.
        this.contentView = new WelcomeBackLayout(context);
        this.contentView.setContent(channelLogo, message);
    }

    @Override
    public LinearLayout getView() {
        return this.contentView;
    }

    @Override
    public int getWidth() {
        return this.contentView.width;
    }

    @Override
    public int getHeight() {
        return this.contentView.height;
    }
}
