package com.netease.mpay;

/**
 * Receives the end of a payment: 0 to 4, as the pay pages report it.
 */
public interface PaymentCallback {
    void onFinish(int result);
}
