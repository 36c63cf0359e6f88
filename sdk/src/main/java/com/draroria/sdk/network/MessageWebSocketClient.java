/*
 * Sends room and session requests as JSON over a WebSocket and routes the server's replies back to
 * the callers. Each request stores a callback and a response class under its tx id before it is
 * sent. onSocketReceived looks up that tx, deserializes the reply with Gson and posts the callback
 * to the main looper. Server errors, session events and room messages go to the command observer
 * instead. Connection failures and retry decisions go to the socket observer.
 */
package com.draroria.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draroria.sdk.RemonError;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.data.room.CreateRoomVO;
import com.draroria.sdk.data.room.DeleteRoomVO;
import com.draroria.sdk.data.room.ErrorVO;
import com.draroria.sdk.data.room.EventVO;
import com.draroria.sdk.data.room.FetchRoomVO;
import com.draroria.sdk.data.room.FetchRoomsVO;
import com.draroria.sdk.data.room.JoinRoomVO;
import com.draroria.sdk.data.room.ModifyRoomVO;
import com.draroria.sdk.data.room.RoomVO;
import com.draroria.sdk.data.room.SessionVO;
import com.draroria.sdk.data.room.SubscribeVO;
import com.draroria.sdk.data.room.UpdateSessionVO;
import com.draroria.sdk.util.Logger;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The client is also the listener for its own connection handler, so frames read by the connection
 * made in doConnect come back through onSocketReceived.
 */
public class MessageWebSocketClient extends WebSocketClient implements WebSocketClientHandler.OnSocketReceivedListener {
    private static final String TAG = "MessageWebSocketClient";

    //Observer
    private MessageCommandObserver mCommandObserver;

    //JSON Parser
    private Gson mGson = new Gson();

    //Handler
    private Handler mReceiverHandler = new Handler(Looper.getMainLooper());

    //Callback response
    private Map<String, ResponseItem> mResponseMap = new ConcurrentHashMap<>();

    //Handler callback for server response
    class ResponseItem {
        /**
         * Called at most once, because the entry is removed from the pending map before the reply
         * is dispatched.
         */
        OnWebSocketCallback callback;
        Class _class;

        ResponseItem(OnWebSocketCallback callback, Class _class) {
            this._class = _class;
            this.callback = callback;
        }
    }

    public interface OnWebSocketCallback {
        void onReceive(Object o);
    }

    /**
     * A failure while setting up the socket for the URL is reported as error 4111 instead of being
     * thrown, so the object is still created. Nothing is reported if the inherited observer field
     * is null.
     */
    public MessageWebSocketClient(String url, WebSocketClientObserver socketObserver, MessageCommandObserver commandObserver) {
        super(socketObserver);
        mCommandObserver = commandObserver;

        try {
            initWebSocket(url);
        } catch (Exception e) {
            e.printStackTrace();
            if (mWebSocketClientObserver != null) {
                RemonException ex = new RemonException(e, RemonError.wsError, 4111, "invalid URI");
                mWebSocketClientObserver.onError(ex);
            }
        }
    }

    /**
     * Builds a Netty handshaker for WebSocket version 13 with no subprotocol, extensions allowed,
     * no extra headers and a 65535-byte limit on frame payloads, then connects through the base
     * class. Any exception is logged and turned into false.
     */
    public boolean doConnect() {
        try {
            WebSocketClientHandler webSocketClientHandler = new WebSocketClientHandler(
                    WebSocketClientHandshakerFactory.newHandshaker(
                            new URI(url), WebSocketVersion.V13, null, true, new DefaultHttpHeaders(), 65535), this);
            return connectSocket(webSocketClientHandler);
        } catch (Exception ex) {
            Logger.e(TAG, "failed to connect : " + ex.toString());
            return false;
        }
    }

    /**
     * Pending callbacks are cleared first, so a late reply whose tx is no longer mapped is dropped
     * by onSocketReceived and never reaches a caller.
     */
    public void close() {
        if (mResponseMap != null) mResponseMap.clear();
        try {
            closeSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.d(TAG, "close() - WSClient close is done" );
    }

    /**
     * Asks the socket observer what to do after a failed connection. A result of 0 resets the
     * counter and stops, 1 retries, and any other value reports error 4241. With the counter
     * starting at 0, calls at counts 0 to 4 retry, so there are five retries. The sixth call finds
     * the count at 5, resets it and reports error 4342.
     */
    @Override
    void retryConnectSocket() {
        if (mWebSocketClientObserver != null) {
            int result = mWebSocketClientObserver.checkStatusToRetry();
            if (result == 0) {
                reconnectTryCount = 0;
                return;
            } else if (result == 1) {
                if (reconnectTryCount >= 5) {
                    reconnectTryCount = 0;
                    if (mWebSocketClientObserver != null) {
                        RemonException re = new RemonException(RemonError.wsError,
                                4342,
                                "failed to connect server");
                        mWebSocketClientObserver.onError(re);
                    }
                } else {
                    Log.i(TAG, "doConnect : retry connect ");
                    reconnectTryCount++;
                    doConnect();
                }
                return;
            }
        }
        // Reached when the observer returns a value other than 0 or 1. With no observer, nothing
        // is reported.
        if (mWebSocketClientObserver != null) {
            RemonException re = new RemonException(RemonError.wsError,
                    4241,
                    "failed to open web socket");
            mWebSocketClientObserver.onError(re);
        }
    }

    /**
     * Write failures become observer errors instead of exceptions. An interrupted write becomes
     * error 4341, and a RemonException from the write is passed on unchanged.
     */
    private void sendMsg(String msg) {
        Logger.v(TAG, "send=" + msg);
        try {
            writeAndFlush(msg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            RemonException ex = new RemonException(e, RemonError.wsError, 4341, "Can't send ws message to Remon Server");
            mWebSocketClientObserver.onError(ex);
        } catch (RemonException re) {
            mWebSocketClientObserver.onError(re);
        }

    }

    /**
     * The entry is keyed by the request's tx so the reply can be matched to it, and a second
     * request with the same tx replaces the earlier entry. The map is concurrent, so additions
     * from requests and removals in the receive path stay consistent.
     */
    private void addResponseCallback(String tx, OnWebSocketCallback callback, Class _class) {
        mResponseMap.put(tx, new ResponseItem(callback, _class));
    }

    //*************
    // ROOM REQUEST
    //*************
    public void createRoom(String token, String roomName, String nickName, OnWebSocketCallback callback) {
        // The room type is fixed to BROADCAST. As in the other sending methods, the callback is
        // registered before sending, so a reply that arrives quickly still finds its entry.
        CreateRoomVO.Request request = new CreateRoomVO.Request(token, RoomVO.RoomType.BROADCAST,roomName, nickName);
        addResponseCallback(request.tx, callback, CreateRoomVO.Response.class);
        String msg = mGson.toJson(request);
        sendMsg(msg);
    }

    public void joinRoom(String token, String roomId, String nickName, OnWebSocketCallback callback) {
        JoinRoomVO.Request request = new JoinRoomVO.Request(token,roomId, nickName);
        addResponseCallback(request.tx, callback, JoinRoomVO.Response.class);
        String msg = mGson.toJson(request);
        sendMsg(msg);
    }

    public void deleteRoom(String sToken, String sessionId, OnWebSocketCallback callback) {
        DeleteRoomVO.Request request = new DeleteRoomVO.Request();
        request.sessionToken = sToken;
        request.sessionId = sessionId;
        addResponseCallback(request.tx, callback, DeleteRoomVO.Response.class);
        String msg = mGson.toJson(request);
        sendMsg(msg);
    }

    public void leavRoom() {

    }

    public void fetchRooms(String token, OnWebSocketCallback callback) {
        FetchRoomsVO.Request request = new FetchRoomsVO.Request(token, RoomVO.RoomType.BROADCAST);
        addResponseCallback(request.tx, callback, FetchRoomsVO.Response.class);
        String msg = mGson.toJson(request);
        sendMsg(msg);
    }

    public void fetchRoom(String token, String roomID, OnWebSocketCallback callback) {
        FetchRoomVO.Request request = new FetchRoomVO.Request(token,roomID);
        addResponseCallback(request.tx, callback, FetchRoomVO.Response.class);
        String msg = mGson.toJson(request);
        sendMsg(msg);
    }

    public void subscribe(boolean subscribe, String token, OnWebSocketCallback callback) {
        SubscribeVO.Request request = new SubscribeVO.Request(subscribe, token);
        addResponseCallback(request.tx, callback, SubscribeVO.Response.class);
        String msg = mGson.toJson(request);
        sendMsg(msg);
    }

    public void modifyRoom( OnWebSocketCallback callback) {
        ModifyRoomVO.Request request = new ModifyRoomVO.Request();
        addResponseCallback(request.tx, callback, ModifyRoomVO.Response.class);
        String msg = mGson.toJson(request);
        sendMsg(msg);
    }

    public void updateSession(String sToken, SessionVO sessionVO, OnWebSocketCallback callback) {
        UpdateSessionVO.Request request = new UpdateSessionVO.Request();
        request.sessionToken = sToken;
        request.session = sessionVO;
        addResponseCallback(request.tx, callback, UpdateSessionVO.Response.class);
        String msg = mGson.toJson(request);
        sendMsg(msg);
    }

    public void fetchMessages(OnWebSocketCallback callback) {

    }



    /**
     * Success callbacks, errors, session events and room messages are all posted to the main
     * looper, in the order they arrive.
     */
    @Override
    public void onSocketReceived(JSONObject json) throws Exception {
        Logger.d(TAG, json.toString());
        String jsonString = json.toString();
        String  command = json.getString("command");
        // An ack is matched case-insensitively and ignored before any lookup, so it leaves the
        // pending callback for that tx in place.
        String tx = json.getString("tx");

        //응답에 대해 만들어 놓은 콜백이 있으면 호출
        if ("ack".compareToIgnoreCase(command) == 0) {
            //skip
            return;
        } else if (mResponseMap.containsKey(tx)) {
            // A server error for a pending request removes the callback without calling it. The
            // error goes to the command observer, so that request's callback never fires.
            if(command.equals("error")) {
                mResponseMap.remove(tx);
                ErrorVO error = mGson.fromJson(jsonString, ErrorVO.class);
                // The error code arrives as a string: "4001" becomes 4001, while a non-numeric
                // value makes parseInt throw NumberFormatException out of this method before
                // anything is posted.
                int code = Integer.parseInt(error.errorCode);
                RemonException re = new RemonException( RemonError.wsError, code, error.reason);
                mReceiverHandler.post(() -> mCommandObserver.onError(re));
            }
            else {
                // remove can return null if the entry was taken out after the containsKey check,
                // for example by close. The null test covers that case.
                ResponseItem item = mResponseMap.remove(tx);
                if (item != null) {
                    Object obj = mGson.fromJson(jsonString, item._class);
                    mReceiverHandler.post(() -> item.callback.onReceive(obj));
                }
            }
        }
        //onEvent command 처리
        else if (command.equals("onEvent")) {
            // Events are handled only when no pending callback matches the frame's tx, because the
            // tx lookup is checked first.
            JSONObject eventObj = json.getJSONObject("event");
            String eventString = eventObj.toString();
            String eventType = eventObj.getString("type");

            switch(eventType) {
                case "onSessionUpdated":
                case "onSessionCreated":
                case "onSessionDeleted":
                    // A TypeToken subclass keeps the generic argument SessionVO, which erasure
                    // would lose with a plain class literal, so body.payload is built as a
                    // SessionVO.
                    Type bodyType= new TypeToken<EventVO<SessionVO>>(){}.getType();
                    EventVO<SessionVO> vo = mGson.fromJson(eventString, bodyType);
                    // All three session event types share this path, and the observer tells them
                    // apart by eventType.
                    mReceiverHandler.post(() -> mCommandObserver.onSessionEvent(eventType, vo.body.payload));
                    break;
                // A room message: the payload of an event that a member sent with sendEvent.
                case "onMessage":
                    String payload = eventObj.getJSONObject("body").getString("payload");
                    mReceiverHandler.post(() -> mCommandObserver.onRoomMessage(payload));
                    break;
                // Room modified and room deleted events, and any unlisted type, are dropped
                // without notice.
                case "onRoomModified":
                case "onRoomDeleted":
                    break;
            }

        }
        else if (command.equals("error")) {
            // An error frame whose tx matches no pending request is still reported, in the same
            // way. Any other unmatched command is ignored.
            ErrorVO error = mGson.fromJson(jsonString, ErrorVO.class);
            int code = Integer.parseInt(error.errorCode);
            RemonException re = new RemonException( RemonError.wsError, code, error.reason);
            mReceiverHandler.post(() -> mCommandObserver.onError(re));
        }

    }
}
