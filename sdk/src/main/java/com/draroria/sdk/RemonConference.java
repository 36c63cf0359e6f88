/*
 * Runs a multi-party room session. create builds one publishing participant (me) for the room
 * name, routes its room events into onParticipant, connects it, and returns a callbacks builder
 * for the app. When the publisher's channel is created, the participant calls
 * onCreatMasterParticipant, which fires "onRoomCreated" and fetches the existing channels; each
 * one is replayed as a "join" on the main-thread handler. A join creates and connects a
 * subscribing participant stored under its channel id, and a leave removes and closes it. leave
 * closes everything and clears me.
 */
package com.draroria.sdk;

import android.os.Handler;
import android.os.Looper;

import com.draroria.sdk.data.Room;
import com.draroria.sdk.util.Logger;

import java.util.HashMap;

public class RemonConference {
    private final String TAG = "RemonConference";

    private String mRemonRoomName;
    private Config mDefaultConfig;

    /**
     * Subscribers keyed by channel id; the publisher is held only in me and is never put in this
     * map.
     */
    private HashMap<String, RemonParticipant> participants = new HashMap<>();
    public RemonParticipant me;

    /**
     * Bound to the main looper, so fetched channels are turned into joins on the main thread.
     */
    private Handler mEventHandler;

    public RemonConference() {
        mEventHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Handlers are looked up at event time, so the app may register them on the returned object
     * after create returns.
     */
    private RemonConferenceCallbacks conferenceCallbacks = new RemonConferenceCallbacks();

    public RemonConferenceCallbacks create (String clientId, Config config, OnEventCallback onRoomCreated) {
        mRemonRoomName = clientId;
        mDefaultConfig = config;

        Logger.initialize(mDefaultConfig);
        // Closes and drops the subscribers and the sender of an earlier call; me is replaced by
        // createSender below.
        initRoom();

        RemonParticipant sender = createSender(mRemonRoomName, mDefaultConfig);
        if (onRoomCreated != null) {
            // Runs synchronously, before connect, with the new sender; this is separate from the
            // "onRoomCreated" entry registered through on(), which fires later when the channel is
            // created.
            onRoomCreated.onEvent(sender);
        }
        sender.onRoomEvent((type, channel) -> {
            Logger.d(TAG, "onRoomEvent: type="+type+",channel="+channel);
            onParticipant(type, channel);
        });
        // Connects only after the room-event hook is set, so the hook exists before any room event
        // can arrive.
        sender.connect();

        return conferenceCallbacks;
    }

    public void leave() {
        closeRoom();
    }

    /**
     * Leaves me set to the closed sender; closeRoom is what clears it.
     */
    private void initRoom() {
        for (RemonParticipant participant: participants.values()) {
            participant.close();
        }
        participants.clear();
        if (me != null) {
            me.close();
        }
    }

    private void closeRoom() {
        initRoom();
        me = null;
    }

    /**
     * Does nothing before create or after leave. Each fetched room is posted separately, so the
     * joins run after this returns. The publisher's own channel is dropped by the id check in
     * onParticipant, and a failed fetch is only logged.
     */
    private void fetchChannels() {
        if (me == null) return;
        Logger.d(TAG,"fetchChannels");
        me.fetchChannels(mRemonRoomName, rooms -> {
            for (Room room : rooms) {
                mEventHandler.post(() -> {
                    Logger.d(TAG, "fetched channel id=" + room.getId());
                    onParticipant("join", room.getId());
                });
            }
        }, msg ->
                Logger.d(TAG,"fetchChannels=" + msg));
    }

    private void onParticipant(String type, String channel) {
        // Any type other than "leave" or "join" is ignored, and a leave for an unknown channel
        // does nothing. The app's handler runs before close, so it sees the participant still
        // open.
        if (type.equals("leave")) {
            RemonParticipant participant = participants.remove(channel);
            if (participant != null) {
                OnEventCallback callback = conferenceCallbacks.eventCallbacks.get("onUserLeaved");
                if (callback != null) {
                    callback.onEvent(participant);
                }
                participant.close();
            }
        } else if (type.equals("join")) {
            if (me == null) {
                Logger.d(TAG, "master peer connection is not available");
                return;
            }
            // me.id holds the created channel id after the publisher's onCreate, so the room's own
            // publishing channel is not subscribed to.
            if (channel.equals(me.id)) return;

            RemonParticipant participant = createViewer(channel, mDefaultConfig);
            OnEventCallback callback = conferenceCallbacks.eventCallbacks.get("onUserJoined");
            if (callback != null) {
                callback.onEvent(participant);
            }
            // Connects after "onUserJoined", so that handler can attach per-participant callbacks
            // through on() before any of them can fire.
            participant.connect();
        }
    }

    /**
     * Called by the publisher once its channel exists; fetching here means me.id is already the
     * real channel id.
     */
    void onCreatMasterParticipant(RemonParticipant caster) {
        Logger.d(TAG, "onCreatMasterParticipant");
        OnEventCallback callback = conferenceCallbacks.eventCallbacks.get("onRoomCreated");
        if (callback != null) {
            callback.onEvent(caster);
        }
        fetchChannels();
    }

    void onErrorMasterParticipant(RemonException e) {
        Logger.d(TAG,"onErrorMasterParticipant");
        if( conferenceCallbacks.errorCallback != null) {
           conferenceCallbacks.errorCallback.onConferenceError(e);
        }
    }

    /**
     * Only notifies the app; the subscribers stay open until leave or the next create.
     */
    void onCloseMasterParticipant(RemonParticipant caster) {
        Logger.d(TAG, "onCloseMasterParticipant");
        if( conferenceCallbacks.closeCallback != null) {
            conferenceCallbacks.closeCallback.onConferenceClose();
        }
    }

    private RemonParticipant createViewer(String channel, Config config) {
        RemonParticipant participant = new RemonParticipant(this, RemonParticipant.Type.SUBSCRIBE, config, channel);
        participant.createPeer();

        participants.put(channel, participant);
        return participant;
    }

    private RemonParticipant createSender(String channel, Config config) {
        RemonParticipant participant = new RemonParticipant(this, RemonParticipant.Type.PUBLISH, config, channel);
        participant.createPeer();

        me = participant;
        return participant;
    }

    public interface OnEventCallback
    {
        void onEvent(RemonParticipant channel);
    }

    public interface OnConferenceErrorCallback
    {
        void onConferenceError(RemonException e);
    }

    public interface OnConferenceCloseCallback
    {
        void onConferenceClose();
    }

    /**
     * Fluent builder in which every setter returns this. Error and close each hold one handler,
     * and on() replaces any earlier handler registered under the same name.
     */
    public static class RemonConferenceCallbacks
    {
        OnConferenceErrorCallback errorCallback = null;
        OnConferenceCloseCallback closeCallback = null;

        HashMap<String, OnEventCallback> eventCallbacks = new HashMap<>();

        public RemonConferenceCallbacks error(OnConferenceErrorCallback errorCallback)
        {
            this.errorCallback = errorCallback;
            return this;
        }

        public RemonConferenceCallbacks close(OnConferenceCloseCallback closeCallback)
        {
            this.closeCallback = closeCallback;
            return this;
        }

        public RemonConferenceCallbacks on(String eventName, OnEventCallback eventCallback)
        {
            eventCallbacks.put(eventName, eventCallback);
            return this;
        }

    }
}
