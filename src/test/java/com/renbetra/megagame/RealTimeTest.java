/*
 * Plays real-time multiplayer with the games library's Room objects. The page asks for auto-match,
 * opponent selection or the inbox. The test answers the screens the app opens and calls
 * MainActivity's room, invitation and message callbacks the way the service would. Rooms are read
 * back from the waiting-room screen's EXTRA_ROOM, and the tests check both the status changes the
 * app makes on them and the page messages it sends. connectedRoom must follow launchSignedIn; it
 * leaves a started game with three joined participants.
 */
package com.renbetra.megagame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.Participatable;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class RealTimeTest extends AppHarness {
    /**
     * The app must use these request codes for the player picker, the invitation inbox and the
     * waiting room; screen() checks them.
     */
    private static final int RC_SELECT_PLAYERS = 10000;
    private static final int RC_REAL_TIME_INVITATION_INBOX = 10002;
    private static final int RC_REAL_TIME_WAITING_ROOM = 10003;
    /**
     * The page's auto-match payload for one opponent and game 5, in the single-quoted form that
     * org.json's parser accepts.
     */
    private static final String AUTO_MATCH = "{playType:'REAL_TIME',minOpponents:1,maxOpponents:1,allowAutoMatch:true,gameId:5}";

    /**
     * One way to leave a waiting room, given the room and the waiting-room intent it was opened
     * with.
     */
    private interface WayOut {
        void leave(Room room, Intent waitingRoom) throws Exception;
    }

    /**
     * Fails unless the next started screen is the waiting room.
     */
    private Room waitingRoom() {
        return screen(RC_REAL_TIME_WAITING_ROOM).getParcelableExtra(Multiplayer.EXTRA_ROOM);
    }

    private static Participant participant(String participantId, String playerId, int status) {
        // The last argument is true only for STATUS_JOINED.
        return new Participant(participantId, playerId, playerId, status, status == Participant.STATUS_JOINED);
    }

    /** A friend's room that the player is invited to. */
    private static Invitation invitationFromFriend() {
        // The friend has joined and the player is only invited, so joining must change the status
        // of the participant at index 1.
        Room room = new Room(Participatable.newId("room"), 5, Arrays.asList(participant("p_1", "friend",
                Participant.STATUS_JOINED), participant("p_2", PLAYER, Participant.STATUS_INVITED)), 0);
        return new Invitation(Participatable.newId("invitation"), room, room.getParticipants().get(0));
    }

    /** Auto-matches a room, which two others then join and connect, as the service tells. */
    private Room connectedRoom() throws Exception {
        send("AUTO_MATCH", AUTO_MATCH);
        Room room = waitingRoom();
        // Same room id; the player is p_1, and the friend, as p_0, is listed last.
        Room connected = new Room(room.getRoomId(), 5, Arrays.asList(participant("p_1", PLAYER, Participant.STATUS_JOINED),
                participant("p_3", "other", Participant.STATUS_JOINED), participant("p_0", "friend", Participant.STATUS_JOINED)), 0);
        // Reported in the service's order: first connected to the room, then the room connected
        // with STATUS_OK.
        activity.onConnectedToRoom(connected);
        activity.onRoomConnected(GamesStatusCodes.STATUS_OK, connected);
        return connected;
    }

    @Test
    public void autoMatchedRoomStartsTheGameOnceConnected() throws Exception {
        launchSignedIn();

        Room room = connectedRoom();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The room handed to the callbacks is expected to have been set active by the app.
        assertEquals(Room.ROOM_STATUS_ACTIVE, room.getStatus());
        JSONObject match = lastJson("REAL_TIME_NEW_MATCH");
        // Participants come out sorted by id: p_0 friend, p_1 player, p_3 other. That puts the
        // player at index 1 of 3, matching the participants array below.
        assertEquals(1, match.getInt("myPlayerIndex"));
        assertEquals(3, match.getInt("numberOfPlayers"));
        assertEquals(5, match.getInt("gameId"));
        assertEquals("[{\"displayName\":\"friend\"},{\"displayName\":\"" + PLAYER + "\"},{\"displayName\":\"other\"}]",
                match.getJSONArray("participants").toString());
    }

    @Test
    public void selectedOpponentsAreInvitedToANewRoom() throws Exception {
        launchSignedIn();
        send("SELECT_OPPONENTS_INTENT", "{playType:'REAL_TIME',minOpponents:1,maxOpponents:1,allowAutoMatch:false,gameId:5}");

        // The picker returns the friend's id. The app then opens a waiting room for a new room
        // that is still inviting, with the friend second.
        ok(screen(RC_SELECT_PLAYERS), new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(List.of("friend"))));

        Room room = waitingRoom();
        assertEquals(Room.ROOM_STATUS_INVITING, room.getStatus());
        assertEquals("friend", room.getParticipants().get(1).getPlayerId());
    }

    @Test
    public void invitationPickedInTheInboxJoinsItsRoom() throws Exception {
        launchSignedIn();
        send("INBOX_INTENT", "REAL_TIME");
        Invitation invitation = invitationFromFriend();

        ok(screen(RC_REAL_TIME_INVITATION_INBOX), new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitation));

        Room room = waitingRoom();
        // assertSame shows the app joined the very room the invitation carries.
        assertSame(invitation.getGame(), room);
        assertEquals(Participant.STATUS_JOINED, room.getParticipants().get(1).getStatus());
    }

    @Test
    public void invitationJoinsWhenNoRoomIsOpenElseGoesToThePage() throws Exception {
        launchSignedIn();
        // With no room open, an invitation is joined directly and opens the waiting room;
        // waitingRoom() takes that screen.
        activity.onInvitationReceived(invitationFromFriend());
        idle();
        waitingRoom();

        Invitation second = invitationFromFriend();
        // While that room is open, a second invitation goes to the page instead, listing both
        // participants.
        activity.onInvitationReceived(second);
        JSONObject received = lastJson("REAL_TIME_INVITATION_RECEIVED");
        assertEquals(second.getInvitationId(), received.getString("invitationId"));
        assertEquals("friend", received.getJSONObject("inviter").getString("displayName"));
        assertEquals(2, received.getJSONArray("participants").length());

        // An invitation in the connection hint is joined as well, opening its room in the waiting
        // room.
        Bundle hint = new Bundle();
        hint.putParcelable(Multiplayer.EXTRA_INVITATION, second);
        activity.onConnected(hint);
        idle();
        assertSame(second.getGame(), waitingRoom());
    }

    @Test
    public void everyWayOutLeavesTheRoomOnce() throws Exception {
        launchSignedIn();
        // Each entry is one way out: cancelling or leaving the waiting room, a peer declining,
        // leaving or disconnecting, the page cancelling, or the activity stopping. p_2 stands for
        // the peer concerned.
        List<WayOut> waysOut = Arrays.asList(
                (room, waitingRoom) -> shadowOf(activity).receiveResult(waitingRoom, Activity.RESULT_CANCELED, null),
                (room, waitingRoom) -> shadowOf(activity).receiveResult(waitingRoom, GamesActivityResultCodes.RESULT_LEFT_ROOM, null),
                (room, waitingRoom) -> activity.onPeerDeclined(room, List.of("p_2")),
                (room, waitingRoom) -> activity.onPeerLeft(room, List.of("p_2")),
                (room, waitingRoom) -> activity.onPeersDisconnected(room, List.of("p_2")),
                (room, waitingRoom) -> send("REAL_TIME_CANCEL", ""),
                (room, waitingRoom) -> controller.pause().stop());
        // Each way out gets a fresh auto-matched room. The stop comes last, since nothing after it
        // would reach a started activity.
        for (WayOut wayOut : waysOut) {
            send("AUTO_MATCH", AUTO_MATCH);
            Intent waitingRoom = screen(RC_REAL_TIME_WAITING_ROOM);
            Room room = waitingRoom.getParcelableExtra(Multiplayer.EXTRA_ROOM);
            // Cleared after the room opens, so only messages caused by leaving are counted.
            WebPage.messages.clear();

            wayOut.leave(room, waitingRoom);
            // Runs work posted by the way out before counting.
            idle();

            // Exactly one, so a way out that reports leaving twice fails.
            assertEquals(1, WebPage.messages.stream().filter(m -> m.startsWith("REAL_TIME_LEFT_ROOM ")).count());
            assertEquals(Participant.STATUS_LEFT, room.getParticipants().get(0).getStatus());
        }
    }

    @Test
    public void messagesGoToTheOthersAndComeFromThem() throws Exception {
        launchSignedIn();
        Room room = connectedRoom();

        // The first character picks reliable (R) or unreliable (U); the rest is the message.
        send("REAL_TIME_SEND_MESSAGE", "Rreliable");
        send("REAL_TIME_SEND_MESSAGE", "Uunreliable");
        // An unreliable message of MAX_UNRELIABLE_MESSAGE_LEN characters after the U yields no
        // room= log line, as the exact list below shows.
        send("REAL_TIME_SEND_MESSAGE", "U" + "x".repeat(Multiplayer.MAX_UNRELIABLE_MESSAGE_LEN));
        activity.onRealTimeMessageReceived(new RealTimeMessage("p_3", "hello".getBytes(StandardCharsets.UTF_8)));

        String to = "room=" + room.getRoomId() + " to=";
        // A reliable message is logged once per other participant, while an unreliable one is
        // logged once with all of them.
        assertEquals(Arrays.asList(to + "[p_3] reliable=true message=reliable", to + "[p_0] reliable=true message=reliable",
                to + "[p_3, p_0] reliable=false message=unreliable"),
                ShadowLog.getLogsForTag("RealTimeMultiplayer").stream().map(log -> log.msg)
                        .filter(msg -> msg.startsWith("room=")).toList());
        // The sender is given by its index among the id-sorted participants: p_0, p_1, p_3 puts
        // p_3 at 2.
        assertEquals("2,hello", last("REAL_TIME_MESSAGE_RECEIVED"));

        send("REAL_TIME_CANCEL", "");
        WebPage.messages.clear();
        // After REAL_TIME_CANCEL, a late message no longer reaches the page.
        activity.onRealTimeMessageReceived(new RealTimeMessage("p_3", "late".getBytes(StandardCharsets.UTF_8)));
        assertNull(last("REAL_TIME_MESSAGE_RECEIVED"));
    }
}
