/*
 * Bodies for deleteRoom; the request has no constructor, so the caller sets the session token and
 * id, while command and a fresh dashless UUID tx are preset.
 */
package com.draroria.sdk.data.room;

import java.util.UUID;

public class DeleteRoomVO {
    public static class Request {
        public String command = "deleteRoom";
        public String tx = UUID.randomUUID().toString().replaceAll("-", "");
        public String sessionToken;
        public String sessionId;
    }

    public static class Response {
        public String command;
        public String tx;
        public SessionVO session;
    }
}
