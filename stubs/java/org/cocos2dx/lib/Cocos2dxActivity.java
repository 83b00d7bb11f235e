/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib), which is not part of this project.
 * A plain Activity with the members the project's code calls; getContext() is the running activity.
 * Its layout holds the game view and a splash over it. The game members (exit, splash, orders, clipboard,
 * gallery, dialog) hand their results to the game through sdkHelper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.ntunisdk.base.OrderInfo;
import com.netease.stzb.sdkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {
    /** The request code of the system gallery picker that openGalleryBySystem starts. */
    public static final int GALLERY_REQUEST_CODE = 100;
    private static Context sContext;
    protected FrameLayout mFrameLayout;
    private ImageView mSplashView;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sContext = this;
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(new Cocos2dxGLSurfaceView(this));
        mSplashView = new ImageView(this);
        mSplashView.setImageResource(getApplicationInfo().icon);
        mFrameLayout.addView(mSplashView);
        setContentView(mFrameLayout);
    }

    /** There is no GL thread here: the game's tasks run on the UI thread. */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void exitApp() {
        finish();
    }

    public void removeSplashView() {
        runOnUiThread(new Runnable() {
            public void run() {
                mFrameLayout.removeView(mSplashView);
            }
        });
    }

    /** A checked order to the game: paid (status 2) as its detail and a finished order, failed (3) as a failure. */
    public void receivePayOrder(OrderInfo order) {
        if (order.getOrderStatus() == OrderInfo.STATUS_PAID) {
            JSONObject detail = new JSONObject();
            try {
                detail.put("orderId", order.getOrderId());
                detail.put("productId", order.getProductId());
                detail.put("sdkOrderId", order.getSdkOrderId());
                detail.put("count", order.getCount());
                detail.put("currency", order.getOrderCurrency());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            sdkHelper.sendPayOrderDetail(detail.toString());
            sdkHelper.sendFinishedOrder(order.getOrderId(), order.getProductId());
        } else if (order.getOrderStatus() == OrderInfo.STATUS_FAILED) {
            sdkHelper.sendPayFailInfo(order.getOrderId(), order.getProductId(), order.getOrderEtc());
        }
    }

    public void getSystemClipboardContentTextCallback(String text) {
        sdkHelper.getSystemClipboardContentTextCallback(text);
    }

    public void openGalleryChoosePhotoCallback(String path) {
        sdkHelper.openGalleryChoosePhotoCallback(path);
    }

    /** Opens the system's image picker; its result comes to onActivityResult with GALLERY_REQUEST_CODE. */
    public void openGalleryBySystem() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, GALLERY_REQUEST_CODE);
    }

    /** A game dialog with one button, okText, that tells the game it was pressed. */
    public void createDialog(final String title, final String msg, final String okText) {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(Cocos2dxActivity.this)
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sdkHelper.onDialogClickOk();
                            }
                        })
                        .show();
            }
        });
    }
}
