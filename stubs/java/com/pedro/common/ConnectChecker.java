/*
 * Stand-in for RootEncoder's ConnectChecker (com.pedro.common), which no reachable registry serves:
 * the callbacks a stream reports its connection through.
 */
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);
    void onConnectionSuccess();
    void onConnectionFailed(String reason);
    default void onNewBitrate(long bitrate) {}
    void onDisconnect();
    void onAuthError();
    void onAuthSuccess();
}
