/*
 * Stand-in for the Facebook SDK's FacebookSdkVersion (com.facebook), which is not part of this project. The
 * code only looks the class up by name to learn that the SDK is there.
 */
package com.facebook;

public final class FacebookSdkVersion {
    private FacebookSdkVersion() {
    }
}
