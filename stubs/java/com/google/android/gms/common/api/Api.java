/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api), which is not part of this
 * project: a service a GoogleApiClient is built with (here only Games.API). The stand-in serves its one
 * service to every client, so the token keeps nothing.
 */
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}
