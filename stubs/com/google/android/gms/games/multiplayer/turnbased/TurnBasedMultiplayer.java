// Stand-in for Google Play Games' turn-based multiplayer (no registry here serves Play services): matches in the
// stand-in's memory, played by the signed-in player. Results come later on the main thread.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.Participatable;

import java.util.List;
import java.util.function.Consumer;

public final class TurnBasedMultiplayer {

    public interface InitiateMatchResult extends Result {
        TurnBasedMatch getMatch();
    }

    public interface LoadMatchResult extends Result {
        TurnBasedMatch getMatch();
    }

    public interface UpdateMatchResult extends Result {
        TurnBasedMatch getMatch();
    }

    public interface CancelMatchResult extends Result {
    }

    private static final class MatchResult
            implements InitiateMatchResult, LoadMatchResult, UpdateMatchResult, CancelMatchResult {
        private final TurnBasedMatch match;

        private MatchResult(TurnBasedMatch match) {
            this.match = match;
        }

        @Override
        public Status getStatus() {
            return new Status(match == null ? GamesStatusCodes.STATUS_MATCH_NOT_FOUND : GamesStatusCodes.STATUS_OK);
        }

        @Override
        public TurnBasedMatch getMatch() {
            return match;
        }
    }

    private static <R extends Result> PendingResult<R> result(TurnBasedMatch match) {
        @SuppressWarnings("unchecked")
        R result = (R) new MatchResult(match);
        return new PendingResult<>(result);
    }

    // Changes the match in memory, if there is one by that id.
    private static <R extends Result> PendingResult<R> update(String matchId, Consumer<TurnBasedMatch> change) {
        TurnBasedMatch match = Participatable.find(matchId, TurnBasedMatch.class);
        if (match != null) {
            change.accept(match);
        }
        return result(match);
    }

    public Intent getInboxIntent(GoogleApiClient client) {
        client.checkConnected();
        return new Intent("com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX");
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return Multiplayer.getSelectOpponentsIntent(client, minPlayers, maxPlayers, allowAutomatch);
    }

    /**
     * Unlike the library, which delivers match updates and removals to a registered listener, this
     * stub only checks the connection and drops the listener, so it is never called.
     */
    public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        client.checkConnected();
    }

    public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
        String playerId = client.checkConnected();
        return result(new TurnBasedMatch(Participatable.newId("match"), config.variant,
                Participatable.newParticipants(playerId, config.invitedPlayerIds),
                Participatable.getMaxAutoMatchPlayers(config.autoMatchCriteria)));
    }

    public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId) {
        client.checkConnected();
        return result(Participatable.find(matchId, TurnBasedMatch.class));
    }

    public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId) {
        String playerId = client.checkConnected();
        TurnBasedMatch match = Invitation.findGame(invitationId, TurnBasedMatch.class);
        if (match != null) {
            match.setStatus(match.getParticipantId(playerId), Participant.STATUS_JOINED);
        }
        return result(match);
    }

    public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData,
                                                     String pendingParticipantId) {
        client.checkConnected();
        return update(matchId, match -> match.takeTurn(matchData, pendingParticipantId));
    }

    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData,
                                                        List<ParticipantResult> results) {
        String playerId = client.checkConnected();
        return update(matchId, match -> match.finish(match.getParticipantId(playerId), matchData, results));
    }

    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
        return finishMatch(client, matchId, null, null);
    }

    public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
        String playerId = client.checkConnected();
        TurnBasedMatch match = Participatable.find(matchId, TurnBasedMatch.class);
        return result(match == null ? null : match.rematch(playerId));
    }

    public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
        client.checkConnected();
        return update(matchId, TurnBasedMatch::cancel);
    }
}
