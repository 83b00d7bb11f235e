/*
 * Runs the game's SDK bridge end to end under Robolectric. Each test starts a fresh GameHost and
 * sends it text commands, the way the C++ game calls sdkHelper. It then checks the transcript each
 * command returns, the calls that reached the game (host.calls()), captured log lines, or the
 * Android shadows. In a transcript, "returned: <value>" carries a method's result and "game <-
 * <call>" a call back into the game, so assertions match substrings of that text.
 */
package com.netease.stzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;
import android.media.AudioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The game side's jobs, each run from the start as the C++ game calls sdkHelper. */
@RunWith(RobolectricTestRunner.class)
public class GameSideTest {
    /**
     * Rebuilt before every test; exitTheGamesOwnWayOrThroughTheSdkExitView replaces it with a
     * second start midway.
     */
    private GameHost host;

    @Before
    public void start() {
        host = GameHost.start();
    }

    /**
     * Joins every message ShadowLog captured under tag, one per line, so a test can search the
     * whole log with contains; empty when nothing was logged under that tag.
     */
    private String logs(String tag) {
        StringBuilder s = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            s.append(item.msg).append('\n');
        }
        return s.toString();
    }

    /** Runs idle time until the game got a call starting with prefix. */
    private void awaitCall(String prefix) {
        // Checks up to 100 times with 50 ms of idle time between checks, so the awaited call gets
        // about 5000 ms of simulated time before the test fails.
        for (int i = 0; i < 100; i++) {
            for (String call : host.calls()) {
                if (call.startsWith(prefix)) {
                    return;
                }
            }
            host.run("wait 50");
        }
        // The failure lists every call seen so far, showing what arrived instead.
        throw new AssertionError("no " + prefix + " in " + host.calls());
    }

    @Test
    public void propertiesFeaturesAndChannel() {
        // Start-up alone must already have told the game that init finished.
        assertTrue(host.calls().contains("finishInitNotification()"));
        assertTrue(host.run("getChannel").contains("returned: netease_asia"));
        assertTrue(host.run("getAppChannel").contains("returned: netease_asia"));
        host.run("setPropStr UID 1001");
        assertTrue(host.run("getPropStr UID").contains("returned: 1001"));
        // An unknown key gives an empty value, so the line ends right after the prefix.
        assertTrue(host.run("getPropStr NO_SUCH").contains("returned: \n"));
        // SCR_ORIENTATION is never set in this test, so the 4 that comes back is the value passed
        // after the key.
        assertTrue(host.run("getPropInt SCR_ORIENTATION 4").contains("returned: 4"));
        // Setting the FEATURE_ property is what makes the matching MODE_ feature report true.
        host.run("setPropInt FEATURE_HAS_MANAGER 1");
        assertTrue(host.run("hasFeature MODE_HAS_MANAGER").contains("returned: true"));
        host.run("setUserInfo USERINFO_UID 42");
        assertTrue(host.run("getUserInfo USERINFO_UID").contains("returned: 42"));
    }

    @Test
    public void deviceInfo() {
        // Writes the secure ANDROID_ID that getUDID must hand back.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertTrue(host.run("getUDID").contains("returned: a1b2"));
        assertTrue(host.run("getDeviceInfo").contains("returned: " + android.os.Build.MANUFACTURER + "#" + android.os.Build.MODEL));
        // Requires a positive whole number with no leading zero on the first line; (?s) lets the
        // rest of the transcript span lines.
        assertTrue(host.run("getDeviceWidth").matches("(?s)returned: [1-9][0-9]*\n.*"));
        assertTrue(host.run("getMobileModel").contains("returned: " + android.os.Build.MODEL));
        assertTrue(host.run("getDataByStr language").contains("returned: " + java.util.Locale.getDefault().getLanguage()));
    }

    @Test
    public void exitTheGamesOwnWayOrThroughTheSdkExitView() {
        // Without the exit-view feature, back leaves the exit to the game.
        assertTrue(host.run("back").contains("game <- openExitView()"));
        host.run("exitGame");
        // No activity left on top means the game closed.
        assertNull(host.top());

        host = GameHost.start();
        host.run("setPropInt FEATURE_EXIT_VIEW 1");
        String shown = host.run("tryExitGame");
        // With FEATURE_EXIT_VIEW set, tryExitGame shows its own OK/Cancel dialog instead of
        // calling openExitView.
        assertFalse(shown.contains("openExitView"));
        // Cancel must leave the game running.
        host.run("click Cancel");
        assertNotNull(host.top());
        host.run("tryExitGame");
        host.run("click OK");
        assertNull(host.top());
        // OK exits the game and logs "exit" under the "UniSDK base" tag.
        assertTrue(logs("UniSDK base").contains("exit\n"));
    }

    @Test
    public void inGameWebView() throws Exception {
        // Arguments are the URL, then x, y, width and height; the transcript lists a shown web
        // view by its URL.
        assertTrue(host.run("createWebView http://127.0.0.1:1/a 10 20 300 200 x").contains("[web http://127.0.0.1:1/a]"));
        // "page finished" makes the page finish loading, which the game hears as
        // onWebviewLoadFinished.
        assertTrue(host.run("page finished").contains("game <- onWebviewLoadFinished()"));
        assertTrue(host.run("loadUrl http://127.0.0.1:1/b").contains("[web http://127.0.0.1:1/b]"));
        // A hidden web view drops out of the screen listing.
        assertFalse(host.run("setWebViewVisible false").contains("[web "));
        assertTrue(host.run("setWebViewVisible true").contains("[web "));
        // The rect becomes FrameLayout margins and size: x 5 becomes leftMargin and height 80 the
        // layout height.
        host.run("setWebViewRect 5 6 100 80");
        WebView web = find(host.top().getWindow().getDecorView(), WebView.class);
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(5, lp.leftMargin);
        assertEquals(80, lp.height);
        // goback only acts when the view can go back, so the shadow is told it can; each option
        // must then invoke exactly one call.
        shadowOf(web).setCanGoBack(true);
        host.run("setWebViewOption goback");
        host.run("setWebViewOption reload");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // After removal nothing is shown, and getUrl has no page to read, so it returns empty.
        assertFalse(host.run("removeWebView").contains("[web "));
        assertTrue(host.run("getUrl").contains("returned: \n"));
    }

    @Test
    public void aPagesFileInputGetsThePickedFile() throws Exception {
        host.run("createWebView http://127.0.0.1:1/a 10 20 300 200 x");
        // A page's file input opens a picker accepting any type.
        assertTrue(host.run("page upload").contains("file picker: */*"));
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "up.txt");
        picked.createNewFile();
        // The picked file reaches the page as a one-element array holding its file URI; a
        // cancelled pick gives the page nothing.
        assertTrue(host.run("pick " + picked).contains("page receives: [" + Uri.fromFile(picked) + "]\n"));
        host.run("page upload");
        assertTrue(host.run("pick cancel").contains("page receives: nothing\n"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void voiceRecordAndPlay() throws Exception {
        // The recorder's AudioManager sits in a private static field, so reflection fetches it and
        // its shadow is made to report music playing while recording and playback run.
        Field f = VoiceRecorder.class.getDeclaredField("audiomanager");
        f.setAccessible(true);
        shadowOf((AudioManager) f.get(null)).setIsMusicActive(true);
        assertTrue(host.run("startRecord v1.amr").contains("game <- onplayBeginCallback()"));
        assertTrue(host.run("isRecording").contains("returned: true"));
        // Recording creates a VoiceAmr folder under the Cocos2d-x writable path.
        assertTrue(new File(Cocos2dxHelper.getCocos2dxWritablePath(), "VoiceAmr").isDirectory());
        assertTrue(host.run("stopRecord").contains("game <- onplayEndCallback()"));
        assertTrue(host.run("isRecording").contains("returned: false"));

        String clip = Cocos2dxHelper.getCocos2dxWritablePath() + "/VoiceAmr/v1.amr";
        // Registers the clip with the media player shadow as 200 ms long with no preparation
        // delay, so playback can end during the wait below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(200, 0));
        String started = host.run("startPlay v1.amr");
        assertTrue(started.contains("game <- onplayBeginCallback()"));
        // 300 ms of idle time outlasts the 200 ms clip, so completion fires and the game's last
        // call is the end callback.
        host.run("wait 300");
        assertTrue(host.calls().get(host.calls().size() - 1).equals("onplayEndCallback()"));
        assertTrue(host.run("isPlaying").contains("returned: false"));
        // a clip stopped before its end gives the paused music back too
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertTrue(host.run("startPlay v1.amr").contains("game <- onplayBeginCallback()"));
        assertTrue(host.run("stopPlay").contains("game <- onplayEndCallback()"));
    }

    @Test
    public void localNotificationsAndAReceivedPush() {
        // Sets a daily alarm at 12:00 and a one-time alarm; "once" is removed again, so only the
        // daily one may fire.
        host.run("setAlarmTime daily Daily 'Come back' 12 0");
        host.run("setAlarmTimeOnce once '' Soon 2");
        host.run("removeLocalPush once");
        // A push that arrives while the game is in front shows no notification.
        assertFalse(host.run("push News 'In front'").contains("notification:"));
        host.run("home");
        // 90000000 ms is 25 hours, long enough for the daily alarm to fire once the game is in the
        // background; the removed alarm's "Soon" must never appear.
        String day = host.run("wait 90000000");
        assertTrue(day, day.contains("notification: Daily | Come back\n") && !day.contains("Soon"));
        // An empty title falls back to STZB, giving "STZB | News".
        assertTrue(host.run("push '' News").contains("notification: STZB | News\n"));
        assertTrue(host.run("click Daily").contains("game <- onReceivedNotification()"));
    }

    @Test
    public void clipboardCopyAndPaste() {
        // Copy returns 0; paste answers through a callback to the game, not through a return
        // value.
        assertTrue(host.run("setSystemClipboardContentText hello title").contains("returned: 0"));
        assertTrue(host.run("getSystemClipboardContentText x").contains("game <- getSystemClipboardContentTextCallback(hello)"));
        // With a null label, the text is still copied and read back.
        host.run("setSystemClipboardContentText 'no label' null");
        assertTrue(host.run("getSystemClipboardContentText x").contains("game <- getSystemClipboardContentTextCallback(no label)"));
    }

    @Test
    public void pickAPhotoAndSaveIt() throws Exception {
        // Without mounted external storage, the gallery does not open and returns -1.
        assertTrue(host.run("openGallery 1 pic 32 32").contains("returned: -1"));
        host.run("storage mounted");
        assertTrue(host.run("openGallery 1 pic 32 32").contains("file picker: image/*"));
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "in.png");
        FileOutputStream out = new FileOutputStream(png);
        // Picks a 64x48 PNG; the code must scale it to the requested 32x32 and save it as JPEG at
        // getPicPath's public-picture path.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Uses the same helper as the code to build the path, so the callback argument can be
        // matched exactly.
        String path = sdkHelper.getPicPath(sdkHelper.SAVE_PUBLIC_PICTURE, "pic");
        assertTrue(host.run("pick " + png).contains("game <- openGalleryChoosePhotoCallback(" + path + ")"));
        java.awt.image.BufferedImage saved = javax.imageio.ImageIO.read(new File(path));
        assertEquals("32x32", saved.getWidth() + "x" + saved.getHeight());
        assertEquals("JPEG", javax.imageio.ImageIO.getImageReaders(javax.imageio.ImageIO.createImageInputStream(new File(path)))
                .next().getFormatName());
        host.run("openGallery 1 pic 32 32");
        // A cancelled pick has its own callback.
        assertTrue(host.run("pick cancel").contains("game <- openGalleryChoosePhotoCancel()"));
    }

    @Test
    public void obbUnzipAndABadPath() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The OBB goes at <external storage>/Android/obb/<package>/<getOBBFilename's result>; a
        // one-entry zip holding 3 bytes is enough to check unpacking.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/"
                + sdkHelperCall("getOBBFilename"));
        obb.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        zip.putNextEntry(new ZipEntry("res/a.txt"));
        zip.write("abc".getBytes("UTF-8"));
        zip.close();
        File dest = new File(app.getFilesDir(), "obb");
        host.run("checkOBB " + dest);
        // The result reaches the game later, hence the wait; 1 comes with the entry unpacked under
        // dest and the OBB deleted.
        awaitCall("checkOBBResult(1)");
        assertEquals(3, new File(dest, "res/a.txt").length());
        assertFalse(obb.exists());
        // With the OBB gone, a second check reports 0.
        host.run("checkOBB " + dest);
        awaitCall("checkOBBResult(0)");
    }

    /**
     * Cuts the value out of "returned: <value>\n"; this works only when the transcript begins with
     * that line.
     */
    private String sdkHelperCall(String name) {
        String out = host.run(name);
        return out.substring("returned: ".length(), out.indexOf('\n'));
    }

    @Test
    public void shareRankAndAchievementsWithNoSubPlugin() {
        host.run("wait 10");
        String out = host.run("ntShare '{\"shareChannel\":\"108\",\"Type\":\"TYPE_LINK\",\"Link\":\"http://127.0.0.1/\"}'")
                + host.run("shareImageToPlatform TYPE_IMAGE t '' 107 ''")
                + host.run("ntQueryRank") + host.run("ntUpdateRank power 12.5")
                + host.run("setDataByStr UpdateAchievement '{\"achievenmentId\":\"a1\",\"step\":\"2\"}'")
                + host.run("setDataByStr DisplayAchievement {}");
        // With no share, rank or achievement plugin, none of these calls may log an error or call
        // back into the game; the transcript serves as the failure message.
        assertFalse(out, out.contains("error") || out.contains("game <-"));
    }

    @Test
    public void analyticsCrashReportTextReviewAndDctool() {
        host.run("sendAppEvent '{\"lv\":3}' level_up");
        // The second argument names the event, and the JSON from the first travels under a single
        // key.
        assertTrue(logs("AdvertMgr").contains("trackEvent level_up {appsflyer={\"lv\":3}}"));

        host.run("setUserInfo USERINFO_UID 42");
        host.run("setCrashHunterInfo");
        host.run("post_message title body");
        // The UID set above must appear in the crash handler's info.
        assertTrue(logs("AndroidCrashHandler"), logs("AndroidCrashHandler").contains("uid=42"));
        // post_message sends the body as a text file named after the title, with error type OTHER.
        assertTrue(logs("AndroidCrashHandler").contains("identify=title, error_type=OTHER} file title.other (text/plain): body"));

        // Before init, nicknameCheck returns empty; after init with a game id and key, it returns
        // the nickname.
        assertTrue(host.run("setEvnSdkOption '{\"option\":\"nicknameCheck\",\"nickname\":\"bob\"}'").contains("returned: \n"));
        host.run("setEvnSdkOption '{\"option\":\"init\",\"gameid\":\"g\",\"key\":\"k\"}'");
        assertTrue(host.run("setEvnSdkOption '{\"option\":\"nicknameCheck\",\"nickname\":\"bob\"}'").contains("returned: bob"));

        host.run("setDctoolByJson '{\"ResetData\":1,\"ProductName\":\"stzb\",\"ServerPort\":8080,\"start_dctool\":1}'");
        // Of the JSON keys, only ProductName and ServerPort appear in the map the tool starts
        // with.
        assertTrue(logs("dctool").contains("start {ProductName=stzb, ServerPort=8080}"));
    }

    @Test
    public void openAUrl() {
        // The URL goes out as an ACTION_VIEW intent, matched here on its printed action and data.
        assertTrue(host.run("openURL http://127.0.0.1:1/news").contains("act=android.intent.action.VIEW dat=http://127.0.0.1:1/"));
    }

    @Test
    public void gameDialogOkReachesItsCallback() {
        // The transcript shows the dialog's message in quotes.
        assertTrue(host.run("createDialog Title 'Server is down' OK").contains("\"Server is down\""));
        assertTrue(host.run("click OK").contains("game <- onDialogClickOk()"));
    }
}
