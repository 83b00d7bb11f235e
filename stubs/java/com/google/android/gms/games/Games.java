/*
 * Stand-in for Google Play services' Games (com.google.android.gms.games), which is not part of this
 * project. It touches no network: the player is the one signed in on the client (see GoogleApiClient and
 * ConnectionResult), and the server auth code it gives out is g.<user id>.<name>, so the mpay server
 * stand-in can tell whose it is.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("games");

    public interface GetServerAuthCodeResult {
        String getCode();
    }

    public static final class Player {
        private final String displayName;

        Player(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public static final class Players {
        private Players() {
        }

        /** The signed-in player, null when the client is not connected with one. */
        public static Player getCurrentPlayer(GoogleApiClient client) {
            String[] player = client.connectedPlayer();
            return player == null ? null : new Player(player[1]);
        }
    }

    private Games() {
    }

    public static void signOut(GoogleApiClient client) {
        client.signOut();
    }

    /** A code for the game's server (serverClientId); null when the client is not connected with a player. */
    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client,
            String serverClientId) {
        String[] player = client.connectedPlayer();
        final String code = player == null ? null : "g." + player[0] + "." + player[1];
        return new PendingResult<GetServerAuthCodeResult>(new GetServerAuthCodeResult() {
            @Override
            public String getCode() {
                return code;
            }
        });
    }
}
