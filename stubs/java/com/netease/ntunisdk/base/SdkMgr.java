/*
 * Stand-in for the UniSDK framework (com.netease.ntunisdk.base), outside code that is not part of this project.
 * The host of the plug-ins: it loads the channel plug-in by its class name (channel "netease_asia" ->
 * com.netease.ntunisdk.SdkNeteaseAsia) and the GM plug-in com.netease.ntunisdk.SdkGmBridge when present, keeps
 * props and features in the channel plug-in's store, forwards each ntX to the channel plug-in's x on the UI
 * thread, keeps checked orders, and tells the game's listeners. Without a channel plug-in its own SdkBase
 * stands in the channel's place.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SdkMgr {
    private static final String TAG = "UniSDK";
    private static final String PLUGIN_PACKAGE = "com.netease.ntunisdk.";
    private static SdkMgr sInst;

    private final Activity mActivity;
    private final String mChannel;
    /** The channel plug-in, or a plain SdkBase when the channel's class is absent. */
    private final SdkBase mSdk;
    private final boolean mHasChannelSdk;
    /** Every loaded plug-in: the channel's first, then the GM plug-in. */
    private final List<SdkBase> mPlugins = new ArrayList<SdkBase>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mUserInfo = new HashMap<String, String>();
    private final List<OrderInfo> mCheckedOrders = new ArrayList<OrderInfo>();
    private boolean mDebugMode;
    private OnLoginDoneListener mLoginListener;
    private OnLogoutDoneListener mLogoutListener;
    private OnOrderCheckListener mOrderListener;
    private OnExtendFuncListener mExtendFuncListener;

    private SdkMgr(Activity activity, String channel) {
        mActivity = activity;
        mChannel = channel;
        SdkBase sdk = load(PLUGIN_PACKAGE + "Sdk" + camelCase(channel));
        mHasChannelSdk = sdk != null;
        mSdk = mHasChannelSdk ? sdk : new SdkBase(activity);
        mPlugins.add(mSdk);
        SdkBase gm = load(PLUGIN_PACKAGE + "SdkGmBridge");
        if (gm != null) {
            mPlugins.add(gm);
        }
        UniSdkUtils.i(TAG, "channel " + channel + (mHasChannelSdk ? "" : " has no plug-in") + ", plug-ins " + mPlugins.size());
    }

    /** Starts the framework on the game's activity for a channel, replacing an earlier start. */
    public static void init(Activity activity, String channel) {
        sInst = new SdkMgr(activity, channel);
    }

    public static SdkMgr getInst() {
        return sInst;
    }

    /** "netease_asia" -> "NeteaseAsia". */
    private static String camelCase(String channel) {
        StringBuilder name = new StringBuilder();
        for (String part : channel.split("_")) {
            if (part.length() > 0) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return name.toString();
    }

    private SdkBase load(String className) {
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            return (SdkBase) cls.getConstructor(android.content.Context.class).newInstance(mActivity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create plug-in " + className, e);
        }
    }

    private void ui(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mHandler.post(task);
        }
    }

    private void unsupported(String what) {
        UniSdkUtils.d(TAG, what + ": no plug-in for it");
    }

    // --- the start ---

    public void setDebugMode(boolean debug) {
        mDebugMode = debug;
    }

    /** Inits every plug-in on the UI thread; the channel plug-in's end reaches the listener. */
    public void ntInit(final OnFinishInitListener listener) {
        ui(new Runnable() {
            public void run() {
                for (SdkBase plugin : mPlugins) {
                    plugin.hasInit = true;
                    plugin.setDebugMode(mDebugMode);
                    plugin.init(plugin == mSdk ? listener : new OnFinishInitListener() {
                        public void finishInit(int code) {
                            UniSdkUtils.i(TAG, "plug-in init " + code);
                        }
                    });
                }
            }
        });
    }

    public void setLoginListener(OnLoginDoneListener listener) {
        mLoginListener = listener;
    }

    public void setLogoutListener(OnLogoutDoneListener listener) {
        mLogoutListener = listener;
    }

    public void setOrderCheckListener(OnOrderCheckListener listener) {
        mOrderListener = listener;
    }

    /** flag: how the game takes the callback; any listener set replaces the one before. */
    public void setExtendFuncListener(OnExtendFuncListener listener, int flag) {
        mExtendFuncListener = listener;
    }

    public void sdkOnResume() {
        for (SdkBase plugin : mPlugins) {
            plugin.sdkOnResume();
        }
    }

    public void sdkOnPause() {
        for (SdkBase plugin : mPlugins) {
            plugin.sdkOnPause();
        }
    }

    /** The game is closing: every plug-in's exit, on the calling thread. */
    public void ntExit() {
        for (SdkBase plugin : mPlugins) {
            plugin.exit();
        }
    }

    // --- what plug-ins raise ---

    void loginDone(int code) {
        if (mLoginListener != null) {
            mLoginListener.loginDone(code);
        }
    }

    void logoutDone(int code) {
        if (mLogoutListener != null) {
            mLogoutListener.logoutDone(code);
        }
    }

    /** A paid order is kept for ntGetCheckedOrders until the game removes it. */
    void checkOrderDone(OrderInfo order) {
        if (order.getOrderStatus() == OrderInfo.STATUS_PAID) {
            mCheckedOrders.add(order);
        }
        if (mOrderListener != null) {
            mOrderListener.orderCheckDone(order);
        }
    }

    void extendFuncCall(String json) {
        if (mExtendFuncListener != null) {
            mExtendFuncListener.onExtendFuncCall(json);
        } else {
            UniSdkUtils.d(TAG, "extend-func call with no listener: " + json);
        }
    }

    // --- props, features, user info ---

    public String getPropStr(String key) {
        return mSdk.getPropStr(key);
    }

    public void setPropStr(String key, String value) {
        mSdk.setPropStr(key, value);
    }

    public int getPropInt(String key, int defaultValue) {
        return mSdk.getPropInt(key, defaultValue);
    }

    public void setPropInt(String key, int value) {
        mSdk.setPropInt(key, value);
    }

    public boolean hasFeature(String key) {
        return mSdk.hasFeature(key);
    }

    /** null when the game never set it. */
    public String getUserInfo(String key) {
        return mUserInfo.get(key);
    }

    public void setUserInfo(String key, String value) {
        mUserInfo.put(key, value);
    }

    // --- channel and device ---

    public String getChannel() {
        return mHasChannelSdk ? mSdk.getChannel() : mChannel;
    }

    /** The app's channel from the APP_CHANNEL prop, else the channel. */
    public String getAppChannel() {
        String appChannel = getPropStr("APP_CHANNEL");
        return appChannel != null && appChannel.length() > 0 ? appChannel : getChannel();
    }

    public String getPayChannel() {
        return getChannel();
    }

    public String getPayChannelByPid(String pid) {
        return getPayChannel();
    }

    public String getChannelByImsi() {
        return getChannel();
    }

    public String getPlatform() {
        return "android";
    }

    /** The version of the plug-in for that channel, "" for a channel not loaded. */
    public String getSDKVersion(String channel) {
        return getChannel().equals(channel) ? mSdk.getSDKVersion() : "";
    }

    /** The device's Android id, "" when it has none. */
    public String getUdid() {
        String id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public int getAuthType() {
        return mSdk.getAuthType();
    }

    public boolean hasLogin() {
        return mSdk.hasLogin();
    }

    // --- forwarded to the channel plug-in ---

    public void ntLogin() {
        ui(new Runnable() { public void run() { mSdk.login(); } });
    }

    public void ntLogout() {
        ui(new Runnable() { public void run() { mSdk.logout(); } });
    }

    public void ntOpenManager() {
        ui(new Runnable() { public void run() { mSdk.openManager(); } });
    }

    public void ntOpenExitView() {
        ui(new Runnable() { public void run() { mSdk.openExitView(); } });
    }

    public void ntUpLoadUserInfo() {
        ui(new Runnable() { public void run() { mSdk.upLoadUserInfo(); } });
    }

    public void ntCheckOrder(final OrderInfo order) {
        ui(new Runnable() { public void run() { mSdk.checkOrder(order); } });
    }

    public void ntShare(final ShareInfo shareInfo) {
        ui(new Runnable() { public void run() { mSdk.share(shareInfo); } });
    }

    public void ntQueryRank(final QueryRankInfo queryRank) {
        ui(new Runnable() { public void run() { mSdk.queryRank(queryRank); } });
    }

    public void ntUpdateRank(final String rankType, final double score) {
        ui(new Runnable() { public void run() { mSdk.updateRank(rankType, score); } });
    }

    public void ntUpdateAchievement(final String achievementId, final int step) {
        ui(new Runnable() { public void run() { mSdk.updateAchievement(achievementId, step); } });
    }

    public void ntDisplayAchievement() {
        ui(new Runnable() { public void run() { mSdk.displayAchievement(); } });
    }

    public void ntQueryMyAccount() {
        ui(new Runnable() { public void run() { mSdk.queryMyAccount(); } });
    }

    public void ntQueryFriendList() {
        ui(new Runnable() { public void run() { mSdk.queryFriendList(); } });
    }

    public void ntQueryFriendListInGame() {
        ui(new Runnable() { public void run() { mSdk.queryFriendListInGame(); } });
    }

    public void ntQueryAvailablesInvitees() {
        ui(new Runnable() { public void run() { mSdk.queryAvailablesInvitees(); } });
    }

    /** To every loaded plug-in. */
    public void ntExtendFunc(final String json) {
        ui(new Runnable() {
            public void run() {
                for (SdkBase plugin : mPlugins) {
                    plugin.extendFunc(json);
                }
            }
        });
    }

    /** To every loaded plug-in. */
    public void ntSetFloatBtnVisible(final boolean visible) {
        ui(new Runnable() {
            public void run() {
                for (SdkBase plugin : mPlugins) {
                    plugin.setFloatBtnVisible(visible);
                }
            }
        });
    }

    // --- checked orders ---

    public List<OrderInfo> ntGetCheckedOrders() {
        return new ArrayList<OrderInfo>(mCheckedOrders);
    }

    /** Drops the kept orders of that product (the game has delivered them). */
    public void ntRemoveCheckedOrders(String productId) {
        for (Iterator<OrderInfo> it = mCheckedOrders.iterator(); it.hasNext(); ) {
            if (it.next().getProductId().equals(productId)) {
                it.remove();
            }
        }
    }

    // --- what no plug-in here offers: logged ---

    public void ntSwitchAccount() { unsupported("ntSwitchAccount"); }
    public void ntGuestBind() { unsupported("ntGuestBind"); }
    public void ntOpenPauseView() { unsupported("ntOpenPauseView"); }
    public void ntGameLoginSuccess() { unsupported("ntGameLoginSuccess"); }
    public void ntGetAnnouncementInfo() { unsupported("ntGetAnnouncementInfo"); }
    public void ntDoSdkRealNameRegister() { unsupported("ntDoSdkRealNameRegister"); }
    public void ntOpenNearby() { unsupported("ntOpenNearby"); }
    public void ntShowConversation() { unsupported("ntShowConversation"); }
    public void ntShowDaren() { unsupported("ntShowDaren"); }
    public void ntIsDarenUpdated() { unsupported("ntIsDarenUpdated"); }
    public void ntAntiAddiction(String token) { unsupported("ntAntiAddiction " + token); }
    public void ntShowCompactView(boolean visible) { unsupported("ntShowCompactView " + visible); }
    public void ntOpenWebView(String url) { unsupported("ntOpenWebView " + url); }
    public void ntPresentQRCodeScanner(String extra, int requestCode) { unsupported("ntPresentQRCodeScanner " + extra); }
    public void ntQuerySkuDetails(String type, List<String> skus) { unsupported("ntQuerySkuDetails " + type + " " + skus); }
    public void ntApplyFriend(String url) { unsupported("ntApplyFriend " + url); }
    public void ntTrackCustomEvent(String type, String value) { unsupported("ntTrackCustomEvent " + type + " " + value); }
    public void DRPF(String msg) { unsupported("DRPF " + msg); }

    public boolean ntHasPlatform(String type) {
        unsupported("ntHasPlatform " + type);
        return false;
    }
}
