package com.netease.mpay.data;

import android.support.annotation.NonNull;

import com.netease.mpay.GlobalConfig;

import java.util.HashMap;

/**
 * Configuration record persisted as a string map. Each field has its own key, mostly numeric plus
 * "deposits_status" and "et", and fillFromMap and toMap must use the same key for a field to
 * survive a round trip.
 */
public class ConfigInfo extends MapRecord {
    public boolean flag0 = false;
    public boolean flag1 = false;
    public boolean flag2 = false;
    public boolean flag21 = false;
    public boolean flag31 = false;
    public boolean flag33 = false;

    public boolean flag59 = false;

    public boolean flag38 = false;
    public boolean depositOverride = false;
    public String url3 = "https://accounts.example/reg/mobile/mobileRegister.do?id=&product=mpayandroid";
    public String url4 = GlobalConfig.serviceUrl + "/register";
    public String url5 = "http://portal.example/sdk/tqgz.html";
    public String url6 = "http://portal.example/sdk/tqgz.html";

    public boolean flag7 = true;
    public String text55 = null;

    public boolean flag37 = true;
    public String text57 = null;

    public boolean flag36 = true;
    public String text56 = null;

    public boolean flag54 = true;
    public String text58 = null;

    public boolean flag53 = false;
    public int code41 = 2;
    public int code42 = 2;
    public int code43 = 2;
    public int code44 = 2;
    public int code45 = 2;
    public int code61 = 2;
    public int code46 = 2;
    public int depositsStatus = 2;
    public String text9 = null;
    public String text10 = null;
    public String text22 = null;
    public String text32 = null;
    public String text34 = null;
    public String text60 = null;
    public String text11 = null;
    public String text12 = null;
    public String text13 = null;
    public boolean flag49 = true;
    public boolean flag50 = false;
    public boolean flag51 = true;
    public boolean flag52 = false;
    public boolean flag47 = true;
    public boolean flag48 = false;
    public boolean flag35 = true;


    public long expireTime = 0;


    public ConfigInfo() {
    }


    public static final class StatusCheck {
        public static boolean isThree(int t) {
            return t == 3;
        }

    }

    @Override
    @NonNull
    protected void fillFromMap(HashMap<String, String> map) {
        // Keys are removed rather than just read, so anything left in the map afterwards was not
        // consumed here. A flag is true only for the exact string "1"; a missing key or any other
        // value gives false.
        String tmp = map.remove("0");
        flag0 = tmp != null && tmp.equals("1");

        tmp = map.remove("1");
        flag1 = tmp != null && tmp.equals("1");

        tmp = map.remove("2");
        flag2 = tmp != null && tmp.equals("1");

        tmp = map.remove("21");
        flag21 = tmp != null && tmp.equals("1");

        tmp = map.remove("31");
        flag31 = tmp != null && tmp.equals("1");

        tmp = map.remove("33");
        flag33 = tmp != null && tmp.equals("1");

        tmp = map.remove("59");
        flag59 = tmp != null && tmp.equals("1");

        tmp = map.remove("38");
        flag38 = tmp != null && tmp.equals("1");

        // A missing key sets these to null, replacing the field defaults.
        url3 = map.remove("3");
        url4 = map.remove("4");
        url5 = map.remove("5");
        url6 = map.remove("6");

        tmp = map.remove("7");
        flag7 = tmp != null && tmp.equals("1");
        text55 = map.remove("55");

        tmp = map.remove("8");
        tmp = map.remove("37");
        flag37 = tmp != null && tmp.equals("1");
        text57 = map.remove("57");

        tmp = map.remove("36");
        flag36 = tmp != null && tmp.equals("1");
        text56 = map.remove("56");

        tmp = map.remove("54");
        flag54 = tmp != null && tmp.equals("1");
        text58 = map.remove("58");

        tmp = map.remove("53");
        flag53 = tmp != null && tmp.equals("1");

        // The companion flags must be parsed before this point. A true flag forces the code to 1
        // whatever is stored; otherwise a missing key gives 2 and a non-numeric value throws
        // NumberFormatException. Example: flag1 true and "41" = "3" gives code41 = 1.
        tmp = map.remove("41");
        code41 = flag1 ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("42");
        code42 = flag2 ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("43");
        code43 = flag21 ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("44");
        code44 = flag31 ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);


        tmp = map.remove("45");
        code45 = flag33 ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("61");
        code61 = flag59 ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("46");
        code46 = flag0 ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("deposits_status");
        // depositOverride is not read from the map, so its current in-memory value decides whether
        // the stored status is ignored.
        depositsStatus = depositOverride ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);
        text9 = map.remove("9");
        text10 = map.remove("10");

        text22 = map.remove("22");
        text32 = map.remove("32");
        text34 = map.remove("34");
        text60 = map.remove("60");

        text11 = map.remove("11");
        text12 = map.remove("12");
        text13 = map.remove("13");

        // Unlike the other flags, 49, 51 and 47 are true when the key is missing; only a present
        // value other than "1" turns them off.
        tmp = map.remove("49");
        flag49 = tmp == null || tmp.equals("1");

        tmp = map.remove("50");
        flag50 = tmp != null && tmp.equals("1");


        tmp = map.remove("51");
        flag51 = tmp == null || tmp.equals("1");

        tmp = map.remove("52");
        flag52 = tmp != null && tmp.equals("1");

        tmp = map.remove("47");
        flag47 = tmp == null || tmp.equals("1");

        tmp = map.remove("48");
        flag48 = tmp != null && tmp.equals("1");
        // expireTime is stored under "et" by toMap()
        tmp = map.remove("et");
        // A missing "et" gives 0; a non-numeric value throws NumberFormatException.
        expireTime = Long.valueOf(tmp == null ? "0" : tmp);

        tmp = map.remove("35");
        flag35 = tmp != null && tmp.equals("1");

    }

    @Override
    @NonNull
    protected HashMap<String, String> toMap() {
        // Booleans are written as "1"/"0" and ints in decimal so fillFromMap can parse them back.
        // Null text fields are stored as null values, which HashMap accepts.
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("0", flag0 ? "1" : "0");
        result.put("1", flag1 ? "1" : "0");
        result.put("2", flag2 ? "1" : "0");
        result.put("21", flag21 ? "1" : "0");
        result.put("31", flag31 ? "1" : "0");
        result.put("33", flag33 ? "1" : "0");

        result.put("59", flag59 ? "1" : "0");

        result.put("38", flag38 ? "1" : "0");
        result.put("3", url3);
        result.put("4", url4);
        result.put("5", url5);
        result.put("6", url6);
        result.put("7", flag7 ? "1" : "0");
        result.put("55", text55);

        result.put("37", flag37 ? "1" : "0");
        result.put("57", text57);

        result.put("36", flag36 ? "1" : "0");
        result.put("56", text56);

        result.put("54", flag54 ? "1" : "0");
        result.put("58", text58);

        result.put("53", flag53 ? "1" : "0");

        result.put("41", String.valueOf(code41));
        result.put("42", String.valueOf(code42));
        result.put("43", String.valueOf(code43));
        result.put("44", String.valueOf(code44));

        result.put("45", String.valueOf(code45));
        result.put("61", String.valueOf(code61));

        result.put("46", String.valueOf(code46));

        result.put("deposits_status", String.valueOf(depositsStatus));
        result.put("9", text9);
        result.put("10", text10);
        result.put("22", text22);
        result.put("32", text32);
        result.put("34", text34);
        result.put("60", text60);

        result.put("11", text11);
        result.put("12", text12);
        result.put("13", text13);

        result.put("49", flag49 ? "1" : "0");

        result.put("50", flag50 ? "1" : "0");

        result.put("51", flag51 ? "1" : "0");

        result.put("52", flag52 ? "1" : "0");

        result.put("47", flag47 ? "1" : "0");

        result.put("48", flag48 ? "1" : "0");
        result.put("et", String.valueOf(expireTime));

        result.put("35", flag35 ? "1" : "0");

        return result;
    }
}
