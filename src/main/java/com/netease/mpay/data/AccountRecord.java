/*
 * Holds one stored account as a string map for MapRecord's byte serialization. fillFromMap removes
 * the known numeric keys into fields and keeps the rest in extras. toMap writes extras first, so
 * the named fields overwrite any clashing keys. Booleans are stored as "1" or "0", status defaults
 * to -1 when absent, and bindUserId and udid are written only when non-null.
 */
package com.netease.mpay.data;

import android.support.annotation.NonNull;

import java.util.HashMap;

public class AccountRecord extends MapRecord {
    public String accountName;
    public String userId;
    public String token;
    public boolean paid;
    public boolean confirmed;
    public int status;
    public HashMap<String, String> extras;
    public String clientUsername;
    public String bindUserId;
    public String udid;

    @Override
    @NonNull
    protected void fillFromMap(HashMap<String, String> map) {
        accountName = map.remove("0");
        userId = map.remove("1");
        token = map.remove("2");
        paid = map.remove("3").equals("1");
        confirmed = map.remove("4").equals("1");
        String val = map.remove("5");
        status = val == null ? -1 : Integer.valueOf(val);
        bindUserId = map.remove("6");
        clientUsername = map.remove("16");
        udid = map.remove("17");
        // Becomes the caller's map itself, not a copy, holding only keys not read above.
        extras = map;
    }

    @Override
    @NonNull
    protected HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (extras != null) {
            map.putAll(extras);
        }
        map.put("0", accountName);
        map.put("1", userId);
        map.put("2", token);
        map.put("3", paid ? "1" : "0");
        map.put("4", confirmed ? "1" : "0");
        map.put("5", String.valueOf(status));
        map.put("16", clientUsername);

        if (bindUserId != null) {
            map.put("6", bindUserId);
        }
        if (udid != null) {
            map.put("17", udid);
        }

        return map;
    }
}
