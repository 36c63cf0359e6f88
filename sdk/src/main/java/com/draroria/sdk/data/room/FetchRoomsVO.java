/*
 * Bodies for fetchRooms, which asks for the rooms of one type under an auth token and gets them
 * back as a list.
 */
package com.draroria.sdk.data.room;

import java.util.List;
import java.util.UUID;

public class FetchRoomsVO {
    public static class Request {
        public String command = "fetchRooms";
        public String tx = UUID.randomUUID().toString().replaceAll("-", "");
        public String authToken;
        public String roomType;

        public Request(String token, RoomVO.RoomType roomType) {
            this.authToken = token;
            // Sends the constant's name; for all three RoomType constants this equals their type
            // string.
            this.roomType = roomType.name();
        }
    }

    public static class Response {
        public String command;
        public String tx;
        public List<RoomVO> rooms;
    }
}
