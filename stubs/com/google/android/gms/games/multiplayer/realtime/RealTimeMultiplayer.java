// Stand-in for Google Play Games' real-time multiplayer (no registry here serves Play services): rooms in the
// stand-in's memory. Room updates come later on the main thread. The other participants are not on this device:
// each message sent to them is written to the log with its room, recipients, reliability and text.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.Participatable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class RealTimeMultiplayer {
    private static final String TAG = "RealTimeMultiplayer";
    private int lastToken;

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return Multiplayer.getSelectOpponentsIntent(client, minPlayers, maxPlayers, allowAutomatch);
    }

    public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
        client.checkConnected();
        return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM")
                .putExtra(Multiplayer.EXTRA_ROOM, room)
                .putExtra("min_participants_to_start", minParticipantsToStart);
    }

    /**
     * This stub never calls the config's RoomStatusUpdateListener or
     * RealTimeMessageReceivedListener; only the RoomUpdateListener hears from it.
     */
    public void create(GoogleApiClient client, RoomConfig config) {
        String playerId = client.checkConnected();
        Room room = new Room(Participatable.newId("room"), config.variant,
                Participatable.newParticipants(playerId, config.invitedPlayerIds),
                Participatable.getMaxAutoMatchPlayers(config.autoMatchCriteria));
        GoogleApiClient.later(() -> config.roomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room));
    }

    public void join(GoogleApiClient client, RoomConfig config) {
        String playerId = client.checkConnected();
        Room room = Invitation.findGame(config.invitationId, Room.class);
        if (room != null) {
            room.setStatus(room.getParticipantId(playerId), Participant.STATUS_JOINED);
        }
        GoogleApiClient.later(() -> config.roomUpdateListener.onJoinedRoom(
                room == null ? GamesStatusCodes.REAL_TIME_INACTIVE_ROOM : GamesStatusCodes.STATUS_OK, room));
    }

    public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
        String playerId = client.checkConnected();
        Room room = Participatable.find(roomId, Room.class);
        if (room != null) {
            room.setStatus(room.getParticipantId(playerId), Participant.STATUS_LEFT);
        }
        GoogleApiClient.later(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
    }

    /**
     * The stub never checks messageData against Multiplayer.MAX_RELIABLE_MESSAGE_LEN and never
     * fails, so the token is always positive and the callback always gets STATUS_OK, unlike the
     * service, where delivery can fail.
     */
    public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
                                   String roomId, String recipientParticipantId) {
        client.checkConnected();
        int token = ++lastToken;
        log(roomId, "[" + recipientParticipantId + "]", true, messageData);
        if (callback != null) {
            GoogleApiClient.later(() -> callback.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, token,
                    recipientParticipantId));
        }
        return token;
    }

    public void sendUnreliableMessageToOthers(GoogleApiClient client, byte[] messageData, String roomId) {
        String playerId = client.checkConnected();
        Room room = Participatable.find(roomId, Room.class);
        List<String> others = new ArrayList<>();
        if (room != null) {
            others = room.getParticipantIds();
            others.remove(room.getParticipantId(playerId));
        }
        log(roomId, others.toString(), false, messageData);
    }

    private static void log(String roomId, String recipients, boolean reliable, byte[] messageData) {
        Log.d(TAG, "room=" + roomId + " to=" + recipients + " reliable=" + reliable
                + " message=" + new String(messageData, StandardCharsets.UTF_8));
    }
}
