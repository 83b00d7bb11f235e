/*
 * Calls sdkHelper entry points by name through GameHost lines, the way the native game calls them.
 * The checks cover the callbacks that reach the game (host.calls and the printed "game <- " lines)
 * and the values the calls return. The @Before step gives each test a freshly launched game whose
 * init has already run. guestLogin and payOnThePayPage string together the lines for a login and
 * for a purchase up to the loaded pay page.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.mpay.R;
import com.netease.stzb.GameHost;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel plug-in's jobs, each from the start as the C++ game calls sdkHelper. */
@RunWith(RobolectricTestRunner.class)
public class SdkNeteaseAsiaTest {
    private GameHost host;

    @Before
    public void start() {
        host = GameHost.start();
    }

    /** What a call of the game returned. */
    private String returned(String line) {
        String shown = host.run(line);
        // Cuts out the value after the 10 characters of "returned: " up to the first newline, so
        // the return line must be the first line printed.
        return shown.substring(shown.indexOf("returned: ") + 10, shown.indexOf('\n'));
    }

    /** Login page, the guest cell, then the guest dialog's own "Guest login" button. */
    private void guestLogin() {
        host.run("startLogin");
        host.run("click netease_mpay__login_channel_icon");
        host.run("click button1");
    }

    /** The game registers a product, its server tells the mpay server of the order, and the game pays for it. */
    private String payOnThePayPage() {
        guestLogin();
        // Registers product gold at 4.99 with the trailing argument 1, sets the currency prop, and
        // has the server register o1 before the game pays.
        host.run("regProduct gold Gold 4.99 1");
        host.run("setPropStr currency USD");
        host.run("server order o1 Gold 4.99");
        // The quoted empty word passes an empty string as the fourth argument; the serverManaged
        // test passes ServerManaged in its place.
        host.run("payProduct gold o1 d1 \"\" 1");
        host.run("click netease_mpay__channel_option_logo");
        return host.run("page finished");
    }

    @Test
    public void initReachesTheGame() {
        // Right after the start the game has received exactly one callback, the init notification.
        assertEquals(Arrays.asList("finishInitNotification()"), host.calls());
        assertEquals("2.10.3", returned("getSDKVersion"));
    }

    @Test
    public void guestLoginTellsTheGame() {
        guestLogin();
        assertTrue(host.calls().contains("loginNotification()"));
        assertFalse(returned("getPropStr UID").isEmpty());
        assertFalse(returned("getPropStr SESSION").isEmpty());
        // A guest login reports auth type 2; after logout it is 0 and the UID and SESSION props
        // are empty.
        assertEquals("2", returned("getAuthType"));
    }

    @Test
    public void userCentreOpens() {
        guestLogin();
        String shown = host.run("openManagerView");
        assertTrue(shown, shown.startsWith("screen: com.netease.mpay.MpayLoginActivity"));
        assertTrue(shown, shown.contains(host.top().getString(R.string.netease_mpay__login_tool_exit_title)));
    }

    @Test
    public void logoutTellsTheGameAndClearsTheLogin() {
        guestLogin();
        assertTrue(host.run("ntLogout").contains("game <- logoutNotification()"));
        assertEquals("", returned("getPropStr UID"));
        assertEquals("", returned("getPropStr SESSION"));
        assertEquals("0", returned("getAuthType"));
    }

    @Test
    public void loginStateAndChannelComeFromThePlugin() {
        assertEquals("netease_asia", returned("getChannel"));
        assertEquals("false", returned("hasLogin"));
        guestLogin();
        // the plug-in asks mpay for its user, not the framework's login prop
        host.run("setPropInt LOGIN_STAT 0");
        assertEquals("true", returned("hasLogin"));
    }

    @Test
    public void paidOrderReachesTheGameAndStaysForRequestFinishedOrder() {
        String shown = payOnThePayPage();
        assertTrue(shown, shown.contains("[web "));
        host.run("server paid o1");
        shown = host.run("page mpayjs://pay/success");
        // Success delivers the finished order, with the order-detail callback as the first printed
        // line.
        assertTrue(shown, shown.contains("game <- sendFinishedOrder(o1, gold)"));
        assertTrue(shown, shown.startsWith("game <- sendPayOrderDetail("));
        // The finished order is kept, so asking for finished orders later delivers it again.
        shown = host.run("requestFinishedOrder");
        assertTrue(shown, shown.contains("game <- sendFinishedOrder(o1, gold)"));
    }

    @Test
    public void serverManagedOrderLeavesTheProductToTheServer() {
        guestLogin();
        host.run("regProduct gold Gold 4.99 1");
        host.run("setPropStr currency USD");
        host.run("server order o1 Gold 4.99");
        String shown = host.run("payProduct gold o1 d1 ServerManaged 1");
        // With ServerManaged the first screen lacks that quoted label, and tapping the method logo
        // leads straight to the child_pay button.
        assertFalse(shown, shown.contains("\"STZB\""));
        shown = host.run("click netease_mpay__channel_option_logo");
        assertTrue(shown, shown.contains("[button child_pay]"));
    }

    @Test
    public void failedPayIsToldAsAFailureAndNotKept() {
        payOnThePayPage();
        String shown = host.run("page mpayjs://pay/failure?code=1");
        assertTrue(shown, shown.contains("game <- sendPayFailInfo(o1, gold, null)"));
        // A failed order is not kept, so asking for finished orders prints no callback.
        assertFalse(host.run("requestFinishedOrder").contains("game <- "));
    }
}
