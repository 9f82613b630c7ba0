// Stand-in for Google Play Games' multiplayer server memory (no registry here serves Play services):
// a match, room or invitation, with its participants, kept by id. Whatever is constructed, by the stand-in
// or by whoever plays the other players, is known by its id from then on.
package com.google.android.gms.games.multiplayer;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Participatable implements Parcelable {
    private static final Map<String, Participatable> MEMORY = new HashMap<>();
    private static int lastId;

    private final String id;
    private final int variant;
    private final ArrayList<Participant> participants;
    private final int availableAutoMatchSlots;

    protected Participatable(String id, int variant, List<Participant> participants, int availableAutoMatchSlots) {
        this.id = id;
        this.variant = variant;
        this.participants = new ArrayList<>(participants);
        this.availableAutoMatchSlots = availableAutoMatchSlots;
        // Every constructed object stays in memory for the life of the process, and a newer object
        // with the same id replaces the older one, so find then returns the newer state.
        MEMORY.put(id, this);
    }

    public static String newId(String kind) {
        return kind + "_" + (++lastId);
    }

    public static <T extends Participatable> T find(String id, Class<T> kind) {
        Participatable found = MEMORY.get(id);
        return kind.isInstance(found) ? kind.cast(found) : null;
    }

    // The player first and joined, then each invited player.
    public static List<Participant> newParticipants(String playerId, List<String> invitedPlayerIds) {
        List<Participant> participants = new ArrayList<>();
        participants.add(new Participant("p_1", playerId, playerId, Participant.STATUS_JOINED, false));
        if (invitedPlayerIds != null) {
            for (String invited : invitedPlayerIds) {
                participants.add(new Participant("p_" + (participants.size() + 1), invited, invited,
                        Participant.STATUS_INVITED, false));
            }
        }
        return participants;
    }

    public static int getMaxAutoMatchPlayers(Bundle autoMatchCriteria) {
        return autoMatchCriteria == null ? 0 : autoMatchCriteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
    }

    protected String getId() {
        return id;
    }

    public int getVariant() {
        return variant;
    }

    public ArrayList<Participant> getParticipants() {
        return new ArrayList<>(participants);
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant participant : participants) {
            ids.add(participant.getParticipantId());
        }
        return ids;
    }

    public String getParticipantId(String playerId) {
        Participant participant = getParticipantOf(playerId);
        return participant == null ? null : participant.getParticipantId();
    }

    public Participant getParticipantOf(String playerId) {
        for (Participant participant : participants) {
            if (participant.getPlayerId().equals(playerId)) {
                return participant;
            }
        }
        return null;
    }

    public int getAvailableAutoMatchSlots() {
        return availableAutoMatchSlots;
    }

    public void setStatus(String participantId, int status) {
        for (int i = 0; i < participants.size(); i++) {
            Participant p = participants.get(i);
            if (p.getParticipantId().equals(participantId)) {
                participants.set(i, new Participant(participantId, p.getPlayerId(), p.getDisplayName(), status,
                        p.isConnectedToRoom()));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Only the id travels: the stand-in's memory holds the rest.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }
}
