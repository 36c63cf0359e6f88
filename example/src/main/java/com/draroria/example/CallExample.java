/*
 * Starts one side of a 1:1 call: a RemonCall is built with the server URLs and one callback per
 * session event, each printing a line tagged with the caller's name, and connect is called on the
 * channel id right away. The call is returned so the caller can send messages and close it.
 */
package com.draroria.example;

import android.content.Context;

import com.draroria.sdk.RemonCall;

import java.util.function.Consumer;

/**
 * A 1:1 call as an app starts one: both apps connect to the same channel id; the first waits,
 * the second connects to it. Every callback is printed through {@code out}.
 */
public final class CallExample {
    private CallExample() {
    }

    public static RemonCall startCall(Context context, String restUrl, String wssUrl, String logUrl,
                                      String channelId, String who, Consumer<String> out) {
        // Every callback prefixes who, so two calls can share one out and their lines stay apart.
        RemonCall call = RemonCall.builder()
                .context(context)
                .serviceId("example-service")
                .key("example-key")
                .restUrl(restUrl)
                .wssUrl(wssUrl)
                .logUrl(logUrl)
                .onInit(() -> out.accept(who + ": ready"))
                .onConnect(id -> out.accept(who + ": connected to channel " + id))
                .onComplete(() -> out.accept(who + ": media flowing"))
                .onMessage(message -> out.accept(who + ": got message \"" + message + "\""))
                .onClose(closeType -> out.accept(who + ": call closed (" + closeType + ")"))
                .onError(error -> out.accept(who + ": error " + error.getErrorCode() + " " + error.getDescription()))
                .build();
        call.connect(channelId);
        return call;
    }
}
