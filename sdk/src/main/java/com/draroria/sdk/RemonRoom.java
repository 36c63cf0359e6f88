/*
 * Keeps one client's membership in a server-side room over a message websocket, with a map of
 * per-participant RemonSession objects keyed by session id. connect() opens the socket, and the
 * socket observer marks the room CONNECTED and then fires the init callback. create() then either
 * creates a room or joins one, building a PUBLISH session for this client and SUBSCRIBE sessions
 * for the others. Server pushes arrive through the command observer, which adds, updates or
 * removes sessions and forwards messages and errors to the app. The shared mRemonRoomStatus
 * decides whether create() proceeds, whether a dropped socket reconnects, and what the socket
 * client is told about retrying.
 */
package com.draroria.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draroria.sdk.data.room.CreateRoomVO;
import com.draroria.sdk.data.room.JoinRoomVO;
import com.draroria.sdk.data.room.SessionVO;
import com.draroria.sdk.network.MessageCommandObserver;
import com.draroria.sdk.network.MessageWebSocketClient;
import com.draroria.sdk.network.WebSocketClientObserver;
import com.draroria.sdk.util.Logger;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class RemonRoom {

    /**
     * INIT is the starting value and is set again by initRoom; onConnectSocket sets CONNECTED;
     * createRoom and joinRoom set JOIN; closeRoom and close() set CLOSE.
     */
    public enum RoomStatus {INIT, CONNECTED, JOIN, CLOSE}
    public enum Event {ROOM, JOINED, LEAVED}

    /**
     * App callbacks for the room, set by chaining on the object create() returns. Event handlers
     * are keyed by name, and this class only reads "onSessionCreated" and "onSessionDeleted"; a
     * second on() with the same name replaces the first.
     */
    public class RoomCallbacks {
        private OnRoomErrorCallback roomErrorCallback = null;
        private OnRoomMessageCallback messageCallback = null;
        private HashMap<String, OnRoomEventCallback> eventCallbackHashMap = new HashMap<>();

        public RoomCallbacks error(OnRoomErrorCallback callback) {
            this.roomErrorCallback = callback;
            return this;
        }

        public RoomCallbacks message(OnRoomMessageCallback callback) {
            this.messageCallback = callback;
            return this;
        }

        public RoomCallbacks on(String event, OnRoomEventCallback callback) {
            this.eventCallbackHashMap.put(event, callback);
            return this;
        }
    }

    /**
     * Returns the socket callbacks at once so error() can be chained. A failed connect is posted
     * to the main thread, so a handler set in that chain still receives it.
     */
    public RoomSocketCallbacks connect(String serverUrl, Config config, OnInitSocketCallback callback) {
        initWebSocket(serverUrl, config, callback);
        return mSocketCallbacks;
    }

    /**
     * Proceeds only when the status is CONNECTED, which onConnectSocket sets. Otherwise it posts
     * error 4111, so an error() chained onto the returned object still gets it. Creating or
     * joining moves the status to JOIN, so a second create() on the same open room takes this
     * path.
     */
    public RoomCallbacks create(@NotNull String roomName, boolean isExclusive, @NotNull String sessionNote, OnRoomCreatedCallback callback) {
        if (mRemonRoomStatus != RoomStatus.CONNECTED) {
            mEventHandler.post(() -> {
                RemonException ex = new RemonException(RemonError.initError, 4111,
                        "Socket is not connected or other connection is available");
                if (mRoomCallbacks.roomErrorCallback != null) {
                    mRoomCallbacks.roomErrorCallback.onRoomError(ex);
                }
            });
            return mRoomCallbacks;
        }

        // Closes and drops any sessions left from an earlier room before the new request, so the
        // map holds only this room's sessions.
        initRoom(mDefaultConfig);

        // When not exclusive, roomName is sent as the room id to join.
        if (isExclusive) this.createRoom(roomName, mDefaultConfig, sessionNote, callback);
        else this.joinRoom(roomName, mDefaultConfig, sessionNote, callback);
        return mRoomCallbacks;
    }

    /**
     * leaveRoom needs me, and closeRoom clears it, so leaving must happen before closing.
     */
    public void leave() {
        this.leaveRoom();
        this.closeRoom();
    }

    /**
     * Sends this session's token and current vo to the server; the reply is ignored. Called by
     * RemonSession when its media link completes.
     */
    void updateSession(RemonSession session) {
        if (mWebSocketClient != null) {
            mWebSocketClient.updateSession(session.token, session.vo, value -> {
            });
        }
    }

    /**
     * closeRoom sets CLOSE before the socket is closed, so the resulting onDisconnectSocket
     * neither reconnects nor reports an error.
     */
    public void close() {
        closeRoom();
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
            mWebSocketClient = null;
        }
        mRemonRoomStatus = RoomStatus.CLOSE;
    }

    public void fetchRooms(String serviceName, MessageWebSocketClient.OnWebSocketCallback callback) {
        mWebSocketClient.fetchRooms(serviceName, callback);
    }

    /**
     * Set from the request first, then overwritten with the server's values in the create or join
     * reply.
     */
    public String roomId = "";
    public String roomName = "";

    /**
     * Holds this client's own PUBLISH session as well as the others; me points at the own one.
     */
    public HashMap<String, RemonSession> sessions = new HashMap<>();
    public RemonSession me;
    private MessageWebSocketClient mWebSocketClient;
    private Config mDefaultConfig;
    private static final String TAG = "RemonRoom";
    private RoomStatus mRemonRoomStatus = RoomStatus.INIT;
    /**
     * Posting through this main-looper handler makes the posted app callbacks run on the UI
     * thread.
     */
    private Handler mEventHandler = new Handler(Looper.getMainLooper());
    private OnInitSocketCallback mInitWebSocketCallback;
    private OnRoomCreatedCallback mRoomCreatedCallback = null;
    private RoomSocketCallbacks mSocketCallbacks = new RoomSocketCallbacks();
    private RoomCallbacks mRoomCallbacks = new RoomCallbacks();

    /*
     * Remon Socket Interface
     * */

    public class RoomSocketCallbacks {
        OnSocketErrorCallback socketErrorCallback;

        public void error(OnSocketErrorCallback callback) {
            socketErrorCallback = callback;
        }
    }

    public interface OnInitSocketCallback {
        void onInitSocket();
    }

    public interface OnSocketErrorCallback {
        void onSocketError(RemonException e);
    }

    public interface OnRoomCreatedCallback {
        void onCreateSession();
    }

    public interface OnRoomErrorCallback {
        void onRoomError(RemonException e);
    }

    public interface OnRoomMessageCallback {
        void onRoomMessage(String data);
    }

    public interface OnRoomEventCallback {
        void onRoomEvent(RemonSession session);
    }

    /**
     * A null config is replaced with a default one, which later becomes the config for every
     * session. The new client is stored only when doConnect() reports success; on failure, error
     * 4341 is posted instead.
     */
    private void initWebSocket(String serverUrl, Config config, OnInitSocketCallback callback) {
        Logger.d(TAG, "initWebSocket");
        mDefaultConfig = config == null ? new Config() : config;

        Logger.initialize(mDefaultConfig);

        mInitWebSocketCallback = callback;
        MessageWebSocketClient webSocketClient = new MessageWebSocketClient(serverUrl, mWebSocketClientObserver, mMessageCommandObserver);
        if (!webSocketClient.doConnect()) {
            Log.i(TAG, "doConnect false");
            mEventHandler.post(()-> {
                RemonException re = new RemonException(RemonError.wsError, 4341,
                        "Websocket has failed to connect server");
                if (mSocketCallbacks.socketErrorCallback != null) {
                    mSocketCallbacks.socketErrorCallback.onSocketError(re);
                }
            });
        } else {
            mWebSocketClient = webSocketClient;
            Logger.v(TAG, "after setWebSocketClient");
        }
    }

    /**
     * Like closeRoom but resets to INIT rather than CLOSE and leaves me alone; createSenderSession
     * then replaces me.
     */
    private void initRoom(Config config) {
        for (RemonSession remonSession : sessions.values())
            remonSession.close();
        sessions.clear();
        mRemonRoomStatus = RoomStatus.INIT;
    }

    private void closeRoom() {
        for (RemonSession remonSession : sessions.values())
            remonSession.close();
        sessions.clear();
        mRemonRoomStatus = RoomStatus.CLOSE;
        me = null;
    }

    /**
     * In the reply, the order is: store the server's room id and name, notify the app, build the
     * PUBLISH session, and fire onSessionCreated. This lets the app register session handlers with
     * on() before session.connect() starts the media.
     */
    private void createRoom(String roomName, Config config, String note, OnRoomCreatedCallback callback) {
        this.roomName = roomName;
        mRoomCreatedCallback = callback;
        mRemonRoomStatus = RoomStatus.JOIN;
        this.mWebSocketClient.createRoom(config.serviceToken, roomName, note, value -> {
            final CreateRoomVO.Response response = (CreateRoomVO.Response)value;
            this.roomId = response.room.roomId;
            this.roomName = response.room.roomName;

            if (mRoomCreatedCallback != null) mRoomCreatedCallback.onCreateSession();

            RemonSession session = createSenderSession(RemonSession.Type.PUBLISH, config, response.sessionId, note, response.sessionToken);
            OnRoomEventCallback onRoomEventCallback = mRoomCallbacks.eventCallbackHashMap.get("onSessionCreated");
            if (onRoomEventCallback != null) onRoomEventCallback.onRoomEvent(session);

            session.connect();
        });
    }

    /**
     * Here roomId holds what the caller passed as a room name. A reply with no session list stops
     * after onCreateSession, with no session built.
     */
    private void joinRoom(String roomId, Config config, String note, OnRoomCreatedCallback callback) {
        this.roomId = roomId;
        mRoomCreatedCallback = callback;
        mRemonRoomStatus = RoomStatus.JOIN;
        this.mWebSocketClient.joinRoom(config.serviceToken, roomId, note, value -> {
            final JoinRoomVO.Response response = (JoinRoomVO.Response)value;
            this.roomId = response.room.roomId;
            this.roomName = response.room.roomName;
            if (mRoomCreatedCallback != null) mRoomCreatedCallback.onCreateSession();
            if (response.room.sessionList == null) return;

            RemonSession session = this.createSenderSession(RemonSession.Type.PUBLISH, config, response.sessionId, note, response.sessionToken);
            OnRoomEventCallback onRoomEventCallback = mRoomCallbacks.eventCallbackHashMap.get("onSessionCreated");
            if (onRoomEventCallback != null) onRoomEventCallback.onRoomEvent(session);

            // Skips the entry whose id matches this client's own session id, which already exists
            // as the publisher. Each other participant becomes a SUBSCRIBE session announced
            // through the same onSessionCreated handler.
            for (SessionVO sessionVO : response.room.sessionList)
                if (sessionVO.id.equals(response.sessionId) == false) {
                    session = this.createViewerSession(RemonSession.Type.SUBSCRIBE, config, sessionVO);
                    if (onRoomEventCallback != null) onRoomEventCallback.onRoomEvent(session);
                }

            // The own publisher always connects. A viewer connects only when its publisher already
            // has a channel; the rest wait for an onSessionUpdated carrying currChannel.
            for (RemonSession remonSession : sessions.values()) {
                if (remonSession.type == RemonSession.Type.PUBLISH)
                    remonSession.connect();
                else if (remonSession.vo.currChannel != null)
                    remonSession.connect();
            }
        });
    }

    // Tells the room server that this client's session leaves; the others get onSessionDeleted.
    private void leaveRoom() {
        if (mWebSocketClient != null && me != null) {
            mWebSocketClient.deleteRoom(me.token, me.vo.id, value -> {
            });
        }
    }

    private void modifyRoom() {
    }

    private void deleteRoom() {
    }

    public int getSessionCount() {
        return sessions.size();
    }

    public RemonSession getSession(String id) {
        return sessions.get(id);
    }

    /*
    * Remon interface
    * */

    private MessageCommandObserver mMessageCommandObserver = new MessageCommandObserver() {
        @Override
        public void onRoomMessage(String msg) {
            if (mRoomCallbacks.messageCallback != null) {
                mRoomCallbacks.messageCallback.onRoomMessage(msg);
            }
        }

        @Override
        public void onSessionEvent(String type, SessionVO vo) {
            Logger.d(TAG, "onSessionEvent:" + vo.toString());
            switch (type) {
                case "onSessionCreated":
                    // Ignores ids already in the map, such as this client's own session or ones
                    // built from the join list. The new viewer is not connected here, because it
                    // has no channel until an update arrives.
                    if (!sessions.containsKey(vo.id)) {
                        Logger.d(TAG, "onSessionEvent:joined new user");
                        RemonSession session = createViewerSession(RemonSession.Type.SUBSCRIBE, mDefaultConfig, vo);

                        OnRoomEventCallback onRoomEventCallback = mRoomCallbacks.eventCallbackHashMap.get("onSessionCreated");
                        if (onRoomEventCallback != null) onRoomEventCallback.onRoomEvent(session);
                    }
                    break;
                case "onSessionUpdated":
                    RemonSession session = sessions.get(vo.id);
                    if (session != null) {
                        Logger.d(TAG, "onSessionUpdated: type=" + session.type.name() + ",remonState=" + session.getRemonClient().getRemonState());
                        // Any state other than COMPLETE, CONNECT or WAIT counts as not linked. For
                        // example, a viewer created without a channel gets an update once its
                        // publisher completes. It is in none of those states, so it takes the new
                        // vo and joins that channel, and app handlers are not told. A publisher in
                        // that state ignores the update.
                        if (session.getRemonClient().getRemonState() != RemonState.COMPLETE
                                && session.getRemonClient().getRemonState() != RemonState.CONNECT
                                && session.getRemonClient().getRemonState() != RemonState.WAIT) {
                            if (session.type == RemonSession.Type.SUBSCRIBE) {
                                if (vo.currChannel != null) {
                                    session.setSessionVO(vo);
                                    session.connect();
                                }
                            }
                            return;
                        }

                        // A linked session refreshes its vo and fires its own onUpdated handler.
                        session.setSessionVO(vo);
                        session.onSessionUpdated();
                    }
                    break;
                case "onSessionDeleted":
                    // The app's handler runs before the session is closed, so it can still read it.
                    RemonSession gone = sessions.remove(vo.id);
                    if (gone != null) {
                        OnRoomEventCallback onRoomEventCallback = mRoomCallbacks.eventCallbackHashMap.get("onSessionDeleted");
                        if (onRoomEventCallback != null) onRoomEventCallback.onRoomEvent(gone);
                        gone.close();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(RemonException e) {
            // The room error callback takes priority; the socket client already posted this to
            // the main thread, so error() set right after create() still receives it.
            if (mRoomCallbacks.roomErrorCallback != null) {
                mRoomCallbacks.roomErrorCallback.onRoomError(e);
            } else if (mSocketCallbacks.socketErrorCallback != null) {
                mSocketCallbacks.socketErrorCallback.onSocketError(e);
            }
        }
    };

    /**
     * Receives socket lifecycle events; they may come from the socket client's thread, so app
     * callbacks are posted to the main handler.
     */
    private WebSocketClientObserver mWebSocketClientObserver = new WebSocketClientObserver() {
        @Override
        public void onConnectSocket() {
            // The status is set before posting, so a create() made inside onInitSocket already
            // sees CONNECTED.
            mRemonRoomStatus = RoomStatus.CONNECTED;

            mEventHandler.post(() -> {
                if (mInitWebSocketCallback != null) {
                    mInitWebSocketCallback.onInitSocket();
                }
            });
        }

        @Override
        public void onDisconnectSocket() {
            Logger.i(TAG, "WebSocketClient : disconnected channel");
            // An open or joined room reconnects. INIT reports an error, and CLOSE stays silent, as
            // does the socket that close() dropped.
            if (mRemonRoomStatus == RoomStatus.CONNECTED || mRemonRoomStatus == RoomStatus.JOIN) {
                if (mWebSocketClient != null) {
                    mWebSocketClient.doConnect();
                }
            } else if (mRemonRoomStatus != RoomStatus.CLOSE && mWebSocketClient != null) {
                mEventHandler.post(() -> {
                    RemonException re = new RemonException(RemonError.wsError, 4341, "Websocket has disconnected");
                    if (mSocketCallbacks.socketErrorCallback != null) {
                        mSocketCallbacks.socketErrorCallback.onSocketError(re);
                    }
                });
            }
        }

        // The status is checked when the posted task runs, so errors that arrive after close() are
        // dropped.
        @Override
        public void onError(RemonException e) {
            mEventHandler.post(()-> {
                if (mRemonRoomStatus == RoomStatus.CLOSE) return;
                else if (mSocketCallbacks.socketErrorCallback != null) {
                    mSocketCallbacks.socketErrorCallback.onSocketError(e);
                }
            });
        }

        // Answers the socket client's retry query from the status: 0 for CLOSE, -1 for INIT, and 1
        // for CONNECTED or JOIN.
        @Override
        public int checkStatusToRetry() {
            if (mRemonRoomStatus == RoomStatus.CLOSE) return 0;
            else if (mRemonRoomStatus == RoomStatus.INIT) return -1;
            return 1;
        }
    };

    /**
     * Builds a session from a server SessionVO and creates its media client before storing it. An
     * existing entry with the same id is replaced without being closed.
     */
    private RemonSession createViewerSession(RemonSession.Type type, Config config, SessionVO vo) {
        RemonSession remonSession = new RemonSession(this, type, config, vo);
        remonSession.createPeer();
        if (type == RemonSession.Type.PUBLISH) me = remonSession;
        sessions.put(vo.id, remonSession);
        return remonSession;
    }

    /**
     * Builds this client's session from the ids in a create or join reply. The token kept here is
     * what updateSession and leaveRoom send to the server.
     */
    private RemonSession createSenderSession(RemonSession.Type type, Config config, String id, String note, String token) {
        RemonSession remonSession = new RemonSession(this, type, config, id, note, token);
        remonSession.createPeer();
        if (type == RemonSession.Type.PUBLISH) me = remonSession;
        sessions.put(id, remonSession);
        return remonSession;
    }
}
