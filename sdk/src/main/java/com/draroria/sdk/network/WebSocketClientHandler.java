/*
 * Runs the client side of the signaling WebSocket. The upgrade request goes out when the channel
 * becomes active, and the first inbound message must be the HTTP answer that completes it and the
 * promise from handshakeFuture; text frames after that are dispatched. In context mode each
 * command updates RemonContext state, drives PeerConnectionManager and calls the observer. Most
 * callbacks run on the Netty I/O thread, while create and connect callbacks are posted to the main
 * thread through observerActionHandler. The promise exists only after handlerAdded, so the handler
 * must be in a pipeline before any event arrives.
 */
package com.draroria.sdk.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.util.Logger;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.CharsetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Netty inbound handler for the signaling WebSocket. It finishes the client handshake, then parses
 * each text frame as a JSON object and drives RemonContext state and observer callbacks from its
 * "command" field. Built with an OnSocketReceivedListener (the room socket), it hands each parsed
 * frame to that listener instead.
 */
public class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

    private static final String TAG = "WebSocketClientHandler";

    private final WebSocketClientHandshaker handshaker;
    /**
     * Created in handlerAdded and completed once, either by channelRead0 on success or by
     * exceptionCaught on failure.
     */
    private ChannelPromise handshakeFuture;
    private RemonContext mRemonContext;
    /**
     * Each constructor sets only one of these two fields; the other stays null and selects the
     * mode used by channelRead0.
     */
    private OnSocketReceivedListener mOnSocketReceivedListener;

    /**
     * Receives every text frame parsed as JSON; an exception it throws goes to exceptionCaught.
     */
    public interface OnSocketReceivedListener {
        void onSocketReceived(JSONObject json) throws Exception;
    }

    /**
     * Context mode: the listener stays null, so frames go through the command switch below.
     */
    public WebSocketClientHandler(WebSocketClientHandshaker handshaker, RemonContext remonCtx) {
        this.handshaker = handshaker;
        this.mRemonContext = remonCtx;
    }

    /**
     * Listener mode: mRemonContext stays null, so no command handling or observer posting may
     * happen.
     */
    public WebSocketClientHandler(WebSocketClientHandshaker handshaker, OnSocketReceivedListener listener) {
        this.handshaker = handshaker;
        this.mOnSocketReceivedListener = listener;
    }

    /**
     * Returns null if the handler has not yet been added to a pipeline.
     */
    public ChannelFuture handshakeFuture() {
        return handshakeFuture;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        handshakeFuture = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        Logger.i(TAG, "handshakeFuture start");
        // Sends the upgrade request; the server's answer arrives in channelRead0 as a
        // FullHttpResponse.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Logger.i(TAG, "channelInactive() - WebSocket Client disconnected!");
        ctx.fireChannelInactive();
        handlerRemoved(ctx);
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        // A failed handshake (for example an answer of 400 or above) fails the promise that
        // connectSocket waits on, and the useless channel is closed.
        if (!handshakeFuture.isDone()) {
            handshakeFuture.setFailure(cause);
            ctx.close();
        }
        // The base class passes the cause on to the next handler in the pipeline.
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        io.netty.channel.Channel ch = ctx.channel();
        // Until the handshake completes, the message must be the upgrade answer; finishHandshake
        // throws on a bad answer, and exceptionCaught then fails the promise.
        if (!this.handshaker.isHandshakeComplete()) {
            this.handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            Logger.i(TAG, "WebSocket Client connected!");
            this.handshakeFuture.setSuccess();
            return;
        }

        // Once the handshake is done, a further HTTP response is a protocol error; the thrown
        // exception reaches exceptionCaught, where the promise is already complete, so it is only
        // forwarded.
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            throw new IllegalStateException(
                    "Unexpected FullHttpResponse (getStatus=" + response.status() +
                            ", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');
        }

        WebSocketFrame frame = (WebSocketFrame) msg;
        // Frames that are not text frames are dropped without any action.
        if (frame instanceof TextWebSocketFrame) {
            TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
            Logger.v(TAG, "Received msg from netty: " + textFrame.text());
            // Text that is not a JSON object throws here and ends in exceptionCaught.
            JSONObject resp = new JSONObject(textFrame.text());
            // The listener gets the whole object, so in this mode frames need no "command" or
            // "code" field.
            if (mOnSocketReceivedListener != null) {
                mOnSocketReceivedListener.onSocketReceived(resp);
                return;
            }
            PeerConnectionManager pcMgr;
            // getString throws when a key is absent, so every context-mode frame, ping included,
            // must carry both "command" and "code".
            String command = resp.getString("command");
            String code = resp.getString("code");
            Channel remonChannel;

            // After a reconnect, the first frame of any command first rejoins the stored channel
            // as a viewer; the state is then reset to FIRST so this happens only once per
            // reconnect.
            if(mRemonContext.getConfig().getConnectState().equals(WebSocketClient.RECONNECT)){
                mRemonContext.getWebSocketClient().reJoinBroadcastChannelView(mRemonContext.getChannel().getId(), "VIEWER");
                mRemonContext.getConfig().setConnectState(WebSocketClient.FIRST);
            }

            switch (command) {
                case "onCreate":
                    remonChannel = Channel.getChannel(resp.getJSONObject("channel"));
                    if (remonChannel == null || remonChannel.getId() == null) {
                        Logger.e(TAG, "err: no channel id");
                        createConnectError("there is no channel info from server.");
                        return;
                    }

                    Logger.i(TAG, "onCreate: channel ID=" + remonChannel.getId());
                    // The peer connection is built with the configured ICE servers and a new
                    // capturer before the observer hears of the channel.
                    pcMgr = mRemonContext.getPeerConnectionManager();
                    mRemonContext.setChannel(remonChannel);
                    pcMgr.createPeerConnection2(mRemonContext.getConfig().getIceServers(),
                            mRemonContext.getMediaManager().createVideoCapturer());

                    // Posting makes onCreateChannel run later on the main thread, so it can arrive
                    // after the synchronous WAIT state callback below.
                    Message m = observerActionHandler.obtainMessage();
                    Bundle bundleForObserver = new Bundle();
                    bundleForObserver.putString("command", "onCreate");
                    bundleForObserver.putSerializable("channel", remonChannel);
                    m.setData(bundleForObserver);
                    observerActionHandler.sendMessage(m);

                    // The side that created the channel is marked as master.
                    mRemonContext.setMaster(true);
                    mRemonContext.setState(RemonState.WAIT);
                    mRemonContext.getObserver().onStateChange(RemonState.WAIT);
                    // On a broadcast (or room) channel, the next step depends on the ms type: "Ms" sends the
                    // dummy caster SDP and "Janus" creates the offer locally. A viewer channel
                    // sends the dummy viewer SDP. P2P channels stop here and wait.
                    if((remonChannel.getType() == ChannelType.BROADCAST || remonChannel.getType() == ChannelType.ROOM) && remonChannel.getMsType().equals("Ms")){
                        mRemonContext.getWebSocketClient().sendDummyCasterSdp();
                    }
                    else if((remonChannel.getType() == ChannelType.BROADCAST || remonChannel.getType() == ChannelType.ROOM) && remonChannel.getMsType().equals("Janus")){
                        pcMgr.createBroadcastOffer();
                    }
                    else if(remonChannel.getType() == ChannelType.VIEWER){
                        mRemonContext.getWebSocketClient().sendDummyViewerSdp();
                    }
                    break;

                case "onConnect":
                    Logger.i(TAG, "onConnect");
                    // CONNECT is set and reported before the code check, so a failing answer
                    // reports CONNECT and then FAIL.
                    mRemonContext.setState(RemonState.CONNECT);
                    mRemonContext.getObserver().onStateChange(RemonState.CONNECT);

                    // The code is compared as text: "503" takes the error path with the body as
                    // the message, while "200" continues.
                    if (code.startsWith("5")) {
                        createConnectError(resp.getString("body"));
                        return;
                    }
                    remonChannel = Channel.getChannel(resp.getJSONObject("channel"));
                    if (remonChannel == null || remonChannel.getId() == null) {
                        createConnectError("Can not retrieve and create channel connection");
                        return;
                    }

                    pcMgr = mRemonContext.getPeerConnectionManager();

                    mRemonContext.setChannel(remonChannel);
                    pcMgr.createPeerConnection2(mRemonContext.getConfig().getIceServers(),
                            mRemonContext.getMediaManager().createVideoCapturer());

                    // The message is only queued here; createOffer below starts on the I/O thread
                    // before onConnectChannel runs on the main thread.
                    m = observerActionHandler.obtainMessage();
                    bundleForObserver = new Bundle();
                    // The joining side is posted as "onConnect", so the observer receives
                    // onConnectChannel.
                    bundleForObserver.putString("command", "onConnect");
                    bundleForObserver.putSerializable("channel", remonChannel);
                    m.setData(bundleForObserver);
                    observerActionHandler.sendMessage(m);

                    // The joining side always creates the offer, while onCreate lets P2P channels
                    // wait.
                    pcMgr.createOffer();
                    break;

                case "onSdp":
                    pcMgr = mRemonContext.getPeerConnectionManager();
                    // The body is passed on unparsed as the remote session description.
                    pcMgr.setRemoteDescription(resp.getString("body"));
                    break;

                case "onIce":
                    // receive IceCandidate info
                    pcMgr = mRemonContext.getPeerConnectionManager();
                    pcMgr.addIceCandidate(resp.getString("body"));
                    break;

                case "ping":
                    // Pings are answered only in context mode; in listener mode the listener must
                    // reply itself.
                    this.mRemonContext.getWebSocketClient().sendPong();
                    break;

                case "onFetch" :
                    // The body is a JSON array encoded inside a string, so it is parsed a second
                    // time.
                    String body = resp.getString("body");

                    Logger.v(TAG, "search result:"+body);
                    JSONArray chs = new JSONArray(body);
                    mRemonContext.getObserver().onSearchChannels(Channel.getChannels(chs));

                    break;
                case "onMessage":
                    // Both observer overloads are called for each message, the body-only one
                    // first.
                    mRemonContext.getObserver().onMessage(resp.getString("body"));
                    mRemonContext.getObserver().onMessage(resp.getString("code"), resp.getString("body"));
                    break;

                case "onStateChange":
                    String stateString = resp.getString("body");
                    switch (stateString) {
                        // A remote CLOSE acts only while the local state is CONNECT, COMPLETE or
                        // FAIL; in any other state it is ignored.
                        case "CLOSE":
                            switch (mRemonContext.getState()) {
                                case CONNECT:
                                case COMPLETE:
                                case FAIL:
                                    mRemonContext.requestClose(CloseType.OTHER_UNEXPECTED);
                                    mRemonContext.getStatObserver().stopReport();
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case "EXIT":
                            mRemonContext.setState(RemonState.EXIT);
                            mRemonContext.getObserver().onStateChange(RemonState.EXIT);
                            // Stat reporting stops on EXIT, but not on the CONNECT and FAIL states
                            // below.
                            mRemonContext.getStatObserver().stopReport();
                            break;

                        case "CONNECT":
                            mRemonContext.setState(RemonState.CONNECT);
                            mRemonContext.getObserver().onStateChange(RemonState.CONNECT);
                            break;

                        case "FAIL":
                            mRemonContext.setState(RemonState.FAIL);
                            mRemonContext.getObserver().onStateChange(RemonState.FAIL);
                            break;
                        default:
                            break;
                    }
                    break;

                case "onDisconnectChannel":
                    mRemonContext.getStatObserver().stopReport();
                    // Only P2P channels move to CLOSE; other types keep their state, but every
                    // type notifies the observer. This reads the stored channel, so onCreate or
                    // onConnect must have set it.
                    if (mRemonContext.getChannel().getType() == ChannelType.P2P) {
                        mRemonContext.setState(RemonState.CLOSE);
                    }
                    mRemonContext.getObserver().onDisconnectChannel(resp.getString("body"));
                    break;

                case "onError":
                    // Here the state is set and onError is called, but no onStateChange callback
                    // is made.
                    mRemonContext.setState(RemonState.FAIL);
                    RemonException re = new RemonException(RemonErrorCode.unknown);
                    re.setDescription(resp.getString("body"));
                    mRemonContext.getObserver().onError(re);
                    break;

                case "onRoomEvent":
                    // body is "join" or "leave"; channel is the member's channel.
                    mRemonContext.getObserver().onRoomEvent(resp.getString("body"),
                            resp.getJSONObject("channel").getString("id"));
                    break;

                case "onChannelEvent":
                    // body is the event type ("speaker"), channel the shared channel and receiver
                    // the channel linked to it.
                    mRemonContext.getObserver().onChannelEvent(resp.getString("body"),
                            resp.getJSONObject("channel").getString("id"), resp.getString("receiver"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the main looper. Each message carries "command" and an optional serializable
     * "channel"; this class posts "onCreate" and "onConnect".
     */
    public Handler observerActionHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg){
            Bundle data = msg.getData();
            Channel remonChannel = null;
            // Without a "channel" entry the observer receives null.
            if (data.containsKey("channel"))
                remonChannel = (Channel)data.getSerializable("channel");
            // Every message must carry "command", because a switch on a null string throws.
            switch (data.getString("command")) {
                case "onCreate":
                    mRemonContext.getObserver().onCreateChannel(remonChannel);
                    break;

                case "onConnect":
                    mRemonContext.getObserver().onConnectChannel(remonChannel);
                    break;

                case "onDisconnect":
                    mRemonContext.getObserver().onDisconnectChannel(data.getString("body"));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Reports the error first, then sets FAIL and reports the state change, all on the calling
     * thread.
     */
    private void createConnectError(String msg) {
        Logger.i(TAG, "createConnectError:" + msg);
        RemonException ex = new RemonException(RemonErrorCode.connectError, msg);
        mRemonContext.getObserver().onError(ex);
        mRemonContext.setState(RemonState.FAIL);
        mRemonContext.getObserver().onStateChange(RemonState.FAIL);
    }
}
