/*
 * Keeps one WebSocket connection to a signaling server open over Netty and turns signaling calls
 * into JSON text frames written on it. initWebSocket splits the URL into scheme, host and port;
 * connectSocket then builds a bootstrap whose per-channel pipeline puts TLS first for any scheme
 * but "ws", followed by the HTTP codec, aggregator, compression and the WebSocketClientHandler,
 * and waits for both the TCP connect and the WebSocket handshake. Connect and close events are
 * posted to the main thread, where a failed connect also schedules retryConnectSocket one second
 * later. The command methods build a Message from the config's token and service id, serialize it
 * with Gson and write it through writeAndFlush. close shuts the event loop group down, after which
 * no bootstrap can be built and later connects return false.
 */
package com.draroria.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonError;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.data.Message;
import com.draroria.sdk.util.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.SimpleTrustManagerFactory;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;

import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Opens a Netty WebSocket channel to the signaling URL. Connect and disconnect are reported
 * through the observer on the Android main thread; subclasses (MessageWebSocketClient) may decide
 * how a retry is done. Built with a RemonContext, it is the signaling client: it writes each
 * SignalCommandObserver operation as one data/Message JSON text frame.
 */
public class WebSocketClient implements SignalCommandObserver {
    private static final String    TAG          = "WebSocketClient";
    /**
     * Full signaling URL as given to initWebSocket; doConnect parses it again for each handshaker.
     */
    String                         url;
    /**
     * Decides the pipeline in initChannel: "ws" gets no TLS handler, any other value gets one.
     */
    private String                 mScheme;
    private String                 mHost;
    /**
     * Derived in initWebSocket; may be -1 when the URL has no port and the scheme is neither ws
     * nor wss.
     */
    private int                    mPort;
    private Bootstrap              mBootstrap;
    /**
     * Set only after the handshake succeeds in connectSocket and cleared by closeSocket, so writes
     * before the first handshake or after close are skipped.
     */
    Channel                        mChannel             = null;
    /**
     * Counts retries since the last successful connect; connectSocket, closeSocket and
     * retryConnectSocket reset it to 0.
     */
    int                            reconnectTryCount = 0;
    /**
     * Static, so it is shared by every instance and filled at most once per process.
     */
    private static TrustManager[] sTrustManagers = null;
    /**
     * Connect states stored in Config; the handler reads them to decide whether to rejoin a
     * channel.
     */
    public static final String    RECONNECT        = "RECONNECT";
    public static final String    FIRST            = "FIRST";

    /**
     * One group per instance, created in the constructor; null after closeSocket, which makes
     * initBootstrap give no bootstrap.
     */
    private EventLoopGroup mEventGroup = null;
    WebSocketClientObserver        mWebSocketClientObserver;
    /**
     * Read by initChannel when each new channel is set up, so connectSocket must assign it before
     * connecting.
     */
    private WebSocketClientHandler mWebSocketClientHandler = null;
    /**
     * Posts observer callbacks and delayed retries onto the Android main thread, since Netty
     * listeners run on event loop threads.
     */
    private Handler                mHandler            = new Handler(Looper.getMainLooper());

    /** Signaling client only: its context, the state of its last connect and its listener. */
    private RemonContext           mRemonContext        = null;
    private String                 mConnectState        = FIRST;
    private disconnectChannelListener mDisconnectChannelListener = null;
    private Gson                   mGson                = new Gson();

    /**
     * Runs on the main thread each time the connected signaling socket closes.
     */
    public interface disconnectChannelListener {
        void onDisconnectChannel();
    }

    /**
     * Shared setup for both constructors; the event loop group made here is reused by every
     * connect until close.
     */
    WebSocketClient(WebSocketClientObserver observer) {
        mWebSocketClientObserver = observer;
        getSslTrustAllHosts();
        // Routes Netty's internal logging through java.util.logging.
        InternalLoggerFactory.setDefaultFactory(JdkLoggerFactory.INSTANCE);
        mEventGroup = new NioEventLoopGroup();
    }

    /**
     * The signaling client for Config's socket URL. connectState ("FIRST" or "RECONNECT") goes into
     * Config at once; errors go to the context's observer. A bad URL is reported with 4111 and
     * makes doConnect return false.
     */
    public WebSocketClient(RemonContext remonContext, String connectState, disconnectChannelListener listener) {
        // Runs the base setup with no observer first; the anonymous observer below replaces it
        // before initWebSocket can report an error.
        this((WebSocketClientObserver) null);
        mRemonContext = remonContext;
        mConnectState = connectState;
        mDisconnectChannelListener = listener;
        // Written at once so the handler sees the right state even before doConnect is called.
        mRemonContext.getConfig().setConnectState(connectState);
        mWebSocketClientObserver = new WebSocketClientObserver() {
            @Override
            public void onConnectSocket() {
            }

            @Override
            public void onDisconnectSocket() {
                if (mDisconnectChannelListener != null) mDisconnectChannelListener.onDisconnectChannel();
            }

            @Override
            public void onError(RemonException re) {
                if (mRemonContext.getObserver() != null) mRemonContext.getObserver().onError(re);
            }

            /**
             * Only a reconnect is retried: a client its context does not use yet failed its first
             * connect, and doConnect's false already told the caller.
             */
            @Override
            public int checkStatusToRetry() {
                return mRemonContext.getWebSocketClient() == WebSocketClient.this ? 1 : 0;
            }
        };

        try {
            // On failure the exception is only reported; url keeps the bad value, so a later
            // doConnect fails its URI parse and returns false.
            initWebSocket(mRemonContext.getConfig().getSocketUrl());
        } catch (Exception e) {
            e.printStackTrace();
            mWebSocketClientObserver.onError(new RemonException(e, RemonError.wsError, 4111, "invalid URI"));
        }
    }

    /**
     * Puts state into Config first, so that after a "RECONNECT" the handler rejoins the current
     * channel on the next message, then connects with a new handler (same handshake as
     * MessageWebSocketClient). Returns false when the connect or the handshake failed or the
     * client was closed.
     */
    public boolean doConnect(String state) {
        mConnectState = state;
        mRemonContext.getConfig().setConnectState(state);
        try {
            // Handshaker for version 13 with no subprotocol, extensions allowed and a 65535-byte
            // maximum frame payload; a new one is needed per connect because a handshaker is
            // single-use.
            WebSocketClientHandler webSocketClientHandler = new WebSocketClientHandler(
                    WebSocketClientHandshakerFactory.newHandshaker(
                            new URI(url), WebSocketVersion.V13, null, true, new DefaultHttpHeaders(), 65535), mRemonContext);
            // Netty's sync rethrows a failed connect or handshake, so those cases land in the
            // catch below and give false.
            return connectSocket(webSocketClientHandler);
        } catch (Exception ex) {
            Logger.e(TAG, "failed to connect : " + ex.toString());
            return false;
        }
    }

    void initWebSocket(String url) throws Exception {
        this.url = url;
        URI uri = new URI(this.url);
        // A null scheme becomes "ws", which also selects the plain pipeline in initChannel.
        mScheme = uri.getScheme() == null ? "ws" : uri.getScheme();
        String host = uri.getHost() == null ? "signaling.example" : uri.getHost();
        int port;

        // URI.getPort returns -1 when the URL names no port, so the default is chosen from the
        // scheme.
        if (uri.getPort() == -1) {
            if ("ws".equalsIgnoreCase(mScheme)) {
                port = 8081;
            } else if ("wss".equalsIgnoreCase(mScheme)) {
                port = 443;
            } else {
                port = -1;
            }
        } else {
            port = uri.getPort();
        }
        Logger.d(TAG, "scheme=" + mScheme + ", host=" + host + ",port=" + port);
        this.mHost = host;
        this.mPort = port;
    }

    /**
     * Builds a fresh bootstrap for each connect so the current mWebSocketClientHandler is the one
     * used by the new pipeline.
     */
    void initBootstrap() {
        mBootstrap = null;

        // After closeSocket the group is gone; leaving mBootstrap null makes connectSocket return
        // false.
        if (mEventGroup == null) return;

        mBootstrap = new Bootstrap();
        // Keep-alive is on, and a connect attempt is failed after 3000 ms.
        mBootstrap.group(mEventGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void exceptionCaught(final ChannelHandlerContext ctx, Throwable cause) throws Exception {
                        super.exceptionCaught(ctx, cause);
                    }

                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Called once per new socket channel, before any data flows.
                        ChannelPipeline p = ch.pipeline();
                        if ("ws".equalsIgnoreCase(mScheme)) {
                            // Aggregates HTTP messages of up to 65536 bytes so the handshake
                            // response reaches the handler as one object.
                            p.addLast(
                                    new HttpClientCodec(),
                                    new HttpObjectAggregator(65536),
                                    WebSocketClientCompressionHandler.INSTANCE,
                                    mWebSocketClientHandler);
                        } else {
                            final SslProvider provider = SslProvider.JDK;
                            SslContext sslContext = null;
                            try {
                                // Trust factory of the platform's default algorithm, initialized
                                // with a null KeyStore so it uses the default trusted
                                // certificates.
                                TrustManagerFactory tmf = SimpleTrustManagerFactory.getInstance(SimpleTrustManagerFactory.getDefaultAlgorithm());
                                tmf.init((KeyStore) null);
                                sslContext = SslContextBuilder.forClient()
                                        .sslProvider(provider)
                                        .trustManager(tmf)
                                        .build();
                            } catch (SSLException e) {
                                e.printStackTrace();
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (KeyStoreException e) {
                                e.printStackTrace();
                            }
                            getTrustManager();
                            // Added first so bytes are decrypted before the HTTP codec sees them;
                            // host and port are passed to the TLS engine as the peer.
                            p.addFirst(sslContext.newHandler(ch.alloc(), mHost, mPort));

                            p.addLast(
                                    new HttpClientCodec(),
                                    new HttpObjectAggregator(65536),
                                    WebSocketClientCompressionHandler.INSTANCE,
                                    mWebSocketClientHandler);
                        }
                    }
                });
    }

    /**
     * Returns true only after both the TCP connect and the WebSocket handshake succeeded; a
     * failure of either is thrown out of sync and handled by the caller.
     */
    boolean connectSocket(final WebSocketClientHandler clientHandler) throws Exception {
        mWebSocketClientHandler = clientHandler;
        this.initBootstrap();
        if(mBootstrap == null) {
            return false;
        }

        // Connects to the host and port found by initWebSocket.
        final ChannelFuture channelFuture = mBootstrap.connect(mHost, mPort);

        // This listener runs on the event loop before sync returns, so the failure branch
        // schedules a retry even though sync then throws.
        channelFuture.addListener((ChannelFutureListener) future -> {
            if (!future.isSuccess()) {
                Logger.d(TAG, "doConnect : failed to connect");
                try {
                    // Releases the half-opened channel; errors while closing are ignored.
                    future.channel().close();
                } catch (Exception ignore) {}
                // Retry runs one second later on the main thread, where retryConnectSocket decides
                // whether to connect again.
                mHandler.postDelayed(WebSocketClient.this::retryConnectSocket, 1000);
            } else {
                Logger.d(TAG, "doConnect : completed to connect");
                // A successful TCP connect starts a new retry chain.
                reconnectTryCount = 0;
                Channel ch = future.channel();
                // Fires on any close of this channel, whether from closeSocket or from the server,
                // and tells the observer on the main thread.
                ch.closeFuture().addListener((ChannelFutureListener) closeFuture -> {
                    Log.i(TAG, "disconnectChannelListener.onDisconnectChannel() - disconnected channel");
                    mHandler.post(() -> {
                        if (mWebSocketClientObserver != null) mWebSocketClientObserver.onDisconnectSocket();
                    });
                });
            }
        }).sync();

        // Waits for the handler to finish the WebSocket upgrade; onConnectSocket is posted only on
        // success.
        mWebSocketClientHandler.handshakeFuture().addListener(future -> {
            if(future.isSuccess()) {
                Logger.d(TAG, "doConnect : completed to handshake");
                mHandler.post(() -> {
                    if (mWebSocketClientObserver != null) mWebSocketClientObserver.onConnectSocket();
                });
            }
        }).sync();
        // Assigned last, so writeAndFlush and isEnabled see the channel only once it can carry
        // WebSocket frames.
        mChannel = channelFuture.channel();
        return true;
    }

    /**
     * Order matters: the channel is closed and awaited before its event loop group is shut down.
     */
    void closeSocket() {
        if (mChannel != null) {
            Logger.d(TAG, "close() - close websocket channel");
            // Waits without being interruptible; this close also triggers the close listener and
            // onDisconnectSocket.
            mChannel.close().syncUninterruptibly();
            mChannel = null;
        }
        if (mEventGroup != null) {
            Logger.d(TAG, "close() -  shutdown event loop group");
            // After this no new channel can be created by this instance.
            mEventGroup.shutdownGracefully();
            mEventGroup = null;
        }
        reconnectTryCount = 0;
    }

    /**
     * Waits until the frame is written; a failed write is rethrown by sync. With no channel
     * nothing is written.
     */
    void writeAndFlush(String msg) throws InterruptedException, RemonException {
        final TextWebSocketFrame frame = new TextWebSocketFrame(msg);
        if (mChannel != null) {
            if(mChannel.isActive() && mChannel.isOpen()) {
                mChannel.writeAndFlush(frame).sync();
            } else {
                // Channel exists but is closed or inactive, reported as 4341.
                throw new RemonException(RemonError.wsError, 4341, "Channel is not available");
            }
        }
    }

    /**
     * The signaling client's retry: one more connect when the observer answers 1. When that one
     * fails too it reports 4342. MessageWebSocketClient overrides this.
     */
    void retryConnectSocket() {
        // Retry is skipped and the count reset when there is no observer or it answers 0.
        if (mWebSocketClientObserver == null || mWebSocketClientObserver.checkStatusToRetry() == 0) {
            reconnectTryCount = 0;
            return;
        }
        // Trace: first failure finds count 0, raises it to 1 and reconnects; if that fails too the
        // count is 1, so it is reset and 4342 is reported.
        if (reconnectTryCount >= 1) {
            reconnectTryCount = 0;
            mWebSocketClientObserver.onError(new RemonException(RemonError.wsError, 4342, "failed to connect server"));
            return;
        }
        Log.i(TAG, "doConnect : retry connect ");
        // Runs on the main thread via mHandler, where doConnect waits for the connect and
        // handshake.
        reconnectTryCount++;
        // Uses the last state given to doConnect or the constructor.
        doConnect(mConnectState);
    }

    /**
     * Closes the socket for good; a later send does nothing.
     */
    @Override
    public void close() {
        // Closing the channel here also posts onDisconnectSocket, so the disconnect listener runs
        // after a deliberate close too.
        closeSocket();
        Logger.d(TAG, "close() - WSClient close is done");
    }

    //*******************
    // SIGNALING COMMANDS
    //*******************
    @Override
    public boolean isEnabled() {
        // True only while a handshaken channel is both open and active.
        return isWebsocketChannelEnabled();
    }

    @Override
    public boolean createBroadcastRoom(String name) {
        // Room creation sends the name as body and a ROOM channel with no id.
        return send(newMessage("create").body(name).channel(newChannel(null, ChannelType.ROOM)));
    }

    /**
     * Callers pass the channel name first and an optional wanted channel id second.
     */
    @Override
    public boolean createBroadcastChannel(String channelName, String targetId, ChannelType type) {
        return send(newMessage("create").body(channelName).channel(newChannel(targetId, type)));
    }

    @Override
    public boolean joinBroadcastChannel(String channelId, ChannelType type) {
        // The channel id and type go inside the channel object; there is no body.
        return send(newMessage("join").channel(newChannel(channelId, type)));
    }

    @Override
    public boolean reconnectChannel(String channelId, ChannelType type) {
        // Reconnecting sends the same "join" command as a first join.
        return joinBroadcastChannel(channelId, type);
    }

    @Override
    public boolean reJoinBroadcastChannelView(String channelId, String type) {
        // Type arrives as a string and is converted with ChannelType.fromString before the join.
        return joinBroadcastChannel(channelId, ChannelType.fromString(type));
    }

    /**
     * Callers pass the level first and the channel id second.
     */
    @Override
    public boolean simulcastChannelView(String level, String channelId, ChannelType type) {
        return send(newMessage("simulcast").body(level).channel(newChannel(channelId, type)));
    }

    @Override
    public void connectChannel(String channelId) {
        // Always a P2P channel; the send result is not returned.
        send(newMessage("connect").channel(newChannel(channelId, ChannelType.P2P)));
    }

    /**
     * Leaves the context's own channel (sent without a channel when there is none yet).
     */
    @Override
    public void disconnectionChannel() {
        send(newMessage("disconnect").channel(mRemonContext.getChannel()));
    }

    /**
     * The body is the JSON text {"type":"offer"|"answer","sdp":...} that the peer's onSdp reads.
     */
    @Override
    public void sendSdp(SessionDescription description, boolean onIceCandidate) {
        JsonObject sdp = new JsonObject();
        // canonicalForm gives the lower-case type name of the description.
        sdp.addProperty("type", description.type.canonicalForm());
        sdp.addProperty("sdp", description.description);
        send(newMessage("sdp").body(sdp.toString()));
    }

    @Override
    public void sendDummyCasterSdp() {
        // Both dummy variants send the "dummySdp" command; only the body, CASTER or VIEWER,
        // differs.
        sendDummySdp("CASTER");
    }

    @Override
    public void sendDummyViewerSdp() {
        sendDummySdp("VIEWER");
    }

    @Override
    public void sendDummySdp(String command) {
        send(newMessage("dummySdp").body(command));
    }

    @Override
    public void sendStateChange(RemonState state) {
        // The body is the string from state.getState().
        send(newMessage("state").body(state.getState()));
    }

    /**
     * The body is the JSON text {"sdpMid","sdpMLineIndex","candidate"} that the peer's onIce reads.
     */
    @Override
    public void sendCandidate(IceCandidate iceCandidate) {
        JsonObject candidate = new JsonObject();
        candidate.addProperty("sdpMid", iceCandidate.sdpMid);
        candidate.addProperty("sdpMLineIndex", iceCandidate.sdpMLineIndex);
        candidate.addProperty("candidate", iceCandidate.sdp);
        send(newMessage("ice").body(candidate.toString()));
    }

    @Override
    public void sendMessage(String message) {
        send(newMessage("message").body(message));
    }

    /**
     * Callers (Remon, RemonClient) pass the channel id first and the message second.
     */
    @Override
    public void sendMessage(String channelId, String message) {
        // The channel id goes into the receiver field rather than a channel object.
        send(newMessage("message").body(message).receiver(channelId));
    }

    @Override
    public void searchChannels(String keyword) {
        // The keyword travels as the body.
        send(newMessage("search").body(keyword));
    }

    @Override
    public void sendPong() {
        // Carries only token, command and service id.
        send(newMessage("pong"));
    }

    /**
     * Every message carries the token and service id of the context's config.
     */
    private Message.Builder newMessage(String command) {
        return new Message.Builder(mRemonContext.getConfig().getToken())
                .command(command)
                .serviceId(mRemonContext.getConfig().getServiceId());
    }

    /**
     * Fully qualified because Netty's Channel is imported in this file; the service id comes from
     * the context's config.
     */
    private com.draroria.sdk.data.Channel newChannel(String channelId, ChannelType type) {
        return new com.draroria.sdk.data.Channel.Builder(channelId, mRemonContext.getConfig().getServiceId())
                .type(type)
                .build();
    }

    /**
     * Null fields are left out of the JSON. A send failure goes to the observer as onError and
     * gives false.
     */
    private boolean send(Message.Builder builder) {
        // Builds the message and serializes it with the default Gson settings.
        String msg = mGson.toJson(builder.build());
        Logger.v(TAG, "send=" + msg);
        try {
            writeAndFlush(msg);
            return true;
        } catch (RemonException re) {
            // RemonExceptions from writeAndFlush, such as 4341, are passed on unchanged.
            mWebSocketClientObserver.onError(re);
        } catch (Exception e) {
            // Interrupted, or the channel closed under the write.
            mWebSocketClientObserver.onError(new RemonException(e, RemonError.wsError, 4341, "Can't send ws message to Remon Server"));
        }
        return false;
    }

    boolean isWebsocketChannelEnabled() {
        // Checked in this order so a null channel short-circuits before its state is read.
        return mChannel != null && mChannel.isOpen() && mChannel.isActive();
    }

    /**
     * Fills the shared static array only when no earlier call has.
     */
    void getTrustManager() {
        if (sTrustManagers != null) {
            return;
        }
        final TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
        sTrustManagers = new TrustManager[]{tm};
    }

    /**
     * Static and called from the constructor; it returns at once when the shared array is already
     * filled, so the array is created at most once.
     */
    static void getSslTrustAllHosts() {
        if (sTrustManagers != null) {
            return;
        }

        // Trust Managers
        sTrustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{};
            }

            @Override
            public void checkClientTrusted(
                    java.security.cert.X509Certificate[] chain,
                    String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(
                    java.security.cert.X509Certificate[] chain,
                    String authType) throws CertificateException {
            }
        }};
    }
}
