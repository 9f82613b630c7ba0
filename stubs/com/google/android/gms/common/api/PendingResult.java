// Stand-in for Google Play services' PendingResult (no registry here serves Play services):
// the call's result, handed to its callback later on the main thread.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        GoogleApiClient.later(() -> callback.onResult(result));
    }
}
