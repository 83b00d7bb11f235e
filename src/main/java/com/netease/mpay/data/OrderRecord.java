package com.netease.mpay.data;

import android.support.annotation.NonNull;

import java.util.HashMap;

public class OrderRecord extends MapRecord {
    public String orderId;
    public String gameId;
    public String userId;
    public boolean paid;
    public boolean confirmed;
    public int status;
    public HashMap<String, String> extras;
    public String sign;
    public String extra;
    public String remark;

    @Override
    @NonNull
    protected void fillFromMap(HashMap<String, String> map) {
        // Keys "3" and "4" must be present, since equals is called on their values directly. A
        // missing "5" gives status -1, and a non-numeric one throws NumberFormatException.
        orderId = map.remove("0");
        gameId = map.remove("1");
        userId = map.remove("2");
        paid = map.remove("3").equals("1");
        confirmed = map.remove("4").equals("1");
        String val = map.remove("5");
        status = val == null ? -1 : Integer.valueOf(val);
        extra = map.remove("6");
        // "16" and "17" are removed too, so extras holds only the leftover keys.
        sign = map.remove("16");
        remark = map.remove("17");
        extras = map;
    }

    @Override
    @NonNull
    protected HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (extras != null) {
            map.putAll(extras);
        }
        // Fixed keys are written after extras, so they win. "6" and "17" are skipped when null and
        // decode back to null; "16" is always put.
        map.put("0", orderId);
        map.put("1", gameId);
        map.put("2", userId);
        map.put("3", paid ? "1" : "0");
        map.put("4", confirmed ? "1" : "0");
        map.put("5", String.valueOf(status));
        map.put("16", sign);

        if (extra != null) {
            map.put("6", extra);
        }
        if (remark != null) {
            map.put("17", remark);
        }

        return map;
    }
}
