/*
 * Runs a runtime permission request in its own activity and reports the outcome through a
 * callback. A caller uses start, which registers the callback in the static registry and passes
 * its id and the permission list as intent extras. onCreate reads them back through init, then
 * either finishes at once or asks the system. onRequestPermissionsResult reports the outcome and
 * the activity then finishes itself.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.netease.mpay.widget.CallbackRegistry;

import java.io.Serializable;
import java.util.ArrayList;

public class MpayCompatActivity extends AppCompatActivity {

    private enum ExtraKey {
        PermissionRequest,
        CallbackId
    }

    private final int requestCode = 100;

    static CallbackRegistry<MpayCompatActivity.PermissionCallback> callbackRegistry = new CallbackRegistry<MpayCompatActivity.PermissionCallback>();

    private MpayCompatActivity.PermissionRequest permissionRequest;

    private MpayCompatActivity.PermissionCallback callback;

    public interface PermissionCallback {

        void onResult(boolean granted);
    }

    public static class PermissionRequest implements Serializable {
        ArrayList<String> permissions;

        PermissionRequest(ArrayList<String> permissions) {
            // Copies the list, so later changes to the caller's list do not alter the request
            // carried in the intent.
            this.permissions = new ArrayList<String>(permissions);
        }
    }

    public static void start(Activity activity, ArrayList<String> permissions, PermissionCallback callback) {
        Intent intent = new Intent(activity, MpayCompatActivity.class);
        long callbackId = callbackRegistry.register(callback);
        Bundle bundle = new Bundle();
        bundle.putLong(MpayCompatActivity.ExtraKey.CallbackId.name(), callbackId);
        // A null or empty list adds no request to the bundle, so onCreate reports granted without
        // asking the system.
        if (permissions != null && permissions.size() > 0) {
            MpayCompatActivity.PermissionRequest request = new MpayCompatActivity.PermissionRequest(permissions);
            bundle.putSerializable(MpayCompatActivity.ExtraKey.PermissionRequest.name(), request);
        }
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public void init() {
        Intent intent = getIntent();
        // -1 is the default when the extra is absent; the callback then stays null and onCreate
        // finishes without reporting anything.
        long callbackId = intent.getLongExtra(MpayCompatActivity.ExtraKey.CallbackId.name(), -1);
        callback = callbackId != -1 ? callbackRegistry.get(callbackId) : null;
        permissionRequest = (MpayCompatActivity.PermissionRequest) intent.getSerializableExtra(MpayCompatActivity.ExtraKey.PermissionRequest.name());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        if (callback == null) {
            finish();
            return;
        }

        // Finishes before calling back, so the callback can start its own flow while this activity
        // is already closing.
        if (permissionRequest == null || permissionRequest.permissions == null) {
            finish();
            callback.onResult(true);
            return;
        }

        ActivityCompat.requestPermissions(this, permissionRequest.permissions.toArray(new String[permissionRequest.permissions.size()]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (this.requestCode == requestCode) {
            // A single denial reports false. An empty grantResults array skips the loop and
            // reports true.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    callback.onResult(false);
                    finish();
                    return;
                }
            }
            callback.onResult(true);
            finish();
        } else {
            // A result for any other request code is passed to the superclass and reported as not
            // granted.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            callback.onResult(false);
            finish();
        }


    }
}
