/*
 * Drives MpayApi's login, account and user-centre flows through GameHost. GameHost's run method
 * takes text commands such as click, type, wait, page and server, and answers with what was shown.
 * That answer is kept in shown for assertions, while RecordingCallback records each callback as a
 * line in events. Each test starts from a fresh host and a new MpayApi. The helpers build on each
 * other: guestLogin makes a guest; accountPage binds that guest, logs out and expires the token to
 * land on the password page; accountLogin then logs the bound account in.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.stzb.GameHost;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login, account and logout jobs, from the start, through MpayApi as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private final RecordingCallback callback = new RecordingCallback();
    /**
     * This is the callback's own list, so clearing events also clears what the callback recorded.
     */
    private final List<String> events = callback.events;
    private GameHost host;
    private Activity game;
    private MpayApi api;
    /**
     * Output of the last run call; await appends every wait's output to it, so assertion messages
     * show everything seen.
     */
    private String shown;

    @Before
    public void start() {
        host = GameHost.start();
        game = host.top();
        api = newApi();
    }

    /** The MpayApi the game builds at its start. */
    private MpayApi newApi() {
        MpayApi made = new MpayApi(game, "stzb", "c1", MpayApi.NeteaseMpayGameRegion.NeteaseMpayGameRegionAsia);
        made.setAuthenticationCallback(callback);
        return made;
    }

    /** Lets time pass until the condition holds (the server's answers come from other threads). */
    private void await(BooleanSupplier condition) {
        // At most 100 waits of 50, checking the condition before each one, so a condition that
        // already holds costs no wait.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shown += host.run("wait 50");
        }
        // If the condition still fails after the last wait, this fails with all the gathered
        // output as its message.
        assertTrue(shown, condition.getAsBoolean());
    }

    private void run(String line) {
        shown = host.run(line);
    }

    private String lastEvent() {
        // Returns an empty string when no event has come, so the startsWith checks fail instead of
        // throwing.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    private void guestLogin() {
        api.authenticateUser();
        // A short wait lets the login page open before anything is clicked.
        run("wait 10");
        run("click netease_mpay__login_channel_icon");
        // The label is read from resources, so the click matches the shown text in whatever
        // language the strings are in.
        run("click " + game.getString(R.string.netease_mpay__login_guest_login));
        // The server answers on other threads, so the login callback has to be awaited.
        await(() -> lastEvent().startsWith("login "));
    }

    private void ursLogin(String user, String password) {
        run("type netease_mpay__login_urs " + user);
        run("type netease_mpay__login_password " + password);
        run("click netease_mpay__login_login");
    }

    /**
     * The account page as the code opens it: a guest binds the mail account bob@mail.example (password pw1) on
     * the user centre's web bind page, logs out, the account's token expires, and its stored login then fails.
     */
    private String accountPage() {
        guestLogin();
        String uid = api.getAuthenticatedUser().uid;
        api.showUserDialog();
        run("wait 10");
        run("click " + game.getString(R.string.netease_mpay__login_tool_bind_title));
        run("page finished");
        // The first line of the server's bind output is handed to page as the URL the bind page
        // reaches, which finishes the bind.
        run("page " + host.run("server bind " + uid + " account bob@mail.example pw1").split("\n")[0]);
        // Waits until the bind page has closed and the game is on top again.
        await(() -> host.top() == game);
        api.logoutAuthenticatedUser();
        // Expiring the bound account's token makes its stored login fail on the next attempt.
        run("server expire bob@mail.example");
        // Earlier events are dropped, so later asserts see only what follows.
        events.clear();
        api.authenticateUser();
        run("wait 10");
        // Login uses the stored account; its failure opens the password page, which the await
        // below detects by the password field.
        run("click netease_mpay__login_login");
        await(() -> host.top().findViewById(R.id.netease_mpay__login_password) != null);
        return uid;
    }

    private String accountLogin() {
        String uid = accountPage();
        ursLogin("bob@mail.example", "pw1");
        await(() -> lastEvent().startsWith("login "));
        return uid;
    }

    @Test
    public void guestLoginThenTheNextStartLogsInSilently() {
        guestLogin();
        String uid = api.getAuthenticatedUser().uid;
        assertEquals("login " + uid, lastEvent());
        assertTrue(host.top() == game);

        events.clear();
        // A new MpayApi acts as the game's next start; with the stored guest, authenticateUser
        // logs in without any click.
        api = newApi();
        api.authenticateUser();
        // Waits for any event at all; the assert below then requires that event to be this uid's
        // login.
        await(() -> !events.isEmpty());
        assertEquals("login " + uid, lastEvent());
        assertTrue(host.top() == game);
    }

    /** The login page's own automatic login of a confirmed guest fails: it shows the failure and the channels. */
    @Test
    public void aFailedAutomaticGuestLoginOffersTheChannels() {
        guestLogin();
        run("server expire " + api.getAuthenticatedUser().uid);
        events.clear();
        // This opens the login page directly rather than through authenticateUser, so the page's
        // own automatic login runs.
        MpayApi.startAuthenticationActivty(game, "stzb", new MpayConfig(), callback, null);
        await(() -> shown.contains("toast: " + game.getString(R.string.netease_mpay__login_login_failed_token_expired)));
        assertTrue(shown, host.top() instanceof MpayLoginActivity);
        assertTrue(shown, shown.contains(game.getString(R.string.netease_mpay__login_guest_login)));
        // No callback fires, because the failure stays on the login page.
        assertEquals("[]", events.toString());
    }

    @Test
    public void theBoundAccountLogsInWithItsPasswordOnTheAccountPage() {
        String uid = accountPage();
        // the stored login's failure opens the account page with its name filled in
        assertTrue(shown, shown.contains("toast: " + game.getString(R.string.netease_mpay__login_login_failed_token_expired)));
        assertTrue(shown, shown.contains("[input netease_mpay__login_urs] \"bob@mail.example\""));
        ursLogin("bob@mail.example", "pw1");
        // The bound account keeps the guest's uid, so the login event carries the same uid.
        await(() -> lastEvent().equals("login " + uid));
        assertTrue(host.top() == game);
        // the server's user reaches the game in its places
        User stored = api.getAuthenticatedUser();
        assertEquals(stored.devId, callback.user.devId);
        assertEquals(stored.token, callback.user.token);
        assertEquals(1, callback.user.type);
    }

    @Test
    public void aBarePhoneNumberGetsTheMailDomainHint() {
        accountPage();
        ursLogin("13812345678", "secret");
        // The hint adds the mail domain to the bare digits, and the page stays open.
        assertTrue(shown, shown.contains("13812345678@mail.example"));
        assertTrue(host.top() instanceof MpayLoginActivity);
    }

    @Test
    public void aWrongPasswordShowsTheServersReason() {
        accountPage();
        ursLogin("bob@mail.example", "pw2");
        // The toast carries the server's own reason text.
        await(() -> shown.contains("toast: Wrong password"));
        assertTrue(host.top() instanceof MpayLoginActivity);
        assertEquals("[]", events.toString());
    }

    @Test
    public void anEmptyPasswordIsRefusedByThePage() {
        accountPage();
        ursLogin("bob@mail.example", "");
        // The empty password is refused before any request is sent, so no await is needed.
        assertTrue(shown, shown.contains("toast: " + game.getString(R.string.netease_mpay__login_login_failed_password_empty)));
        assertTrue(host.top() instanceof MpayLoginActivity);
        assertEquals("[]", events.toString());
    }

    @Test
    public void theRegistrationPageLogsTheNewUserIn() {
        accountPage();
        run("click netease_mpay__login_urs_regist_urs");
        assertTrue(host.top() instanceof MpayLoginActionBarActivity);
        run("page finished");
        // The success URL's id and token become the user's uid and token, which the checks on 77
        // and t77 confirm.
        run("page mpayjs://oauth/urs/success?id=77&token=t77&display_username=new%40mail.example&login_type=1");
        await(() -> lastEvent().equals("login 77"));
        assertTrue(host.top() == game);
        assertEquals("t77", api.getAuthenticatedUser().token);
    }

    @Test
    public void theUserCentreOpensTheForumSwitchesAndUnbinds() {
        String uid = accountLogin();
        api.showUserDialog();
        run("wait 10");
        run("click " + game.getString(R.string.netease_mpay__login_tool_forum_title));
        // The forum opens as a web view on the server's origin; back returns to the user centre.
        assertTrue(shown, shown.contains("[web " + GameHost.server.getOrigin() + "/forum]"));
        run("back");

        run("click " + game.getString(R.string.netease_mpay__login_tool_switch_title));
        // Switching accounts logs out first, and the logout is reported before the login page
        // shows.
        assertEquals("logout " + uid, lastEvent());
        assertTrue(host.top() instanceof MpayLoginActivity);
        assertNull(api.getAuthenticatedUser());
        // Logging in again uses the kept account, so the same uid comes back.
        run("click netease_mpay__login_login");
        await(() -> lastEvent().equals("login " + uid));

        api.showUserDialog();
        run("wait 10");
        run("click " + game.getString(R.string.netease_mpay__login_unbind_title));
        run("click " + game.getString(R.string.netease_mpay__login_unbind_login_confirm));
        // the account falls back to a guest of this device, and the user centre offers a guest's tools
        await(() -> shown.contains(game.getString(R.string.netease_mpay__login_tool_exit_title)));
        // The stored last account's status goes back to 2, and the uid is kept.
        assertEquals(2, new AccountStore(game, "stzb").getLastAccount().status);
        assertEquals(uid, api.getAuthenticatedUser().uid);
    }

    @Test
    public void logoutForgetsTheSession() {
        guestLogin();
        assertNotNull(api.getAuthenticatedUser());
        api.logoutAuthenticatedUser();
        assertNull(api.getAuthenticatedUser());
    }

    @Test
    public void anExpiredTokenSendsTheUserBackToTheLoginPage() {
        accountLogin();
        run("server expire bob@mail.example");
        events.clear();
        // A new MpayApi acts as the next start of the game.
        api = newApi();
        api.authenticateUser();
        // The expired token leads back to the login page, and no callback fires.
        await(() -> host.top() instanceof MpayLoginActivity);
        assertEquals("[]", events.toString());
    }

    @Test
    public void aGuestLoginWithStorageAsksForTheStoragePermission() {
        // With storage mounted, a guest login wants external storage, so the channel click asks
        // for that permission.
        run("storage mounted");
        api.authenticateUser();
        run("wait 10");
        run("click netease_mpay__login_channel_icon");
        assertTrue(shown, shown.contains("permission dialog: android.permission.WRITE_EXTERNAL_STORAGE"));
        run("deny");
        // After a denial, the guest login is offered with its no-storage confirmation.
        assertTrue(shown, shown.contains(game.getString(R.string.netease_mpay__login_guest_login_no_sdcard_confirm)));
        run("back");
        run("click netease_mpay__login_channel_icon");
        // After the permission is allowed, the normal guest confirmation shows.
        run("allow");
        assertTrue(shown, shown.contains(game.getString(R.string.netease_mpay__login_guest_login_confirm)));
    }
}
