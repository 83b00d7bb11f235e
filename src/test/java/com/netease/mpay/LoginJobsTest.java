package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.netease.stzb.GameHost;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login, account and logout jobs (issue 6), from the start, through MpayApi as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private final List<String> events = new ArrayList<>();
    private GameHost host;
    private Activity game;
    private MpayApi api;
    private String shown;

    private final AuthenticationCallback callback = new AuthenticationCallback() {
        public void onLoginSuccess(User user) {
            events.add("login " + user.uid);
        }

        public void onGuestBindSuccess(User user) {
            events.add("bind " + user.uid);
        }

        public void onLogout(String uid) {
            events.add("logout " + uid);
        }

        public void onDialogFinish() {
            events.add("finish");
        }
    };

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
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shown += host.run("wait 50");
        }
        assertTrue(shown, condition.getAsBoolean());
    }

    private void run(String line) {
        shown = host.run(line);
    }

    private String lastEvent() {
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    private void guestLogin() {
        api.authenticateUser();
        run("wait 10");
        run("click netease_mpay__login_channel_icon");
        run("click " + game.getString(R.string.netease_mpay__login_guest_login));
        await(() -> lastEvent().startsWith("login "));
    }

    /** The account page, opened from the login page as the login page opens it. */
    private void ursPage() {
        Bundle extras = new Bundle();
        extras.putString("1", "stzb");
        extras.putString("8", "0");
        extras.putSerializable("2", new MpayConfig());
        Activity loginPage = host.top();
        loginPage.startActivityForResult(MpayLoginActivity.getLaunchIntent(loginPage, "ursLogin", extras), 1);
        run("wait 10");
    }

    private void ursLogin(String user, String password) {
        run("type netease_mpay__login_urs " + user);
        run("type netease_mpay__login_password " + password);
        run("click netease_mpay__login_login");
    }

    private void accountLogin(String user, String password) {
        api.authenticateUser();
        run("wait 10");
        ursPage();
        ursLogin(user, password);
        await(() -> lastEvent().startsWith("login "));
    }

    @Test
    public void guestLoginThenTheNextStartLogsInSilently() {
        guestLogin();
        String uid = api.getAuthenticatedUser().uid;
        assertEquals("login " + uid, lastEvent());
        assertTrue(host.top() == game);

        events.clear();
        api = newApi();
        api.authenticateUser();
        await(() -> !events.isEmpty());
        assertEquals("login " + uid, lastEvent());
        assertTrue(host.top() == game);
    }

    @Test
    public void accountLoginThenAWrongPasswordShowsTheServersReason() {
        accountLogin("bob@mail.example", "pw1");
        assertNotNull(api.getAuthenticatedUser());

        api.logoutAuthenticatedUser();
        events.clear();
        api.authenticateUser();
        run("wait 10");
        ursPage();
        ursLogin("bob@mail.example", "pw2");
        await(() -> shown.contains("toast: Wrong password"));
        assertTrue(host.top() instanceof MpayLoginActivity);
        assertEquals("[]", events.toString());
    }

    @Test
    public void anEmptyPasswordIsRefusedByThePage() {
        api.authenticateUser();
        run("wait 10");
        ursPage();
        ursLogin("bob@mail.example", "");
        assertTrue(shown, shown.contains("toast: " + game.getString(R.string.netease_mpay__login_login_failed_password_empty)));
        assertTrue(host.top() instanceof MpayLoginActivity);
        assertEquals("[]", events.toString());
    }

    @Test
    public void theRegistrationPageLogsTheNewUserIn() {
        api.authenticateUser();
        run("wait 10");
        ursPage();
        run("click netease_mpay__login_urs_regist_urs");
        assertTrue(host.top() instanceof MpayLoginActionBarActivity);
        run("page finished");
        run("page mpayjs://oauth/urs/success?id=77&token=t77&display_username=new%40mail.example&login_type=1");
        await(() -> lastEvent().equals("login 77"));
        assertTrue(host.top() == game);
        assertEquals("t77", api.getAuthenticatedUser().token);
    }

    @Test
    public void theUserCentreOpensTheForumSwitchesAndUnbinds() {
        accountLogin("bob@mail.example", "pw1");
        String uid = api.getAuthenticatedUser().uid;
        api.showUserDialog();
        run("wait 10");
        run("click " + game.getString(R.string.netease_mpay__login_tool_forum_title));
        assertTrue(shown, shown.contains("[web " + GameHost.server.getOrigin() + "/forum]"));
        run("back");

        run("click " + game.getString(R.string.netease_mpay__login_tool_switch_title));
        assertEquals("logout " + uid, lastEvent());
        assertTrue(host.top() instanceof MpayLoginActivity);
        assertNull(api.getAuthenticatedUser());
        run("click netease_mpay__login_login");
        await(() -> lastEvent().equals("login " + uid));

        api.showUserDialog();
        run("wait 10");
        run("click " + game.getString(R.string.netease_mpay__login_unbind_title));
        run("click " + game.getString(R.string.netease_mpay__login_unbind_login_confirm));
        // the account falls back to a guest of this device, and the user centre offers a guest's tools
        await(() -> shown.contains(game.getString(R.string.netease_mpay__login_tool_exit_title)));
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
        accountLogin("bob@mail.example", "pw1");
        run("server expire bob@mail.example");
        events.clear();
        api = newApi();
        api.authenticateUser();
        await(() -> host.top() instanceof MpayLoginActivity);
        assertEquals("[]", events.toString());
    }

    @Test
    public void aGuestLoginWithStorageAsksForTheStoragePermission() {
        run("storage mounted");
        api.authenticateUser();
        run("wait 10");
        run("click netease_mpay__login_channel_icon");
        assertTrue(shown, shown.contains("permission dialog: android.permission.WRITE_EXTERNAL_STORAGE"));
        run("deny");
        assertTrue(shown, shown.contains(game.getString(R.string.netease_mpay__login_guest_login_no_sdcard_confirm)));
        run("back");
        run("click netease_mpay__login_channel_icon");
        run("allow");
        assertTrue(shown, shown.contains(game.getString(R.string.netease_mpay__login_guest_login_confirm)));
    }
}
