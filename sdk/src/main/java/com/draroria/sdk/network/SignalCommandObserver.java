package com.draroria.sdk.network;

import com.draroria.sdk.RemonState;
import com.draroria.sdk.data.ChannelType;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Operations used for broadcast channels: room and channel setup, SDP and ICE candidate exchange,
 * state changes, messages, channel search and pong replies. WebSocketClient implements it; it
 * also carries reJoinBroadcastChannelView and close from the older SignalingClient.
 */
public interface SignalCommandObserver {
	boolean isEnabled();
	boolean createBroadcastRoom (String name);
	boolean createBroadcastChannel (String channelName, String targetId, ChannelType type);
	boolean joinBroadcastChannel (String channelId, ChannelType type);
	boolean reconnectChannel (String channelId, ChannelType type);
	boolean reJoinBroadcastChannelView (String channelId, String type);
    boolean simulcastChannelView (String level, String channelId, ChannelType type);
	void connectChannel (String channelId);
    void disconnectionChannel();
	void sendSdp (SessionDescription description, boolean onIceCandidate);
	void sendDummyCasterSdp ();
	void sendDummyViewerSdp ();
	void sendDummySdp(String command);
	void sendStateChange (RemonState state);
	void sendCandidate (IceCandidate iceCandidate);
	void sendMessage (String message);
	void sendMessage (String channelId, String message);
	void searchChannels (String keyword);
	void sendPong();
	void close();

}
