// Stand-in for Google Play Games' Room (no registry here serves Play services): a real-time room in the stand-in's
// memory; whoever plays the other players constructs its later states, as the service would send them.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.Participatable;

import java.util.List;

public final class Room extends Participatable {
    public static final int ROOM_STATUS_INVITING = 0;
    public static final int ROOM_STATUS_AUTO_MATCHING = 1;
    public static final int ROOM_STATUS_CONNECTING = 2;
    public static final int ROOM_STATUS_ACTIVE = 3;

    public Room(String roomId, int variant, List<Participant> participants, int availableAutoMatchSlots) {
        super(roomId, variant, participants, availableAutoMatchSlots);
    }

    public String getRoomId() {
        return getId();
    }

    public int getStatus() {
        boolean connecting = false;
        for (Participant participant : getParticipants()) {
            if (participant.getStatus() == Participant.STATUS_INVITED) {
                return ROOM_STATUS_INVITING;
            }
            connecting |= participant.getStatus() == Participant.STATUS_JOINED && !participant.isConnectedToRoom();
        }
        return getAvailableAutoMatchSlots() > 0 ? ROOM_STATUS_AUTO_MATCHING
                : connecting ? ROOM_STATUS_CONNECTING : ROOM_STATUS_ACTIVE;
    }
}
