/*
 * Stand-in for the Cocos2d-x engine's game view (org.cocos2dx.lib), which is not part of this project.
 * A plain view in the activity's layout where the game would draw; only the members the project's code calls.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

import com.netease.stzb.sdkHelper;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView sInstance;
    private int mTouchCount;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    /** How many touches the game takes at once. */
    public void setTouchCount(int count) {
        mTouchCount = count;
    }

    /** The in-game web page finished loading: the game hears of it. */
    public void webviewLoadFinished() {
        sdkHelper.webviewLoadFinished();
    }
}
