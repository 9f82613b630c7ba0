// Stand-in for Google Play Games' OnTurnBasedMatchUpdateReceivedListener (no registry here serves Play services).
package com.google.android.gms.games.multiplayer.turnbased;

public interface OnTurnBasedMatchUpdateReceivedListener {
    void onTurnBasedMatchReceived(TurnBasedMatch match);

    void onTurnBasedMatchRemoved(String matchId);
}
