/*
 * Plays turn-based matches and achievements. The page's commands go through send, while the test
 * answers screens and calls MainActivity's match and invitation callbacks. The tests then check
 * the TurnBasedMatch objects the app changed and the TURN_BASED_LOAD_MATCH payloads it sent. The
 * test builds the matches and names them by matchId in the JSON payloads, or hands them in through
 * onTurnBasedMatchReceived, invitations and the connection hint. results turns a finished match
 * into "id RESULT placing" strings for comparison.
 */
package com.renbetra.megagame;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.Participatable;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TurnBasedTest extends AppHarness {
    /**
     * The app must use these request codes for the player picker and the match inbox; screen()
     * checks them.
     */
    private static final int RC_SELECT_PLAYERS = 10000;
    private static final int RC_TURN_BASED_LOOK_AT_MATCHES = 10001;

    private static Participant player(String participantId, String playerId, int status) {
        // The last argument is false for every participant built here.
        return new Participant(participantId, playerId, playerId, status, false);
    }

    /** A match of the player (p_1, whose turn it is) and a friend (p_2), as the service holds it. */
    private static TurnBasedMatch matchWithFriend(int availableAutoMatchSlots) {
        // Game 4, with the player as p_1 and the friend as p_2. availableAutoMatchSlots open seats
        // add next-player indexes past the two.
        return new TurnBasedMatch(Participatable.newId("match"), 4, Arrays.asList(
                player("p_1", PLAYER, Participant.STATUS_JOINED), player("p_2", "friend", Participant.STATUS_JOINED)),
                availableAutoMatchSlots);
    }

    /**
     * Takes names and values in pairs after the match, adding each pair to the JSON next to
     * matchId.
     */
    private static String payload(TurnBasedMatch match, Object... namesAndValues) throws Exception {
        JSONObject payload = new JSONObject().put("matchId", match.getMatchId());
        for (int i = 0; i < namesAndValues.length; i += 2) {
            payload.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return payload.toString();
    }

    private static String data(TurnBasedMatch match) {
        // The match data as UTF-8 text, or null when the match holds none.
        return match.getData() == null ? null : new String(match.getData(), StandardCharsets.UTF_8);
    }

    private static List<String> results(TurnBasedMatch match) {
        List<String> results = new ArrayList<>();
        for (ParticipantResult result : match.getResults()) {
            // Indexes the names by result code, so WIN, LOSS and TIE must be 0, 1 and 2.
            results.add(result.getParticipantId() + " " + new String[] {"WIN", "LOSS", "TIE"}[result.getResult()]
                    + " " + result.getPlacing());
        }
        return results;
    }

    @Test
    public void unlockAchievement() throws Exception {
        launchSignedIn();
        send("UNLOCK_ACHIEVEMENT", "tested");
        send("UNLOCK_ACHIEVEMENT", "tested");

        // Unlocking the same achievement twice is expected to log one unlock.
        assertEquals(1, ShadowLog.getLogsForTag("Achievements").size());
        assertEquals("unlocked tested for " + PLAYER, ShadowLog.getLogsForTag("Achievements").get(0).msg);
    }

    @Test
    public void matchPickedInTheInboxGoesToThePage() throws Exception {
        launchSignedIn();
        send("INBOX_INTENT", "TURN_BASED");
        TurnBasedMatch picked = matchWithFriend(0);

        // A match picked in the inbox reaches the page as a fresh load, with isMatchUpdate false.
        ok(screen(RC_TURN_BASED_LOOK_AT_MATCHES), new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH, picked));

        JSONObject loaded = lastJson("TURN_BASED_LOAD_MATCH");
        assertEquals(picked.getMatchId(), loaded.getString("matchId"));
        assertFalse(loaded.getBoolean("isMatchUpdate"));
    }

    @Test
    public void selectedOpponentsMakeANewMatch() throws Exception {
        launchSignedIn();
        send("SELECT_OPPONENTS_INTENT",
                "{playType:'TURN_BASED',minOpponents:1,maxOpponents:2,allowAutoMatch:true,gameId:4}");
        Intent picker = screen(RC_SELECT_PLAYERS);
        // max_players carries maxOpponents from the payload, 2.
        assertEquals(2, picker.getIntExtra("max_players", 0));

        // One friend plus one auto-match seat gives 3 players, with the player at index 0 to move.
        // Only the two known players are listed as participants.
        ok(picker, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(List.of("friend")))
                .putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 1).putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 1));

        JSONObject match = lastJson("TURN_BASED_LOAD_MATCH");
        assertEquals(0, match.getInt("myPlayerIndex"));
        assertEquals(3, match.getInt("numberOfPlayers"));
        assertEquals(4, match.getInt("gameId"));
        assertEquals("MY_TURN", match.getString("turnStatus"));
        assertEquals("[{\"displayName\":\"" + PLAYER + "\"},{\"displayName\":\"friend\"}]",
                match.getJSONArray("participants").toString());
    }

    @Test
    public void autoMatchMakesANewMatch() throws Exception {
        launchSignedIn();
        // One opponent gives 2 players, auto-matching, the player's turn and an empty matchState.
        send("AUTO_MATCH", "{playType:'TURN_BASED',minOpponents:1,maxOpponents:1,allowAutoMatch:true,gameId:3}");

        JSONObject match = lastJson("TURN_BASED_LOAD_MATCH");
        assertEquals(0, match.getInt("myPlayerIndex"));
        assertEquals(2, match.getInt("numberOfPlayers"));
        assertEquals("AUTO_MATCHING", match.getString("status"));
        assertEquals("MY_TURN", match.getString("turnStatus"));
        assertEquals("", match.getString("matchState"));
    }

    @Test
    public void moveOnAMatchNotHeldYetLoadsItThenTakesTheTurn() throws Exception {
        launchSignedIn();
        TurnBasedMatch match = matchWithFriend(0);

        // The app does not hold this match yet. It is expected to load it by id, then store
        // "moved" and pass the turn to index 1, which is p_2.
        send("TURN_BASED_MAKE_MOVE", payload(match, "matchState", "moved", "nextPlayerIndex", 1));

        assertEquals("moved", data(match));
        assertEquals("p_2", match.getPendingParticipantId());
    }

    @Test
    public void nextPlayerIsAnotherParticipantOrAnOpenSlot() throws Exception {
        launchSignedIn();
        TurnBasedMatch full = matchWithFriend(0);
        TurnBasedMatch open = matchWithFriend(1);
        // Handing both matches in first lets the moves below find them.
        activity.onTurnBasedMatchReceived(full);
        activity.onTurnBasedMatchReceived(open);

        // For full, index 0 is the player and index 2 lies past its two participants with no open
        // slot. Neither move is made, so full keeps no data and p_1 stays pending. In open, the
        // one slot makes index 2 valid: the data is stored and no participant is pending.
        send("TURN_BASED_MAKE_MOVE", payload(full, "matchState", "to me", "nextPlayerIndex", 0));
        send("TURN_BASED_MAKE_MOVE", payload(full, "matchState", "past the players", "nextPlayerIndex", 2));
        send("TURN_BASED_MAKE_MOVE", payload(open, "matchState", "to the slot", "nextPlayerIndex", 2));

        assertNull(full.getData());
        assertEquals("p_1", full.getPendingParticipantId());
        assertEquals("to the slot", data(open));
        assertNull(open.getPendingParticipantId());
    }

    @Test
    public void finishGivesEachPlayerResultAndPlacing() throws Exception {
        launchSignedIn();
        TurnBasedMatch match = matchWithFriend(0);

        // Scores follow participant order, so p_1 has 3 and p_2 has 7. The higher score wins: p_2
        // is WIN at placing 1, and p_1 is LOSS at placing 2.
        send("TURN_BASED_FINISH_MATCH", payload(match, "matchState", "over", "endGameScores", new JSONArray("[3,7]")));

        assertEquals("over", data(match));
        assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, match.getStatus());
        assertEquals(Arrays.asList("p_1 LOSS 2", "p_2 WIN 1"), results(match));
    }

    @Test
    public void equalScoresTieAndShareAPlacing() throws Exception {
        launchSignedIn();
        TurnBasedMatch tie = matchWithFriend(0);
        TurnBasedMatch three = new TurnBasedMatch(Participatable.newId("match"), 4, Arrays.asList(
                player("p_1", PLAYER, Participant.STATUS_JOINED), player("p_2", "friend", Participant.STATUS_JOINED),
                player("p_3", "other", Participant.STATUS_JOINED)), 0);

        // With [5,5] both tie at placing 1. With [5,9,5] only p_2 wins, and the two players on 5
        // both lose, sharing placing 2.
        send("TURN_BASED_FINISH_MATCH", payload(tie, "matchState", "tie", "endGameScores", new JSONArray("[5,5]")));
        send("TURN_BASED_FINISH_MATCH", payload(three, "matchState", "three", "endGameScores", new JSONArray("[5,9,5]")));

        assertEquals(Arrays.asList("p_1 TIE 1", "p_2 TIE 1"), results(tie));
        assertEquals(Arrays.asList("p_1 LOSS 2", "p_2 WIN 1", "p_3 LOSS 2"), results(three));
    }

    @Test
    public void matchFinishedByAnotherPlayerIsConfirmed() throws Exception {
        launchSignedIn();
        TurnBasedMatch match = matchWithFriend(0);
        // The friend finishes the match first, leaving the player to confirm it.
        match.finish("p_2", "won".getBytes(StandardCharsets.UTF_8), Arrays.asList(
                new ParticipantResult("p_1", ParticipantResult.MATCH_RESULT_LOSS, 2),
                new ParticipantResult("p_2", ParticipantResult.MATCH_RESULT_WIN, 1)));

        activity.onTurnBasedMatchReceived(match);
        idle();

        JSONObject loaded = lastJson("TURN_BASED_LOAD_MATCH");
        assertEquals("COMPLETE", loaded.getString("status"));
        // The page is told COMPLETE on the player's turn, while the match's own turn status
        // becomes complete once the app confirms.
        assertEquals("MY_TURN", loaded.getString("turnStatus"));
        assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE, match.getTurnStatus());
    }

    @Test
    public void rematchGoesToThePageAndCancelCancels() throws Exception {
        launchSignedIn();
        TurnBasedMatch match = matchWithFriend(0);

        // The rematch loads as a new match with the id from getRematchId and the same 2 players.
        // The cancel names the original match, which becomes canceled.
        send("TURN_BASED_REMATCH", payload(match));
        send("TURN_BASED_CANCEL", payload(match));

        JSONObject rematch = lastJson("TURN_BASED_LOAD_MATCH");
        assertEquals(match.getRematchId(), rematch.getString("matchId"));
        assertEquals(2, rematch.getInt("numberOfPlayers"));
        assertEquals(TurnBasedMatch.MATCH_STATUS_CANCELED, match.getStatus());
    }

    @Test
    public void otherPlayersMovesAndInvitationsReachThePage() throws Exception {
        launchSignedIn();
        TurnBasedMatch moved = matchWithFriend(0);
        // The friend moved and handed the turn to p_1, the player. Arriving by callback, the match
        // reaches the page as an update carrying the new state.
        moved.takeTurn("their move".getBytes(StandardCharsets.UTF_8), "p_1");
        activity.onTurnBasedMatchReceived(moved);
        JSONObject update = lastJson("TURN_BASED_LOAD_MATCH");
        assertTrue(update.getBoolean("isMatchUpdate"));
        assertEquals("their move", update.getString("matchState"));

        TurnBasedMatch invited = new TurnBasedMatch(Participatable.newId("match"), 4, Arrays.asList(
                player("p_1", "friend", Participant.STATUS_JOINED), player("p_2", PLAYER, Participant.STATUS_INVITED)), 0);
        // An invitation to a turn-based match is accepted and loaded, with the player at index 1
        // waiting on the friend.
        activity.onInvitationReceived(new Invitation(Participatable.newId("invitation"), invited, invited.getParticipants().get(0)));
        idle();
        JSONObject accepted = lastJson("TURN_BASED_LOAD_MATCH");
        assertEquals(invited.getMatchId(), accepted.getString("matchId"));
        assertEquals(1, accepted.getInt("myPlayerIndex"));
        assertEquals("THEIR_TURN", accepted.getString("turnStatus"));

        TurnBasedMatch hinted = matchWithFriend(0);
        // A match in the connection hint is loaded on the page too.
        Bundle hint = new Bundle();
        hint.putParcelable(Multiplayer.EXTRA_TURN_BASED_MATCH, hinted);
        activity.onConnected(hint);
        assertEquals(hinted.getMatchId(), lastJson("TURN_BASED_LOAD_MATCH").getString("matchId"));
    }
}
