/*
 * Runs a Google login inside a delegated activity. On post-create it reads the login extras and
 * checks that Google Play services are available. If they are missing, the activity finishes with
 * result code 8; otherwise a GoogleLoginHandler takes over. Start, stop and activity-result events
 * are then forwarded to that handler, which sets the activity result and finishes. A loading
 * dialog is shown on each resume and dismissed on save-state and on stop.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.netease.mpay.widget.AlertDialogHelper;

public class GoogleLoginActivity extends ActivityDelegate {
    /**
     * Read from the boolean extra "5"; when true the handler is built with the constructor that
     * enables server auth.
     */
    private boolean useGoogle = false;

    public GoogleLoginActivity(Activity activity) {
        super(activity);
    }

    private GoogleLoginHandler googleLogin;
    private String gameId = null;
    private String currAccount;
    private boolean forSwitch = false;
    private AlertDialogHelper.LoadingDialog progressDialog;

    private void showProgress() {
        // Created on first use and reused on every later resume, so repeated resumes never stack
        // dialogs.
        if (progressDialog == null) {
            progressDialog = new AlertDialogHelper.LoadingDialog(activity, R.layout.netease_mpay__login_progress_dialog,
                    R.id.netease_mpay__login_text, activity.getResources().getString(R.string.netease_mpay__login_login_in_progress), false);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int responseCode, Intent data) {
        // Null when Play services were missing, because the handler is only built in the else
        // branch of handlePostCreate; every forward below checks for that.
        if (googleLogin != null) {
            googleLogin.onActivityResult(requestCode, responseCode, data);
        }
    }

    @Override
    public void handleStart() {
        super.handleStart();

        if (googleLogin != null) {
            googleLogin.onStart();
        }
    }

    @Override
    public void handlePostCreate(Bundle savedInstanceState) {
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
        super.handlePostCreate(savedInstanceState);

        Intent data = activity.getIntent();
        currAccount = data.getStringExtra("1");
        useGoogle = data.getBooleanExtra("5", false);
        gameId = data.getStringExtra("6");
        forSwitch = data.getBooleanExtra("17", false);

        // Without Play services the error text goes under extra "7" and no handler is created, so
        // later start, stop and result forwards do nothing.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            Intent error = new Intent();
            error.putExtra("7", activity.getResources().getString(R.string.netease_mpay__login_google_needs_installation_error));
            activity.setResult(8, error);
            activity.finish();
        } else {
            googleLogin = useGoogle ? new GoogleLoginHandler(activity, currAccount, gameId, true /* useServerAuth */, forSwitch) :
                    new GoogleLoginHandler(activity, currAccount, forSwitch);
            // startLogin either finishes at once when there is no network or begins connecting the
            // API client; the rest of the flow runs through the handler's callbacks.
            googleLogin.startLogin();
        }
    }

    @Override
    public void handleResume() {
        super.handleResume();

        showProgress();
    }

    @Override
    public void handleSaveState(Bundle savedInstanceState) {
        super.handleSaveState(savedInstanceState);

        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void handleStop() {
        super.handleStop();

        // Stopping disconnects the handler's client; handleStart reconnects it through the
        // handler's onStart.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (googleLogin != null) googleLogin.onStop();
    }
}
