/*
 * Bodies for sendEvent, which sends a typed EventVO under a session token; tx has no default, so
 * the caller must set it.
 */
package com.draroria.sdk.data.room;

public class SendEventVO {
    public static class Request<T> {
        public String command = "sendEvent";
        public String tx;
        public String sessionToken;
        public EventVO<T> event;
    }

    public static class Response {
        public String command;
        public String tx;
    }
}
