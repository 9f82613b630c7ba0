// Stand-in for Google Play Games' OnInvitationReceivedListener (no registry here serves Play services).
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
    void onInvitationReceived(Invitation invitation);

    void onInvitationRemoved(String invitationId);
}
