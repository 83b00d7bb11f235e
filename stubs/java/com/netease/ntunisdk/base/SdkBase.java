/*
 * Stand-in for the UniSDK framework (com.netease.ntunisdk.base), outside code that is not part of this project.
 * The base of every plug-in: its property and feature store (features are kept as int props, 1 = on), its
 * calls up to the framework (login, logout, order checked, extend-func), and the members SdkMgr
 * forwards to, which do nothing here unless a plug-in overrides them.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;

public class SdkBase {
    private static final String TAG = "UniSDK base";
    /** Props a login writes, cleared by resetCommonProp. */
    private static final String[] LOGIN_PROPS = {"UIN", "SESSION", "USR_NAME", "DEVICE_ID", "ORIGIN_GUEST_UID", "LOGIN_STAT", "LOGIN_TYPE"};

    protected Context myCtx;
    /** Login sub-plug-ins and other sub-plug-ins by channel; none are attached here. */
    protected Map<String, SdkBase> loginSdkInstMap = new HashMap<String, SdkBase>();
    protected Map<String, SdkBase> sdkInstMap = new HashMap<String, SdkBase>();
    protected boolean hasInit;
    private final Map<String, String> props = new HashMap<String, String>();
    private final Map<String, String> jfSauth = new HashMap<String, String>();

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    // --- the store ---

    public String getPropStr(String key) {
        return props.get(key);
    }

    /** A null value clears the prop. */
    public void setPropStr(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    public int getPropInt(String key, int defaultValue) {
        String value = props.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public void setFeature(String key, boolean on) {
        setPropInt(key, on ? 1 : 0);
    }

    public boolean hasFeature(String key) {
        return getPropInt(key, 0) == 1;
    }

    protected void resetCommonProp() {
        for (String key : LOGIN_PROPS) {
            props.remove(key);
        }
    }

    /** Keeps a value for the billing server's login check (the session auth). */
    protected void setJFSauth(String key, String value, boolean encode) {
        UniSdkUtils.d(TAG, "setJFSauth " + key + "=" + value + (encode ? " (encoded)" : ""));
        jfSauth.put(key, value);
    }

    // --- calls up to the framework ---

    /** A login ended; on success the login type is kept under LOGIN_TYPE for the plug-ins. */
    protected void loginDone(int code) {
        if (code == 0) {
            setPropStr("LOGIN_TYPE", getAuthTypeName());
        }
        SdkMgr.getInst().loginDone(code);
    }

    protected void logoutDone(int code) {
        SdkMgr.getInst().logoutDone(code);
    }

    protected void checkOrderDone(OrderInfo order) {
        SdkMgr.getInst().checkOrderDone(order);
    }

    /** Raises the game's extend-func callback (the listener sdkHelper registered). */
    protected void extendFuncCall(String json) {
        SdkMgr.getInst().extendFuncCall(json);
    }

    // --- what SdkMgr forwards; a plug-in overrides what it does ---

    public void init(OnFinishInitListener listener) {
        listener.finishInit(0);
    }

    public void setDebugMode(boolean debug) {
    }

    public String getChannel() {
        return "";
    }

    public String getSDKVersion() {
        return "";
    }

    public String getUniSDKVersion() {
        return "";
    }

    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    public int getAuthType() {
        return 0;
    }

    public String getAuthTypeName() {
        return "unlogin";
    }

    public String getLoginSession() {
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    public String getDeviceId() {
        return hasLogin() ? getPropStr("DEVICE_ID") : "";
    }

    public void login() {
        none("login");
    }

    public void logout() {
        none("logout");
    }

    public void openManager() {
        none("openManager");
    }

    public void upLoadUserInfo() {
        none("upLoadUserInfo");
    }

    /** No payment without a pay plug-in: the order is checked as failed. */
    public void checkOrder(OrderInfo order) {
        none("checkOrder");
        order.setOrderStatus(OrderInfo.STATUS_FAILED);
        checkOrderDone(order);
    }

    /** The framework's exit view: confirming finishes the activity (its onDestroy then calls SdkMgr.ntExit). */
    public void openExitView() {
        final Activity activity = (Activity) myCtx;
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void exit() {
        UniSdkUtils.i(TAG, "exit");
    }

    public void share(ShareInfo shareInfo) {
        none("share " + shareInfo);
    }

    public void updateAchievement(String achievementId, int step) {
        none("updateAchievement " + achievementId + " " + step);
    }

    public void updateRank(String rankType, double score) {
        none("updateRank " + rankType + " " + score);
    }

    public void updateEvent(String eventId, int incrementAmount) {
        none("updateEvent " + eventId + " " + incrementAmount);
    }

    public void queryAvailablesInvitees() {
        none("queryAvailablesInvitees");
    }

    public void queryFriendList() {
        none("queryFriendList");
    }

    public void queryFriendListInGame() {
        none("queryFriendListInGame");
    }

    protected void queryInviterList() {
        none("queryInviterList");
    }

    public void ntQueryInviterList() {
        queryInviterList();
    }

    public void queryMyAccount() {
        none("queryMyAccount");
    }

    public void queryRank(QueryRankInfo queryRank) {
        none("queryRank");
    }

    public void displayAchievement() {
        none("displayAchievement");
    }

    public void displayLeaderboard(String leaderboardId) {
        none("displayLeaderboard " + leaderboardId);
    }

    public void displayQuests(int[] questSelectors) {
        none("displayQuests");
    }

    public void extendFunc(String json) {
    }

    public void setFloatBtnVisible(boolean visible) {
    }

    public void sdkOnResume() {
    }

    public void sdkOnPause() {
    }

    private void none(String what) {
        UniSdkUtils.d(TAG, getClass().getSimpleName() + " has no " + what);
    }
}
