package com.netease.unisdk.gmbridge5.activity;

/** The same GM page under its own manifest entry: GmBridge opens it on Android 8.0 when the app targets 8.1 or later. */
public class GMWebviewActivityEx extends GMWebviewActivity {
}
