/*
 * Checks how the SDK starts: the login page on a fresh install and with stored accounts, a network
 * failure, a permission request, an expired config being fetched again, and the game's own login
 * options when no server config decides. Each test starts its own GameHost, drives it with text
 * commands through host.run, and reads the returned text. RecordingCallback turns the callbacks
 * into event lines.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.netease.mpay.data.ConfigInfo;
import com.netease.stzb.GameHost;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MpayStartTest {
    private final RecordingCallback callback = new RecordingCallback();
    private final List<String> events = callback.events;

    @Test
    public void startAuthenticationOpensTheLoginPage() {
        GameHost host = GameHost.start();
        Activity game = host.top();
        MpayApi.startAuthenticationActivty(game, "g1", new MpayConfig(), callback, null);
        // The short wait lets the login page start before it is inspected.
        String shown = host.run("wait 10");

        Activity page = host.top();
        assertTrue(page instanceof MpayLoginActivity);
        // a fresh install has no stored login: the login page offers its sign-in channels
        assertEquals(View.VISIBLE, page.findViewById(R.id.netease_mpay__login_empty_logins).getVisibility());
        assertTrue(shown, shown.contains(page.getString(R.string.netease_mpay__login_guest_login)));

        // Cancelling reports only finish and returns to the game.
        host.run("click netease_mpay__login_cancel_login");
        assertEquals(Arrays.asList("finish"), events);
        assertTrue(host.top() == game);
    }

    @Test
    public void authenticateWithNoServerReachableShowsTheNetworkError() throws Exception {
        GameHost host = GameHost.start();
        Activity game = host.top();
        int closedPort;
        // Binding port 0 lets the system pick a free port; closing the socket at once leaves a
        // port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // the region's server domain points at this machine, where nothing answers; offline, the
        // failed calls leave that setting in place
        new AccountStore(game, "g1").putServerDomain("AS", "http://127.0.0.1:" + closedPort);
        // With no active network, the device looks offline.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MpayApi api = new MpayApi(game, "g1", "c1", MpayApi.NeteaseMpayGameRegion.NeteaseMpayGameRegionAsia);
        api.setAuthenticationCallback(callback);
        api.authenticateUser();
        String shown = host.run("wait 10");

        // The network error shows, and no callback has fired before the dialog is dismissed.
        assertTrue(shown, shown.contains(game.getString(R.string.netease_mpay__login_network_err_server_read)));
        assertTrue(events.isEmpty());
        // Dismissing the dialog by its button reports finish.
        host.run("click 确定");
        assertEquals(Arrays.asList("finish"), events);
    }

    @Test
    public void permissionRequestReportsTheAnswer() {
        GameHost host = GameHost.start();
        final List<Boolean> answers = new ArrayList<>();
        // Starts MpayCompatActivity to ask for RECORD_AUDIO; the callback stores each answer it
        // gets.
        MpayCompatActivity.start(host.top(), new ArrayList<>(Arrays.asList(Manifest.permission.RECORD_AUDIO)),
                new MpayCompatActivity.PermissionCallback() {
                    public void onResult(boolean granted) {
                        answers.add(granted);
                    }
                });
        host.run("wait 10");

        Activity asking = host.top();
        assertTrue(asking instanceof MpayCompatActivity);
        // Checks that the activity asked the system for exactly this permission.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        // the system's permission dialog answers: denied
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial reaches the callback as false, and the asking activity then finishes.
        assertEquals(Arrays.asList(false), answers);
        assertTrue(asking.isFinishing());
    }

    @Test
    public void theLoginPageSelectsTheLastUsedAccount() {
        GameHost host = GameHost.start();
        Activity game = host.top();
        AccountStore store = new AccountStore(game, "g1");
        store.saveAccount("u2", "bob", "t2", 1, null, "bob", null, true, false);
        // alice is saved after bob, so she is the last used account and the login page preselects
        // her.
        store.saveAccount("u1", "alice", "t1", 1, null, "alice", null, true, false);
        MpayApi.startAuthenticationActivty(game, "g1", new MpayConfig(), callback, null);
        host.run("wait 10");

        Activity page = host.top();
        assertEquals(View.VISIBLE, page.findViewById(R.id.netease_mpay__login_kept_logins).getVisibility());
        assertEquals("alice", ((TextView) page.findViewById(R.id.netease_mpay__login_chosen_username)).getText().toString());
        // Back closes the page the same way cancel does, reporting finish.
        host.run("back");
        assertEquals(Arrays.asList("finish"), events);
        assertTrue(host.top() == game);
    }

    /** A stored config past its expiry is fetched again when the SDK starts. */
    @Test
    public void anExpiredConfigIsFetchedAgain() {
        GameHost host = GameHost.start();
        AccountStore store = new AccountStore(host.top(), "stzb");
        // Waits until the startup fetch has replaced the stale config, so that fetch cannot
        // overwrite the edit below.
        for (int i = 0; i < 100 && store.loadConfig().stale; i++) {
            host.run("wait 50");
        }
        ConfigInfo config = store.loadConfig();
        // An expiry of 1 lies far in the past, so the next start must fetch again; the loop below
        // waits until expireTime moves off 1.
        config.expireTime = 1;
        store.saveConfig(config);

        // Constructing the MpayApi alone starts the refetch; authenticateUser is not called.
        new MpayApi(host.top(), "stzb", "c1", MpayApi.NeteaseMpayGameRegion.NeteaseMpayGameRegionAsia);
        for (int i = 0; i < 100 && store.loadConfig().expireTime == 1; i++) {
            host.run("wait 50");
        }
        assertFalse(store.loadConfig().stale);
        assertTrue(store.loadConfig().expireTime > 1);
    }

    @Test
    public void withNoServerConfigTheGamesLoginOptionsDecide() {
        GameHost host = GameHost.start();
        MpayConfig config = new MpayConfig();
        // The options are OR-ed bit codes, here Facebook and Twitter only.
        config.setLoginOptions(MpayApi.LoginOptionCodes_FACEBOOK | MpayApi.LoginOptionCodes_TWITTER);
        MpayApi.startAuthenticationActivty(host.top(), "g1", config, callback, null);
        String shown = host.run("wait 10");

        Activity page = host.top();
        assertTrue(shown, shown.contains(page.getString(R.string.netease_mpay__login_facebook_login)));
        // Guest login is not among the options, so its tile is absent.
        assertFalse(shown, shown.contains(page.getString(R.string.netease_mpay__login_guest_login)));
    }
}
