/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook), which is not part of this project. The token
 * that the login stand-in gives out is fb.<user id>.<name>, so the Graph and mpay server stand-ins can tell
 * whose it is. Serializable, so the code can keep it in a Parcel.
 */
package com.facebook;

import java.io.Serializable;

public final class AccessToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;

    public AccessToken(String token, String applicationId) {
        this.token = token;
        this.applicationId = applicationId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
