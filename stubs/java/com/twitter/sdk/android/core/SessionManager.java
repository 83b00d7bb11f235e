/*
 * Stand-in for Twitter Kit's SessionManager (com.twitter.sdk.android.core), which is not part of this
 * project: the active session, in memory.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }
}
