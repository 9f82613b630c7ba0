// Stand-in for Google Play Games' GamesActivityResultCodes (no registry here serves Play services):
// results that the Play Games screens give besides OK and CANCELED.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_LEFT_ROOM = 10005;
    public static final int RESULT_INVALID_ROOM = 10008;

    private GamesActivityResultCodes() {
    }
}
