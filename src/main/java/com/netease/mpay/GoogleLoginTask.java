/*
 * Connects a Google API client and, once connected, clears its default account. onPreExecute
 * builds the client with this task as both connection listener and failure listener,
 * doInBackground calls connect, and onConnected starts the clearing. When the config for clientId
 * enables Google Play Games login, the Games sign-out comes first and the client is disconnected
 * at the end.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GoogleLoginTask extends AsyncTask<Void, Void, Void> implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Activity activity;
    private GoogleApiClient apiClient;
    private ConnectionResult connectionResult;
    private String clientId;

    public GoogleLoginTask(Activity activity, String clientId) {
        this.activity = activity;
        this.clientId = clientId;
    }

    /**
     * Acts only when the client is connected and a ConnectionResult is held; 9000 is the request
     * code the activity receives. If the resolution intent cannot be sent, the result is dropped
     * and connect is tried again.
     */
    private void resolveConnectionResult() {
        if (apiClient.isConnected() && connectionResult != null) {
            try {
                connectionResult.startResolutionForResult(activity, 9000);
            } catch (IntentSender.SendIntentException e) {
                connectionResult = null;
                apiClient.connect();
            }
        }
    }

    private void clearAccountAndReconnect() {
        // getConfig returns a new MpayConfig when none was stored for clientId.
        MpayConfig config = MpayConfigStore.getInstance().getConfig(clientId);
        if (!config.mGooglePlayGamesLogin) {
            apiClient.clearDefaultAccountAndReconnect();
        } else {
            if (apiClient.isConnected()) {
                Games.signOut(apiClient);
            }
            if (apiClient.isConnected()) {
                apiClient.clearDefaultAccountAndReconnect();
            }
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // connect returns at once; the outcome arrives later through onConnected or
        // onConnectionFailed.
        apiClient.connect();
        return null;
    }

    /**
     * Runs AsyncTask's own onPostExecute; the override below sends its call here.
     */
    protected void handleConnectResult(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    public void onConnected(Bundle bundle) {
        DebugLog.debug("google connected");
        clearAccountAndReconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.debug("google connect failer");
    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugLog.debug("onConnectionSuspended");
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        handleConnectResult(aVoid);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        apiClient = GoogleLoginHandler.buildApiClient(activity, clientId, this, this);
        resolveConnectionResult();
    }
}
