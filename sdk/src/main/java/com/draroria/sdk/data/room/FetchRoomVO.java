/*
 * Bodies for fetchRoom: the request is built from an auth token and a room id with a fresh
 * dashless UUID tx, and the response returns the one room.
 */
package com.draroria.sdk.data.room;

import java.util.UUID;

public class FetchRoomVO {
    public static class Request {
        public String command = "fetchRoom";
        public String tx = UUID.randomUUID().toString().replaceAll("-", "");
        public String authToken;
        public String roomId;

        public Request(String token, String roomId) {
            this.authToken = token;
            this.roomId = roomId;
        }
    }

    public static class Response {
        public String command;
        public String tx;
        public RoomVO room;
    }
}
