/*
 * Stores five boolean flags and six long values as a String map under keys "0" to "10", for
 * MapRecord serialization. Booleans are written as "1" or "0" and longs as decimal text. Missing
 * keys fall back to the same defaults as the field initializers: false for the flags, 0 for
 * renewCount and -1 for the other longs. As a result, a map written by toMap reads back to the
 * same values. A key that is present but not numeric makes Long.valueOf throw
 * NumberFormatException, which fromBytes does not catch.
 */
package com.netease.mpay.data;

import android.support.annotation.NonNull;

import java.util.HashMap;

public class StatusRecord extends MapRecord {
    public boolean enabled = false;
    public long renewPeriod = -1;
    public long renewCount = 0;
    public boolean autoRenew = false;
    public long expireTime = -1;

    public boolean trialUsed = false;
    public long trialLength = -1;

    public boolean cancelled = false;
    public long cancelTime = -1;

    public boolean refundable = false;
    public long refundTime = -1;

    @Override
    @NonNull
    protected void fillFromMap(HashMap<String, String> map) {
        String val = map.remove("0");
        // Any value other than exactly "1", including a missing key, reads as false.
        enabled = val != null && val.equals("1");

        val = map.remove("1");
        renewPeriod = Long.valueOf(val != null ? val : "-1");

        val = map.remove("2");
        renewCount = Long.valueOf(val != null ? val : "0");

        val = map.remove("3");
        autoRenew = val != null && val.equals("1");

        val = map.remove("4");
        expireTime = Long.valueOf(val != null ? val : "-1");

        val = map.remove("5");
        trialUsed = val != null && val.equals("1");

        val = map.remove("6");
        trialLength = Long.valueOf(val != null ? val : "-1");

        val = map.remove("7");
        cancelled = val != null && val.equals("1");

        val = map.remove("8");
        cancelTime = Long.valueOf(val != null ? val : "-1");

        val = map.remove("9");
        refundable = val != null && val.equals("1");

        val = map.remove("10");
        refundTime = Long.valueOf(val != null ? val : "-1");
    }

    @Override
    @NonNull
    protected HashMap<String, String> toMap() {
        // Unlike the other records here, no extras are kept, so keys outside "0" to "10" are lost
        // when the record is written back.
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("0", enabled ? "1" : "0");
        map.put("1", String.valueOf(renewPeriod));
        map.put("2", String.valueOf(renewCount));
        map.put("3", autoRenew ? "1" : "0");
        map.put("4", String.valueOf(expireTime));
        map.put("5", trialUsed ? "1" : "0");
        map.put("6", String.valueOf(trialLength));
        map.put("7", cancelled ? "1" : "0");
        map.put("8", String.valueOf(cancelTime));
        map.put("9", refundable ? "1" : "0");
        map.put("10", String.valueOf(refundTime));

        return map;
    }
}
