/*
 * Stand-in for the SDK's signaling/REST/log/room server, for tests and the example. It serves on
 * 127.0.0.1 on a port chosen at start: the REST calls (/rest/init, /rest/room, /rest/call,
 * /rest/channel), the log sink (/log), the signaling WebSocket (/ws, see Signaling) and the room
 * WebSocket (/room, see Rooms). It relays what peers send and answers nothing canned. Every frame
 * and request is logged at java.util.logging FINE only.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * {@code StandInServer s = StandInServer.start();} then point the SDK at {@link #restUrl()},
 * {@link #wsUrl()}, {@link #logUrl()} and {@link #roomUrl()}; {@link #stop()} at the end.
 */
public final class StandInServer {
    static final Logger LOG = Logger.getLogger("standin.server");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final EventLoopGroup group;
    private final Channel serverChannel;
    private final int port;
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /** token from /rest/init -> the serviceId of its credential */
    private final Map<String, String> serviceByToken = new ConcurrentHashMap<>();
    private final Signaling signaling = new Signaling(serviceByToken);
    private final Rooms rooms = new Rooms();

    private StandInServer() throws InterruptedException {
        // One daemon thread serves every connection, so the handlers run one at a time and an
        // unstopped server does not keep a test JVM alive.
        group = new NioEventLoopGroup(1, new DefaultThreadFactory("standin-server", true));
        ServerBootstrap b = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(),
                                new HttpObjectAggregator(1 << 20),
                                new HttpHandler());
                    }
                });
        serverChannel = b.bind("127.0.0.1", 0).sync().channel();
        port = ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public static StandInServer start() {
        try {
            return new StandInServer();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println("REST: " + s.restUrl());
        System.out.println("WS:   " + s.wsUrl());
        System.out.println("ROOM: " + s.roomUrl());
        System.out.println("LOG:  " + s.logUrl());
        s.serverChannel.closeFuture().sync();
    }

    public int port() {
        return port;
    }

    public String restUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + port + "/ws";
    }

    public String roomUrl() {
        return "ws://127.0.0.1:" + port + "/room";
    }

    public String logUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** The bodies POSTed to /log, in arrival order, as JSON text. A live, thread-safe view. */
    public List<String> logs() {
        return Collections.unmodifiableList(logs);
    }

    public void stop() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    // ---- helpers shared by Signaling and Rooms ----

    /** What a WebSocket path does with its text frames, each a JSON object. */
    interface Endpoint {
        void onText(Channel ws, JsonObject message);

        void onClose(Channel ws);
    }

    static String newId(int hexChars) {
        StringBuilder sb = new StringBuilder(hexChars);
        for (int i = 0; i < hexChars; i++) sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        return sb.toString();
    }

    /** The member as text: strings as they are, objects and arrays as JSON text, null if absent. */
    static String str(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static void send(Channel ws, JsonObject msg) {
        if (ws == null) return;
        String text = msg.toString();
        LOG.fine(() -> "send " + ws.id().asShortText() + " " + text);
        ws.writeAndFlush(new TextWebSocketFrame(text));
    }

    // ---- HTTP: REST, log and the WebSocket upgrades ----

    private final class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
            String body = req.content().toString(CharsetUtil.UTF_8);
            LOG.fine(() -> "http " + req.method() + " " + req.uri() + " " + body);
            String[] seg = new QueryStringDecoder(req.uri()).rawPath().split("/");
            for (int i = 0; i < seg.length; i++) seg[i] = QueryStringDecoder.decodeComponent(seg[i]);
            // seg[0] is the empty text before the leading '/'.
            String path = String.join("/", seg);
            boolean get = req.method().equals(HttpMethod.GET);
            boolean post = req.method().equals(HttpMethod.POST);

            if (get && (path.equals("/ws") || path.equals("/room"))
                    && req.headers().containsValue(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET, true)) {
                upgrade(ctx, req, path.equals("/ws") ? signaling : rooms);
            } else if (post && path.equals("/rest/init")) {
                init(ctx, req, body);
            } else if (get && seg.length == 4 && seg[1].equals("rest") && seg[2].equals("room")) {
                reply(ctx, req, HttpResponseStatus.OK, signaling.list("BROADCAST", seg[3]).toString());
            } else if (get && seg.length == 4 && seg[1].equals("rest") && seg[2].equals("call")) {
                reply(ctx, req, HttpResponseStatus.OK, signaling.list("P2P", seg[3]).toString());
            } else if (get && seg.length == 5 && seg[1].equals("rest") && seg[2].equals("channel")) {
                reply(ctx, req, HttpResponseStatus.OK, signaling.roomChannels(seg[3], seg[4]).toString());
            } else if (post && path.equals("/log")) {
                logs.add(body);
                reply(ctx, req, HttpResponseStatus.OK, "{}");
            } else {
                reply(ctx, req, HttpResponseStatus.NOT_FOUND, "{}");
            }
        }

        /** Any key and serviceId are accepted; each call gets a new token and no ICE servers. */
        private void init(ChannelHandlerContext ctx, FullHttpRequest req, String body) {
            String serviceId = null;
            try {
                serviceId = str(obj(JsonParser.parseString(body).getAsJsonObject(), "credential"), "serviceId");
            } catch (RuntimeException e) {
                LOG.fine(() -> "init body is not a JSON object: " + e);
            }
            String token = newId(32);
            serviceByToken.put(token, serviceId == null ? "" : serviceId);
            JsonObject res = new JsonObject();
            res.addProperty("token", token);
            res.add("iceServers", new JsonArray());
            reply(ctx, req, HttpResponseStatus.OK, res.toString());
        }

        private void upgrade(ChannelHandlerContext ctx, FullHttpRequest req, Endpoint endpoint) {
            String url = "ws://" + req.headers().get(HttpHeaderNames.HOST) + req.uri();
            // No subprotocols, no extensions (permessage-deflate offers are declined).
            WebSocketServerHandshaker hs =
                    new WebSocketServerHandshakerFactory(url, null, false, 1 << 20).newHandshaker(req);
            if (hs == null) {
                WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
                return;
            }
            ctx.pipeline().replace(this, "ws", new WsHandler(hs, endpoint));
            hs.handshake(ctx.channel(), req);
        }

        private void reply(ChannelHandlerContext ctx, FullHttpRequest req, HttpResponseStatus status, String json) {
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(json, CharsetUtil.UTF_8));
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
            res.headers().set(HttpHeaderNames.CACHE_CONTROL, HttpHeaderValues.NO_STORE);
            HttpUtil.setContentLength(res, res.content().readableBytes());
            LOG.fine(() -> "http reply " + status.code() + " " + json);
            boolean keepAlive = HttpUtil.isKeepAlive(req);
            HttpUtil.setKeepAlive(res, keepAlive);
            if (keepAlive) ctx.writeAndFlush(res);
            else ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOG.fine(() -> "http error " + cause);
            ctx.close();
        }
    }

    /** Text frames go to the endpoint; the server itself never pings. */
    private static final class WsHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
        private final WebSocketServerHandshaker handshaker;
        private final Endpoint endpoint;

        WsHandler(WebSocketServerHandshaker handshaker, Endpoint endpoint) {
            this.handshaker = handshaker;
            this.endpoint = endpoint;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
            if (frame instanceof TextWebSocketFrame) {
                String text = ((TextWebSocketFrame) frame).text();
                LOG.fine(() -> "recv " + ctx.channel().id().asShortText() + " " + text);
                JsonObject message;
                try {
                    message = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    LOG.fine(() -> "not a JSON object: " + text);
                    return;
                }
                endpoint.onText(ctx.channel(), message);
            } else if (frame instanceof CloseWebSocketFrame) {
                handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
            } else if (frame instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            LOG.fine(() -> "closed " + ctx.channel().id().asShortText());
            endpoint.onClose(ctx.channel());
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOG.fine(() -> "ws error " + cause);
            ctx.close();
        }
    }
}
