/*
 * Starts the game on the Cocos2d-x activity and connects the channel SDK to it. onCreate sets up
 * the game helper and a web-view helper, then configures and inits the SDK; SDK callbacks and
 * tapped notifications are sent to the game on the GL thread. Lifecycle, back-key and
 * activity-result events are also forwarded to the SDK, the web-view helper or the game helper.
 */
package com.netease.stzb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's launcher: the engine's activity, with the game's Java side started on it. */
public class MainActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The game helper is set up before the SDK starts, since the SDK listeners below call into
        // it.
        sdkHelper.init(this, this);
        new Cocos2dxWebViewHelper(mFrameLayout);
        startUniSdk();
        // Handles the intent that started the activity; later intents arrive through onNewIntent.
        tellTappedNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        tellTappedNotification(intent);
    }

    /** A tapped notification's launch intent (MyPushClientReceiver puts its title, msg and ext on it) tells the game. */
    private void tellTappedNotification(Intent intent) {
        // Only a launch intent carrying a title counts as a tapped notification; other launches
        // say nothing to the game.
        if (intent.hasExtra("title")) {
            // Calls into the game run on the GL thread, never on the UI thread.
            runOnGLThread(new Runnable() { public void run() { sdkHelper.onReceivedNotification(); } });
        }
    }

    /** Loads the channel's plug-in, gives it the game's props, and inits it with listeners that tell the game. */
    private void startUniSdk() {
        // SdkMgr.init must come first; getInst and the prop and listener calls below rely on it.
        SdkMgr.init(this, getString(R.string.unisdk_channel));
        SdkMgr sdk = SdkMgr.getInst();
        sdk.setPropStr("APPID", getString(R.string.unisdk_appid));
        sdk.setPropStr("APP_NAME", getString(R.string.app_name));
        sdk.setPropStr("GAME_REGION", "AS");
        // The device's language code, such as "en", read once at start.
        sdk.setPropStr("LANGUAGE_CODE", Locale.getDefault().getLanguage());
        sdk.setPropInt("ENABLE_EXLOGIN_GUEST", 1);
        sdk.setLoginListener(new OnLoginDoneListener() {
            public void loginDone(final int code) {
                // A failed login or logout, with a non-zero code, is not passed to the game.
                if (code == 0) {
                    runOnGLThread(new Runnable() { public void run() { sdkHelper.loginNotification(); } });
                }
            }
        });
        sdk.setLogoutListener(new OnLogoutDoneListener() {
            public void logoutDone(final int code) {
                if (code == 0) {
                    runOnGLThread(new Runnable() { public void run() { sdkHelper.logoutNotification(); } });
                }
            }
        });
        sdk.setOrderCheckListener(new OnOrderCheckListener() {
            public void orderCheckDone(final OrderInfo order) {
                // Every order check result is passed on, whatever its state.
                runOnGLThread(new Runnable() { public void run() { receivePayOrder(order); } });
            }
        });
        sdk.setDebugMode(false);
        // ntInit comes after all props and listeners are set, so the SDK starts with them in
        // place.
        sdk.ntInit(new OnFinishInitListener() {
            public void finishInit(int code) {
                Log.i("MainActivity", "UniSDK init " + code);
                if (code == 0) {
                    runOnGLThread(new Runnable() { public void run() { sdkHelper.finishInitNotification(); } });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkMgr.getInst().sdkOnResume();
    }

    @Override
    protected void onPause() {
        // The SDK is paused before the activity and resumed after it, mirroring onResume.
        SdkMgr.getInst().sdkOnPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SDK exits only when the activity is really closing, not when the system destroys it
        // to recreate it.
        if (isFinishing()) {
            SdkMgr.getInst().ntExit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Cocos2dxWebViewHelper.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, missing data or an unreadable image all end as a cancel for the game.
        if (requestCode == GALLERY_REQUEST_CODE) {
            Bitmap picked = resultCode == RESULT_OK && data != null && data.getData() != null ? decode(data) : null;
            if (picked != null) {
                sdkHelper.saveImage(picked);
            } else {
                sdkHelper.openGalleryChoosePhotoCancel();
            }
        }
    }

    /** The picked image, or null when it can't be read. */
    private Bitmap decode(Intent data) {
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            try {
                // Returns null when the stream holds no image it can decode, which counts as a
                // cancel.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException e) {
            Log.e("MainActivity", "can't read the picked image: " + e);
            return null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key never closes the activity here; the game decides whether to exit.
            sdkHelper.tryExitGame();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
