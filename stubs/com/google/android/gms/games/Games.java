// Stand-in for Google Play Games (no registry here serves Play services): its APIs, on this device's memory.
// The Play Games screens are only Intents; whoever runs the app gives their results, as a player would.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.HashSet;
import java.util.Set;

public final class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();
    public static final String EXTRA_PLAYER_IDS = "players";

    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final PlayersApi Players = new PlayersApi();
    public static final InvitationsApi Invitations = new InvitationsApi();
    public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    private Games() {
    }

    public static final class AchievementsApi {
        private final Set<String> unlocked = new HashSet<>();

        public void unlock(GoogleApiClient client, String id) {
            String playerId = client.checkConnected();
            if (unlocked.add(playerId + "/" + id)) {
                Log.d("Achievements", "unlocked " + id + " for " + playerId);
            }
        }
    }

    public static final class PlayersApi {
        public String getCurrentPlayerId(GoogleApiClient client) {
            return client.checkConnected();
        }
    }

    public static final class InvitationsApi {
        public Intent getInvitationInboxIntent(GoogleApiClient client) {
            client.checkConnected();
            return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
        }

        /**
         * The listener is ignored in this stub, unlike Play Games, which delivers invitations to
         * it; invitations here come only from whoever constructs Invitation objects.
         */
        public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
            client.checkConnected();
        }
    }
}
