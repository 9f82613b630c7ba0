// Stand-in for Google Play Games' GamesStatusCodes (no registry here serves Play services): the codes that the stand-in gives.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_MATCH_NOT_FOUND = 6506;
    public static final int REAL_TIME_INACTIVE_ROOM = 7005;

    private GamesStatusCodes() {
    }

    public static String getStatusString(int statusCode) {
        switch (statusCode) {
            case STATUS_OK:
                return "STATUS_OK";
            case STATUS_MATCH_NOT_FOUND:
                return "STATUS_MATCH_NOT_FOUND";
            case REAL_TIME_INACTIVE_ROOM:
                return "REAL_TIME_INACTIVE_ROOM";
            default:
                return "unknown status " + statusCode;
        }
    }
}
