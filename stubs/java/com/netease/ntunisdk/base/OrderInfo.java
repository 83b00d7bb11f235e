/*
 * Stand-in for the UniSDK framework (com.netease.ntunisdk.base), outside code that is not part of this project.
 * An order for a product the game registered with regProduct, and its check status.
 */
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

public class OrderInfo {
    /** Order statuses a channel sets when the check ends. */
    public static final int STATUS_PAID = 2, STATUS_FAILED = 3;

    private static final class Product {
        final String name;
        final float price;

        Product(String name, float price) {
            this.name = name;
            this.price = price;
        }
    }

    private static final Map<String, Product> PRODUCTS = new HashMap<String, Product>();

    private final String productId;
    private String orderId, orderDesc, sdkOrderId, userData, orderCurrency, orderEtc, orderChannel;
    private int count = 1;
    private int orderStatus;

    public static void regProduct(String pid, String name, float price, int priceNum) {
        PRODUCTS.put(pid, new Product(name, price));
    }

    /** sdkPids: the product's id in each pay channel, by channel. */
    public static void regProduct(String pid, String name, float price, int priceNum, Map<String, String> sdkPids) {
        PRODUCTS.put(pid, new Product(name, price));
    }

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    public String getProductId() { return productId; }

    /** The registered product's name, null for a product never registered. */
    public String getProductName() {
        Product p = PRODUCTS.get(productId);
        return p == null ? null : p.name;
    }

    /** The registered product's unit price, 0 for a product never registered. */
    public float getProductCurrentPrice() {
        Product p = PRODUCTS.get(productId);
        return p == null ? 0 : p.price;
    }

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public void setOrderDesc(String orderDesc) { this.orderDesc = orderDesc; }
    public String getSdkOrderId() { return sdkOrderId; }
    public void setSdkOrderId(String sdkOrderId) { this.sdkOrderId = sdkOrderId; }
    public void setUserData(String userData) { this.userData = userData; }
    public String getOrderCurrency() { return orderCurrency; }
    public void setOrderCurrency(String orderCurrency) { this.orderCurrency = orderCurrency; }
    public String getOrderEtc() { return orderEtc; }
    public void setOrderEtc(String orderEtc) { this.orderEtc = orderEtc; }
    public String getOrderChannel() { return orderChannel; }
    public void setOrderChannel(String orderChannel) { this.orderChannel = orderChannel; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public int getOrderStatus() { return orderStatus; }
    public void setOrderStatus(int orderStatus) { this.orderStatus = orderStatus; }
}
