package com.netease.unisdk.gmbridge5.view;

import android.app.Dialog;
import android.content.Context;

import com.netease.unisdk.gmbridge5.R;

/** A spinner shown while the game is asked for a token. */
public class LoadingDialog {

    private final Dialog mDialog;

    public LoadingDialog(Context context) {
        mDialog = new Dialog(context, R.style.uni_gm_dialog);
        mDialog.setContentView(R.layout.uni_gm_loading_dialog);
    }

    public void show() {
        mDialog.show();
    }

    public void destroy() {
        mDialog.dismiss();
    }
}
