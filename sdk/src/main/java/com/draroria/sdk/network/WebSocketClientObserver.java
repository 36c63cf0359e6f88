/*
 * Receives socket connect, disconnect and error events, and decides whether a failed connection is
 * retried.
 */
package com.draroria.sdk.network;

import com.draroria.sdk.RemonException;

public interface WebSocketClientObserver {
    void onConnectSocket();
    void onDisconnectSocket();
    void onError(RemonException re);
    int checkStatusToRetry();
}
