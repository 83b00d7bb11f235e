/*
 * Takes the place of sdkHelper's native callbacks under Robolectric, so no native library is
 * needed. Each shadowed method writes a text form of its call, the name plus comma-separated
 * arguments, into one static list. Tests read that list to see what reached the game. Nothing in
 * this class clears the list, so entries pile up across every call made in the process.
 */
package com.netease.stzb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the calls that reach the C++ game: sdkHelper's native methods, which the game's library would take. */
@Implements(className = "com.netease.stzb.sdkHelper", isInAndroidSdk = false)
public class ShadowSdkHelper {
    /**
     * Calls in arrival order; an ArrayList, so it is not synchronized.
     */
    public static final List<String> CALLS = new ArrayList<>();

    /**
     * Arrays.toString gives "[a, b]", and dropping the brackets yields "name(a, b)":
     * checkOBBResult with 1 becomes "checkOBBResult(1)", a call with no arguments "name()", and a
     * null argument prints as null.
     */
    private static void record(String name, Object... args) {
        String text = Arrays.toString(args);
        CALLS.add(name + "(" + text.substring(1, text.length() - 1) + ")");
    }

    @Implementation
    protected static void finishInitNotification() {
        record("finishInitNotification");
    }

    @Implementation
    protected static void loginNotification() {
        record("loginNotification");
    }

    @Implementation
    protected static void logoutNotification() {
        record("logoutNotification");
    }

    @Implementation
    protected static void onDialogClickOk() {
        record("onDialogClickOk");
    }

    @Implementation
    protected static void openExitView() {
        record("openExitView");
    }

    @Implementation
    protected static void checkOBBResult(long result) {
        // The long prints as a plain number, which prefix matches such as "checkOBBResult(1)"
        // depend on.
        record("checkOBBResult", result);
    }

    @Implementation
    protected static void sendFinishedOrder(String orderID, String goodsID) {
        record("sendFinishedOrder", orderID, goodsID);
    }

    @Implementation
    protected static void onWebviewLoadFinished() {
        record("onWebviewLoadFinished");
    }

    @Implementation
    protected static void openGalleryChoosePhotoCancel() {
        record("openGalleryChoosePhotoCancel");
    }

    @Implementation
    protected static void sendPayOrderDetail(String orderJsonStr) {
        record("sendPayOrderDetail", orderJsonStr);
    }

    @Implementation
    protected static void sendPayFailInfo(String orderid, String productid, String ext) {
        record("sendPayFailInfo", orderid, productid, ext);
    }

    @Implementation
    protected static void openGalleryChoosePhotoCallback(String path) {
        record("openGalleryChoosePhotoCallback", path);
    }

    @Implementation
    protected static void getSystemClipboardContentTextCallback(String str) {
        record("getSystemClipboardContentTextCallback", str);
    }

    @Implementation
    protected static void onplayBeginCallback() {
        record("onplayBeginCallback");
    }

    @Implementation
    protected static void onplayEndCallback() {
        record("onplayEndCallback");
    }

    @Implementation
    protected static void onReceivedNotification() {
        record("onReceivedNotification");
    }
}
