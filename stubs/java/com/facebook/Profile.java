/*
 * Stand-in for the Facebook SDK's Profile (com.facebook), which is not part of this project. Nothing in the
 * code reads a profile, so fetching one keeps nothing.
 */
package com.facebook;

public final class Profile {
    private Profile() {
    }

    public static void fetchProfileForCurrentAccessToken() {
    }
}
