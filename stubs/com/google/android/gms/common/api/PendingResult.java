// Stand-in for a Play services result: already there, handed to its callback when set.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * The callback runs at once on the caller's thread, while Play services posts it to the main
     * thread.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
