package com.renvetia.twitter;

/**
 * End of the login that TwitterRequests.isConnected starts when no user is connected, delivered on
 * the UI thread.
 */
public interface TwitterConnectListener {

    void onConnected();

    void onConnectionError(Throwable error);
}
