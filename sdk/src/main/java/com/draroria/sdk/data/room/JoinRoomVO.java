/*
 * Bodies for joinRoom: the request carries an auth token, a room id and a session map that holds
 * only a note, and the response returns the room with the session id and token issued to the
 * joiner.
 */
package com.draroria.sdk.data.room;

import java.util.HashMap;
import java.util.UUID;

public class JoinRoomVO {
    public static class Request {
        public String command = "joinRoom";
        public String tx = UUID.randomUUID().toString().replaceAll("-", "");
        public String authToken;
        public String roomId;
        public HashMap<String, String> session = new HashMap<>();

        public Request(String authToken, String roomId, String note) {
            this.authToken = authToken;
            this.roomId = roomId;
            // Stored under the key "note", the same key that CreateRoomVO uses for its session
            // map.
            session.put("note", note);
        }
    }

    public static class Response {
        public String command;
        public String tx;
        public RoomVO room;
        public String sessionId;
        public String sessionToken;
    }
}
