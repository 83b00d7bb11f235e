package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.mpay.data.AccountRecord;
import com.netease.stzb.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Facebook, Google and Twitter sign-in, from the start: the game's startLogin and openManagerView
 * reach MpayApi's login page and user centre; the sign-in stand-ins answer with what the signin lines hand them,
 * and the server's bind line does the web bind page's own work.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    private GameHost host;
    private Activity game;
    private String shown;

    @Before
    public void start() {
        host = GameHost.start();
        game = host.top();
    }

    /** Lets time pass until the game is told of a login (the server answers on other threads). */
    private void awaitLogin() {
        for (int i = 0; i < 100 && !host.calls().contains("loginNotification()"); i++) {
            shown += host.run("wait 50");
        }
        assertTrue(shown, host.calls().contains("loginNotification()"));
    }

    private String returned(String line) {
        String said = host.run(line);
        return said.substring(said.indexOf("returned: ") + 10, said.indexOf('\n'));
    }

    private AccountRecord lastAccount() {
        return new AccountStore(game, "stzb").getLastAccount();
    }

    /** The login page's tile of a sign-in service, with the person's answer handed in first. */
    private void signIn(String signin, int tile) {
        host.run("startLogin");
        host.run(signin);
        shown = host.run("click " + game.getString(tile));
    }

    private void loginWith(String provider, String userId, String name, int tile, int type) {
        signIn("signin " + provider + " " + userId + " " + name, tile);
        awaitLogin();
        assertTrue(shown, host.top() == game);
        assertEquals(name, lastAccount().accountName);
        assertEquals(type, lastAccount().status);
    }

    @Test
    public void facebookLogin() {
        loginWith("facebook", "1001", "Alice", R.string.netease_mpay__login_facebook_login, 4);
        assertEquals("4", returned("getAuthType"));
    }

    @Test
    public void googleLogin() {
        loginWith("google", "2002", "Bob", R.string.netease_mpay__login_google_play_games_login, 5);
        assertEquals("5", returned("getAuthType"));
    }

    @Test
    public void twitterLogin() {
        loginWith("twitter", "3003", "Carol", R.string.netease_mpay__login_twitter_login, 13);
        assertEquals("14", returned("getAuthType"));
    }

    /**
     * A guest logs in and binds from the user centre's Bind account: the web bind page loads, the page's own
     * work (the server's bind) ends in its success URL, and the game hears of the bound account.
     */
    @Test
    public void guestBoundFromTheUserCentre() {
        host.run("startLogin");
        host.run("click netease_mpay__login_channel_icon");
        host.run("click button1");
        awaitLogin();
        AccountRecord guest = lastAccount();
        host.calls().clear();
        host.run("openManagerView");
        host.run("click " + game.getString(R.string.netease_mpay__login_tool_bind_title));
        host.run("page finished");
        String url = host.run("server bind " + guest.userId + " google 2002 Bob").split("\n")[0];
        shown = host.run("page " + url);
        awaitLogin();
        assertTrue(shown, host.top() == game);
        // the guest's account is now the bound one: same user, the service's type, no guest record left
        assertEquals(guest.userId, lastAccount().userId);
        assertEquals(5, lastAccount().status);
        assertEquals("Bob", lastAccount().accountName);
        assertNull(new AccountStore(game, "stzb").findAccount(guest.accountName, null, 2));
        assertEquals(guest.userId, returned("getPropStr ORIGIN_GUEST_UID"));
    }

    /** The code's decision: a Facebook cancel answers 1, and the login page closes. */
    @Test
    public void cancelledFacebookSignInClosesTheLoginPage() {
        signIn("signin cancel", R.string.netease_mpay__login_facebook_login);
        assertTrue(shown, host.top() == game);
        assertFalse(host.calls().contains("loginNotification()"));
    }

    /** A cancelled Google sign-in ends as a failed login (7) with the code's network message. */
    @Test
    public void cancelledGoogleSignInLeavesTheLoginPageWithItsMessage() {
        signIn("signin cancel", R.string.netease_mpay__login_google_play_games_login);
        assertTrue(shown, host.top() instanceof MpayLoginActivity);
        assertTrue(shown, shown.contains("toast: " + game.getString(R.string.netease_mpay__login_network_err_server_read)));
    }

    /** A cancelled Twitter sign-in ends as a failed login (10) with the SDK's message. */
    @Test
    public void cancelledTwitterSignInLeavesTheLoginPageWithItsMessage() {
        signIn("signin cancel", R.string.netease_mpay__login_twitter_login);
        assertTrue(shown, host.top() instanceof MpayLoginActivity);
        assertTrue(shown, shown.contains("toast: Twitter sign-in was cancelled"));
    }
}
