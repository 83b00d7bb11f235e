/*
 * Walks the GM page flow under Robolectric by sending the game's text commands to GameHost. It
 * covers opening the page through ntOpenGMSite, building the page URL from the token and the user
 * ID, the floating button and its red dots, and the page language. Assertions read the URL the
 * page's WebView loaded, view visibility, and each command's transcript.
 */
package com.netease.unisdk.gmbridge5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.netease.stzb.GameHost;
import com.netease.stzb.MainActivity;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GM page from the start, through sdkHelper as the C++ game calls it. */
@RunWith(RobolectricTestRunner.class)
public class GmBridgeTest {
    private GameHost host;

    @Before
    public void start() {
        host = GameHost.start();
    }

    /** ntOpenGMSite's json: open_url, and the token answer the game hands back on genToken. */
    private static String site(boolean open) throws Exception {
        // Two menus, each with an id, name, icon and refer; a menu click joins the refer to the
        // token's url.
        JSONArray menus = new JSONArray()
                .put(new JSONObject().put("menu_id", "m1").put("name", "FAQ").put("icon", "luntan").put("refer", "faq"))
                .put(new JSONObject().put("menu_id", "m2").put("name", "Messages").put("icon", "xiaoxi").put("refer", "msgs"));
        JSONObject token = new JSONObject().put("url", "http://127.0.0.1/gm/").put("token", "t1").put("menus", menus);
        // The token object is a JSON string nested in the outer object, and open_url is the string
        // "true" or "false"; single quotes keep the whole JSON as one command argument.
        return "'" + new JSONObject().put("open_url", String.valueOf(open)).put("token", token.toString()) + "'";
    }

    private String shownUrl() {
        // Fails unless the GM page is in front.
        assertTrue(host.top() instanceof GMWebviewActivity);
        return ((WebView) host.top().findViewById(R.id.web)).getUrl();
    }

    private View floatButton() {
        return host.top().findViewById(R.id.icon_iv);
    }

    @Test
    public void relativeReferAsksForTokenThenOpensWholeUrl() throws Exception {
        host.run("setUserInfo USERINFO_UID 42");
        host.run("ntOpenGMSite " + site(true) + " /faq/list");
        assertEquals("http://127.0.0.1/gm/faq/list?token=t1&role_id=42", shownUrl());
    }

    @Test
    public void tokenThatIsNotJsonStillOpensThePageOnce() {
        host.run("ntOpenGMSite '{\"open_url\":\"true\",\"token\":\"abc\"}' faq");
        // A token that is not JSON gives no base url and no token value, and no UID was set, so
        // refer faq becomes "/faq?token=&role_id=".
        assertEquals("/faq?token=&role_id=", shownUrl());
    }

    @Test
    public void httpReferOpensDirectly() throws Exception {
        // An http refer loads as given, with no token parameters.
        host.run("ntOpenGMSite '{\"open_url\":\"true\"}' http://127.0.0.1/direct");
        assertEquals("http://127.0.0.1/direct", shownUrl());
        // the game ends with the page open: the page closes with it
        assertTrue(host.run("exitGame").contains("screen: none"));
    }

    @Test
    public void floatButtonShowsAndHides() {
        // Logs in through the login screen's channel icon and its confirm button before the button
        // is toggled.
        host.run("startLogin");
        host.run("click netease_mpay__login_channel_icon");
        host.run("click button1");
        assertTrue(host.run("ntSetFloatBtnVisible true").contains("[button icon_iv]"));
        assertTrue(floatButton().isShown());
        assertFalse(host.run("ntSetFloatBtnVisible false").contains("icon_iv"));
        assertFalse(floatButton().isShown());
        // hidden by the game, it stays hidden when the game's activity resumes
        host.run("ntOpenGMSite '{\"open_url\":\"true\"}' http://127.0.0.1/direct");
        // Back on the GM page asks for confirmation; sure_tv confirms, and the game returns to the
        // front.
        host.run("back");
        host.run("click sure_tv");
        assertTrue(host.top() instanceof MainActivity);
        // A hide set by the game outlasts the activity resuming.
        assertFalse(floatButton().isShown());
    }

    @Test
    public void receivedMessagePutsRedDotOnItsMenu() throws Exception {
        // With open_url false, the site is set up but not opened.
        host.run("ntOpenGMSite " + site(false) + " faq");
        // A message for m2 lights the button's dot; the menu list tags each row with its menu_id,
        // and only m2's row keeps its dot visible.
        host.run("ntExtendFunc '{\"methodId\":\"ntReceiveMessage\",\"msgs\":[{\"menu_id\":\"m2\"}]}'");
        assertTrue(host.top().findViewById(R.id.icon_red_iv).isShown());
        String shown = host.run("click icon_iv");
        assertTrue(shown, shown.contains("\"Messages\""));
        View decor = host.top().getWindow().getDecorView();
        assertEquals(View.GONE, decor.findViewWithTag("m1").findViewById(R.id.icon_red_iv).getVisibility());
        assertEquals(View.VISIBLE, decor.findViewWithTag("m2").findViewById(R.id.icon_red_iv).getVisibility());
        host.run("click Messages");
        // The refer msgs has no leading slash but still joins the url; role_id is empty because no
        // UID was set.
        assertEquals("http://127.0.0.1/gm/msgs?token=t1&role_id=", shownUrl());
        host.run("back");
        host.run("click sure_tv");
        assertTrue(host.top() instanceof MainActivity);
        // Once the messages menu has been opened, the button's red dot is gone.
        assertEquals(View.GONE, host.top().findViewById(R.id.icon_red_iv).getVisibility());
    }

    @Test
    public void languageIsSet() throws Exception {
        // A language set before the page opens applies to the close confirmation that t_close
        // brings up.
        host.run("ntExtendFunc '{\"methodId\":\"ntSetLanguage\",\"language\":\"zh\"}'");
        host.run("ntOpenGMSite '{\"open_url\":\"true\"}' http://127.0.0.1/direct");
        String shown = host.run("click t_close");
        assertTrue(shown, shown.contains("确定关闭客服页面吗？"));
    }
}
