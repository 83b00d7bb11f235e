package com.netease.mpay;

/**
 * A logged-in user as reported to the game: device id, user id, session token, login type, the
 * guest user id an account was bound from, and the client username.
 */
public class User {
    public String devId;
    public String uid;
    public String token;
    public int type;
    public String originGuestUid;
    public String clientUsername;

    public User(String devId, String uid, String token, int type, String originGuestUid, String clientUsername) {
        this.devId = devId;
        this.uid = uid;
        this.token = token;
        this.type = type;
        this.originGuestUid = originGuestUid;
        this.clientUsername = clientUsername;
    }
}
