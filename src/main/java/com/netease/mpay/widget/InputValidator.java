package com.netease.mpay.widget;

import java.util.regex.Pattern;

/**
 * Checks on ids typed or received at login.
 */
public class InputValidator {
    private static final Pattern MAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");

    /**
     * An open id of a Facebook or Google account is the mail address kept as its display name.
     */
    public static boolean isValidMpayOpenId(String id) {
        return id != null && MAIL.matcher(id).matches();
    }
}
