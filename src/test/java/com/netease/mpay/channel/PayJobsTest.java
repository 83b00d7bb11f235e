/*
 * Drives whole payments through MpayApi inside the Robolectric game host, from pay to
 * PaymentCallback.onFinish. Each test starts the game, logs in as a guest through startAndLogIn,
 * has the server register order o1, then taps pay methods and feeds web page navigations as host
 * lines. The shared callback appends every finish code to results, so the assertions compare the
 * whole sequence of codes. The tests expect 0 after a paid success, 1 after a failure or refusal,
 * and 2 when the outcome is left open. The text that the host prints back is the other thing
 * checked. The fields host, api and uid are filled by startAndLogIn and must be set before pay is
 * called.
 */
package com.netease.mpay.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.netease.mpay.AccountStore;
import com.netease.mpay.AuthenticationCallback;
import com.netease.mpay.MpayActivity;
import com.netease.mpay.MpayApi;
import com.netease.mpay.PaymentCallback;
import com.netease.mpay.R;
import com.netease.mpay.User;
import com.netease.stzb.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Payment from MpayApi.pay to PaymentCallback.onFinish, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    /**
     * One entry per onFinish call, in order, so a second call for one payment shows up as an extra
     * element in the asserted list.
     */
    private final List<Integer> results = new ArrayList<>();
    /**
     * Shared by every pay call that passes a callback; the tests that pass null check instead that
     * nothing is added and that no error line is printed.
     */
    private final PaymentCallback callback = new PaymentCallback() {
        public void onFinish(int result) {
            results.add(result);
        }
    };
    /**
     * Replaced on each startAndLogIn, because GameHost.start also replaces the server.
     */
    private GameHost host;
    private MpayApi api;
    /**
     * Set only by onLoginSuccess; it stays null when startAndLogIn(false) skips the login.
     */
    private String uid;

    /** The game starts, logs in as a guest, and its server tells the mpay server of order o1. */
    private void startAndLogIn(boolean logIn) throws Exception {
        host = GameHost.start();
        // Points region AS of this game key at the server started with the host, so the
        // Asia-region MpayApi built next sends its requests there.
        new AccountStore(host.top(), "g1").putServerDomain("AS", GameHost.server.getOrigin());
        api = new MpayApi(host.top(), "g1", "c1", MpayApi.NeteaseMpayGameRegion.NeteaseMpayGameRegionAsia);
        // Only onLoginSuccess matters here: it captures the id that the pay calls pass as the
        // user.
        api.setAuthenticationCallback(new AuthenticationCallback() {
            public void onLoginSuccess(User user) {
                uid = user.uid;
            }

            public void onGuestBindSuccess(User user) {
            }

            public void onLogout(String uid) {
            }

            public void onDialogFinish() {
            }
        });
        if (logIn) {
            api.authenticateUser();
            // Lets the login page come up before the following clicks look for its views.
            host.run("wait 10");
            host.run("click netease_mpay__login_channel_icon");
            host.run("click button1");
        }
        // Registers o1 at 4.99 with the server; each pay call below names o1, and the pay page URL
        // later carries this price.
        host.run("server order o1 Gold 4.99");
    }

    /** Taps the n-th pay method of the channel page (its cells show only a logo). */
    private String chooseMethod(int n) {
        // The options grid shows only logos, so its cells are reached by position rather than by a
        // click line.
        GridView options = (GridView) host.top().findViewById(R.id.netease_mpay__channel_selector_options);
        // Exactly two methods are expected; any other count stops every test here, which keeps the
        // indices 0 and 1 used by the tests meaningful.
        assertEquals(2, options.getChildCount());
        options.getChildAt(n).performClick();
        // Returns what the screen shows after the tap, so callers can check what the chosen method
        // opened.
        return host.run("wait 10");
    }

    @Test
    public void payAndSucceed() throws Exception {
        startAndLogIn(true);
        // Short form of pay: only the order id and the user; product and price come from the
        // server's order.
        api.pay("o1", uid, true, 1, callback);
        host.run("wait 10");
        chooseMethod(0);
        host.run("click Gold");
        String shown = host.run("click Pay");
        // The loading asset is shown first; the real pay page is requested only when the host
        // reports that the page finished.
        assertTrue(shown, shown.contains("[web file:///android_asset/netease_mpay/loading.html]"));

        shown = host.run("page finished");
        // the pay page is asked for with the user's own id and token
        assertTrue(shown, shown.contains("/games/g1/orders/o1/payments?id=" + uid + "&token="));
        assertTrue(shown, shown.contains("&currency=USD&price=4.99&"));
        // The server marks o1 paid before the page reports success; after that the callback gets 0
        // and the game's main activity is on top again.
        host.run("server paid o1");
        host.run("page mpayjs://pay/success");
        assertEquals(Arrays.asList(0), results);
        assertTrue(host.top() instanceof com.netease.stzb.MainActivity);
    }

    @Test
    public void payAndFail() throws Exception {
        startAndLogIn(true);
        // Long form: the game supplies app name, product, price and currency itself, which the
        // order page then shows.
        api.pay("o1", uid, "My Game", "Gold", "4.99", "USD", true, 1, callback);
        host.run("wait 10");
        Activity page = host.top();
        // the order as the game describes it: product, app, price
        assertEquals("Gold", shownText(page, R.id.netease_mpay__order_info));
        assertEquals("My Game", shownText(page, R.id.netease_mpay__order_app_name));
        // with the product known, paymentwall opens the pay page at once
        String shown = chooseMethod(0);
        assertTrue(shown, shown.contains("[web file:///android_asset/netease_mpay/loading.html]"));
        host.run("page finished");

        // A failure navigation with code 1 ends the payment with result 1.
        host.run("page mpayjs://pay/failure?code=1");
        assertEquals(Arrays.asList(1), results);

        // an amount that is no plain number fails before any pay method is fetched
        api.pay("o1", uid, "My Game", "Gold", "4,99", "USD", true, 1, callback);
        host.run("wait 10");
        // The malformed amount "4,99" adds a second 1 without any page being shown, and the game's
        // activity stays on top.
        assertEquals(Arrays.asList(1, 1), results);
        assertTrue(host.top() instanceof com.netease.stzb.MainActivity);

        // a game may pay with no callback: the page's result ends quietly
        api.pay("o1", uid, "My Game", "Gold", "4.99", "USD", true, 1, null);
        host.run("wait 10");
        chooseMethod(0);
        host.run("page finished");
        shown = host.run("page mpayjs://pay/failure?code=1");
        // With a null callback the failure must not surface as an error line printed by the host.
        assertFalse(shown, shown.contains("error"));
        assertTrue(host.top() instanceof com.netease.stzb.MainActivity);
    }

    @Test
    public void leaveThePageQueriesTheOrder() throws Exception {
        startAndLogIn(true);
        api.pay("o1", uid, true, 1, callback);
        host.run("wait 10");
        // The second method has tabs: vip is chosen, then the product, then Pay.
        chooseMethod(1);
        host.run("click vip");
        host.run("click Gold");
        host.run("click Pay");
        host.run("page finished");
        // The page allows going back, so the back key that follows is handled as leaving the page
        // rather than as plain web history.
        host.run("page mpayjs://nav/go_back?enable=true");

        String shown = host.run("back");
        // Back brings up the return-to-game prompt; the wait lets it settle before its negative
        // button is clicked.
        assertTrue(shown, shown.contains(host.top().getString(R.string.netease_mpay__mpay_return_game)));
        host.run("wait 300");
        host.run("click netease_mpay__alert_negative");
        // unpaid: the outcome is not known yet
        assertEquals(Arrays.asList(2), results);
    }

    @Test
    public void gashplusShowsItsChildChannels() throws Exception {
        startAndLogIn(true);
        api.pay("o1", uid, true, 1, callback);
        host.run("wait 10");
        String shown = chooseMethod(1);
        // Each tab label must appear quoted in the screen dump, which means it is shown as text.
        for (String tab : new String[] {"card", "giftcard", "vip", "online"}) {
            assertTrue(shown, shown.contains("\"" + tab + "\""));
        }
        assertTrue(shown, shown.contains("[button child_pay]"));

        // a product picked on the vip tab is dropped when another tab is shown
        host.run("click vip");
        host.run("click Gold");
        host.run("click card");
        host.run("click Pay");
        shown = host.run("page finished");
        // After switching to the card tab, the request carries pay_type=card and a zero price,
        // because the Gold pick from the vip tab is dropped.
        assertTrue(shown, shown.contains("pay_type=card") && shown.contains("&price=0&"));
    }

    @Test
    public void gashplusOnlineTabListsItsSubChannels() {
        // No login and no pay call: the channel activity is launched directly with a hand-built
        // tree of three levels, ending in one channel that holds one product.
        host = GameHost.start();
        ProductItem price = new ProductItem();
        price.value = "4.99";
        ChannelInfo cht = new ChannelInfo("TWD", 3);
        cht.code = "TELCHT05";
        cht.name = "Chunghwa";
        cht.products = new ArrayList<>(Arrays.asList(price));
        ChannelInfo online = new ChannelInfo("TWD", 3);
        online.code = "online";
        online.name = "Online";
        online.children = new ArrayList<>(Arrays.asList(cht));
        ChannelInfo gashplus = new ChannelInfo("TWD", 2);
        gashplus.children = new ArrayList<>(Arrays.asList(online));
        Bundle extras = new Bundle();
        // The extras are keyed by the string numbers that the activity reads; the tree goes under
        // "13" and user and token strings under "1" and "3".
        extras.putParcelable("13", gashplus);
        extras.putString("1", "u1");
        extras.putString("3", "t1");
        // Started for a result with request code 3, so the host hands the result back to the
        // game's activity when the page finishes.
        host.top().startActivityForResult(MpayActivity.getLaunchIntent(host.top(), "gashplus", extras), 3);

        // the one tab opens at once and lists the online group's own channels by name
        String shown = host.run("wait 10");
        assertTrue(shown, shown.contains("\"Online\""));
        assertTrue(shown, shown.contains("\"Chunghwa\""));
    }

    @Test
    public void aLoadErrorOnThePayPageCanAbort() throws Exception {
        startAndLogIn(true);
        api.pay("o1", uid, "My Game", "Gold", "4.99", "USD", true, 1, callback);
        host.run("wait 10");
        chooseMethod(0);
        host.run("page finished");
        WebView web = (WebView) host.top().findViewById(R.id.netease_mpay__content);
        // The page's own WebViewClient, taken from its shadow, so the load error goes through the
        // same code as on a device.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A refused connection on the current URL brings up the pay activity's error choices.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", web.getUrl());
        // The abort button is found by its localized text, so the test follows the resource value.
        host.run("click " + host.top().getString(R.string.netease_mpay__pay_act_abort));
        // Aborting ends the payment with 2, the open outcome, rather than as a failure.
        assertEquals(Arrays.asList(2), results);
    }

    @Test
    public void payWithoutLoginIsRefused() throws Exception {
        startAndLogIn(false);
        // No login was done, so the user is null and the login flag is false.
        api.pay("o1", null, false, 1, callback);
        String shown = host.run("wait 10");
        assertTrue(shown, shown.contains(host.top().getString(R.string.netease_mpay__pay_without_login_forbid)));
        // The refusal is only a dialog until it is dismissed; the callback fires on the click that
        // follows.
        assertTrue(results.isEmpty());
        host.run("click 确定");
        assertEquals(Arrays.asList(1), results);

        // with no callback the refusal ends quietly
        api.pay("o1", null, false, 1, null);
        host.run("wait 10");
        shown = host.run("click 确定");
        assertFalse(shown, shown.contains("error"));
    }

    /**
     * The view with that id must be a TextView, otherwise the cast throws.
     */
    private static String shownText(Activity page, int id) {
        return ((android.widget.TextView) page.findViewById(id)).getText().toString();
    }
}
