/*
 * Wraps a RemonClient as one member of a conference: either the publisher of the room or a
 * subscriber to one channel. The conference calls createPeer to install hooks for the type, then
 * connect, which initializes the client and creates the room or joins the cast. If initialization
 * is not finished yet, that step waits for the init callback. Client callbacks are reposted on
 * mCallbackHandler. The publisher's callbacks go back to the owning conference, while a
 * subscriber's go to the app handlers registered with on().
 */
package com.draroria.sdk;

import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.Logger;

import java.util.HashMap;

public class RemonParticipant extends RemonClient {
    private static final String TAG = "RemonParticipant";

    /**
     * For the publisher this starts as the room name and is replaced by the created channel id in
     * the onCreate hook.
     */
    public String id;
    /**
     * Left to the app; a subscriber clears it when it closes.
     */
    public Object tag;

    public enum Type {
        PUBLISH, SUBSCRIBE
    }
    public Type type;

    /**
     * Cleared on close, so client callbacks that come later no longer reach the conference.
     */
    private RemonConference mRemonConference;
    private RemonException mLatestError;
    private OnCreateCallback onCreate;
    private OnJoinCallback onJoin;
    private OnCloseCallback onClose;

    /**
     * Which names are read depends on the type. The publisher reads "onComplete" and
     * "onSwitchCamera", and a subscriber reads "onComplete", "onClose" and "onError".
     */
    private HashMap<String, OnParticipantEventCallback> mEventCallbacks = new HashMap<>();

    public interface OnParticipantEventCallback {
        public void onParticipantEvent(RemonParticipant channel);
    }

    public RemonParticipant on(String eventName, OnParticipantEventCallback callback) {
        mEventCallbacks.put(eventName, callback);
        return this;
    }

    /**
     * Set by the onError hook; null until an error occurs.
     */
    public RemonException getLatestError() {
        return mLatestError;
    }

    public interface OnRoomEventCallback
    {
        void onRoomEvent(String type, String channel);
    }
    private OnRoomEventCallback onRoomEventCallback = null;

    RemonParticipant(RemonConference remonConference, Type type, Config config, String id) {
        super(RemonClientData.RemonType.RemonRoom);

        mRemonConference = remonConference;

        this.type = type;
        this.id = id;

        // Copies fields into the inherited config, so the isCaster/isViewer flags set later by
        // create/join do not touch the caller's object. A null config keeps the base defaults.
        if (config != null) {
            this.config.context = config.context;
            this.config.serviceId = config.serviceId;
            this.config.key = config.key;
            this.config.videoCodec = config.videoCodec;
            this.config.audioType = config.audioType;
            this.config.logLevel = config.logLevel;
            this.config.restHost = config.restHost;
            this.config.socketUrl = config.socketUrl;
            this.config.logUrl = config.logUrl;
            this.config.localView = config.localView;
            this.config.remoteView = config.remoteView;
            this.config.videoWidth = config.videoWidth;
            this.config.videoHeight = config.videoHeight;
            this.config.videoFps = config.videoFps;
            this.config.aecDump = config.aecDump;
            this.config.aecDumpFilePath = config.aecDumpFilePath;
        }
    }

    /**
     * Must run before connect, because the hooks are read when the client's callbacks fire.
     */
    void createPeer()
    {
        switch (type) {
            case PUBLISH:
                initCast();
                break;
            case SUBSCRIBE:
                initCastViewer();
                break;
        }
    }

    @Override
    public void close()
    {
        // Closes the client first, then drops the conference link so later callbacks don't reach
        // it.
        super.close();
        mRemonConference = null;
    }

    private void initCast()
    {
        onInit(() -> {
        });
        // The created channel id replaces id before the conference is told, because the conference
        // compares join events against me.id.
        onCreate( (channel) -> {
            id = channel;
            if (mRemonConference != null) {
                mRemonConference.onCreatMasterParticipant(this);
            }
        });
        onComplete(()-> {
            OnParticipantEventCallback callback = mEventCallbacks.get("onComplete");
            if (callback != null) {
                callback.onParticipantEvent(this);
            }
        });

        // Reports to the conference once, then detaches. onClose(CloseType) also clears this hook
        // after it runs.
        onClose(()-> {
            if (mRemonConference != null) {
                mRemonConference.onCloseMasterParticipant(this);
            }
            mRemonConference = null;
        });

        // The error is stored first, so getLatestError returns the same object the conference
        // receives.
        onError((e) -> {
            mLatestError = e;
            if (mRemonConference != null) {
                mRemonConference.onErrorMasterParticipant(mLatestError);
            }
        });

        onSwitchCameraDone( (isFront) -> {
                OnParticipantEventCallback callback = mEventCallbacks.get("onSwitchCamera");
                if (callback != null) {
                    callback.onParticipantEvent(this);
                }
        });
    }

    private void initCastViewer()
    {
        onInit( () -> {
        });

        onJoin( () -> {
        });

        onComplete( () -> {
            OnParticipantEventCallback callback = mEventCallbacks.get("onComplete");
            if (callback != null) {
                callback.onParticipantEvent(this);
            }
        });

        // The conference is not told, so this subscriber stays in its map until a leave event or
        // the next room reset.
        onClose( () -> {
            OnParticipantEventCallback callback = mEventCallbacks.get("onClose");
            if (callback != null) {
                callback.onParticipantEvent(this);
            }
            tag = null;
            mRemonConference = null;
        });

        onError((error) -> {
            mLatestError = error;
            OnParticipantEventCallback callback = mEventCallbacks.get("onError");
            if (callback != null) {
                callback.onParticipantEvent(this);
            }
        });
    }

    /**
     * Both types initialize with the RemonRoom type; only the final step differs.
     */
    void connect()
    {
        switch (type) {
            case PUBLISH:
                initRemon(RemonClientData.RemonType.RemonRoom, config);
                create(id);
                break;
            case SUBSCRIBE:
                initRemon(RemonClientData.RemonType.RemonRoom, config);
                join(id);
                break;
        }
    }

    void fetchChannels(String roomName, RemonClientData.OnFetchCallback callback, RemonClientData.OnFetchFailedCallback failedCallback)
    {
        mRemon.fetchChannels(roomName, callback, failedCallback);
    }

    /**
     * The flags are set first so that onCreateChannel takes the onCreate branch. A RemonException
     * is logged and swallowed, so it does not reach onError from here.
     */
    private void create (String clientId)
    {
        config.isCaster = true;
        config.isViewer = false;

        if (isInitComplete) {
            try {
                mRemon.createRoom(clientId);
            } catch (RemonException e) {
                Logger.e(TAG, e.getDescription());
            }
            return;
        }
        onRemonStateInitCallback( () -> {
            try {
                mRemon.createRoom(clientId);
            } catch (RemonException e) {
                Logger.e(TAG, e.getDescription());
            }
        });
    }

    /**
     * Sets the flags on the config object that is passed in, not on the copy, before handing it to
     * initRemon.
     */
    void create (String clientId, Config config)
    {
        config.isCaster = true;
        config.isViewer = false;

        initRemon(config);
        create(clientId);
    }

    /**
     * Mirrors create: the viewer flags send onCreateChannel to the onJoin hook, and joinCast
     * failures are only logged.
     */
    private void join (String clientId)
    {
        config.isCaster = false;
        config.isViewer = true;

        if (isInitComplete) {
            try {
                mRemon.joinCast(clientId);
            } catch (RemonException e) {
                Logger.e(TAG, e.getDescription());
            }
            return;
        }

        onRemonStateInitCallback(()-> {
                try {
                    mRemon.joinCast(clientId);
                } catch (RemonException e) {
                    Logger.e(TAG, e.getDescription());
                }
        });
    }

    /**
     * Public variant that initializes from the given config object; its flags are changed in
     * place.
     */
    public void join (String clientId, Config config)
    {
        config.isCaster = false;
        config.isViewer = true;

        initRemon(config);
        join(clientId);
    }

    private void onCreate(OnCreateCallback onCreate) {
        this.onCreate = onCreate;
    }

    private void onJoin(OnJoinCallback onJoin) {
        this.onJoin = onJoin;
    }

    private void onClose(OnCloseCallback onClose) {
        this.onClose = onClose;
    }

    final void onRoomEvent(OnRoomEventCallback onRoomEventCallback){
        this.onRoomEventCallback = onRoomEventCallback;
    }

    @Override
    final public void onCreateChannel(Channel channel) {
        // Posted so the hooks run on the callback handler. Whether onCreate or onJoin runs depends
        // on isCaster from create/join.
        mCallbackHandler.post(() -> {
            if (config.isCaster) {
                if (onCreate != null) {
                    onCreate.onCreate(channel.getId());
                }
            } else {
                if (onJoin != null) {
                    onJoin.onJoin();
                }
            }
        });
    }

    @Override
    final public void onClose(CloseType closeType) {
        // Skips notification when the client has no callback handler.
        if (mCallbackHandler == null) {
            return;
        }
        mCallbackHandler.post(() -> {
            if (onClose != null) {
                onClose.onClose();
                // Cleared after running, so a repeated close is ignored.
                onClose = null;
            }
        });
    }

    @Override
    final public void onMessage(String type, String data) {}

    @Override
    public void onRoomEvent(String type, String roomId) {
        Logger.d(TAG, "onRoomEvent: type="+type+",channel="+roomId);
        if (mCallbackHandler == null) {
            return;
        }
        // Only the publisher has this hook, which the conference sets in create; for subscribers
        // the post does nothing.
        mCallbackHandler.post(() -> {
            if (onRoomEventCallback != null) {
                onRoomEventCallback.onRoomEvent(type, roomId);
            }
        });
    }

    @Override
    final public void onStatReport(RemonStatReport statReport) {
        // Passes through to the base client; marked final so subclasses can't change it.
        super.onStatReport(statReport);
    }

    public interface OnCloseCallback {
        void onClose();
    }

    public interface OnCreateCallback {
        void onCreate(String channel);
    }

    public interface OnJoinCallback {
        void onJoin();
    }

}
