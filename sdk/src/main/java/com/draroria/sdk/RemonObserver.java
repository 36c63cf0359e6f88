package com.draroria.sdk;

import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.stat.RemonStatReport;

import java.util.List;

import org.webrtc.MediaStream;

/**
 * SDK callbacks to the app. The interface has no default methods, so implementers must provide
 * every one.
 */
public interface RemonObserver {

    void onInit(String token);
    void onConnectChannel(Channel channel);
    void onCreateChannel(Channel channel);
    void onAddLocalStream(MediaStream stream);
    void onAddRemoteStream(MediaStream stream);
    void onStateChange(RemonState state);
    void onMessage(String chid, String msg);
    void onSearchChannels(List<Channel> channels);
    void onSearchRooms(List<Room> rooms);
    void onDisconnectChannel(String clientId);
    void onClose(CloseType closeType);
    void onError(RemonException error);
    void onStatReport(RemonStatReport report);
    /**
     * Overload without a channel id, separate from onMessage(chid, msg).
     */
    void onMessage(String msg);
    void onCameraSwitchDone(boolean isFrontCamera);
    /**
     * A member joined or left the conference room ("join" / "leave").
     */
    void onRoomEvent(String eventType, String channelId);
    /**
     * A shared channel's event, e.g. "speaker" linking a shared channel to a member's channel.
     */
    void onChannelEvent(String eventType, String sharedChannelId, String linkedChannelId);

}
