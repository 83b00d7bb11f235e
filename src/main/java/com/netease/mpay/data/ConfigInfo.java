/*
 * Holds configuration flags, URLs, display names, status codes and reason texts, and converts them
 * to and from a flat string map keyed mostly by short numeric strings, plus "deposits_status" and
 * "et". toMap writes each stored field under its key, and fillFromMap reads the same keys back,
 * removing each one from the passed map. Booleans travel as "1" or "0" and numbers as decimal
 * text, so reading back a map that toMap produced restores the stored fields. depositEnabled,
 * useDefaultFlags, allowPayWithoutLogin and forumIds are never written to or read from the map and
 * keep whatever value is set in memory.
 */
package com.netease.mpay.data;

import android.support.annotation.NonNull;

import com.netease.mpay.GlobalConfig;

import java.util.HashMap;

public class ConfigInfo extends MapRecord {
    /**
     * These initial values hold only until fillFromMap runs, which assigns every field that toMap
     * writes, including setting strings to null when their key is absent.
     */
    public boolean forumEnabled = false;
    public boolean pointsEnabled = false;
    public boolean shareEnabled = false;
    public boolean mallEnabled = false;
    public boolean taskEnabled = false;
    public boolean gamecenterEnabled = false;

    public boolean unbindEnabled = false;

    public boolean phoneRegistrationEnabled = false;
    public boolean depositEnabled = false;
    public String phoneRegistrationUrl = "https://accounts.example/reg/mobile/mobileRegister.do?id=&product=mpayandroid";
    public String ursRegistrationUrl = GlobalConfig.serviceUrl + "/register";
    public String pointsRuleUrl = "http://portal.example/sdk/tqgz.html";
    public String pointsGuestRuleUrl = "http://portal.example/sdk/tqgz.html";

    public boolean guestLoginEnabled = true;
    public String loginGuestName = null;

    public boolean facebookLoginEnabled = true;
    public String loginFacebookName = null;

    public boolean googleLoginEnabled = true;
    public String loginGoogleName = null;

    public boolean twitterLoginEnabled = true;
    public String loginTwitterName = null;

    public boolean loginSkipEnabled = false;
    /**
     * Status codes start at 2, the same value fillFromMap gives when a status key is missing and
     * its companion flag is false.
     */
    public int pointsStatus = 2;
    public int shareStatus = 2;
    public int mallStatus = 2;
    public int taskStatus = 2;
    public int gamecenterStatus = 2;
    public int unbindStatus = 2;
    public int forumStatus = 2;
    public int depositStatus = 2;
    public String pointsReason = null;
    public String shareReason = null;
    public String mallReason = null;
    public String taskReason = null;
    public String gamecenterReason = null;
    public String unbindReason = null;
    public String forumReason = null;
    public String forumUrl = null;
    public String forumTitle = null;
    /**
     * These payment flags start true and, unlike the other flags, stay true in fillFromMap when
     * their key is missing.
     */
    public boolean paymentwallEnabled = true;
    public boolean paymentwallHot = false;
    public boolean skrillEnabled = true;
    public boolean skrillHot = false;
    public boolean gashplusEnabled = true;
    public boolean gashplusHot = false;
    /**
     * Starts true, but fillFromMap sets it false when key "35" is missing or holds anything other
     * than "1".
     */
    public boolean stale = true;


    /**
     * Also the value fillFromMap uses when "et" is absent.
     */
    public long expireTime = 0;

    // Read by the login options, the user centre and pay; not stored.
    public boolean useDefaultFlags = false;
    public boolean allowPayWithoutLogin = false;
    public String forumIds = null;


    public ConfigInfo() {
    }


    public static final class EmptyCheck {
        /**
         * Only null and zero length count as empty; a whitespace string such as " " returns false.
         */
        public static boolean isEmpty(String s) {
            return s == null || s.length() == 0;
        }
    }

    public static final class StatusCheck {
        /**
         * Exact comparison, so only the value 3 returns true.
         */
        public static boolean isThree(int t) {
            return t == 3;
        }

    }

    @Override
    @NonNull
    protected void fillFromMap(HashMap<String, String> map) {
        // Each read uses remove, so the caller's map loses every key handled here and afterwards
        // holds only keys this method does not read. A flag becomes true only for the exact string
        // "1"; a missing key, "0" or "true" all give false.
        String tmp = map.remove("0");
        forumEnabled = tmp != null && tmp.equals("1");

        tmp = map.remove("1");
        pointsEnabled = tmp != null && tmp.equals("1");

        tmp = map.remove("2");
        shareEnabled = tmp != null && tmp.equals("1");

        tmp = map.remove("21");
        mallEnabled = tmp != null && tmp.equals("1");

        tmp = map.remove("31");
        taskEnabled = tmp != null && tmp.equals("1");

        tmp = map.remove("33");
        gamecenterEnabled = tmp != null && tmp.equals("1");

        tmp = map.remove("59");
        unbindEnabled = tmp != null && tmp.equals("1");

        tmp = map.remove("38");
        phoneRegistrationEnabled = tmp != null && tmp.equals("1");

        // Unlike the field initialisers, a missing key here leaves these URLs null.
        phoneRegistrationUrl = map.remove("3");
        ursRegistrationUrl = map.remove("4");
        pointsRuleUrl = map.remove("5");
        pointsGuestRuleUrl = map.remove("6");

        tmp = map.remove("7");
        guestLoginEnabled = tmp != null && tmp.equals("1");
        loginGuestName = map.remove("55");

        tmp = map.remove("8");
        tmp = map.remove("37");
        facebookLoginEnabled = tmp != null && tmp.equals("1");
        loginFacebookName = map.remove("57");

        tmp = map.remove("36");
        googleLoginEnabled = tmp != null && tmp.equals("1");
        loginGoogleName = map.remove("56");

        tmp = map.remove("54");
        twitterLoginEnabled = tmp != null && tmp.equals("1");
        loginTwitterName = map.remove("58");

        tmp = map.remove("53");
        loginSkipEnabled = tmp != null && tmp.equals("1");

        // The companion flags must be parsed before this point. A true flag forces the code to 1
        // whatever is stored; otherwise a missing key gives 2 and a non-numeric value throws
        // NumberFormatException. Example: pointsEnabled true and "41" = "3" gives pointsStatus = 1.
        tmp = map.remove("41");
        pointsStatus = pointsEnabled ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("42");
        shareStatus = shareEnabled ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("43");
        mallStatus = mallEnabled ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("44");
        taskStatus = taskEnabled ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);


        tmp = map.remove("45");
        gamecenterStatus = gamecenterEnabled ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("61");
        unbindStatus = unbindEnabled ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("46");
        forumStatus = forumEnabled ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);

        tmp = map.remove("deposits_status");
        // depositEnabled is not read from the map, so its current in-memory value decides whether
        // the stored status is ignored.
        depositStatus = depositEnabled ? 1 : (tmp != null ? Integer.valueOf(tmp) : 2);
        // Reason, forum URL and title strings are taken verbatim; an absent key gives null.
        pointsReason = map.remove("9");
        shareReason = map.remove("10");

        mallReason = map.remove("22");
        taskReason = map.remove("32");
        gamecenterReason = map.remove("34");
        unbindReason = map.remove("60");

        forumReason = map.remove("11");
        forumUrl = map.remove("12");
        forumTitle = map.remove("13");

        tmp = map.remove("49");
        // Inverse default: a missing key gives true, so only a present value other than "1", such
        // as "0", turns the flag off.
        paymentwallEnabled = tmp == null || tmp.equals("1");

        tmp = map.remove("50");
        // The hot flags follow the ordinary rule and are false unless the key holds "1".
        paymentwallHot = tmp != null && tmp.equals("1");


        tmp = map.remove("51");
        skrillEnabled = tmp == null || tmp.equals("1");

        tmp = map.remove("52");
        skrillHot = tmp != null && tmp.equals("1");

        tmp = map.remove("47");
        gashplusEnabled = tmp == null || tmp.equals("1");

        tmp = map.remove("48");
        gashplusHot = tmp != null && tmp.equals("1");
        // expireTime is stored under "et" by toMap()
        tmp = map.remove("et");
        // A missing key gives 0; a value such as "1500" gives 1500, and a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        expireTime = Long.valueOf(tmp == null ? "0" : tmp);

        tmp = map.remove("35");
        stale = tmp != null && tmp.equals("1");

    }

    @Override
    @NonNull
    protected HashMap<String, String> toMap() {
        // A fresh map is built on every call; null string fields are stored as null values, which
        // HashMap allows, and fillFromMap reads them back as null.
        HashMap<String, String> result = new HashMap<String, String>();
        // Booleans are written as "1" or "0", the only forms the flag parsing in fillFromMap
        // distinguishes.
        result.put("0", forumEnabled ? "1" : "0");
        result.put("1", pointsEnabled ? "1" : "0");
        result.put("2", shareEnabled ? "1" : "0");
        result.put("21", mallEnabled ? "1" : "0");
        result.put("31", taskEnabled ? "1" : "0");
        result.put("33", gamecenterEnabled ? "1" : "0");

        result.put("59", unbindEnabled ? "1" : "0");

        result.put("38", phoneRegistrationEnabled ? "1" : "0");
        result.put("3", phoneRegistrationUrl);
        result.put("4", ursRegistrationUrl);
        result.put("5", pointsRuleUrl);
        result.put("6", pointsGuestRuleUrl);
        result.put("7", guestLoginEnabled ? "1" : "0");
        result.put("55", loginGuestName);

        result.put("37", facebookLoginEnabled ? "1" : "0");
        result.put("57", loginFacebookName);

        result.put("36", googleLoginEnabled ? "1" : "0");
        result.put("56", loginGoogleName);

        result.put("54", twitterLoginEnabled ? "1" : "0");
        result.put("58", loginTwitterName);

        result.put("53", loginSkipEnabled ? "1" : "0");

        // Statuses are written as decimal text that Integer.valueOf in fillFromMap parses back;
        // for example 2 becomes "2". A forced status of 1 is stored as "1".
        result.put("41", String.valueOf(pointsStatus));
        result.put("42", String.valueOf(shareStatus));
        result.put("43", String.valueOf(mallStatus));
        result.put("44", String.valueOf(taskStatus));

        result.put("45", String.valueOf(gamecenterStatus));
        result.put("61", String.valueOf(unbindStatus));

        result.put("46", String.valueOf(forumStatus));

        result.put("deposits_status", String.valueOf(depositStatus));
        result.put("9", pointsReason);
        result.put("10", shareReason);
        result.put("22", mallReason);
        result.put("32", taskReason);
        result.put("34", gamecenterReason);
        result.put("60", unbindReason);

        result.put("11", forumReason);
        result.put("12", forumUrl);
        result.put("13", forumTitle);

        result.put("49", paymentwallEnabled ? "1" : "0");

        result.put("50", paymentwallHot ? "1" : "0");

        result.put("51", skrillEnabled ? "1" : "0");

        result.put("52", skrillHot ? "1" : "0");

        result.put("47", gashplusEnabled ? "1" : "0");

        result.put("48", gashplusHot ? "1" : "0");
        // Written as decimal text so Long.valueOf in fillFromMap can parse it back.
        result.put("et", String.valueOf(expireTime));

        result.put("35", stale ? "1" : "0");

        return result;
    }
}
