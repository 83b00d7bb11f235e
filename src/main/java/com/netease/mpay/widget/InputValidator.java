package com.netease.mpay.widget;

import com.netease.mpay.PhoneUtils;

/**
 * Checks on ids typed or received at login.
 */
public class InputValidator {

    /**
     * An open id of a Facebook or Google account is the mail address kept as its display name,
     * checked as a URS name is.
     */
    public static boolean isValidMpayOpenId(String id) {
        return PhoneUtils.isValidUrs(id);
    }
}
