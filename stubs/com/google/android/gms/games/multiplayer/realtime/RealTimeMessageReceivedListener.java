// Stand-in for Google Play Games' RealTimeMessageReceivedListener (no registry here serves Play services).
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
