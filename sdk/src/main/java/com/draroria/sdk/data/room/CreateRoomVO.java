/*
 * Request and response bodies for the createRoom command. The request fills a new RoomVO from its
 * arguments and sets the session limit by room type, and the response returns the created room
 * with the session id and token issued for it.
 */
package com.draroria.sdk.data.room;

import java.util.HashMap;
import java.util.UUID;

public class CreateRoomVO {
    public static class Request {
        public String command = "createRoom";
        /**
         * A fresh transaction id for each request: a random UUID with its dashes removed, which
         * gives 32 hex characters.
         */
        public String tx = UUID.randomUUID().toString().replaceAll("-", "");
        public String authToken;
        public RoomVO room = new RoomVO();
        public HashMap<String, String> session = new HashMap<String, String>();

        public Request(String authToken, RoomVO.RoomType roomType, String roomName, String note) {
            this.authToken = authToken;
            room.roomType = roomType.type;
            room.roomName = roomName;
            // P2P allows 2 sessions, BROADCAST 100 and CONFERENCE 8; a null roomType has already
            // failed on the line that reads its type.
            switch (roomType) {
                case P2P: room.maxSessionLimit = 2; break;
                case BROADCAST: room.maxSessionLimit = 100; break;
                case CONFERENCE: room.maxSessionLimit = 8; break;
                default: break;
            }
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
