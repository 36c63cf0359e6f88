/*
 * Retries the signaling connection when a connect attempt fails. The constructor installs a new
 * RECONNECT client in the context at once. Once registered on a connect future, a failure
 * schedules that client's connect after a 100 ms delay, while success does nothing.
 */
package com.draroria.sdk.network;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.TimeUnit;

public class WebsocketReconnectionTask implements ChannelFutureListener {

    private Channel previous;
    private RemonContext recon;
    private Runnable runnable;

    public WebsocketReconnectionTask(RemonContext recon, ChannelHandlerContext ctx) {
        // The old channel is kept only to supply the event loop that the retry runs on.
        previous = ctx.channel();
        this.recon = recon;
        // The context's client is replaced at construction, before any connect result is known.
        WebSocketClient wsClient = new WebSocketClient(recon, WebSocketClient.RECONNECT, null );
        recon.setWebSocketClient(wsClient);
        runnable = () -> wsClient.doConnect(WebSocketClient.RECONNECT);
        if( wsClient == null ) {
            recon.getObserver().onError(new RemonException(RemonErrorCode.initError, "Websocket client is reconnect fail"));
        }
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        if (future.isSuccess()) {
            return;
        }
        // A failed connect schedules one more connect of the new client on the previous channel's
        // event loop after 100 ms. A successful connect does nothing.
        previous.eventLoop().schedule(runnable, 100L, TimeUnit.MILLISECONDS);
    }
}
