/*
 * Keeps MpayConfig objects per string key in one lazily created shared instance. getConfig falls
 * back to a new MpayConfig without storing it, so only putConfig adds entries.
 */
package com.netease.mpay;

import java.util.HashMap;

public class MpayConfigStore {

    private static MpayConfigStore instance;
    private HashMap<String, MpayConfig> configs = new HashMap<String, MpayConfig>();

    private MpayConfigStore() {
    }

    public static MpayConfigStore getInstance() {
        // The class lock makes concurrent first calls share a single instance.
        synchronized (MpayConfigStore.class) {
            if (instance == null) {
                instance = new MpayConfigStore();
            }
        }
        return instance;
    }

    public MpayConfig getConfig(String crc) {
        MpayConfig config = configs.get(crc);
        if (config == null) {
            config = new MpayConfig();
        }
        return config;
    }

    public void putConfig(String crc, MpayConfig config) {
        configs.put(crc, config);
    }

}
