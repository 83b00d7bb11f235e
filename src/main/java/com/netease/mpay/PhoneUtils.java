package com.netease.mpay;

/**
 * Checks and formats the names typed into or shown by the login pages.
 */
public class PhoneUtils {

    /**
     * The name shown in the welcome message for an account of the given login type.
     */
    public static String formatDisplayName(String name, int loginType) {
        return name == null ? "" : name;
    }

    /**
     * A URS account name is a mail address: one '@' with a dotted domain after it.
     */
    public static boolean isValidUrs(String name) {
        return name != null && name.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
    }

    /**
     * A bare phone number, typed without the mail domain that makes it a URS name.
     */
    public static boolean isPartialPhone(String name) {
        return name != null && name.matches("\\d{11}");
    }
}
