/*
 * Holds one participant's media link in a room: a RemonCall for DUPLEX, or a RemonCast for PUBLISH
 * and SUBSCRIBE, plus a SessionVO copy of the server's view of that participant. RemonRoom
 * constructs it, calls createPeer() to build and wire the client, and then calls connect() to
 * start it on vo.currChannel; connect() relies on the client createPeer made. Client callbacks
 * update vo, report to the room through updateSession, and forward to app handlers registered by
 * name with on(). close(), or the client's own close event, drops the client and the room
 * reference.
 */
package com.draroria.sdk;

import com.draroria.sdk.data.room.SessionVO;

import java.util.HashMap;

/**
 * Session 을 활용해 peer간 데이터 스트림을 생성하고 전송한다.
 */

public class RemonSession {

    public interface OnSessionEventCallback {
        public void onSessionEvent(RemonSession session);
    }

    public enum Type {DUPLEX, PUBLISH, SUBSCRIBE}

    /**
     * The app keeps this same object, because setSessionVO copies fields into it rather than
     * replacing it.
     */
    public SessionVO vo = new SessionVO();
    public Config config;
    public Type type;

    /**
     * App-owned; cleared when the media client reports close.
     */
    public Object tag;

    /**
     * 세션 이벤트 콜백
     */
    private HashMap<String, OnSessionEventCallback> mEventCallbacks = new HashMap<>();

    /**
     * Names read here are onUpdated, onComplete, onClose and, for a publisher only,
     * onSwitchCamera. Register them before connect() so that early events are not missed.
     */
    public RemonSession on(String eventName, OnSessionEventCallback callback) {
        mEventCallbacks.put(eventName, callback);
        return this;
    }

    /**
     * Set only by the sender constructor, which builds this client's own session.
     */
    String token;
    private RemonRoom mRemonRoom;
    private RemonCall mRemonCall;
    private RemonCast mRemonCast;
    private RemonException mLatestError;

    /**
     * Sends the current vo, including mic and camera flags changed locally, to the server. Does
     * nothing once close has cleared the room reference.
     */
    public void update()
    {
        if (mRemonRoom != null)
            mRemonRoom.updateSession(this);
    }

    public RemonException getLatestError() {
        return mLatestError;
    }

    /**
     * Updates the local flag and the media client. Other participants see the change only after
     * update().
     */
    public void setLocalAudioEnabled(boolean audioEnabled) {
        vo.mic = audioEnabled;
        getRemonClient().setLocalAudioEnabled(audioEnabled);
    }

    public void setLocalVideoEnabled(boolean videoEnabled) {
        vo.camera = videoEnabled;
        getRemonClient().setLocalVideoEnabled(videoEnabled);
    }

    /**
     * DUPLEX uses the call client; PUBLISH and SUBSCRIBE both use the cast client.
     */
    public RemonClient getRemonClient() {
        return type == Type.DUPLEX ? mRemonCall : mRemonCast;
    }

    RemonSession(RemonRoom room, Type type,Config config, String id, String note, String token) {
        init(room, type, id, note, config);
        this.token = token;
    }

    RemonSession(RemonRoom room, Type type, Config config, SessionVO vo) {
        init(room, type, vo.id, vo.note, config);
        setSessionVO(vo);
    }

    /**
     * Each session gets its own clone of the config. If cloning throws, this.config stays null and
     * the caller's object is shared instead.
     */
    void init(RemonRoom room, Type type, String id, String note, Config config) {
        this.mRemonRoom = room;
        this.type = type;
        this.vo.id = id;
        this.vo.note = note;
        this.vo.sessionType = type.name();
        try {
            this.config = (Config) config.clone();
        } catch (CloneNotSupportedException ignored) {
        }
        if (this.config == null) this.config = config;
    }

    /**
     * Copies field by field, keeping local fields such as the token untouched.
     */
    void setSessionVO(SessionVO vo) {
        this.vo.id = vo.id;
        this.vo.isOnline = vo.isOnline;
        this.vo.note = vo.note;
        this.vo.camera = vo.camera;
        this.vo.mic = vo.mic;
        this.vo.currChannel = vo.currChannel;
        this.vo.isPublished = vo.isPublished;
        this.vo.sessionType = vo.sessionType;
    }

    void onSessionUpdated() {
        OnSessionEventCallback onSessionEventCallback = mEventCallbacks.get("onUpdated");
        if (onSessionEventCallback != null)
            onSessionEventCallback.onSessionEvent(this);
    }

    void createPeer() {
        switch (type) {
            case DUPLEX:
                initCall();
                break;
            case PUBLISH:
                initCast();
                break;
            case SUBSCRIBE:
                initCastViewer();
                break;
        }
    }

    void close() {
        if (mRemonCall != null) {
            mRemonCall.close();
            mRemonCall = null;
        }

        if (mRemonCast != null) {
            mRemonCast.close();
            mRemonCast = null;
        }

        mRemonRoom = null;
    }

    /**
     * A publisher starts with mic and camera marked on. The channel id reported by onCreate goes
     * into vo so the server can hand it to viewers.
     */
    private void initCast() {
        vo.isPublished = true;
        vo.mic = true;
        vo.camera = true;

        mRemonCast = new RemonCast();

        mRemonCast.onInit(()-> {});

        mRemonCast.onCreate((channelId) -> {
            vo.currChannel = channelId;
        });

        // onCreate's callback may run after this one, so the update takes the channel id itself.
        mRemonCast.onComplete(()-> {
            if (mRemonRoom != null) {
                vo.currChannel = mRemonCast.getChannelId();
                mRemonRoom.updateSession(this);
            }
            OnSessionEventCallback onSessionEventCallback = mEventCallbacks.get("onComplete");
            if (onSessionEventCallback != null)
                onSessionEventCallback.onSessionEvent(this);
        });

        mRemonCast.onClose(()-> {
            OnSessionEventCallback onSessionEventCallback = mEventCallbacks.get("onClose");
            if (onSessionEventCallback != null)
                onSessionEventCallback.onSessionEvent(this);
            tag = null;
            mRemonCast = null;
            mRemonRoom = null;
        });

        // Errors are only stored, for getLatestError().
        mRemonCast.onError((error) -> {
            mLatestError = error;
        });

        mRemonCast.onSwitchCameraDone((isFront) -> {
            OnSessionEventCallback onSessionEventCallback = mEventCallbacks.get("onSwitchCamera");
            if (onSessionEventCallback != null)
                onSessionEventCallback.onSessionEvent(this);
        });
    }

    /**
     * Viewer flags start off, and completing does not update the room, since only the publisher's
     * channel matters to others.
     */
    private void initCastViewer() {
        vo.isPublished = false;
        vo.mic = false;
        vo.camera = false;

        mRemonCast = new RemonCast();

        mRemonCast.onInit(()-> {});

        mRemonCast.onJoin(()-> {});

        mRemonCast.onComplete(()-> {
            OnSessionEventCallback onSessionEventCallback = mEventCallbacks.get("onComplete");
            if (onSessionEventCallback != null)
                onSessionEventCallback.onSessionEvent(this);
        });

        mRemonCast.onClose(()-> {
            OnSessionEventCallback onSessionEventCallback = mEventCallbacks.get("onClose");
            if (onSessionEventCallback != null)
                onSessionEventCallback.onSessionEvent(this);
            tag = null;
            mRemonCast = null;
            mRemonRoom = null;
        });
    }

    /**
     * The connected channel id is recorded, and on completion it reaches the server through
     * updateSession.
     */
    private void initCall() {
        vo.isPublished = true;
        vo.mic = true;
        vo.camera = true;

        mRemonCall = new RemonCall();

        mRemonCall.onInit(()-> {

        });

        mRemonCall.onConnect((channelId) -> {
            vo.currChannel = channelId;
        });

        mRemonCall.onComplete(()-> {
            if (mRemonRoom != null) mRemonRoom.updateSession(this);
            OnSessionEventCallback onSessionEventCallback = mEventCallbacks.get("onComplete");
            if (onSessionEventCallback != null)
                onSessionEventCallback.onSessionEvent(this);
        });

        mRemonCall.onError((error) -> {
            mLatestError = error;
        });

        mRemonCall.onClose((code)-> {
            OnSessionEventCallback onSessionEventCallback = mEventCallbacks.get("onClose");
            if (onSessionEventCallback != null)
                onSessionEventCallback.onSessionEvent(this);
            tag = null;
            mRemonCall = null;
            mRemonRoom = null;
        });
    }

    /**
     * initRemon must come before create or join. A publisher creates on its own vo.currChannel,
     * while a viewer joins the publisher's channel, taken from the server's SessionVO.
     */
    void connect() {
        switch (type) {
            case DUPLEX:
                mRemonCall.initRemon(config);
                mRemonCall.connect(vo.currChannel);
                break;
            case PUBLISH:
                mRemonCast.initRemon(config);
                mRemonCast.create(vo.currChannel);
                break;
            case SUBSCRIBE:
                mRemonCast.initRemon(config);
                mRemonCast.join(vo.currChannel);
                break;
        }
    }
}
