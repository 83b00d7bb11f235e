/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which is not part
 * of this project. It touches no network. connect() answers on the main thread: connected when the client
 * has a signed-in player, else a SIGN_IN_REQUIRED failure whose resolution is the sign-in
 * (ConnectionResult). The player stays signed in until Games.signOut or clearDefaultAccountAndReconnect.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** The stand-in serves its one service (Games) to every client. */
        public Builder addApi(Api api) {
            return this;
        }

        /** The stand-in grants every scope asked for. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks, failedListeners);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;
    // the signed-in player: user id and name, or null
    private String[] player;

    private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks,
            List<OnConnectionFailedListener> failedListeners) {
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
    }

    public synchronized void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishConnect();
            }
        });
    }

    private void finishConnect() {
        boolean connected;
        synchronized (this) {
            if (state != CONNECTING) {
                return;
            }
            connected = player != null;
            state = connected ? CONNECTED : DISCONNECTED;
        }
        if (connected) {
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, this));
            }
        }
    }

    public synchronized void disconnect() {
        state = DISCONNECTED;
    }

    public synchronized boolean isConnected() {
        return state == CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return state == CONNECTING;
    }

    /** Forgets the signed-in player and connects again, which then asks for a sign-in. */
    public void clearDefaultAccountAndReconnect() {
        synchronized (this) {
            player = null;
            state = DISCONNECTED;
        }
        connect();
    }

    /** For the stand-ins: the sign-in (ConnectionResult's resolution) signs the player in. */
    public synchronized void signIn(String userId, String name) {
        player = new String[] {userId, name};
    }

    /** For the stand-ins: Games.signOut. */
    public synchronized void signOut() {
        player = null;
    }

    /** For the stand-ins: the signed-in player's user id and name while connected, else null. */
    public synchronized String[] connectedPlayer() {
        return state == CONNECTED ? player : null;
    }
}
