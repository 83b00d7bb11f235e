/*
 * Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api), which is not part of
 * this project. The stand-in's results are known at once, so await() returns without waiting.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
