/*
 * Declares what a signaling client must offer: closing, opening, viewing and rejoining broadcast
 * channels, joining and leaving a channel, and sending SDP, ICE candidates, state, stats and
 * messages.
 */
package com.draroria.sdk.network;

import com.draroria.sdk.RemonState;
import com.draroria.sdk.stat.RemonStatReport;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Package-private signaling contract, visible only inside the network package. The older,
 * String-typed form of SignalCommandObserver, which WebSocketClient implements instead.
 */
interface SignalingClient {

    void close();

    /**
     * Unlike connectChannel, the four channel-setup methods return a boolean.
     */
    boolean createBroadcastChannel(String channel, String token);

    boolean createBroadcastChannelView(String channel, String token);

    boolean reJoinBroadcastChannelView(String channel, String token);

    boolean simulcastChannelView(String channel, String token, String remoteId);

    void connectChannel(String channelId);

    void disconnectionChannel();

    void sendSdp(SessionDescription sdp, boolean isBroadcast);

    /**
     * The three dummy-SDP senders differ only in their target: caster, viewer, or a given
     * remoteId.
     */
    void sendDummyCasterSdp();

    void sendDummyViewerSdp();

    void sendDummySdp(String remoteId);

    void sendStateChange(RemonState state);

    void sendCandidate(final IceCandidate candidate);

    void sendStat(RemonStatReport report);

    /**
     * Two overloads: one raw string, or a key with its value.
     */
    void sendMessage(String msg);

    void sendMessage(String key, String value);
}
