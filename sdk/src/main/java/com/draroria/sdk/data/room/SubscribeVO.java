/*
 * Bodies for subscribe and unsubscribe: one request class serves both, with the boolean choosing
 * the command, and the response names the room.
 */
package com.draroria.sdk.data.room;

import java.util.UUID;

public class SubscribeVO {
    public static class Request {
        public String command = "subscribe";
        public String tx = UUID.randomUUID().toString().replaceAll("-", "");
        public String sessionToken;

        public Request(boolean subscribe, String sessionToken) {
            // The constructor always sets command, so the field's default "subscribe" is replaced;
            // passing false sends "unsubscribe".
            if (subscribe) {
                this.command = "subscribe";
            } else {
                this.command = "unsubscribe";
            }
            this.sessionToken = sessionToken;
        }

    }
    public static class Response {
        public String command;
        public String tx;
        public String roomId;
    }
}
