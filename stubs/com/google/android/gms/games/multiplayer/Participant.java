// Stand-in for Google Play Games' Participant (no registry here serves Play services): a player in a match or room.
package com.google.android.gms.games.multiplayer;

public final class Participant {
    public static final int STATUS_INVITED = 1;
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;
    public static final int STATUS_FINISHED = 5;

    private final String participantId;
    private final String playerId;
    private final String displayName;
    private final int status;
    private final boolean connectedToRoom;

    public Participant(String participantId, String playerId, String displayName, int status, boolean connectedToRoom) {
        this.participantId = participantId;
        this.playerId = playerId;
        this.displayName = displayName;
        this.status = status;
        this.connectedToRoom = connectedToRoom;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    // No player has a picture on this device.
    public String getIconImageUrl() {
        return null;
    }

    public int getStatus() {
        return status;
    }

    public boolean isConnectedToRoom() {
        return connectedToRoom;
    }
}
