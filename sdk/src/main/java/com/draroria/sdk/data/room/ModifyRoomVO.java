/*
 * Bodies for a room update; nothing in the request is preset, so the caller must set command and
 * tx as well as the session fields and the room.
 */
package com.draroria.sdk.data.room;

public class ModifyRoomVO {
    public static class Request {
        public String command;
        public String tx;
        public String sessionToken;
        public String sessionId;
        public RoomVO room;
    }

    public static class Response {
        public String command;
        public String tx;
        public RoomVO room;
        public String sessionId;
    }
}
