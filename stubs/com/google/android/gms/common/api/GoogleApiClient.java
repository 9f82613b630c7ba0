// Stand-in for Google Play services' GoogleApiClient (no registry here serves Play services).
// The signed-in player is the device's Google account (AccountManager, type com.google); with none,
// connecting fails with a resolution that opens the sign-in screen. Callbacks come later on the main thread.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.common.SIGN_IN";

    // One device: the player of the account that the last connection signed in.
    private static String signedInPlayerId;

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        connectionFailedListeners = builder.connectionFailedListeners;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static String getSignedInPlayerId() {
        return signedInPlayerId;
    }

    public void connect() {
        // Unlike Play services, no sign-in screen or server is involved: the first com.google
        // account on the device becomes the player, and a pending connect is dropped if disconnect
        // runs before it.
        if (connecting || connected) {
            return;
        }
        connecting = true;
        later(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length == 0) {
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN));
                for (OnConnectionFailedListener listener : connectionFailedListeners) {
                    listener.onConnectionFailed(result);
                }
            } else {
                signedInPlayerId = accounts[0].name;
                connected = true;
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    /**
     * Nothing is cleared here, unlike Play services, so the reconnection picks the same first
     * com.google account again.
     */
    public void clearDefaultAccountAndReconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    // The signed-in player's id; Play services' calls on a client that is not connected throw.
    public String checkConnected() {
        if (!connected) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
        return signedInPlayerId;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        /**
         * useDefaultAccount, addApi and addScope ignore their arguments in this stub and return
         * the builder unchanged.
         */
        public Builder useDefaultAccount() {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
