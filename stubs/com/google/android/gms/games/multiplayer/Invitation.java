// Stand-in for Google Play Games' Invitation (no registry here serves Play services): another player's
// invitation to a turn-based match or a real-time room, which whoever plays that player constructs.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.multiplayer.realtime.Room;

public final class Invitation extends Participatable {
    public static final int INVITATION_TYPE_REAL_TIME = 0;
    public static final int INVITATION_TYPE_TURN_BASED = 1;

    private final Participatable game;
    private final Participant inviter;

    public Invitation(String invitationId, Participatable game, Participant inviter) {
        super(invitationId, game.getVariant(), game.getParticipants(), game.getAvailableAutoMatchSlots());
        this.game = game;
        this.inviter = inviter;
    }

    public String getInvitationId() {
        return getId();
    }

    public int getInvitationType() {
        return game instanceof Room ? INVITATION_TYPE_REAL_TIME : INVITATION_TYPE_TURN_BASED;
    }

    public Participant getInviter() {
        return inviter;
    }

    public Participatable getGame() {
        return game;
    }

    // The match or room of that invitation, if there is one of that kind.
    public static <T extends Participatable> T findGame(String invitationId, Class<T> kind) {
        Invitation invitation = find(invitationId, Invitation.class);
        return invitation != null && kind.isInstance(invitation.game) ? kind.cast(invitation.game) : null;
    }
}
