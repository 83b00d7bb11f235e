/*
 * Stand-in for the Facebook SDK's LoginBehavior (com.facebook.login), which is not part of this project: the
 * one behaviour the code asks for (the stand-in's sign-in is the same whatever the behaviour).
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
