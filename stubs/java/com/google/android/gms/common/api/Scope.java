/*
 * Stand-in for Google Play services' Scope (com.google.android.gms.common.api), which is not part of this
 * project: an OAuth scope by name. The stand-in grants every scope, so it keeps nothing of it.
 */
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
