package com.netease.mpay.widget;

import android.view.View;

/**
 * A view shown by SystemOverlay, with the window size it wants.
 */
public interface WindowContent {
    View getView();

    int getWidth();

    int getHeight();
}
