/*
 * Stand-in for the UniSDK framework (com.netease.ntunisdk.base), outside code that is not part of this project.
 * Told when an order's check (payment) ends, with the order and its status.
 */
package com.netease.ntunisdk.base;

public interface OnOrderCheckListener {
    void orderCheckDone(OrderInfo order);
}
