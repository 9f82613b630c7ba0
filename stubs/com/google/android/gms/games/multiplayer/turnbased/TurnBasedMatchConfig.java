// Stand-in for Google Play Games' TurnBasedMatchConfig (no registry here serves Play services): keeps what it is given.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public final class TurnBasedMatchConfig {
    ArrayList<String> invitedPlayerIds;
    Bundle autoMatchCriteria;
    int variant;

    private TurnBasedMatchConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final TurnBasedMatchConfig config = new TurnBasedMatchConfig();

        /**
         * Unlike the library, which adds the given players to those already invited, this stub
         * replaces the list, so a second call drops the players of the first.
         */
        public Builder addInvitedPlayers(ArrayList<String> playerIds) {
            config.invitedPlayerIds = playerIds;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            config.autoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public Builder setVariant(int variant) {
            config.variant = variant;
            return this;
        }

        public TurnBasedMatchConfig build() {
            return config;
        }
    }
}
