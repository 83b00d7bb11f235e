package com.netease.mpay;

/**
 * Type of the entries of MpayApi.sBackgroundAuthenticationCallbacks.
 */
public interface BackgroundAuthenticationCallback {
}
