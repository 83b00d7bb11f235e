/*
 * Carries a device's key, identifiers and info text through MapRecord's byte serialization, with
 * each field mapped to a fixed numeric key.
 */
package com.netease.mpay.data;

import android.support.annotation.NonNull;

import com.netease.mpay.widget.CryptoUtil;

import java.util.HashMap;

/**
 * deviceKey is stored CryptoUtil-encoded under "0". Unknown keys are kept in extras and written back
 * unchanged.
 */
public class DeviceRecord extends MapRecord {
    public byte[] deviceKey = null;
    public String deviceId = null;
    public String ursDeviceId = null;
    public String deviceInfo = null;
    public HashMap<String, String> extras = new HashMap<String, String>();

    @NonNull
    @Override
    protected void fillFromMap(HashMap<String, String> map) {
        deviceInfo = map.remove("3");
        ursDeviceId = map.remove("2");
        deviceId = map.remove("1");
        String val = map.remove("0");
        deviceKey = CryptoUtil.decode(val);
        // After the removes, the map holds only unrecognized keys. The field takes the caller's
        // map itself rather than a copy.
        extras = map;
    }

    @NonNull
    @Override
    protected HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        // Extras go in first, so the four named keys always win over a clashing extra.
        if (extras != null) {
            map.putAll(extras);
        }
        map.put("0", CryptoUtil.encode(deviceKey));
        map.put("1", deviceId);
        map.put("2", ursDeviceId);
        map.put("3", deviceInfo);
        return map;
    }
}
