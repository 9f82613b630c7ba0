// Stand-in for Google Play Games' Multiplayer (no registry here serves Play services): extras and message limits,
// and the player picker's Intent, which only carries its arguments.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Multiplayer {
    public static final String EXTRA_TURN_BASED_MATCH = "turn_based_match";
    public static final String EXTRA_INVITATION = "invitation";
    public static final String EXTRA_ROOM = "room";
    public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
    public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
    public static final int MAX_RELIABLE_MESSAGE_LEN = 1400;
    public static final int MAX_UNRELIABLE_MESSAGE_LEN = 1168;

    private Multiplayer() {
    }

    public static Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers,
                                                  boolean allowAutomatch) {
        client.checkConnected();
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS")
                .putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers)
                .putExtra("allow_automatch", allowAutomatch);
    }
}
