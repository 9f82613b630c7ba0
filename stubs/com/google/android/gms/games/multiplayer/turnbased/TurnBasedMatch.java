// Stand-in for Google Play Games' TurnBasedMatch (no registry here serves Play services): a match in the
// stand-in's memory. Its moves are made here, by the stand-in for the player and by whoever plays the others.
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.Participatable;

import java.util.List;

public final class TurnBasedMatch extends Participatable {
    public static final int MATCH_STATUS_AUTO_MATCHING = 0;
    public static final int MATCH_STATUS_ACTIVE = 1;
    public static final int MATCH_STATUS_COMPLETE = 2;
    public static final int MATCH_STATUS_EXPIRED = 3;
    public static final int MATCH_STATUS_CANCELED = 4;

    public static final int MATCH_TURN_STATUS_INVITED = 0;
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;

    private final long creationTimestamp = System.currentTimeMillis();
    private String pendingParticipantId;
    private byte[] data;
    private List<ParticipantResult> results;
    private boolean canceled;
    private String rematchId;

    // The first participant has the first turn.
    public TurnBasedMatch(String matchId, int variant, List<Participant> participants, int availableAutoMatchSlots) {
        super(matchId, variant, participants, availableAutoMatchSlots);
        pendingParticipantId = participants.get(0).getParticipantId();
    }

    public String getMatchId() {
        return getId();
    }

    /**
     * This is the time this object was made, not the server's creation time that Play Games
     * reports.
     */
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public byte[] getData() {
        return data;
    }

    public String getPendingParticipantId() {
        return pendingParticipantId;
    }

    public List<ParticipantResult> getResults() {
        return results;
    }

    public String getRematchId() {
        return rematchId;
    }

    public int getStatus() {
        return canceled ? MATCH_STATUS_CANCELED
                : results != null ? MATCH_STATUS_COMPLETE
                : getAvailableAutoMatchSlots() > 0 ? MATCH_STATUS_AUTO_MATCHING
                : MATCH_STATUS_ACTIVE;
    }

    // Seen by the player signed in on this device.
    public int getTurnStatus() {
        Participant me = getParticipantOf(GoogleApiClient.getSignedInPlayerId());
        if (canceled || me == null || me.getStatus() == Participant.STATUS_FINISHED) {
            return MATCH_TURN_STATUS_COMPLETE;
        }
        if (me.getStatus() == Participant.STATUS_INVITED) {
            return MATCH_TURN_STATUS_INVITED;
        }
        return results != null || me.getParticipantId().equals(pendingParticipantId)
                ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
    }

    // Hands the turn to that participant, or to an open auto-match slot when it is null.
    public void takeTurn(byte[] data, String pendingParticipantId) {
        this.data = data;
        this.pendingParticipantId = pendingParticipantId;
    }

    // With results, the participant finishes the match; without, it confirms a finished match.
    public void finish(String participantId, byte[] data, List<ParticipantResult> results) {
        if (results != null) {
            this.data = data;
            this.results = results;
            pendingParticipantId = null;
        }
        setStatus(participantId, Participant.STATUS_FINISHED);
    }

    public void cancel() {
        canceled = true;
    }

    // A new match with the same players, the one who asks for it joined and the others invited again.
    public TurnBasedMatch rematch(String playerId) {
        TurnBasedMatch rematch = new TurnBasedMatch(newId("match"), getVariant(), getParticipants(), 0);
        for (String participantId : getParticipantIds()) {
            rematch.setStatus(participantId, Participant.STATUS_INVITED);
        }
        rematch.pendingParticipantId = getParticipantId(playerId);
        rematch.setStatus(rematch.pendingParticipantId, Participant.STATUS_JOINED);
        rematchId = rematch.getMatchId();
        return rematch;
    }
}
